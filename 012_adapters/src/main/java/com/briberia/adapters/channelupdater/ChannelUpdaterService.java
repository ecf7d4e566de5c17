package com.briberia.adapters.channelupdater;

import com.briberia.adapters.channelcreationagent.ChannelCreationAgent;
import com.briberia.adapters.channelcreationagent.router.RouterChannelCreationAgent;
import com.briberia.adapters.channelmanager.ChannelManagerFactory;
import com.briberia.adapters.channelprovider.router.AbstractRouterChannelProvider;
import com.briberia.adapters.channelprovider.router.RouterConfigurationListener;
import com.briberia.monako.data.bean.channel.ChannelBean;
import com.briberia.monako.data.bean.channel.ChannelItemBean;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps the channels in step with the system: on start it lets the channel manager check its
 * templates, then it activates the router channel creation agent for each logical router of the
 * configuration, and deactivates it for the routers that leave.
 */
public class ChannelUpdaterService {

	private static final Log log = LogFactory.getLog(ChannelUpdaterService.class);

	/** Milliseconds between two looks at the router configuration. */
	static final int CHECK_PERIOD = 15000;

	private static final String ROUTER_URI_FORMAT = "agent.9000://local/%s";

	private static final ChannelUpdaterService instance = new ChannelUpdaterService();

	private final ChannelCreationAgent routerAgent = new RouterChannelCreationAgent();
	private final Set<String> activeRouterUris = new HashSet<String>();
	private final RouterWatch routerWatch = new RouterWatch();

	public static ChannelUpdaterService getInstance() {
		return instance;
	}

	public void start() {
		ChannelManagerFactory.getInstance().onChannelsLoad();
		routerWatch.start();
	}

	public void stop() {
		routerWatch.stop();
		synchronized (activeRouterUris) {
			for (String uri : activeRouterUris) {
				routerAgent.deactivate(uri);
			}
			activeRouterUris.clear();
		}
	}

	/** Activates the agent for the routers that came, deactivates it for those that left. */
	void updateRouters() {
		Set<String> uris = new HashSet<String>();
		for (String name : RouterConfigurationListener.getInstance().getRouterNames()) {
			uris.add(String.format(ROUTER_URI_FORMAT, AbstractRouterChannelProvider.escapeRouterName(name)));
		}
		synchronized (activeRouterUris) {
			for (String uri : uris) {
				if (activeRouterUris.add(uri)) {
					routerAgent.activate(uri);
				}
			}
			for (String uri : new HashSet<String>(activeRouterUris)) {
				if (!uris.contains(uri)) {
					activeRouterUris.remove(uri);
					routerAgent.deactivate(uri);
				}
			}
		}
	}

	public static String getChannelDebugString(ChannelBean channel) {
		if (channel == null) {
			return "null";
		}
		StringBuilder text = new StringBuilder();
		text.append(channel.getPath()).append('/').append(channel.getFriendlyName()).append(" [").append(channel.getUUID()).append(']');
		if (channel.isTemplate()) {
			text.append(" template");
		}
		for (ChannelItemBean item : channel.getChannelItems()) {
			text.append(' ').append(item.getLevelId()).append('=').append(item.getValue());
		}
		return text.toString();
	}

	class RouterWatch extends Task {
		public void run() {
			taskStarted();
			while (shouldRun()) {
				try {
					updateRouters();
				}
				catch (Exception e) {
					log.error("Unable to follow the router configuration.", e);
				}
				try {
					synchronized (this) {
						wait(CHECK_PERIOD);
					}
				}
				catch (InterruptedException e) {
				}
			}
			taskStopped();
		}
	}
}
