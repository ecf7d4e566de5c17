/*
 * Defines what a session with one remote Densite offers. It can send ACK, NACK and opcode-tagged
 * messages, given as an int or a DensiteOpcode, and show a cursor. It also keeps per-session
 * state: the current opcode, the previous and current more flags, and the remote it talks to. It
 * can be closed.
 */
package com.briberia.adapters.agent.densite.core;

import com.briberia.adapters.agent.densite.packets.DensiteOpcode;

import java.io.IOException;

/**
 * A session with a remote Densite.
 */
public interface DensiteSession {

	public int getRemote();

	public void sendACK() throws IOException;
	
	public void sendNACK(int opCode) throws IOException;

	public void sendMsg(int remote, int opCode, byte[] msg) throws IOException;

    public void sendMsg(int remote, DensiteOpcode opCode, byte[] msg) throws IOException;

	public void sendMsg(int remote, int opCode, byte[] msg, int msgLength) throws IOException;

	public void sendMsg(int remote, int opCode, byte[] msg, int index, int msgLength) throws IOException;

	public void sendShowCursor(int headingCursorNumber);

    public boolean isPreviousMore();

    public void setPreviousMore(boolean previousMore);

    public boolean isCurrentMore();

    public void setCurrentMore(boolean currentMore);

	public int getCurrentOpcode();

	public void setCurrentOpcode(int currentOpcode);
	
	public void close();
}
