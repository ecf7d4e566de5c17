package com.briberia.adapters.rcpagent;

import com.briberia.adapter.vroom.server.VroomServer;
import com.briberia.adapters.rcpagent.packets.RcpPacketTcpImpl;
import com.briberia.adapters.rcpagent.utils.RoomName;
import com.briberia.adapters.rcpagent.utils.SystemName;
import com.briberia.adapters.security.SecurityProviderMBean;
import com.briberia.adapters.security.UserRoomContext;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.Room;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The TCP server of the panels: one handler thread a connection. A panel logs in with packet
 * LOGIN, whose payload is the room as "SYSTEM\room", a zero, then the user (position). Once the
 * session is set up (its LEDs sent), the reply (RcpWriter.LOGIN_REPLY) gives its UDP port, where
 * the panel may also send its mouse, key and auxiliary keyboard packets; the session takes them
 * over TCP too.
 * Each session is an MBean while it lasts.
 */
public class RcpAgentServer implements Runnable {
	private static final Log log = LogFactory.getLog(RcpAgentServer.class);

	public static final short LOGIN = 0x2002;

	/** The start parameter of the TCP port. */
	public static final String PORT_PARAM = "port";
	public static final int DEFAULT_PORT = 5120;

	public static final String SESSION_MBEAN_NAME = "com.briberia.adapters.rcpagent:type=Session,id=";

	private final SecurityProviderMBean sec;
	private final VroomServer vroom;
	private final InetAddress address;
	private int port = DEFAULT_PORT;
	private ServerSocket serverSocket;
	private final List<Socket> connections = new CopyOnWriteArrayList<Socket>();
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private final AtomicInteger sessionIds = new AtomicInteger();

	public RcpAgentServer(SecurityProviderMBean sec, VroomServer vroom, InetAddress address) {
		this.sec = sec;
		this.vroom = vroom;
		this.address = address;
	}

	/**
	 * @param port the start parameter; null keeps DEFAULT_PORT
	 */
	public void setPort(Object port) {
		if (port != null) {
			this.port = Integer.parseInt(port.toString());
		}
	}

	public synchronized void start() throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(address, port));
		Thread thread = new Thread(this, "RCP Agent TCP server on " + serverSocket.getLocalSocketAddress());
		thread.start();
	}

	/**
	 * Closes the server and every connection; their handlers end the sessions.
	 */
	public synchronized void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			// closing anyway
		}
		for (Socket socket : connections) {
			close(socket);
		}
	}

	/**
	 * Each session reads its room and heads again.
	 */
	public void resetRoomInfo() {
		for (Session session : sessions) {
			session.resetRoomInfo();
		}
	}

	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				connections.add(socket);
				new Thread("RCP session with " + socket.getRemoteSocketAddress()) {
					public void run() {
						handle(socket);
					}
				}.start();
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					log.warn("cannot accept a panel connection", e);
				}
			}
		}
	}

	/**
	 * Serves one connection until it closes: the login, then the session's packets.
	 */
	private void handle(Socket socket) {
		RcpAgentFactory.getInstance().incrementTcpHandlerCount();
		Session session = null;
		String name = null;
		try {
			RcpWriter writer = new RcpWriter(socket.getOutputStream());
			RcpPacketTcpImpl packet = new RcpPacketTcpImpl();
			while (packet.read(socket.getInputStream())) {
				if (session != null) {
					try {
						session.processPacket(packet, socket);
					} catch (RuntimeException e) {
						log.error("RCP session cannot handle a packet", e);
					}
				} else if (packet.getOpcode() == LOGIN) {
					name = SESSION_MBEAN_NAME + sessionIds.incrementAndGet();
					session = login(packet, socket, writer, name);
				} else {
					log.warn("panel at " + socket.getRemoteSocketAddress() + " sent opcode (decimal) "
							+ packet.getOpcode() + " before logging in");
				}
			}
		} catch (IOException e) {
			log.debug("panel connection ended: " + e);
		} catch (RuntimeException e) {
			log.error("RCP session failed", e);
		} finally {
			if (session != null) {
				logout(session, name);
			}
			close(socket);
			connections.remove(socket);
			RcpAgentFactory.getInstance().decrementTcpHandlerCount();
		}
	}

	/**
	 * @return the session, or null when the login is refused
	 */
	private Session login(RcpPacketTcpImpl packet, Socket socket, RcpWriter writer, String name) throws IOException {
		String room = SystemName.normalizeRoomName(packet.getValueAsString(0, packet.getLength()).trim());
		int userIndex = room.length() + 1;
		String user = packet.getValueAsString(userIndex, packet.getLength() - userIndex).trim();
		String who = user + "@" + room;
		Room troom = null;
		if (SystemName.getSystemName().equals(RoomName.extractSystemPart(room))) {
			troom = vroom.lookupRoomByShortName(RoomName.removeSystemPart(room));
		}
		if (troom == null) {
			return refuse(writer, who, "unknown room");
		}
		UserRoomContext uc;
		try {
			uc = sec.getUserRoomContext(user, troom.getUUID());
		} catch (NotFoundException e) {
			return refuse(writer, who, "user not allowed in the room");
		}
		DatagramSocket udpSocket = new DatagramSocket(0, address);
		Session session = new Session();
		session.init(vroom, RoomName.removeSystemPart(room), socket, uc, writer, udpSocket);
		if (session.isStopped()) {
			udpSocket.close();
			end(session);
			return refuse(writer, who, "room without heads");
		}
		int udpPort = session.initialisePreLogin(udpSocket);
		session.initialisePostLogin();
		sessions.add(session);
		try {
			MBeanUtils.registerMBean(session, name, SessionMBean.class);
		} catch (Exception e) {
			log.warn("could not register " + name, e);
		}
		RcpAgentFactory.getInstance().incrementSessionCount();
		RcpAgentFactory.getInstance().setLastLoginReply("OK " + who);
		try {
			writer.sendLoginReply(true, udpPort);
		} catch (IOException e) {
			logout(session, name);
			throw e;
		}
		log.info("panel at " + socket.getRemoteSocketAddress() + " logged in as " + who);
		return session;
	}

	private Session refuse(RcpWriter writer, String who, String why) {
		RcpAgentFactory.getInstance().setLastLoginReply("REFUSED " + who + ": " + why);
		log.warn("login refused to " + who + ": " + why);
		try {
			writer.sendLoginReply(false, 0);
		} catch (IOException e) {
			// the connection is closed already
		}
		return null;
	}

	private void logout(Session session, String name) {
		sessions.remove(session);
		end(session);
		try {
			MBeanUtils.unregisterMBean(name);
		} catch (Exception e) {
			// not registered
		}
		RcpAgentFactory.getInstance().decrementSessionCount();
	}

	private void end(Session session) {
		session.finalise();
		session.uc.detach(session);
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// closing anyway
		}
	}
}
