/*
 * Accepts client connections on a fixed port, bound to the address taken from a system property.
 * It starts one GatewaySessionThread for each accepted socket and tracks every such socket in a
 * synchronized set. Sessions report back through handlerCallback, which removes their socket from
 * the set. If binding or accepting fails and no shutdown has been requested, the thread waits a
 * second, closes the old server socket and binds a new one on the next pass. shutdown sets the
 * flag, closes the server socket so a pending accept fails, waits for this thread to finish, then
 * closes the sockets still in the set.
 */
package com.briberia.adapters.gateway;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GatewayServerThread extends Thread implements Notify {
	private static final Log log = LogFactory
			.getLog(GatewayServerThread.class);

	private Set<Socket> syncActiveSockets = Collections
			.synchronizedSet(new HashSet<Socket>());

	private volatile ServerSocket serverSocket = null;

	private final int mPort;

	private volatile boolean shutdown;

	public GatewayServerThread(int lPort) {
		super("GatewayServerThread on port " + lPort);
		mPort = lPort;
	}

	public void run() {
		String machineAddr = System
				.getProperty("com.briberia.executive.machine.inetaddress");

		assert machineAddr != null;

		while (!shutdown) {
			try {
				serverSocket = new ServerSocket();

				SocketAddress so = new InetSocketAddress(InetAddress
						.getByName(machineAddr), mPort);
				serverSocket.bind(so);

				if (log.isInfoEnabled()) {
					log.info("run - Server on port " + mPort + " started");
				}
				while (!shutdown) {
					Socket handlerSocket = serverSocket.accept();
					// The socket is added before its session starts, so a session that ends at
					// once still finds its socket in the set when it removes it.
					syncActiveSockets.add(handlerSocket);
					GatewaySessionThread handler = new GatewaySessionThread(
							handlerSocket, this);
					if (log.isInfoEnabled()) {
						log
								.info("run - new socket connection accepted from "
										+ handlerSocket
												.getRemoteSocketAddress()
												.toString());
					}
					handler.start();
				}
				// This is reached only if the inner loop sees shutdown without accept throwing; it
				// leaves the outer loop instead of rebinding.
				break;
			} catch (Exception exc) {
				if (!shutdown) {
					log
							.error(
									"Can not accept a new socket connection or can't bind server socket.",
									exc);
					// wait, then rebind the server socket on the next pass
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					if (serverSocket != null && !serverSocket.isClosed()) {
						try {
							serverSocket.close();
						} catch (IOException e) {
							log
									.debug("Could not close server socket while trying to reset it.");
						}
					}
				} else {
					// Once shutdown is set, the exception from the closed server socket is
					// expected, so it is logged at debug level and the loop ends.
					log.debug("run - Can not accept a new socket connection",
							exc);
					break;
				}
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("run thread : exit");
		}

	}

	synchronized void shutdown() {
		shutdown = true;

		try {
			if (serverSocket != null)
				serverSocket.close();
			join();
		} catch (IOException e1) {
		} catch (InterruptedException e) {
		}

		// The set is copied to an array first so the sockets can be closed while sessions
		// concurrently remove entries through handlerCallback.
		Socket[] sockets = syncActiveSockets
				.toArray(new Socket[syncActiveSockets.size()]);

		for (int i = 0; i < sockets.length; i++) {
			if (sockets[i] != null) {
				try {
					sockets[i].close();
				} catch (IOException e) {
				}
			}
		}
	}

	public void handlerCallback(Socket socket) {
		syncActiveSockets.remove(socket);
	}

	public int getActiveCount() {
		return syncActiveSockets.size();
	}
}
