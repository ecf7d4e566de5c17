/*
 * Answers RCP queries over UDP on one listening socket, the multicast group or a unicast port
 * depending on the caller. start() runs run() on a new thread. run() blocks in receive, checks
 * each datagram, and branches on its opcode. It then builds a room-list, allowed-users or MAC
 * reply and sends it from a second socket that the thread opens on the machine address. Every
 * reply is sent several times, each copy after a short random delay and with retries on send
 * failure. The delay, retry and repeat settings are read from system properties when the object is
 * built. stop() clears the running flag and closes both sockets, which ends the loop.
 */
package com.briberia.adapters.rcpagent;

import com.briberia.adapter.vroom.server.Vroom;
import com.briberia.adapters.rcpagent.packets.MacReplyPacket;
import com.briberia.adapters.rcpagent.packets.PositionsReplyPacket;
import com.briberia.adapters.rcpagent.packets.PositionsRequestPacket;
import com.briberia.adapters.rcpagent.packets.QueryPacket;
import com.briberia.adapters.rcpagent.packets.RcpPacketUdp;
import com.briberia.adapters.rcpagent.packets.RcpPacketUdpImpl;
import com.briberia.adapters.rcpagent.packets.RoomsReplyPacket;
import com.briberia.adapters.rcpagent.utils.RoomName;
import com.briberia.adapters.rcpagent.utils.SystemName;
import com.briberia.adapters.security.SecurityProviderMBean;
import com.briberia.monako.data.Room;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RCP query handler.
 * handles unicast and multicast (broadcast) packets from the 
 * RCP controller
 */
public class QueryMulticastServerThread implements Runnable {
	private static final Log log = LogFactory.getLog(QueryMulticastServerThread.class);

	/**
	 * default upper bound of the random delay before sending a datagram to 
	 * client RCP2 units
	 */
	private static final int DEFAULT_RCP2_BACKOFF_TIMEOUT = 33;

	/**
	 * System property holding the upper bound, in ms, of the random pause before each send. It is
	 * passed to Random.nextInt, so it must be positive.
	 */
	public static final String RCP2_BACKOFF_TIMEOUT_KEY = "com.briberia.adapters.rcpagent.RCP2_BACKOFF_TIMEOUT";

	/**
	 * Pause in ms after a failed send attempt before the next one. A value of zero or less skips
	 * the pause.
	 */
	private static final int DEFAULT_RCP2_ERROR_BACKOFF_TIMEOUT = 33;
	public static final String RCP2_ERROR_BACKOFF_TIMEOUT_KEY = "com.briberia.adapters.rcpagent.RCP2_ERROR_BACKOFF_TIMEOUT";
	
	/**
	 * Send attempts per copy of a reply. A value of zero or less gives one attempt with failures
	 * dropped silently.
	 */
	private static final int DEFAULT_RCP2_ERROR_RETRIES = 5;
	public static final String RCP2_ERROR_RETRIES_KEY = "com.briberia.adapters.rcpagent.RCP2_ERROR_RETRIES";
	
	/**
	 * Number of copies of each reply that are sent.
	 */
	private static final int DEFAULT_RCP2_REPEAT_COUNT = 3;
	public static final String RCP2_REPEAT_COUNT_KEY = "com.briberia.adapters.rcpagent.RCP2_REPEAT_COUNT";
	

	/**
	 * The four settings are read once in the constructor, so later changes to the properties have
	 * no effect here. Integer.getInteger falls back to the default when a property is missing or
	 * not an integer.
	 */
	private Integer rcp2BackoffTimeout;
	private Integer rcp2ErrorBackoffTimeout;
	private Integer rcp2ErrorRetries;
	private Integer rcp2RepeatCount;
	
	/**
	 * Volatile so that a stop() call from another thread is seen by the receive loop.
	 */
	volatile boolean running = false;
	private InetAddress ourAddress;
	private DatagramSocket socket;
	/**
	 * Opened inside run() on an OS-chosen port. All replies leave from here, not from the
	 * listening socket.
	 */
	private DatagramSocket xmitSocket;
	/**
	 * Cleared by stop(), so a waitExit() that follows stop() returns without joining.
	 */
	private Thread thread = null;
	private Vroom vroom;
	private SecurityProviderMBean sec;
	private final Random random;
	
	public QueryMulticastServerThread(SecurityProviderMBean sec, Vroom vroom, DatagramSocket socket, InetAddress machineInetAddress) {
		this.sec = sec;
		this.vroom = vroom;
		this.socket = socket;
		ourAddress = machineInetAddress;
		
		this.random = new Random(System.currentTimeMillis());
		
		rcp2BackoffTimeout = Integer.getInteger(RCP2_BACKOFF_TIMEOUT_KEY, DEFAULT_RCP2_BACKOFF_TIMEOUT);
		rcp2ErrorBackoffTimeout = Integer.getInteger(RCP2_ERROR_BACKOFF_TIMEOUT_KEY, DEFAULT_RCP2_ERROR_BACKOFF_TIMEOUT);
		rcp2ErrorRetries = Integer.getInteger(RCP2_ERROR_RETRIES_KEY, DEFAULT_RCP2_ERROR_RETRIES);
		rcp2RepeatCount = Integer.getInteger(RCP2_REPEAT_COUNT_KEY, DEFAULT_RCP2_REPEAT_COUNT);
	}

	/**
	 * Does nothing while already running. The thread name carries the listening socket's local
	 * address.
	 */
	public void start() {
		if (!isRunning()) {
			setRunning(true);
			thread = new Thread(this);
			String name = "RCP Agent Query Server on " + socket.getLocalSocketAddress().toString();
			thread.setName(name);
			thread.start();
		}
	}
	
	public void stop() {
		if (isRunning())
		{
			// The flag is cleared before the socket is closed. The receive call blocked in run()
			// then throws, sees running is false and skips the one-second retry pause.
			setRunning(false);
			socket.close();
			socket = null;
			if (xmitSocket != null)
			{
				xmitSocket.close();
				xmitSocket = null;
			}
			thread = null;
		}
	}

	public void run() {
		try
		{
			// If this socket cannot be opened, the thread logs and returns without ever answering
			// a request.
			xmitSocket = new DatagramSocket(new InetSocketAddress(ourAddress, 0));
		}
		catch (SocketException e)
		{
			log.fatal("cannot allocate datagram socket - cannot respond to RCP requests!!!", e);
			return;
		}
		// One packet object is reused for every receive, so each datagram overwrites the last.
		// Replies are sent before the next receive, so nothing is lost.
		RcpPacketUdp packet = new RcpPacketUdpImpl();
		while (isRunning()) {
			try {
				if (log.isDebugEnabled())
					log.debug("waiting for packets on socket: " + socket.getLocalSocketAddress());
				socket.receive(packet.getDatagram());
				// Invalid datagrams get no reply.
				if (!packet.isValid()) {
					if (log.isDebugEnabled())
						log.debug("got invaid packet on socket: " + socket.getLocalSocketAddress());
					continue;
				}
					
				switch (packet.getOpcode()) {
					case 8193 : // all rooms request
						if (log.isDebugEnabled())
							log.debug("got QUERY_ALL_ROOMS_REQUEST opcode: on socket: " + socket.getLocalSocketAddress());
						RcpAgentFactory.getInstance().incrementQueryRoomsCount();
						String[] rooms = getRooms();
						// The reply goes to the sender's address on port 5120, not its source
						// port. Byte 0 of the request is the maximum room name length, unsigned.
						roomsReply(packet.getDatagram().getAddress(), 5120, rooms, packet.getValueAsByte(0) & 0xFF);
						break;
	
					case 8209 : // room positions request
						if (log.isDebugEnabled())
							log.debug("got QUERY_ROOM_POSITIONS_REQUEST opcode: on socket: " + socket.getLocalSocketAddress());
						RcpAgentFactory.getInstance().incrementQueryPositionsCount();
						// The positions request is parsed again from the raw buffer to read the
						// room name and the maximum user length.
						PositionsRequestPacket positionsRequest = new PositionsRequestPacket(packet.getBuffer());
						String name = positionsRequest.getRoomName();
						// The room name is trimmed and normalized, and its system part is compared
						// with this host's system name. Only matching names reach the room lookup,
						// which uses the name with the system part removed.
						name = name.trim();
						name = SystemName.normalizeRoomName(name);
						String systemName = SystemName.getSystemName();
						String hisSystem = RoomName.extractSystemPart(name);
						Collection users = null;
						if (systemName.equals(hisSystem))
						{
							// cool - this is one of ours!!
							Room troom =  vroom.lookupRoomByShortName(RoomName.removeSystemPart(name));
							if (troom != null)
							{
								users = sec.getAllowedUsersInRoom(troom.getUUID());
							}
						}
						// A foreign system, an unknown room or a null from the security provider
						// all end here. The reply then carries an empty user list instead of being
						// skipped.
						if (users == null)
						{
							users = new ArrayList();
							log.error("cannot get list of valid users for room: " + name);
						}
						String[] sUsers = (String []) users.toArray(new String[]{});
						// Sorted in natural String order, so the reply order does not depend on
						// the order the provider returns.
						Arrays.sort(sUsers);
						positionsReply(packet.getDatagram().getAddress(), 5120, sUsers, positionsRequest.getMaxUserLength());
						break;
						
					case 12288: // MAC update request
						if (log.isDebugEnabled())
							log.debug("got MAC_UPDATE_REQUEST opcode: on socket: " + socket.getLocalSocketAddress());
						// Unlike the room and positions replies, the MAC reply does not move to
						// another port when the sender is this host.
						macUpdateReply(packet.getDatagram().getAddress(), 5120);
						break;
						
					default :
						// Unknown opcodes are logged and get no reply.
						log.warn("unexpected udp data received from RCP2. Opcode (decimal)" + packet.getOpcode());
	
				}
			} catch (IOException e) {
				// While running, a receive error causes a one-second pause before the next
				// receive. After stop() the error comes from the closed socket and the loop simply
				// ends.
				if (isRunning())
				{
					log.info("datagram receive error from RCP - will retry");
					try {
						Thread.sleep(1000);
					} catch(InterruptedException ie){}
				}
			}

		}

	}
	
	private void macUpdateReply(InetAddress address, int port)
	{
		MacReplyPacket packet = new MacReplyPacket(address, port, ourAddress);
		DatagramPacket dg = packet.getDatagram();
		// Address, port and length are set again on the datagram. The length is the packet's
		// buffer length, so only the filled bytes are sent.
		dg.setAddress(address);
		dg.setPort(port);
		dg.setLength(packet.getBufferLength());
		sendPacketRandomize(packet, rcp2ErrorRetries.intValue(), rcp2ErrorBackoffTimeout.intValue(), rcp2RepeatCount.intValue());
	}
	
	private String[] getRooms() {
		return vroom.getRoomsShortNames();
	}

	/**
	 * maxLength comes from the first byte of the request and is handed to the packet when the room
	 * names are added.
	 */
	private void roomsReply(InetAddress address, int port, String[] rooms, int maxLength) {
		RoomsReplyPacket packet = new RoomsReplyPacket(address, port);
		packet.addRooms(rooms, maxLength, ourAddress);
		DatagramPacket dg = packet.getDatagram();
		dg.setAddress(address);
		try
		{
			// When the sender is this host's own address, the reply goes two ports higher, e.g.
			// 5120 becomes 5122. If the local host cannot be resolved, the original port is kept.
			if (address.equals(InetAddress.getLocalHost()))
			{
				// a client on this host gets the reply two ports higher
				port += 2;
			}
		}
		catch (UnknownHostException e)
		{
			// do nothing!
		}
		dg.setPort(port);
		dg.setLength(packet.getBufferLength());
		sendPacketRandomize(packet, rcp2ErrorRetries.intValue(), rcp2ErrorBackoffTimeout.intValue(), rcp2RepeatCount.intValue());

	}
	
	/**
	 * Sends tries copies, each through the single-copy method. With the defaults that is 3 copies,
	 * each with up to 5 attempts, so up to 15 send attempts in all.
	 */
	private void sendPacketRandomize(QueryPacket packet, int maxTries, int interval, int tries) 
	{
		for (int i = 0 ; i < tries ; i++)
			sendPacketRandomize(packet, maxTries, interval);
	}
	
	/**
	 * With maxTries of zero or less, one attempt is made and any failure is ignored. Otherwise
	 * sends are retried until one succeeds or maxTries attempts have failed.
	 */
	private void sendPacketRandomize(QueryPacket packet, int maxTries, int interval) {
		if (maxTries <= 0)
		{
			try {
				try {
					// nextInt(33) gives a pause of 0 to 32 ms with the default bound.
					Thread.sleep(random.nextInt(rcp2BackoffTimeout.intValue()));
				} catch(InterruptedException ie){}
				xmitSocket.send(packet.getDatagram());
			}
			catch (IOException err) {
			}
		}
		else
		{
			// countDown drops by one on each failure and the loop breaks on the first success.
			// Only when every attempt failed does it reach zero and trigger the warning.
			int countDown = maxTries;
			while (countDown > 0)
			{
				try {
						try {
							Thread.sleep(random.nextInt(rcp2BackoffTimeout.intValue()));
						} catch(InterruptedException ie){}
						xmitSocket.send(packet.getDatagram());
						break;
					}
					catch (IOException err) {
						countDown--;
						try {
							if (interval > 0)
								Thread.sleep(interval);
						}
						catch (InterruptedException e) {}
					}
				}
			if (countDown <= 0)
			{
				log.warn("cannot send positions response UDP datagram to RCP at " +
					packet.getDatagram().getAddress().toString());
				}				
			}
	
		
	}

	/**
	 * maxPositionLength comes from the request and limits the user names written into the reply.
	 * The local-host port shift works the same as for room replies.
	 */
	private void positionsReply(InetAddress address, int port, String[] users, int maxPositionLength) {
		PositionsReplyPacket packet = new PositionsReplyPacket(address, port, ourAddress);
		packet.addPositions(users, maxPositionLength);
		DatagramPacket dg = packet.getDatagram();
		dg.setAddress(address);
		try
		{
			if (address.equals(InetAddress.getLocalHost()))
			{
				// a client on this host gets the reply two ports higher
				port += 2;
			}
		}
		catch (UnknownHostException e)
		{
			// do nothing!
		}

		dg.setPort(port);
		dg.setLength(packet.getBufferLength());
		sendPacketRandomize(packet, rcp2ErrorRetries.intValue(), rcp2ErrorBackoffTimeout.intValue(), rcp2RepeatCount.intValue());
	}

	private boolean isRunning() {
		return running;
	}

	private void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * Blocks until the server thread ends. It returns at once if the server was never started or
	 * stop() has cleared the thread, and an interrupt ends the wait early.
	 */
	public void waitExit() {
		if (thread != null)
		{
			try {
				thread.join();
			}
			catch (InterruptedException e) {
			}
		}
	}
}
