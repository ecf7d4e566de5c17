/*
 * Answers a network settings query with a 13-byte reply. The frame IPv4 address goes at offset 0,
 * the gateway at 4 and the mask at 8, four bytes each, and the phy mode byte goes at 12. Any
 * failure, such as an address string that cannot be resolved, sends NACK 11 instead of the reply.
 * No ACK is sent before either outcome.
 */
package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapters.agent.densite.config.ConfigFactory;
import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.adapters.agent.densite.packets.DensitePDU;
import com.briberia.adapters.agent.densite.packets.NetworkSettingsPDU;
import com.briberia.adapters.vroom.config.ConfigurationFacade;

import java.io.IOException;
import java.net.Inet4Address;
import java.nio.ByteBuffer;

public class GetNetworkSettingsMessage 
	extends
	AbstractDensiteMessage
{	
    /**
     * Shadows the inherited buffer, so inside this class buffer means this 13-byte reply buffer
     * and not the received content.
     */
    private ByteBuffer buffer;
    
	public GetNetworkSettingsMessage(DensiteOpcode opcode)
	{
		super(opcode);
    	this.buffer = java.nio.ByteBuffer.allocate(13);
	}

	public void process(DensiteSession session) throws IOException
	{
	    ConfigurationFacade conf = ConfigFactory.getInstance();
	    
	    try
	    {
    		// getByName turns the configured dotted address into its raw bytes, which are copied
    		// into the reply at the given offset.
    		addContent(Inet4Address.getByName(conf.getFrameIpAddress()).getAddress(), 0, this.buffer);
    		addContent(Inet4Address.getByName(conf.getNetworkGateway()).getAddress(), 4, this.buffer);
    		addContent(Inet4Address.getByName(conf.getNetworkMask()).getAddress(), 8, this.buffer);
    		
    		// Only half-duplex 100Mb or auto-negotiate is ever reported, chosen from the single
    		// configuration flag.
    		NetworkSettingsPDU.PhyMode mode = conf.isUse100MbHalfDuplex()?
    		        NetworkSettingsPDU.PhyMode.HalfDuplex100Mb : NetworkSettingsPDU.PhyMode.AutoNegotiate;
    		buffer.put(12, (byte)mode.getValue());
    		
    		session.sendMsg(DensitePDU.REPLY, DensiteOpcode.NETWORK_SETTINGS, this.buffer.array());
	    }
	    catch (Exception e1)
	    {
	        session.sendNACK(11);
	    }
	}
}
