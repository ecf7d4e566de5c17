package com.briberia.adapters.script.js;

import com.briberia.adapters.agent.calibration.comm.CalibrationClient;
import com.briberia.commons.lang.NativeInfo;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the one client of the calibration server of this machine that the scripts share. The client
 * is connected when first asked for, and again after it is invalidated.
 */
public class CalibrationClientManager {
	private static final Log log = LogFactory.getLog(CalibrationClientManager.class);

	private static final CalibrationClientManager instance = new CalibrationClientManager();

	private CalibrationClient client;

	private CalibrationClientManager() {
	}

	public static CalibrationClientManager getInstance() {
		return instance;
	}

	/**
	 * @return Whether a client is connected, connecting one if there is none
	 */
	public synchronized boolean isConnected() {
		CalibrationClient current = getCalibrationClient();
		return current != null && current.isConnected();
	}

	/**
	 * @return The client, connected now if there was none; null when the server cannot be reached
	 */
	public synchronized CalibrationClient getCalibrationClient() {
		if (client == null) {
			try {
				client = new CalibrationClient(InetAddress.getByName(NativeInfo.getFrameIPAddress()));
			} catch (IOException e) {
				log.warn("Cannot connect to the calibration server: " + e.getMessage());
			}
		}
		return client;
	}

	/**
	 * Drops the client; the next request connects a new one.
	 */
	public synchronized void invalidateClient() {
		if (client != null) {
			try {
				client.close();
			} catch (IOException e) {
				log.debug("Cannot close the calibration client", e);
			}
			client = null;
		}
	}
}
