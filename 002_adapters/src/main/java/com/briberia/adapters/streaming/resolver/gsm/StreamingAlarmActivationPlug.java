package com.briberia.adapters.streaming.resolver.gsm;

import com.briberia.adapter.gsmservice.core.activation.AbstractActivationPlug;
import com.briberia.adapters.streaming.resolver.StreamingResolverManager;
import com.briberia.adapters.streaming.resolver.uri.StreamingUriHelper;
import com.briberia.commons.util.URINode;
import com.briberia.icontrol.gsm.common.AlarmConsumer;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.LowPriorityDataListener;
import com.briberia.monako.dsi.spi.DataServiceException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements AbstractActivationPlug for streaming. It accepts alarms on elementary stream
 * uris and binds a listener on the first consumer of a uri, unbinding it when the last consumer leaves.
 *
 */
public class StreamingAlarmActivationPlug extends AbstractActivationPlug {

	private static final Log log = LogFactory.getLog(StreamingAlarmActivationPlug.class);

	/**
	 * One shared instance is passed to both bindListener and unBindListener. Both handlers ignore
	 * the data and data loss they receive.
	 */
	private final LowPriorityDataListener dataListener = new LowPriorityDataListener() {
		public void handle(Data data, Object o) {
		}

		public void handleDataLoss(Data data) {
		}
	};

	/**
	 * Check whether this adapter supports Alarms for the given uri.
	 * Elementary stream uris are supported, except table and descriptor uris.
	 *
	 * @param alarmUri character based alarm uri
	 * @return returns true if the uri is supported
	 */
	public boolean supportsAlarm(URINode alarmUri) {
		String uri = alarmUri.getURIString();
		// Table and descriptor uris are rejected even when they also pass the elementary stream
		// check.
		if (!StreamingUriHelper.isElementaryStreamUri(uri) || StreamingUriHelper.isTableUri(uri) ||
			StreamingUriHelper.isDescriptorUri(uri)) {
			return false;
		}

		return true;
	}

	/**
	 * Register an Alarm
	 *
	 * @param alarmUri character based alarm uri
	 * @param consumer instance of AlarmConsumer service
	 */
	public void activate(URINode alarmUri, AlarmConsumer consumer) {
		if (log.isDebugEnabled()) {
			log.debug("activate - uri: [" + alarmUri.getURIString() + "] consumer: [" + consumer + "]");
		}

		// Only a true result leads to bindListener, so later consumers of the same uri reuse the
		// existing binding.
		boolean firstAddition = addConsumer(alarmUri, consumer);
		if (firstAddition) {
			if (log.isDebugEnabled()) {
				log.debug("activate - First addition of uri: [" + alarmUri + "] consumer: [" + consumer + "]");
			}

			try {
				// bind the listener for the first consumer of this uri
				StreamingResolverManager.getInstance().bindListener(alarmUri, dataListener, null);
			} catch (DataServiceException e) {
				// The failure is logged and not rethrown; the consumer is removed again so that a
				// later consumer of the uri retries the bind.
				log.error(e);
				removeConsumer(alarmUri, consumer);
			}
		}
	}

	/**
	 * Unregister an Alarm
	 *
	 * @param alarmUri character based alarm uri
	 * @param consumer instance of AlarmConsumer service
	 */
	public void deactivate(URINode alarmUri, AlarmConsumer consumer) {
		if (log.isDebugEnabled()) {
			log.debug("deactivate - uri: [" + alarmUri.getURIString() + "] consumer: [" + consumer + "]");
		}
		// Only a true result leads to unBindListener, so the binding stays while other consumers
		// of the uri remain.
		boolean lastRemoval = removeConsumer(alarmUri, consumer);
		if (lastRemoval) {
			if (log.isDebugEnabled()) {
				log.debug("deactivate - Last removal of uri: [" + alarmUri + "] consumer: [" + consumer + "]");
			}

			try {
				// unbind the listener once the last consumer is gone
				StreamingResolverManager.getInstance().unBindListener(alarmUri, dataListener);
			} catch (DataServiceException e) {
				// The consumer has already been removed when unbinding fails, so only the log
				// records it.
				log.error(e);
			}
		}
	}

}
