package com.briberia.adapters.streaming.resolver.gsm;

import com.briberia.adapter.gsmplugin.daq.GSMPluginKX;
import com.briberia.adapters.generic.UriResolver;
import com.briberia.adapters.streaming.resolver.StreamingResolverManager;
import com.briberia.adapters.streaming.resolver.uri.StreamingUriFactory;
import com.briberia.adapters.streaming.resolver.uri.StreamingUriResolverHandler;
import com.briberia.monako.daq.spi.DAQFactoryException;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.dsi.spi.DSIManager;

import java.net.URI;

/**
 * The streaming provider of this server: serves the streams' data (the streaming URIs) through the
 * data service, resolves streaming URIs for other machines, and raises the streams' alarms: it is
 * the GSM plug-in of the streaming alarm factory and plugs the streaming alarm activation into the
 * alarm server.
 */
public class EmbeddedStreamingProvider extends GSMPluginKX {

	private final StreamingAlarmActivationPlug activationPlug = new StreamingAlarmActivationPlug();
	private StreamingAlarmFactory alarmFactory;

	public EmbeddedStreamingProvider() {
		super(UriResolver.getDeviceClassFromUri(URI.create(StreamingUriFactory.STREAMING_URI_PREFIX)));
	}

	public void start() throws DAQFactoryException {
		DSIManager.getDSIFactory().register(StreamingResolverManager.getInstance());
		new StreamingUriResolverHandler(new String[] {StreamingUriFactory.STREAMING_URI_SCHEME});
		getGsm().addActivationPlug(activationPlug);
		alarmFactory = new StreamingAlarmFactory(this, DAQManager.getDAQFactory().getDAQBridge());
		alarmFactory.init();
	}

	public void stop() {
		StreamingResolverManager.getInstance().removeStreamActivationListener(alarmFactory);
		getGsm().removeActivationPlug(activationPlug);
		DSIManager.getDSIFactory().unregister(StreamingResolverManager.getInstance());
	}
}
