/*
 * Answers a device id request. It acknowledges first, then builds a 15-byte reply holding the card
 * id, memory block id, two zero bytes and the card name, and sends it as a REPLY with the DEV_ID
 * opcode.
 */
package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapters.agent.densite.ServiceDefinitions;
import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.adapters.agent.densite.packets.DensitePDU;

import java.io.IOException;
import java.nio.ByteBuffer;

public class GetDevIdMessage 
	extends
	AbstractDensiteMessage
{	
	public GetDevIdMessage(DensiteOpcode opcode)
	{
		super(opcode);
	}

	public void process(DensiteSession session) throws IOException
	{
		session.sendACK();

		// The puts below fill bytes 0 to 5 in big-endian order, the default of a new ByteBuffer.
		ByteBuffer b = java.nio.ByteBuffer.allocate(15);
		b.putShort((short)ServiceDefinitions.KMV3901_CARD_ID);
		b.putShort((short)ServiceDefinitions.KMV3901_MEM_BLOCK_ID);
		b.put((byte)0);
		b.put((byte)0);

		addContent(ServiceDefinitions.getCardName(), 8, b);
		
		// The whole 15-byte array is sent, including any bytes that were left zero.
		session.sendMsg(DensitePDU.REPLY, DensiteOpcode.DEV_ID, b.array());
	}
}
