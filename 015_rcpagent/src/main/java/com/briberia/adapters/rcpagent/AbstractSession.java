package com.briberia.adapters.rcpagent;

import com.briberia.adapter.vroom.server.Vroom;
import com.briberia.adapters.security.UserRoomContext;

import java.net.DatagramSocket;
import java.net.Socket;

/**
 * What every panel session holds: the display server, the room, the panel's connection, the
 * user's context and the writer to the panel.
 */
public abstract class AbstractSession {

	protected Vroom vroom;
	protected String roomName;
	/** Set to null once the session is stopped. */
	protected Socket socket;
	protected UserRoomContext uc;
	protected RcpWriter rcpWriter;

	/**
	 * Keeps what the session works with; the UDP socket is handed on at initialisePreLogin.
	 */
	public void init(Vroom vroom, String roomName, Socket socket, UserRoomContext uc, RcpWriter rcpWriter,
			DatagramSocket udpRxSocket) {
		this.vroom = vroom;
		this.roomName = roomName;
		this.socket = socket;
		this.uc = uc;
		this.rcpWriter = rcpWriter;
	}

	/**
	 * Whether the session was stopped (its room gone or without heads).
	 */
	public boolean isStopped() {
		return socket == null;
	}
}
