/*
 * Discovers routers published by a remote router-manager MBean over JMX and keeps a local RouterKx
 * model of each one, passing crosspoint, label and alias changes on to registered listeners. The
 * constructor connects to the manager on the executive machine. When the MBean is found, or a
 * router-added notification arrives, a RouterClientJMX is created and wrapped in a
 * RouterClientListener, and that client's routerFound callback leads to routerClientAdded.
 * routerClientAdded registers the RouterKx and runs routerChanged on a pool thread, which fills in
 * the model on its first call and only then marks it ready and announces it. Lookups, visitors and
 * late discovery listeners see only ready routers; the routers map and each listener list are
 * guarded by locking on themselves.
 */
package com.briberia.adapters.agent.router;

import com.briberia.common.util.ThreadPool;
import com.briberia.commons.management.MBeanConnectorListener;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.commons.management.NotificationEmitterMBeanConnector;
import com.briberia.icontrol.generalAVInterfaces.RoutingSwitcherAliasInterface;
import com.briberia.icontrol.generalAVInterfaces.RoutingSwitcherInterface;
import com.briberia.icontrol.gsm.common.CrosspointListener;
import com.briberia.icontrol.gsm.common.LabelUpdateListener;
import com.briberia.icontrol.gsm.common.RouterDiscoveryInterface;
import com.briberia.icontrol.gsm.common.RouterDiscoveryListener;
import com.briberia.icontrol.gsm.common.RouterInterface;
import com.briberia.icontrol.gsm.common.Visitor;
import com.briberia.icontrol.ndac.router.server.AbstractRouterCommandHandler;
import com.briberia.icontrol.routers.common.LogicalRouter;
import com.briberia.icontrol.routers.common.commands.CrosspointCommand;
import com.briberia.icontrol.routers.common.commands.DestAliasCommand;
import com.briberia.icontrol.routers.common.commands.DestLabelCommand;
import com.briberia.icontrol.routers.common.commands.SourceAliasCommand;
import com.briberia.icontrol.routers.common.commands.SourceLabelCommand;
import com.briberia.icontrol.routers.common.listeners.DestAliasListener;
import com.briberia.icontrol.routers.common.listeners.DestLabelListener;
import com.briberia.icontrol.routers.common.listeners.SourceAliasListener;
import com.briberia.icontrol.routers.common.listeners.SourceLabelListener;
import com.briberia.icontrol.service.MirandaLongID;

import java.util.ArrayList;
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

/**
 * Acts as the JMX notification listener for router add and remove events from the manager, and as
 * the RouterDiscoveryInterface that the rest of the system queries for RouterKx models.
 */
public class RouterDiscoveryKx extends AbstractRouterCommandHandler implements RouterDiscoveryInterface, NotificationListener 
{	
	private final static Log log = LogFactory.getLog(RouterDiscoveryKx.class);
	
	/**
	 * JMX URL of the manager on port 8086, built once and handed to every RouterClientJMX so each
	 * client talks to the same master.
	 */
	private final String masterJMXURL;
	/**
	 * Connection to the remote router-manager MBean; it reports found and lost through
	 * mBeanConnectorListener and forwards the manager's notifications to handleNotification.
	 */
	private final NotificationEmitterMBeanConnector<RemoteRouterManagerMBean> connector;
	private final MBeanConnectorListener<RemoteRouterManagerMBean> mBeanConnectorListener;
	
	/**
	 * One client listener per router name; a name present here is never given a second
	 * RouterClientJMX, which is how both discovery paths avoid duplicate clients.
	 */
	private final Map<String, RouterClientListener> routerListeners;
	/**
	 * Clients whose routerFound callback has fired, keyed by router name; a router removal is only
	 * acted on when its name is here.
	 */
	private final Map<String, RouterClientJMX> clients;

	public RouterDiscoveryKx()
	{
		this.routerListeners = new HashMap<>();
		this.clients = new HashMap<>();
		// The master address comes from a system property; the same value feeds both the URL
		// string and the connector.
		String masterIP = System.getProperty("com.briberia.executive.machine.inetaddress");
		this.masterJMXURL = MBeanUtils.getURL(masterIP, "8086").toString();
		this.connector = new NotificationEmitterMBeanConnector<>(masterIP, "8086", RemoteRouterManagerMBean.MBEAN_NAME,RemoteRouterManagerMBean.class);
		this.mBeanConnectorListener = new MBeanConnectorListener<RemoteRouterManagerMBean>()
		{
			@Override
			public void mbeanLost() {
			}
			@Override
			public void mbeanFound(RemoteRouterManagerMBean mbean)
			{
				routerManagerFound(mbean);
			}
		};
		// Both listeners are registered before start() so that a manager found straight away is
		// not missed.
		this.connector.addMBeanConnectorListener(this.mBeanConnectorListener);
		this.connector.addNotificationListener(this);
		this.connector.start();	
	}
	
	public void dispose()
	{		
		try
		{
			connector.removeNotificationListener(this);
		}
		catch(ListenerNotFoundException e)
		{
		}
		connector.removeMBeanConnectorListener(mBeanConnectorListener);		
		connector.abort();
		for (RouterClientListener listener : routerListeners.values())
		{
			listener.clean();
			listener.client.stop();
		}
		routerListeners.clear();
	}
	
	/**
	 * Runs when the connector finds the manager MBean and creates a client for each router name it
	 * lists that has no listener yet. Existing entries are skipped, so a manager that is found
	 * again only adds new names.
	 */
	private void routerManagerFound(RemoteRouterManagerMBean routerManager)
	{
		log.info("routerManagerFound");
		
			List<String> routers = routerManager.getRouterNames();
			// The returned list is locked while it is iterated, so another thread holding the same
			// lock cannot change it during the loop.
			synchronized(routers)
			{
				Iterator<String> iter = routers.iterator();
				while (iter.hasNext())
				{
					String routerName = iter.next();
					if (routerListeners.containsKey(routerName))
						continue;
					RouterClientJMX client = new RouterClientJMX(routerName, this.masterJMXURL);
					client.init();
					// The listener's constructor registers it on the client, and its routerFound
					// later calls routerClientAdded; the client is not put into clients here.
					RouterClientListener listener = new RouterClientListener(client);
					routerListeners.put(routerName, listener);
				}
			}
	}
	
	/**
	 * Registers a client whose router has been found: it records the client, adds a not-yet-ready
	 * RouterKx keyed by longID, starts routerChanged on a pool thread to load the full state, and
	 * attaches per-router listeners that route label, alias and crosspoint commands to the
	 * matching refresh methods.
	 */
	public void routerClientAdded(final RouterClientJMX client)
	{
		log.info("logicalRouterAdded - " + client.getRouterName());
		clients.put(client.getRouterName(), client);
		
		final RouterKx routerKx = new RouterKx(client);
		synchronized(this.routers) 
		{
			this.routers.put(routerKx.longID, routerKx);
		}
		
		// routerChanged runs asynchronously, so the listeners below may fire before the model has
		// its statuses and levelIDs.
		ThreadPool.start(new Runnable()
		{
			@Override
			public void run()
			{
				routerChanged(client);
			}
		}, "routerChanged event handler");	
		
		final LogicalRouter router = client.getRouter();
		router.setCrosspointListener(new com.briberia.icontrol.routers.common.listeners.CrosspointListener()
		{
		
			@Override
			public void handleCrosspoint(CrosspointCommand cmd)
			{
				log.debug("setCrosspointListener - cmd = " + cmd);
	            // Only commands of type 0 update the stored crosspoint status; every other type is
	            // logged and dropped.
	            if (cmd.getType() == 0)
	            {
	    			changeCrosspoint(router, cmd);
	            }
	            else
	            {
	                log.debug("routerClientAdded - changeCrosspoint not call for cmd type = " + cmd.getType());
	            }		
			}
		});
		
		router.setSourceLabelListener(new SourceLabelListener()
		{
			@Override
			public void handleSourceLabel(SourceLabelCommand cmd)
			{
				log.info("setSourceLabelListener - cmd = " + cmd);
				sourceLabelsChanged(router);
			}
		});
		
		router.setDestLabelListener(new DestLabelListener()
		{
			@Override
			public void handleDestLabel(DestLabelCommand cmd)
			{
				log.info("setDestLabelListener - cmd = " + cmd);
				destLabelsChanged(router);
			}
		});
		
		router.addDestAliasListener(new DestAliasListener()
		{
			@Override
			public void handleDestAlias(DestAliasCommand cmd)
			{
				log.debug("addDestAliasListener - cmd = " + cmd);
				destAliasChanged(router);
			}
		});

		router.addSourceAliasListener(new SourceAliasListener()
		{
			@Override
			public void handleSourceAlias(SourceAliasCommand cmd)
			{
				log.debug("addSourceAliasListener - cmd = " + cmd);
				sourceAliasChanged(router);
			}
		});
		
		// sendInitialStatus is inherited from AbstractRouterCommandHandler and receives the
		// LogicalRouter, not the RouterKx.
		sendInitialStatus(router);
		
	}


	/**
	 * Handles events from the manager: an added router goes through the same create-client path as
	 * routerManagerFound, and a removed router is torn down only if it already reached
	 * routerClientAdded.
	 */
	@Override
	public void handleNotification(Notification notif, Object handback)
	{
		// The cast assumes the connector only forwards RouterManagerNotification instances; any
		// other type throws ClassCastException here.
		RouterManagerNotification notification = (RouterManagerNotification)notif; //router manager
		RouterManagerEvent event = notification.getRouterManagerEvent();
		if (event.isRouterAdded()) 
		{
			if (routerListeners.containsKey(event.getRouterName()))
				return;
			RouterClientJMX client = new RouterClientJMX(event.getRouterName(), this.masterJMXURL);
			client.init();
			RouterClientListener listener = new RouterClientListener(client);
			routerListeners.put(event.getRouterName(), listener);
		}
		else if (event.isRouterRemoved()) 
		{
			RouterClientJMX client = clients.get(event.getRouterName());
			if (client != null) {
				routerClientRemoved(client);
			}
		}				
	}
	
	/**
	 * Linear search over known clients by the LogicalRouter's router ID; unlike getRouter(int), it
	 * does not need the RouterKx to be ready, and it returns null when nothing matches.
	 */
	public LogicalRouter getLogicalRouter(int matrixID) 
	{	
		for(RouterClientJMX client : clients.values())
		{
			if (client.getRouter().getRouterId() == matrixID)
				return client.getRouter();
		}
		return null;
	}
	
	/**
	 * Reverses routerClientAdded: it drops the client, detaches the crosspoint and label
	 * listeners, removes the RouterKx, removes and cleans the client listener, stops the client
	 * and tells discovery listeners. If no RouterKx was tracked, null is passed on to
	 * routerRemoved.
	 */
	public void routerClientRemoved(RouterClientJMX client)
	{
		log.info("logicalRouterRemoved - " + client.getRouterName());
		clients.remove(client.getRouterName());
		client.getRouter().setCrosspointListener(null);
		client.getRouter().setSourceLabelListener(null);
		client.getRouter().setDestLabelListener(null);
		
		RouterKx router;
		synchronized(this.routers) 
		{
			// The key is recomputed from the client through RouterKx.getLongID, so it must give
			// the same string as the longID used when the router was stored.
			router = this.routers.remove(RouterKx.getLongID(client));
		}
		
		if (router == null) 
		{ 
			log.info("serviceRemoved - An unknown router has been removed from the look-up at ");
		}
		RouterClientListener listener = routerListeners.remove(client.getRouterName());
		if (listener != null)
			listener.clean();
		
		client.stop();
		notifyRouterRemoved(router);
	}
	
	 /**
	  * Bridges a RouterClientJMX's found and lost callbacks back to this class; it registers
	  * itself on the client in its constructor and must be detached through clean().
	  */
	 private class RouterClientListener implements RouterClientJMXListener
	 {
		 private final RouterClientJMX client;
		 
		 public RouterClientListener(RouterClientJMX client) {
			 this.client = client;
			 client.addRouterClientJMXListener(this);
	     }
		 
		 public void clean() {
			 this.client.removeRouterClientJMXListener(this);
		 }
		 
		 public void routerFound() 
		 {
			 // The clients check stops a repeated routerFound from registering the same router
			 // twice and starting another routerChanged.
			 if (!clients.containsKey(client.getRouterName())) {
				 routerClientAdded(client);
			 }
		 }
		 
		 public void routerLost() {
		 }
	 }
	
	/**
	 * RouterKx models keyed by longID; every shown access locks on this map.
	 */
	private final Map<String, RouterKx> routers = new HashMap<>();
	protected List<CrosspointListener> crosspointListeners = new ArrayList<>();															
	protected List<LabelUpdateListener> labelUpdateListeners = new ArrayList<>();

	
	public void addCrosspointListener(CrosspointListener listener) {
		synchronized(crosspointListeners) {
			crosspointListeners.add(listener);
		}
	}
	
	public void removeCrosspointListener(CrosspointListener listener) {
		synchronized(crosspointListeners) {
			crosspointListeners.remove(listener);
		}
	}
	
	public void addLabelUpdateListener(LabelUpdateListener listener) {
		synchronized(labelUpdateListeners) {
			labelUpdateListeners.add(listener);
		}
	}
	
	public void removeLabelUpdateListener(LabelUpdateListener listener) {
		synchronized(labelUpdateListeners) {
			labelUpdateListeners.remove(listener);
		}
	}

	/**
	 * Discovery listeners told of router added, removed and error events; guarded by locking on
	 * the list itself.
	 */
	List<RouterDiscoveryListener> listeners = new ArrayList<>();

	/**
	 * Registers the listener and then replays routerAdded for each router already ready. The ready
	 * set is copied under the routers lock and the callbacks run after the lock is released, so a
	 * listener may call back into this class without blocking the map.
	 */
	public void addListener(RouterDiscoveryListener listener) 
	{
		synchronized(this.listeners) {
			listeners.add(listener);
		}
		Set<RouterKx> existingRouters = new HashSet<>();
		synchronized(this.routers)
		{
			Iterator<RouterKx> routerIterator = this.routers.values().iterator();			
			while(routerIterator.hasNext())
			{
				RouterKx router = routerIterator.next();
				if (router.ready)
				{
					existingRouters.add(router);
				}
			}
		}
		
		Iterator<RouterKx> iter = existingRouters.iterator();
		while(iter.hasNext())
		{
			RouterKx router = iter.next();
			listener.routerAdded(router);
		}
	}

	public void removeListener(RouterDiscoveryListener listener) {
		synchronized(listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Visits only ready routers while holding the routers lock and stops at the first visit that
	 * returns false; visitors run under that lock.
	 */
	@Override
	public void forEachRouter(Visitor visitor) {
		synchronized(this.routers) {
			Iterator<RouterKx> iter = this.routers.values().iterator();
			while (iter.hasNext()) {
				RouterKx router = iter.next();
				if (router.ready && !visitor.visit(router)) {
					break;
				}
			}
		}
	}

	private RouterKx getRouterById(String longId) {
		synchronized(this.routers) {
			return this.routers.get(longId);
		}
	}

	@Override
	public RouterInterface getRouter(MirandaLongID longID) {
		// Routers that are still loading are hidden: an entry that exists but is not ready gives
		// null, just like an unknown ID.
		RouterKx router = getRouterById(longID.longId);
		return (router != null && router.ready) ? router : null;
	}

	/**
	 * Uses forEachRouter with a one-element array to take the match out of the anonymous visitor;
	 * returning false ends the walk at the first name match, and null comes back if no ready
	 * router matches.
	 */
	@Override
	public RouterKx getRouter(final String routerName) {
		final RouterKx[] outRouter = new RouterKx[1];
		forEachRouter(new Visitor() {
			@Override
			public boolean visit(RouterInterface router) {
				if (((RouterKx)router).routerName.equals(routerName)) {
					outRouter[0] = (RouterKx)router;
					return false;
				}
				return true;
			}
		});
		return outRouter[0];
	}

	@Override
	public RouterKx getRouter(final int routerMatrixID) {
		final RouterKx[] outRouter = new RouterKx[1];
		forEachRouter(new Visitor() {
			@Override
			public boolean visit(RouterInterface router) {
				if (((RouterKx)router).routerMatrixID == routerMatrixID) {
					outRouter[0] = (RouterKx)router;
					return false;
				}
				return true;
			}
		});
		return outRouter[0];
	}
	
	
	/**
	 * Applies one crosspoint change: it finds the stored RouterKx through a throwaway RouterKx
	 * built only for its longID, turns the command's level ID into a row index, tells crosspoint
	 * listeners the old and new source, and then stores the new source.
	 */
	private void changeCrosspoint(LogicalRouter proxy, CrosspointCommand cmd)
	{
		log.info("changeCrosspoint - SINGLE crosspoint changed (level " + cmd.getLevel() + ", destination " + cmd.getDest() + ")");
		
		RouterClientJMX clientProxy = (RouterClientJMX) proxy;
		
		RouterKx routerProxy = new RouterKx(clientProxy);
		RouterKx router = getRouterById(routerProxy.longID);
		
		int level = cmd.getLevel();
		int destination = cmd.getDest();
		int source = cmd.getSource();
		if (router == null)
		{
			log.error("changeCrosspoint - Router not found ");
			return;
		}
		
		// levelIDs and rows differ: for example, with levelIDs {4, 7}, level ID 7 maps to row 1,
		// and -1 means the ID is unknown.
		int index = router.levelIDToIndex(level);
		
		if(index == -1) 
		{
			log.error("changeCrosspoint - No index found for level ID: " + level);
			return;
		}

		int newInput = source;

		// The notification reads the old value and the write happens inside one router lock, so
		// routerChanged's diff, which locks the same object, cannot interleave with it.
		synchronized (router) 
		{
			notifyCrosspoint(router, level, destination, router.statuses[index][destination], newInput, System.currentTimeMillis());
			router.statuses[index][destination] = newInput;
		}
	}

	/**
	 * Calls every crosspoint listener under the list lock in reverse index order; with ArrayList,
	 * a listener that removes itself during its callback does not cause later entries to be
	 * skipped.
	 */
	public void notifyCrosspoint(RouterKx router, int level, int output, int oldInput, int newInput, long timestamp) 
	{
		synchronized(crosspointListeners) 
		{
			for (int i = crosspointListeners.size()-1; i >= 0; --i) 
			{
				crosspointListeners.get(i).changeCrosspoint(router, level, output, oldInput, newInput, timestamp);
			}
		}
	}
	
	/**
	 * Replaces the destination labels with the proxy's current set and tells label listeners;
	 * commands for routers not in the map are logged and dropped.
	 */
	private void destLabelsChanged(LogicalRouter proxy)
	{
		RouterClientJMX clientProxy = (RouterClientJMX) proxy;
		RouterKx routerProxy = new RouterKx(clientProxy);	
		RouterKx router = getRouterById(routerProxy.longID);
		if (router == null) 
		{
			log.warn("destLabelsChanged - Unknown router ");
			return;
		}	
		router.destinationLabels= proxy.getDestLabels();		
		notifyDestLabelsUpdated(router);
	}
	
	
	private void sourceLabelsChanged(LogicalRouter proxy)
	{
		RouterClientJMX clientProxy = (RouterClientJMX) proxy;
		RouterKx routerProxy = new RouterKx(clientProxy);	
				
		RouterKx router = getRouterById(routerProxy.longID);
		if (router == null) 
		{
			log.warn("sourceLabelsChanged - Unknown router ");
			return;
		}		
		router.sourceLabels= proxy.getSourceLabels();		
		notifySourceLabelsUpdated(router);
	}
	
	
	private void destAliasChanged(LogicalRouter proxy)
	{
		RouterClientJMX clientProxy = (RouterClientJMX) proxy;
		RouterKx routerProxy = new RouterKx(clientProxy);
		
		RouterKx router = getRouterById(routerProxy.longID);
		if (router == null) 
		{
			log.warn("destAliassChanged - Unknown router ");
			return;
		}	
		// Alias arrays are refreshed only when the proxy exposes RoutingSwitcherAliasInterface,
		// yet listeners are notified in both cases. The loop bounds come from the proxy's current
		// counts, not from the sizes stored in RouterKx.
		if (proxy instanceof RoutingSwitcherAliasInterface)
		{
			RoutingSwitcherAliasInterface aliasProxyInterface = (RoutingSwitcherAliasInterface) proxy;
			int numberOfDestinations = aliasProxyInterface.getNumberOfDestinations();

			int[] levelIds = aliasProxyInterface.getLevelIds();

			for (int id = 0; id < levelIds.length; id++)
			{
				for (int src = 0; src < numberOfDestinations; src++)
				{
					// Rows are addressed by level index, as routerChanged allocates them.
					router.destinationAlias[id][src] = proxy.getDestAliases(levelIds[id],src);				
				}
			}
		}
		
		notifyDestAliasUpdated(router);
	}
	
	/**
	 * Mirror of destAliasChanged for sources: rows are level indexes and columns run to the
	 * proxy's current source count.
	 */
	private void sourceAliasChanged(LogicalRouter proxy)
	{	
		RouterClientJMX clientProxy = (RouterClientJMX) proxy;
		RouterKx routerProxy = new RouterKx(clientProxy);
				
		RouterKx router = getRouterById(routerProxy.longID);
		if (router == null) 
		{
			log.warn("sourceAliassChanged - Unknown router ");
			return;
		}	
		
		if (proxy instanceof RoutingSwitcherAliasInterface)
		{
			RoutingSwitcherAliasInterface aliasProxyInterface = (RoutingSwitcherAliasInterface) proxy;
			int numberOfSources = aliasProxyInterface.getNumberOfSources();

			int[] levelIds = aliasProxyInterface.getLevelIds();
			for (int id = 0; id < levelIds.length; id++)
			{
				for (int src = 0; src < numberOfSources; src++)
				{
					router.sourceAlias[id][src] = proxy.getSrcAliases(levelIds[id], src);				
				}
			}
		}
		
		notifySourceAliasUpdated(router);
	}

	
	/**
	 * All four label and alias notifiers share the reverse-order walk under the
	 * labelUpdateListeners lock and differ only in the callback they call.
	 */
	public void notifyDestLabelsUpdated(RouterKx router) 
	{
		synchronized(labelUpdateListeners) 
		{
			for (int i = labelUpdateListeners.size()-1; i >= 0; --i) 
			{
				labelUpdateListeners.get(i).destinationLabelsUpdated(router);
			}
		}
	}
	
	
	public void notifySourceLabelsUpdated(RouterKx router) 
	{
		synchronized(labelUpdateListeners) 
		{
			for (int i = labelUpdateListeners.size()-1; i >= 0; --i) 
			{
				labelUpdateListeners.get(i).sourceLabelsUpdated(router);
			}
		}
	}
	
	public void notifyDestAliasUpdated(RouterKx router) 
	{
		synchronized(labelUpdateListeners) 
		{
			for (int i = labelUpdateListeners.size()-1; i >= 0; --i) 
			{
				labelUpdateListeners.get(i).destinationAliasesUpdated(router);
			}
		}
	}
	
	
	
	public void notifySourceAliasUpdated(RouterKx router) 
	{
		synchronized(labelUpdateListeners) 
		{
			for (int i = labelUpdateListeners.size()-1; i >= 0; --i) 
			{
				labelUpdateListeners.get(i).sourceAliasesUpdated(router);
			}
		}
	}
	
	/**
	 * Loads or refreshes a router's full state. On the first call (statuses still null) it fills
	 * in every field and then calls notifyRouterAdded, which marks the model ready. On later calls
	 * it compares each level/output cell with the stored status, reports each difference and then
	 * swaps in the new matrix.
	 */
	private void routerChanged(RoutingSwitcherInterface proxy)
	{
		log.debug("routerChanged");
		try
		{
			RouterClientJMX clientProxy = (RouterClientJMX) proxy;
	
			RouterKx routerProxy = new RouterKx(clientProxy);
			
			RouterKx router = getRouterById(routerProxy.longID);
			if (router == null) 
			{
				log.warn("routerChanged - Unknown router ");
				return;
			}	
			int[][] allCPs = proxy.getAllCrossPointsStatus();
			
			int numLevels = allCPs.length;
			
			int[][] matrixLayout = proxy.getMatrixLayout();
			
			// Only row 0 of the layout is read: element 1 is the output count and element 0 the
			// input count, so 32 inputs and 16 outputs give routerType "Router 32x16".
			int numOutputs = matrixLayout[0][1];
			int numInputs = matrixLayout[0][0];
			router.routerType = "Router " + numInputs + "x" + numOutputs;
			

			long now = System.currentTimeMillis();
			//if this is the first time, which means no earlier info is present, need to generate the router added notification
			if (router.statuses == null)
			{
				router.statuses = allCPs;
				router.numLevels = numLevels;
				router.numOutputs = numOutputs;
				router.numInputs = numInputs;				
				router.levelNames = proxy.getLevelLabels();
				
				router.sourceLabels= proxy.getSourceLabels();
				router.destinationLabels= proxy.getDestinationLabels();
				
				if (proxy instanceof LogicalRouter) 
				{
					LogicalRouter logicalRouter = (LogicalRouter)proxy;
					router.levelIDs = logicalRouter.getLevelIds();
					router.routerMatrixID = logicalRouter.getRouterId();
				} 
				else
				{
					log.info("routerChanged - Found proxy that is not of type RouterProxyInterface");
					// Without LogicalRouter level IDs, each level uses its own row index as its
					// ID, so with 3 levels levelIDs becomes {0, 1, 2}.
					router.levelIDs = new int[numLevels];
					for (int i = numLevels-1; i >= 0; --i) 
					{
						router.levelIDs[i] = i;
					}
				}
				
				// Alias arrays are shaped level x port, with each port holding the String[]
				// returned by the proxy for that level ID.
				router.sourceAlias = new String[numLevels][numInputs][];
				router.destinationAlias = new String[numLevels][numOutputs][];
				
				for (int level = 0; level < numLevels; level++)
				{
					for (int src = 0; src < numInputs; src++)
					{
						router.sourceAlias[level][src] = proxy.getSrcAliases(router.levelIDs[level], src);
					}
					for(int dest =0; dest< numOutputs; dest++)
					{
						router.destinationAlias[level][dest] = proxy.getDestAliases(router.levelIDs[level],dest);
					}
				}
				
				

				//now after we have set all the information above, we can notify that the router is added.
				
				notifyRouterAdded(router);
			}
			else 
			{
				if (log.isDebugEnabled()) 
				{
					log.debug("routerChanged - ... matrix layout received.");
					if (numLevels != router.numLevels)
						log.debug("routerChanged - number of levels changed from " + router.numLevels + " to " + numLevels);
					if (numOutputs != router.numOutputs)
						log.debug("routerChanged - number of outputs changed from " + router.numOutputs + " to " + numOutputs);
					if (numInputs != router.numInputs)
						log.debug("routerChanged - number of inputs changed from " + router.numInputs + " to " + numInputs);
				} 
				
				synchronized (router)
				{
					// The diff loops over the new counts; if the matrix grew, reading a stored row
					// or cell past its end throws, and the catch logs that cell and moves on
					// instead of ending the diff.
					for (int level = 0; level < numLevels; level++)
					{
						for (int output = 0; output < numOutputs; output++)
						{
							try
							{
								int newInput = allCPs[level][output];
								int oldInput = router.statuses[level][output];
			
								if (newInput != oldInput) 
								{
			
									// Listeners get the level ID, not the row index, the same as
									// in changeCrosspoint.
									notifyCrosspoint(router, router.levelIDs[level], output, oldInput, newInput, now);
								}
							}
							catch (ArrayIndexOutOfBoundsException xcpt)
							{
			
								log.error("routerChanged", xcpt);
							}
						}
					}
					// Swapping in the whole new matrix also takes on any change in dimensions, so
					// later diffs compare against the new shape.
					router.statuses = allCPs;
				}
			}
		} 
		catch (Throwable e)
		{
			// Catching Throwable keeps a failure on the pool thread limited to a log entry; the
			// router then stays not ready if it happened on the first load.
			log.error("routerChanged", e);
		}
	}
	
	public void notifyError(RouterKx router) 
	{
		synchronized(listeners) 
		{
			for (int i = listeners.size()-1; i >= 0; --i) 
			{
				listeners.get(i).routerError(router);
			}
		}
	}
	
	/**
	 * Setting ready before the callbacks means a listener that queries getRouter during
	 * routerAdded already finds this router.
	 */
	private void notifyRouterAdded(RouterKx router) 
	{
		router.ready = true;
		synchronized(listeners) 
		{
			for (int i = listeners.size()-1; i >= 0; --i) 
			{
				listeners.get(i).routerAdded(router);
			}
		}
	}
	
	private void notifyRouterRemoved(RouterKx router) 
	{
		synchronized(listeners) 
		{
			for (int i = listeners.size()-1; i >= 0; --i) 
			{
				listeners.get(i).routerRemoved(router);
			}
		}
	}
	
    /**
     * Building an instance is enough to start discovery, because the constructor starts the
     * connector.
     */
    public static void main(String[] args) 
    {    	
    	new RouterDiscoveryKx();
	}
}
