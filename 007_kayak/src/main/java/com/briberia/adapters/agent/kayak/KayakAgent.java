/*
 * Connects a serial port to the Kayak packet and protocol layers. init builds the alarm
 * dispatcher, then a DataCache, then an AsynchronousExchangeLayer that uses this agent as its
 * SerialHandle, then a ProtocolLayer over both. Incoming bytes from dataAvaillable go one at a
 * time into the exchange layer, which writes replies back through sendRawData and flushRawData.
 * The started flag gates input between init and stop.
 */
package com.briberia.adapters.agent.kayak;

import com.briberia.adapters.agent.kayak.common.SerialHandle;
import com.briberia.adapters.agent.kayak.emulator.FileAlarmDispatcher;
import com.briberia.adapters.agent.spi.SerialAgent;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.lang.ServiceUtil;
import com.briberia.monako.generic.alarms.AlarmDispatcher;

import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KayakAgent
extends SerialAgent
implements SerialPortEventListener, SerialHandle {

	private static final Log log = LogFactory.getLog(KayakAgent.class);
	private AlarmDispatcher alarmDispatcher;
	private DataCache dataCache;

	private ProtocolLayer protocolHandler;
	protected AsynchronousExchangeLayer packetHandler;
	
	/**
	 * Static and read only in init: when true, every agent initialized afterwards logs alarms
	 * through a FileAlarmDispatcher instead of the base dispatcher.
	 */
	public static boolean dontDispatchAlarm = false;

	/**
	 * Set only after all layers exist, so bytes arriving earlier are dropped rather than passed to
	 * a null packetHandler.
	 */
	protected boolean started = false;

	public DataCache getDataCache() {
		return dataCache;
	}

	public void init(Map params) throws ServiceException {

		super.init(params);

		if (!dontDispatchAlarm) {
			alarmDispatcher = getAlarmDispatcher();
		} else {
			alarmDispatcher = new FileAlarmDispatcher();
		}
		dataCache = new DataCache(getBaseURI(), alarmDispatcher);
		packetHandler = new AsynchronousExchangeLayer(this, dataCache);
		protocolHandler = new ProtocolLayer(dataCache, packetHandler);
		started = true;
		log.info("Kayak Serial tally agent initialized");
	}

	public ProtocolState getState() {
		return protocolHandler.getState();
	}

	public ProtocolLayer getProtocolLayer() {
		return protocolHandler;
	}
	
	public void stop() {
		super.stop();
		protocolHandler.stop();
		dataCache.reset();
		started = false;
	}

	public void dataAvaillable(InputStream in) {

		if (!started) {
			return;
		}

		try {
			if (log.isDebugEnabled()) {
				log.debug("data available=" + in.available());
			}
			// The inner catch logs a failure on one byte and keeps reading; an IOException from
			// available or read ends the loop.
			while (in.available() > 0) {
				try {
					packetHandler.processRawData(in.read());
				} catch (Exception e) {
					log.error("Error parsing Kalypso data", e);
				}
			}
		} catch (IOException ex) {
			log.error("Error while reading serial port", ex);
		}

	}

	public void sendRawData(int data) throws IOException {

		getOutputStream().write(data);
	}

	public void flushRawData() throws IOException {
		getOutputStream().flush();
	}
	
	/**
	 * changes port settings: stops the agent, then re-initializes it
	 * with the new port parameters.
	 * @param args
	 * @throws ServiceException
	 */
	public void changePortSettings(String[] args)
		throws ServiceException {
		Map newParams = ServiceUtil.convertStartParam(args);

		// stop resets the cache and stops the protocol layer; only the base agent is
		// re-initialized, and the existing cache and layers are kept.
		stop();
		super.init(newParams);

		started = true;
		log.info("Kayak Serial tally agent started with new port parameters.");
    }
}
