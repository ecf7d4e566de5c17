/*
 * Discovers hosts by sending one UDP request to a multicast group on port 5120 and collecting the
 * addresses carried in the replies. getHosts clears the shared set, then starts a worker thread.
 * The worker sends the request from one socket and receives replies on another socket bound to
 * port 5120. The caller waits up to timeout+50 ms and then copies the set into an array.
 */
package com.briberia.adapters.rcpagent.discovery;

import com.briberia.adapters.rcpagent.packets.RcpPacketUdpImpl;
import com.briberia.adapters.rcpagent.packets.RoomsReplyPacket;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueryHosts {
	private static final Log log = LogFactory.getLog(QueryHosts.class);
	/**
	 * Shared by the caller and the worker thread; every access synchronizes on the set itself.
	 */
	private static Set<InetAddress> hosts=new HashSet<InetAddress>();
	private static final int MAX_ROOM_NAME_LENGTH=16;
	
	public static InetAddress[] getHosts(final int timeout) {
		synchronized (hosts) {
			hosts.clear();
		}
		Runnable retriever = new Runnable() {
			public void run() {
				DatagramSocket rxSocket=null;
				DatagramSocket socket=null;
				try {
					rxSocket = new DatagramSocket(null);
					// Address reuse must be enabled before bind to take effect, which is why the
					// socket is created unbound.
					rxSocket.setReuseAddress(true);
					rxSocket.bind(new InetSocketAddress(5120));
					// The timeout applies to each receive, so collecting ends only after timeout
					// ms pass with no reply; that SocketTimeoutException is an IOException and
					// ends the loop below.
					rxSocket.setSoTimeout(timeout);
					RoomsReplyPacket packet1 = new RoomsReplyPacket(5120);
					InetAddress address = InetAddress.getByName("230.8.8.9");
					RcpPacketUdpImpl txPacket = new RcpPacketUdpImpl( address, 5120 );
					txPacket.initialize();
					txPacket.setOpcode((short)0x2001);
					txPacket.setLength( 1 );
					// The one-byte payload carries the name width, 16, which getRooms later uses
					// to slice each reply entry.
					txPacket.addContent( (byte) MAX_ROOM_NAME_LENGTH, 0);
					socket = new DatagramSocket();
					txPacket.getDatagram().setLength( txPacket.getBufferLength());
					socket.send(txPacket.getDatagram());
					try {
						// collect replies until the receive times out
						do {
							// The same packet buffer is reused, so each reply overwrites the last
							// one.
							rxSocket.receive(packet1.getDatagram());
							// Only the address values are kept, and the set drops duplicates from
							// hosts that list several rooms.
							Map rooms = packet1.getRooms(MAX_ROOM_NAME_LENGTH);
							synchronized (hosts) {
								for (Iterator iter = rooms.values().iterator(); iter.hasNext();) {
									InetAddress host = (InetAddress) iter.next();
									try {
										hosts.add(host);
									} catch (Exception ex) {
									}
								}
							}
						} while (true);
					} catch (IOException ex) {
					}
				} catch (IOException ex) {
					log.error("cannot querry KXs ",ex);
				} catch (Exception ex){
					log.error("cannot querry KXs ",ex);
				}finally {
					try {
						if(rxSocket!=null){
							rxSocket.close();
						}
					} catch (Exception ex) {}
					
					try {
						if(socket!=null){
							socket.close();
						}
					} catch (Exception ex) {					}
				}
			}
		};
		Thread t = new Thread(retriever);
		t.start();
		try {
			// If the join ends while replies are still arriving, the worker keeps running and the
			// caller returns what has been collected so far.
			t.join(timeout + 50);
		} catch (InterruptedException ex) {
		}
		synchronized (hosts) {
			return hosts.toArray(new InetAddress[0]);
		}
	}
}
