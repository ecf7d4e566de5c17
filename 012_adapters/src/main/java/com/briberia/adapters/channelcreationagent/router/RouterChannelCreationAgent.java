/*
 * Watches routers activated through element URIs and, every 15 seconds, asks the channel provider
 * factory to create channels for each active router whose source count has changed since the last
 * pass. activate and deactivate keep the shared activeRouters set and start or stop the single
 * UpdateTask. Each pass of that task snapshots the set, looks each router up in
 * RouterConfigurationListener, and records the count it saw in activeRoutersSourceCount for the
 * next comparison.
 */
package com.briberia.adapters.channelcreationagent.router;

import com.briberia.adapters.channelcreationagent.ChannelCreationAgent;
import com.briberia.adapters.channelprovider.ChannelProviderFactory;
import com.briberia.adapters.channelprovider.router.AbstractRouterChannelProvider;
import com.briberia.adapters.channelprovider.router.RouterConfigurationListener;
import com.briberia.adapters.channelupdater.ChannelUpdaterService;
import com.briberia.adapters.channelupdater.Task;
import com.briberia.icontrol.routers.common.LogicalRouter;
import com.briberia.monako.data.bean.channel.ChannelBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RouterChannelCreationAgent extends RouterChannelCreationAgentOwner implements ChannelCreationAgent {

	private static final Log log = LogFactory.getLog(RouterChannelCreationAgent.class);
	
	private static final int CHECK_PERIOD = 15000;
	
	protected static final String ROUTER_URI_FORMAT = "agent.9000://local/%s";

	private final Set<String> activeRouters = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Last source count seen per router; a router with no entry compares as 0.
	 */
	private final Map<String, Integer> activeRoutersSourceCount = Collections.synchronizedMap(new HashMap<String, Integer>());

	private final UpdateTask updateTask = new UpdateTask();

	public RouterChannelCreationAgent() {
	}
	
	@Override
	public void activate(String elementUri) {
		log.debug("Activated " + elementUri);
		
		String routerName = getRouterName(elementUri);
		if (routerName == null) {
			return;
		}
		
		activeRouters.add(routerName);

		updateTask.start();
	}

	@Override
	public void deactivate(String elementUri) {
		log.debug("Deactivated " + elementUri);
		
		String routerName = getRouterName(elementUri);
		
		activeRouters.remove(routerName);
		activeRoutersSourceCount.remove(routerName);

		// Dropping the stored count means a later reactivation compares against 0 again and
		// re-runs creation.
		if (activeRouters.isEmpty()) {
			updateTask.stop();
		}
	}

	/**
	 * Returns group 1 of the inherited ownedUriPattern, unescaped, or null when the URI doesn't
	 * match or names "KX Router"; activate ignores null.
	 */
	private String getRouterName(String elementUri) {
		Matcher ownedUriMatcher = ownedUriPattern.matcher(elementUri);
		if (!ownedUriMatcher.matches()) {
			return null;
		}
		
		String escapedRouterName = ownedUriMatcher.group(1);
		String routerName = AbstractRouterChannelProvider.unescapeRouterName(escapedRouterName);
		
		if ("KX Router".equals(routerName)) {
			return null;
		}
		
		return routerName;
	}

	class UpdateTask extends Task {
		public void run() {
			taskStarted();
			while (shouldRun()) {
				List<String> activeRoutersList;
				// Iterating a synchronized set needs its own lock, and the copy lets activate and
				// deactivate change the set while this pass runs.
				synchronized (activeRouters) {
					activeRoutersList = new ArrayList<String>(activeRouters);
				}
				for (String routerName: activeRoutersList) {
					LogicalRouter logicalRouter = RouterConfigurationListener.getInstance().getRouter(routerName);
					if (logicalRouter == null) {
						if (log.isDebugEnabled()) {
							log.debug("Router not found yet: " + routerName);
						}
						continue;
					}
					
					int routerSourceCount = logicalRouter.getNumberOfSources();

					// Unboxing a missing entry throws the caught NullPointerException and leaves
					// 0; e.g. a router first seen with 12 sources compares 12 against 0 and
					// triggers creation.
					int previousSourceCount = 0;
					try {
						previousSourceCount = activeRoutersSourceCount.get(routerName);
					}
					catch (NullPointerException npe) {
					}

					if (routerSourceCount != previousSourceCount) {
						if (log.isDebugEnabled()) {
							log.debug("Creating missing channels for router " + routerName + ", sourceCount=" + routerSourceCount);
						}
						
						String routerUri = String.format(ROUTER_URI_FORMAT, AbstractRouterChannelProvider.escapeRouterName(routerName));
						
						// A failure is only logged and the count is still recorded below, so
						// creation isn't retried until the count changes again.
						try {
							List<ChannelBean> createdChannels = ChannelProviderFactory.getInstance().createChannels(routerUri);
							if (createdChannels.isEmpty() && log.isDebugEnabled()) {
								log.debug("No missing channel for router " + routerName);
							}
							
							for (ChannelBean channel: createdChannels) {
								log.info("Created channel: " + ChannelUpdaterService.getChannelDebugString(channel));
							}
						}
						catch (Exception e) {
							log.error("Unable to create channels for router: " + routerName, e);
						}
					}
					else {
						if (log.isDebugEnabled()) {
							log.debug("No source count change for router " + routerName + ", count=" + routerSourceCount);
						}
					}
					// Stored only if the router is still active, so a router deactivated during
					// this pass doesn't get its entry back.
					synchronized (activeRouters) {
						if (activeRouters.contains(routerName)) {
							activeRoutersSourceCount.put(routerName, routerSourceCount);
						}
					}
				}
				
				try {
					// wait needs this object's monitor; it pauses 15000 ms between passes, and an
					// interruption just leads to the next shouldRun check.
					synchronized (this) {
						wait(CHECK_PERIOD);
					}
				}
				catch (Exception e) {
				}
			}
			taskStopped();
		}
	}

}
