package com.briberia.adapters.channelupdater;

import com.briberia.adapters.channelcreationagent.ChannelCreationAgent;
import com.briberia.adapters.channelcreationagent.router.RouterChannelCreationAgent;
import com.briberia.adapters.channelmanager.ChannelManagerFactory;
import com.briberia.adapters.channelprovider.ProgramChannelCreationAgent;
import com.briberia.adapters.channelprovider.router.AbstractRouterChannelProvider;
import com.briberia.adapters.channelprovider.router.RouterConfigurationListener;
import com.briberia.adapters.streaming.resolver.uri.StreamingUriFactory;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.channel.ChannelBean;
import com.briberia.monako.data.bean.channel.ChannelItemBean;
import com.briberia.monako.data.bean.streaming.StreamSourceBean;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps the channels in step with the system: on start it lets the channel manager check its
 * templates, then it activates the router channel creation agent for each logical router of the
 * configuration, and deactivates it for the routers that leave; on a streaming system (NativeInfo.isRainbow())
 * it does the same with the program channel creation agent for the stream sources of the database.
 */
public class ChannelUpdaterService {

	private static final Log log = LogFactory.getLog(ChannelUpdaterService.class);

	/** Milliseconds between two looks at the router configuration. */
	static final int CHECK_PERIOD = 15000;

	private static final String ROUTER_URI_FORMAT = "agent.9000://local/%s";

	private static final ChannelUpdaterService instance = new ChannelUpdaterService();

	private final ChannelCreationAgent routerAgent = new RouterChannelCreationAgent();
	private final Set<String> activeRouterUris = new HashSet<String>();
	private final ChannelCreationAgent programAgent = new ProgramChannelCreationAgent();
	private final Set<String> activeSourceUris = new HashSet<String>();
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
		follow(routerAgent, activeRouterUris, new HashSet<String>());
		follow(programAgent, activeSourceUris, new HashSet<String>());
	}

	/** Activates the agent for the routers that came, deactivates it for those that left. */
	void updateRouters() {
		Set<String> uris = new HashSet<String>();
		for (String name : RouterConfigurationListener.getInstance().getRouterNames()) {
			uris.add(String.format(ROUTER_URI_FORMAT, AbstractRouterChannelProvider.escapeRouterName(name)));
		}
		follow(routerAgent, activeRouterUris, uris);
	}

	/** Activates the program agent for the stream sources that came, deactivates it for those that left. */
	void updateStreamSources() throws Exception {
		Set<String> uris = new HashSet<String>();
		if (NativeInfo.isRainbow()) {
			for (Object source : DAOManager.getFactory().getBeanDAO(BeanClassEnum.STREAM_SOURCE_BEAN).getAllBeans()) {
				uris.add(StreamingUriFactory.getInstance().createUri((StreamSourceBean) source));
			}
		}
		follow(programAgent, activeSourceUris, uris);
	}

	private static void follow(ChannelCreationAgent agent, Set<String> active, Set<String> uris) {
		synchronized (active) {
			for (String uri : uris) {
				if (active.add(uri)) {
					agent.activate(uri);
				}
			}
			for (String uri : new HashSet<String>(active)) {
				if (!uris.contains(uri)) {
					active.remove(uri);
					agent.deactivate(uri);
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
					updateStreamSources();
				}
				catch (Exception e) {
					log.error("Unable to follow the stream sources.", e);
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
