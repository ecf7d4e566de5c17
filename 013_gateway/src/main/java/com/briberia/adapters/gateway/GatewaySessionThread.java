/*
 * Serves one client connection. It reads UTF-8 lines from the socket, normalizes and XML-escapes
 * each line through the Parser, and turns it into a Command. It executes that command against the
 * gateway, this session and the Vroom connector, and queues the result on a paired
 * AcknowledgerThread that writes it back. Lines that cannot be normalized, unrecognized commands
 * and failed commands answer <nack/>, while a null result sends nothing. When input ends or fails,
 * the finally block reports the socket to the Notify callback, stops the acknowledger and closes
 * the socket. getContextFromUri authenticates a URI against the system name, room and user
 * credentials, and the session keeps the chosen context, an opened flag and a cached audio output
 * URI.
 */
package com.briberia.adapters.gateway;

import com.briberia.adapter.vroom.server.mbeans.RoomsManagerMBean;
import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.security.ActionEnum;
import com.briberia.adapters.security.SecurityProviderFactory;
import com.briberia.adapters.security.SecurityProviderMBean;
import com.briberia.adapters.security.UserRoomContext;
import com.briberia.commons.lang.ServiceException;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.user.UserContextBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GatewaySessionThread extends Thread implements GatewaySession {

	private static final Log log = LogFactory
			.getLog(GatewaySessionThread.class);

	private Socket socket;

	private BufferedReader reader;

	private AcknowledgerThread mAcknowledgerThread = null;

	private final Parser parser;

	private final Notify notify;

	private boolean opened;

	private UserRoomContext context;

	private final VroomConnector vroomConnector;

	private String audioOutUri;

	public GatewaySessionThread(Socket socket, Notify notify) {
		super("GatewaySessionThread for " + socket.getRemoteSocketAddress().toString());
		this.socket = socket;
		this.notify = notify;
		this.parser = new Parser();
		this.vroomConnector = GatewayService.getInstance().getVroomConnector();
	}

	public void run() {
		// The acknowledger is built inside run, so if its writer cannot be created, the socket is
		// released and run returns without reading any input.
		if (mAcknowledgerThread == null) {
			try {
				mAcknowledgerThread = new AcknowledgerThread(socket);
			} catch (UnsupportedEncodingException e) {
				releaseSocket();
				return;
			} catch (IOException e) {
				releaseSocket();
				return;
			}

			mAcknowledgerThread.start();
		}

		String inputLine = null;
		String element = null;
		String response = null;

		try {

			reader = new BufferedReader(new InputStreamReader(socket
					.getInputStream(), "UTF-8"));

			while ((inputLine = reader.readLine()) != null) {
				if (log.isDebugEnabled())
					log.debug("received command: [" + inputLine + "]");
				// A null from normalizeElement rejects the line before escaping or parsing, and
				// the client still gets a <nack/>.
				if ((element = parser.normalizeElement(inputLine)) == null) {
					if (log.isWarnEnabled())
						log
								.warn("received invalid command. Cannot normalize: ["
										+ inputLine + "]");
					mAcknowledgerThread.sendResponse("<nack/>");
					continue;
				}
				if (log.isDebugEnabled())
					log.debug("escaping xml char in text: [" + element + "]");
				element = parser.escapeXmlText(element);
				if (log.isDebugEnabled())
					log.debug("parsing normalized command: [" + element + "]");
				Command cmd = parser.process(element);
				if (cmd == null) {
					response = "<nack/>";
					if (log.isWarnEnabled())
						log.warn("unrecognized command received" + inputLine
								+ "]");
				} else
					try {
						if (log.isDebugEnabled())
							log
									.debug("executing command ["
											+ cmd.toString() + "]");
						response = cmd.execute(GatewayService.getInstance(),
								this, vroomConnector);

					} catch (GatewayException | RuntimeException e) {
						if (log.isWarnEnabled())
							log.warn("gateway exception while executing command", e);
						response = "<nack/>";
					}

				if (response != null)
					mAcknowledgerThread.sendResponse(response);
			}
		} catch (Exception exc) {
			// The exact class is compared, so only a plain SocketException (for example, after
			// shutdown closes the socket) goes unlogged; its subclasses are still logged.
			if (!exc.getClass().equals(SocketException.class)) {
				log.error("run - Can not accept a new socket connection", exc);
			}
		}

		finally {
			// The socket leaves the server's active set before it is closed, so getActiveCount
			// drops as soon as the session ends.
			notify.handlerCallback(socket);

			mAcknowledgerThread.shutdown();
			try {
				socket.close();
			} catch (IOException e) {
			}
			socket = null;
		}

		log.debug(getName() + "is exiting");

	}

	private void releaseSocket() {
		notify.handlerCallback(socket);
		try {
			socket.close();
		} catch (IOException e) {
		}
		socket = null;
	}

	/**
	 * For a URI with host sys1, path /roomA and user info bob:pw, the method yields roomName
	 * roomA, userUid bob and credential pw. Errors in the URI's form throw GatewayException, while
	 * a wrong system name, a missing rooms manager, denied access or a failed login returns null.
	 */
	public UserRoomContext getContextFromUri(URI uri) throws GatewayException {

		String scheme = uri.getScheme();
		String systemName = uri.getHost();
		String roomName = uri.getPath();
		String userUid = null;
		String credential = "";

		String userInfo = uri.getUserInfo();

		if (StringUtils.isEmpty(scheme)) {
			throw new GatewayException("empty scheme ");
		}
		if (StringUtils.isEmpty(systemName)) {
			// URI.getHost is null when the authority is not a valid server name, so in that case
			// the system name and user info come from splitting the authority at its last '@'.
			String authority = uri.getAuthority();
			if (authority != null) {
				int i = authority.lastIndexOf('@');
				if (i != -1) {
					systemName = authority.substring(i + 1);
					userInfo = authority.substring(0, i);
				} else {
					systemName = authority;
				}
			}

			if (StringUtils.isEmpty(systemName)) {
				throw new GatewayException("empty system name ");
			}
		}

		if (StringUtils.isEmpty(roomName)) {
			throw new GatewayException("empty room name ");
		}

		if (StringUtils.isEmpty(userInfo)) {
			throw new GatewayException("empty userInfo ");
		}

		// The scheme is compared only after all emptiness checks pass, so an empty field reports
		// its own message first.
		if (!scheme.equals(MIRANDA_GATEWAY)) {
			throw new GatewayException("invalid scheme");
		}

		if (roomName.startsWith("/")) {
			roomName = roomName.substring(1);
		}

		String ourSystemName = System.getProperty(
				"com.briberia.executive.systemname", "");
		if (!systemName.equals(ourSystemName)) {
			log.warn("invalid system name. expected [" + ourSystemName
					+ "] received [" + systemName + "]");
			return null;
		}

		// Limit 2 splits only at the first colon, so the credential may itself contain colons.
		// Without a colon, the credential stays empty.
		String[] id = userInfo.split("\\:", 2);

		switch (id.length) {
		case 1:
			userUid = id[0];
			credential = "";
			break;
		case 2:
			userUid = id[0];
			credential = id[1];
			break;
		default:
			log.warn("invalid user info [" + userInfo + "]");
			return null;
		}

		RoomsManagerMBean roomManager;
		try {
			roomManager = vroomConnector.getRoomsManager();
		} catch (ServiceException e2) {
			log.warn("RoomsManagerMBean not available", e2);
			return null;
		}

		SecurityProviderMBean sec = SecurityProviderFactory.getInstance();

		String roomUuid = roomManager.lookupRoomUuidByShortName(roomName);
		try {
			UserRoomContext uc = sec.getUserRoomContext(userUid, roomUuid);

			boolean accessGranted = uc.isPermitted(ActionEnum.GATEWAYACCESS, null);

			if (!accessGranted) {
				log.warn("access not granted to room");
				return null;
			}

			// The credential is checked first as sent and then in the form returned by
			// UserContextBean.MD5Credentials; a match on either grants login.
			if (uc.isPermitted(ActionEnum.LOGIN, credential)
					|| uc.isPermitted(ActionEnum.LOGIN, UserContextBean
							.MD5Credentials(credential))) {
				return uc;
			}

			// delay a failed login before answering
			try {
				// The sleep runs on this session's thread, so no further commands from the client
				// are read during the five seconds.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
			log.warn("Unknown user or invalid credential");
			return null;

		} catch (NotFoundException e) {
			log.warn("unknown room or user");
			return null;
		}
	}

	public boolean isOpened() {
		return opened;
	}

	public void setOpened(boolean opened) {
		this.opened = opened;
	}

	public UserRoomContext getContext() {
		return context;
	}

	public void setContext(UserRoomContext context) {
		// Clearing the cached audio URI forces getAudioOutUri to look it up again in the new
		// context.
		this.context = context;
		audioOutUri = null;
	}

	public String getAudioOutUri() throws GatewayException {
		// A null lookup result is retried on the next call, but an empty string stays cached and
		// keeps throwing until setContext is called again.
		if (audioOutUri == null) {
			audioOutUri = context.lookupPreference("audioOut");
		}

		if (StringUtils.isEmpty(audioOutUri)) {
			throw new GatewayException("no audio output defined");
		}

		return audioOutUri;
	}

}
