/*
 * Keeps one router client per logical router that a remote router manager MBean publishes, and
 * feeds router changes into the inherited command-handler methods. The constructor starts a
 * connector toward the master machine. When the manager MBean is found, each router name gets a
 * new RouterClientJMX wrapped in a RouterClientListener, and JMX add/remove notifications do the
 * same for single routers. A router enters the clients map only after its client reports
 * routerFound; crosspoint and label listeners are then attached and initial status is sent.
 * releaseRouter is the teardown path used by notifications, rediscovery and dispose.
 */
package com.briberia.adapters.agent.router;

import com.briberia.commons.management.MBeanConnectorListener;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.commons.management.NotificationEmitterMBeanConnector;
import com.briberia.icontrol.ndac.router.server.AbstractRouterCommandHandler;
import com.briberia.icontrol.routers.common.LogicalRouter;
import com.briberia.icontrol.routers.common.commands.CrosspointCommand;
import com.briberia.icontrol.routers.common.commands.DestLabelCommand;
import com.briberia.icontrol.routers.common.commands.SourceLabelCommand;
import com.briberia.icontrol.routers.common.listeners.CrosspointListener;
import com.briberia.icontrol.routers.common.listeners.DestLabelListener;
import com.briberia.icontrol.routers.common.listeners.SourceLabelListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JMXRouterCommandHandler extends AbstractRouterCommandHandler implements NotificationListener {

	private static final Log						log					= LogFactory.getLog(JMXRouterCommandHandler.class);

	private final String									masterJMXURL;
	private final NotificationEmitterMBeanConnector<RemoteRouterManagerMBean>
																							connector;
	private final MBeanConnectorListener<RemoteRouterManagerMBean>
																							mBeanConnectorListener;
	/**
	 * One entry per created client, keyed by router name, whether or not its router has been found
	 * yet; each listener is registered on its client and must be cleaned before it is dropped.
	 */
	private final Map<String, RouterClientListener>
																							routerListeners	= new HashMap<String, RouterClientListener>();
	/**
	 * Holds only clients whose router has been reported found; getLogicalRouter searches these
	 * alone.
	 */
	private final Map<String, RouterClientJMX>
																							clients					= new HashMap<String, RouterClientJMX>();

	public JMXRouterCommandHandler() {
		// The master address comes from a system property; that address and the value "8086" feed
		// both the URL given to every client and the connector.
		final String masterIP = System.getProperty("com.briberia.executive.machine.inetaddress");
		masterJMXURL = MBeanUtils.getURL(masterIP, "8086").toString();
		connector = new NotificationEmitterMBeanConnector<RemoteRouterManagerMBean>(
				masterIP, "8086", RemoteRouterManagerMBean.MBEAN_NAME, RemoteRouterManagerMBean.class);

		mBeanConnectorListener = new MBeanConnectorListener<RemoteRouterManagerMBean>() {

			@Override
			public void mbeanFound(RemoteRouterManagerMBean mbean) {
				routerManagerFound(mbean);
			}

			@Override
			public void mbeanLost() {
			}
		};

		connector.addMBeanConnectorListener(mBeanConnectorListener);
		// Both listeners are registered before start(), so they are in place for whatever the
		// running connector reports.
		connector.addNotificationListener(this);
		connector.start();
	}

	@Override
	public void dispose() {
		try {
			connector.removeNotificationListener(this);
		} catch (ListenerNotFoundException ignored) {
		}
		connector.removeMBeanConnectorListener(mBeanConnectorListener);
		connector.abort();
		// The names from both maps are copied into a new set first, because releaseRouter removes
		// entries from those maps and would break iteration over their live key sets.
		final Set<String> names = new HashSet<String>(routerListeners.keySet());
		names.addAll(clients.keySet());
		for (String name : names) {
			releaseRouter(name);
		}
	}

	private void releaseRouter(String routerName) {
		// A client that stopped itself (service gone) has no router left to detach.
		final RouterClientJMX found = clients.remove(routerName);
		if (found != null && found.getRouter() != null) {
			routerClientRemoved(found);
		}
		// If routerClientRemoved ran above, it already removed and cleaned this entry and stopped
		// the client, so this branch only handles clients whose router was never found or is gone.
		final RouterClientListener listener = routerListeners.remove(routerName);
		if (listener != null) {
			listener.clean();
			listener.client.stop();
		}
	}

	private void routerManagerFound(RemoteRouterManagerMBean routerManager) {
		final List<String> routers = routerManager.getRouterNames();
		// The loop holds the returned list's monitor. Each name is released first, so
		// rediscovering the manager replaces existing clients instead of duplicating them.
		synchronized (routers) {
			for (Iterator<String> iter = routers.iterator(); iter.hasNext();) {
				final String routerName = iter.next();
				releaseRouter(routerName);
				final RouterClientJMX client = new RouterClientJMX(routerName, masterJMXURL);
				// The client is initialised before its listener is attached; it joins the clients
				// map only later, through routerFound.
				client.init();
				final RouterClientListener listener = new RouterClientListener(client);
				routerListeners.put(routerName, listener);
			}
		}
	}

	@Override
	public void handleNotification(Notification n, Object handback) {
		// A notification of any other type fails this cast.
		final RouterManagerNotification notification = (RouterManagerNotification) n;
		final RouterManagerEvent event = notification.getRouterManagerEvent();
		if (event.isRouterAdded()) {
			// Releasing first means a repeated add for the same name stops the earlier client
			// before its map entry is overwritten.
			releaseRouter(event.getRouterName());
			RouterClientJMX client = new RouterClientJMX(event.getRouterName(), masterJMXURL);
			client.init();
			RouterClientListener listener = new RouterClientListener(client);
			routerListeners.put(event.getRouterName(), listener);
		} else {
			// Removal acts on found routers and on routers whose client has not yet reported
			// routerFound.
			releaseRouter(event.getRouterName());
		}
	}

	@Override
	public LogicalRouter getLogicalRouter(int matrixID) {
		// Linear scan by matrix id; returns the first match, or null when no found router carries
		// that id.
		for (RouterClientJMX client : clients.values()) {
			if (client.getRouter().getRouterId() == matrixID) {
				return client.getRouter();
			}
		}

		return null;
	}

	/**
	 * Reached from routerFound. It registers the client, routes the router's crosspoint and label
	 * events to the inherited handlers, and sends initial status only once those listeners are
	 * set.
	 */
	public void routerClientAdded(final RouterClientJMX client) {

		log.info("logicalRouterAdded - " + client.getRouterName());

		clients.put(client.getRouterName(), client);

		final LogicalRouter router = client.getRouter();
		router.setCrosspointListener(new CrosspointListener() {
			@Override
			public void handleCrosspoint(CrosspointCommand cmd) {
				crosspointChanged(router, cmd);
			}
		});

		router.setSourceLabelListener(new SourceLabelListener() {
			@Override
			public void handleSourceLabel(SourceLabelCommand cmd) {
				sourceLabelsUpdated(router);
			}
		});

		router.setDestLabelListener(new DestLabelListener() {
			@Override
			public void handleDestLabel(DestLabelCommand cmd) {
				destLabelsUpdated(router);
			}
		});

		sendInitialStatus(router);
	}

	public void routerClientRemoved(final RouterClientJMX client) {
		
		log.info("logicalRouterRemoved - " + client.getRouterName());
		
		clients.remove(client.getRouterName());
		// Clearing the three router listeners stops events from reaching this handler after
		// removal; getRouter() must be non-null here, which releaseRouter checks.
		client.getRouter().setCrosspointListener(null);
		client.getRouter().setSourceLabelListener(null);
		client.getRouter().setDestLabelListener(null);

		RouterClientListener listener = routerListeners.remove(client.getRouterName());
		if (listener != null) {
			listener.clean();
		}
		client.stop();
	}

	private class RouterClientListener implements RouterClientJMXListener {

		private final RouterClientJMX	client;

		public RouterClientListener(RouterClientJMX client) {
			this.client = client;
			// Construction registers this listener on the client as a side effect; clean() undoes
			// it.
			client.addRouterClientJMXListener(this);
		}

		public void clean() {
			client.removeRouterClientJMXListener(this);
		}

		public void routerFound() {
			// The key check keeps a repeated routerFound from adding the same router twice.
			if (!clients.containsKey(client.getRouterName())) {
				routerClientAdded(client);
			}
		}

		public void routerLost() {
		}
	}
}
