/*
 * Runs one receiving thread per session socket: start() launches it only once, run() loops on
 * blocking receives into a single reused packet, skips datagrams without the panel header and
 * hands mouse, auxiliary keyboard and key packets to the session by opcode. A failing handler is
 * logged and the loop goes on. stop() ends the loop.
 */
package com.briberia.adapters.rcpagent;

import com.briberia.adapters.rcpagent.packets.RcpPacketUdp;
import com.briberia.adapters.rcpagent.packets.RcpPacketUdpImpl;

import java.io.IOException;
import java.net.DatagramSocket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Takes the mouse, key and auxiliary keyboard packets that the panel sends over UDP to its
 * session's port.
 */
public class UdpSessionThread implements Runnable {
	private static final Log log = LogFactory.getLog(UdpSessionThread.class);

	private final Session session;
	private final DatagramSocket socket;
	private volatile boolean running;
	private Thread thread;

	public UdpSessionThread(Session session, DatagramSocket socket) {
		this.session = session;
		this.socket = socket;
	}

	public synchronized void start() {
		if (!running) {
			running = true;
			thread = new Thread(this, "RCP session UDP on " + socket.getLocalSocketAddress());
			thread.start();
		}
	}

	/**
	 * Closing the socket ends the receive.
	 */
	public synchronized void stop() {
		running = false;
		socket.close();
	}

	public void run() {
		// The packet and its buffer are reused for every datagram, so a handler must finish with
		// the data before it returns, because the next receive overwrites it.
		RcpPacketUdp packet = new RcpPacketUdpImpl();
		while (running) {
			try {
				socket.receive(packet.getDatagram());
				if (!packet.isValid()) {
					continue;
				}
				switch (packet.getOpcode()) {
					case 0x2003:
						session.processMouseEvent(packet);
						break;
					case 0x2005:
						session.processAuxKeyboardEvent(packet);
						break;
					case 0x2006:
						session.processKeyEvent(packet);
						break;
					default:
						log.warn("unexpected udp data received from RCP. Opcode (decimal) " + packet.getOpcode());
				}
			} catch (IOException e) {
				// stop() clears running before it closes the socket, so the exception that ends
				// the blocked receive is not logged and the loop then exits.
				if (running) {
					log.info("datagram receive error on the RCP session: " + e);
				}
			} catch (RuntimeException e) {
				log.error("RCP session cannot handle a packet", e);
			}
		}
	}
}
