/*
 * Applies a network settings write whose payload holds three big-endian 32-bit addresses at
 * offsets 0, 4 and 8 (frame IP, gateway and mask) and a phy mode byte at 12. process first saves
 * the current settings, then writes the decoded values and sets the duplex flag from the mode. It
 * applies the configuration only if something changed, and then sends an ACK. Full-duplex mode is
 * refused: the saved addresses are restored and NACK 0x06 is sent. Any other exception restores
 * the saved settings and sends NACK 0x0b. If the current settings cannot even be read, NACK 0x0b
 * is sent and nothing is touched.
 */
package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapters.agent.densite.config.ConfigFactory;
import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.adapters.agent.densite.packets.NetworkSettingsPDU;
import com.briberia.adapters.vroom.config.ConfigurationFacade;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SetNetworkSettingsMessage 
	extends
	AbstractDensiteMessage
{
    private static final Log log = LogFactory.getLog(SetNetworkSettingsMessage.class);
    
	public SetNetworkSettingsMessage(DensiteOpcode opcode)
	{
		super(opcode);
	}

	public void process(DensiteSession session) throws IOException
	{
	    ConfigurationFacade conf = ConfigFactory.getInstance();
        
        try
        {
            // The snapshot is taken before any change so that both rollback paths below can put
            // the old values back.
            String ip = conf.getFrameIpAddress();
            String gw = conf.getNetworkGateway();
            String nm = conf.getNetworkMask();
            boolean b = conf.isUse100MbHalfDuplex();
            
    	    try
    	    {
    	        conf.setFrameIpAddress(getIPAddress());
    	        conf.setNetworkGateway(getNetworkGateway());
    	        conf.setNetworkMask(getNetworkMask());
    	        
    	        NetworkSettingsPDU.PhyMode mode = getPhyMode();
    	        // When getPhyMode returns null, the duplex flag keeps its previous value.
    	        if (mode != null)
    	        {
        	        switch(mode)
        	        {
                        case AutoNegotiate:
                            conf.setUse100MbHalfDuplex(false);
                            break;
                        // Returns before applyChanges. The saved addresses are written back
                        // to conf first.
                        case FullDuplex100Mb:
                            // Don't have configuration capability for this
                            conf.setFrameIpAddress(ip);
                            conf.setNetworkGateway(gw);
                            conf.setNetworkMask(nm);
                            // The duplex flag needs no restoring here because this path never
                            // changes it.
                            session.sendNACK(0x06);
                            return;
                        case HalfDuplex100Mb:
                            conf.setUse100MbHalfDuplex(true);
                            break;
                        default:
                            break;
        	        }
    	        }
                
                // Unchanged settings skip applyChanges but still get an ACK.
                if(conf.isChanged())
                    conf.applyChanges();
                
                session.sendACK();
    	    }
    	    catch (Exception e)
    	    {
    	        // Restore the previous settings
    	        conf.setNetworkGateway(getNetworkGateway());
    	        // The saved values, including the duplex flag b, overwrite whatever was partly
    	        // written before the exception.
    	        conf.setFrameIpAddress(ip);
    	        conf.setNetworkGateway(gw);
    	        conf.setNetworkMask(nm);
                conf.setUse100MbHalfDuplex(b);
    	        session.sendNACK(0x0b);
    	    }
        }
        catch (Exception e1)
        {
            // Reached only when reading the current settings failed, so no configuration value has
            // been modified.
            session.sendNACK(0x0b);
            return;
        }
	}

    public String getIPAddress()
    {
        // Reads the four bytes at offset 0 as one big-endian int.
        int ip = getValueAsInt(0);       
        return ip2String(ip);
    }
    
    private String ip2String(int ip)
    {
        return "" + ((ip >> 24) & 0x00FF) + "." + ((ip >> 16) & 0x00FF) + "." +
            ((ip >> 8) & 0x00FF) + "." + ((ip >> 0) & 0x00FF); 
    }

    public String getNetworkGateway()
    {
        int ip = getValueAsInt(4);       
        return ip2String(ip);
    }

    public String getNetworkMask()
    {
        int ip = getValueAsInt(8);       
        return ip2String(ip);
    }

    public NetworkSettingsPDU.PhyMode getPhyMode()
    {
        // The phy mode is the single byte at offset 12, after the three 4-byte addresses.
        byte mode = getValueAsByte(12);
        return NetworkSettingsPDU.PhyMode.getEnum(mode);
    }
}
