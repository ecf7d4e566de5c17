/*
 * Mirrors one router's state: a snapshot (ProxyData) is fetched from a router service MBean
 * reached through a JMX connector, read queries are answered from that snapshot, and write
 * operations are forwarded to the service. init attaches this object to the connector, whose found
 * callback loads the snapshot and base URI, queues init events and tells RouterClientJMXListeners,
 * while a lost callback clears the service. Each JMX notification carries a RouterCommand that is
 * applied to the snapshot under this object's monitor, announced as a property change on one
 * shared executor thread, and passed by reflection to registered listeners. stop undoes init once,
 * on its own thread.
 */
package com.briberia.adapters.agent.router;

import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.LostNotification;
import com.briberia.commons.management.MBeanConnectorListener;
import com.briberia.commons.management.NotificationEmitterMBeanConnector;
import com.briberia.commons.management.Pokable;
import com.briberia.commons.net.URIEncoder;
import com.briberia.icontrol.routers.common.Category;
import com.briberia.icontrol.routers.common.CategoryImpl;
import com.briberia.icontrol.routers.common.Crosspoint;
import com.briberia.icontrol.routers.common.DestGroup;
import com.briberia.icontrol.routers.common.Exclusion;
import com.briberia.icontrol.routers.common.Level;
import com.briberia.icontrol.routers.common.Lock;
import com.briberia.icontrol.routers.common.LockImpl;
import com.briberia.icontrol.routers.common.LogicalRouter;
import com.briberia.icontrol.routers.common.MonitoringOutput;
import com.briberia.icontrol.routers.common.RouterView;
import com.briberia.icontrol.routers.common.Salvo;
import com.briberia.icontrol.routers.common.SrcGroup;
import com.briberia.icontrol.routers.common.client.RouterClient;
import com.briberia.icontrol.routers.common.commands.CrosspointCommand;
import com.briberia.icontrol.routers.common.commands.CrosspointCommandImpl;
import com.briberia.icontrol.routers.common.commands.DestAliasCommand;
import com.briberia.icontrol.routers.common.commands.DestGroupCommand;
import com.briberia.icontrol.routers.common.commands.DestLabelCommand;
import com.briberia.icontrol.routers.common.commands.DestMapCommand;
import com.briberia.icontrol.routers.common.commands.ExclusionCommand;
import com.briberia.icontrol.routers.common.commands.GroupCatCommand;
import com.briberia.icontrol.routers.common.commands.GroupCommand;
import com.briberia.icontrol.routers.common.commands.LevelLabelCommand;
import com.briberia.icontrol.routers.common.commands.LevelStateCommand;
import com.briberia.icontrol.routers.common.commands.LockCommand;
import com.briberia.icontrol.routers.common.commands.MonitorCommand;
import com.briberia.icontrol.routers.common.commands.RouterCommand;
import com.briberia.icontrol.routers.common.commands.RouterViewCommand;
import com.briberia.icontrol.routers.common.commands.SalvoCatCommand;
import com.briberia.icontrol.routers.common.commands.SalvoCommand;
import com.briberia.icontrol.routers.common.commands.SourceAliasCommand;
import com.briberia.icontrol.routers.common.commands.SourceLabelCommand;
import com.briberia.icontrol.routers.common.commands.SourceMapCommand;
import com.briberia.icontrol.routers.common.commands.SrcGroupCatCommand;
import com.briberia.icontrol.routers.common.commands.SrcGroupCommand;
import com.briberia.icontrol.routers.common.commands.TextMessageCommand;
import com.briberia.icontrol.routers.common.listeners.CrosspointListener;
import com.briberia.icontrol.routers.common.listeners.DestAliasListener;
import com.briberia.icontrol.routers.common.listeners.DestGroupListener;
import com.briberia.icontrol.routers.common.listeners.DestLabelListener;
import com.briberia.icontrol.routers.common.listeners.DestMapListener;
import com.briberia.icontrol.routers.common.listeners.ExclusionListener;
import com.briberia.icontrol.routers.common.listeners.GroupCatListner;
import com.briberia.icontrol.routers.common.listeners.LevelLabelListener;
import com.briberia.icontrol.routers.common.listeners.LevelStateListener;
import com.briberia.icontrol.routers.common.listeners.LockListener;
import com.briberia.icontrol.routers.common.listeners.LogicalRouterListener;
import com.briberia.icontrol.routers.common.listeners.MonitorListener;
import com.briberia.icontrol.routers.common.listeners.RouterListener;
import com.briberia.icontrol.routers.common.listeners.RouterMessageListener;
import com.briberia.icontrol.routers.common.listeners.RouterViewListener;
import com.briberia.icontrol.routers.common.listeners.SalvoCatListener;
import com.briberia.icontrol.routers.common.listeners.SalvoListener;
import com.briberia.icontrol.routers.common.listeners.SourceAliasListener;
import com.briberia.icontrol.routers.common.listeners.SourceLabelListener;
import com.briberia.icontrol.routers.common.listeners.SourceMapListener;
import com.briberia.icontrol.routers.common.listeners.SrcGroupListener;
import com.briberia.icontrol.routers.common.listeners.TextMessageCommandListener;
import com.briberia.icontrol.routers.common.proxy.BatchListener;
import com.briberia.icontrol.routers.common.proxy.ClassWrapper;
import com.briberia.icontrol.routers.common.proxy.ExceptionHandler;
import com.briberia.icontrol.routers.common.proxy.InitListener;
import com.briberia.icontrol.routers.common.proxy.ProxyData;
import com.briberia.icontrol.routers.common.proxy.RouterProxyInterface;
import com.briberia.icontrol.routers.exceptions.CategoryNotFoundException;
import com.briberia.icontrol.routers.exceptions.CrosspointExistsException;
import com.briberia.icontrol.routers.exceptions.DisabledLevelException;
import com.briberia.icontrol.routers.exceptions.ExclusionException;
import com.briberia.icontrol.routers.exceptions.LockException;
import com.briberia.icontrol.routers.exceptions.UnassignedDestException;
import com.briberia.icontrol.routers.exceptions.UnassignedSourceException;
import com.briberia.icontrol.routers.exceptions.UsedContactException;
import com.briberia.icontrol.service.ParameterException;
import com.briberia.icontrol.service.ParameterInfo;
import com.briberia.icontrol.service.ServiceStateListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;
import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.Notification;
import javax.management.NotificationListener;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RouterClientJMX implements RouterClient, RouterProxyInterface, NotificationListener, LostNotification, Pokable {
        private static final long serialVersionUID = 3809L;
        private static final Log log = LogFactory.getLog(RouterClientJMX.class);
        /**
         * Shared by every instance because it is static: one worker thread runs the PropertyHelper
         * tasks of all clients in submission order, so property change listeners are called on
         * that thread rather than on the JMX notification or caller thread, and events from one
         * client reach them in the order they were queued.
         */
        private static final ExecutorService propertyExecutor = Executors.newSingleThreadExecutor();
        /**
         * Name the MBean object name is built from in init; it is also the prefix of the property
         * name the constructor's text-message logger listens for.
         */
        private final String routerName;
        /**
         * Passed together with objName to both activateConnector in init and deactivateConnector
         * in stop.
         */
        private final String jmxServerLocation;

        /**
         * Fires the events queued by invoke; property names are the snapshot's router name
         * followed by a ROUTER_CLIENT_ constant, so listeners registered for a named property must
         * use that same prefix.
         */
        private PropertyChangeSupport propertyChanger;
        /**
         * Set at the end of mbeanFound and cleared by stop; while false, getRouter returns null
         * and addRouterClientJMXListener skips the immediate routerFound call.
         */
        private boolean isInitialized = false;
        /**
         * Most recent MBean proxy: written by mbeanFound and getRouterService, cleared by
         * disconnectNotification and stop. isServiceFound only tests this field, and
         * getRouterService waits while it is null.
         */
        private RouterServiceJMXMBean service;
        /**
         * Monitor held by init, getRouterService and the stop thread, so the connector is created,
         * read and torn down by one caller at a time.
         */
        private final Object cleanLock = new Object();

        /**
         * Lets the stop thread run its teardown once per init: stop sets it and returns early when
         * it is already set, and init clears it after attaching a connector.
         */
        private boolean cleaned = false;
        /**
         * ObjectName string built by init; stop passes the same string to deactivateConnector, and
         * the log messages quote it.
         */
        private String objName;
        /**
         * Snapshot every query reads. It is replaced as a whole by mbeanFound and lostNotification
         * and edited in place by the handle methods while they hold this object's monitor. It
         * stays null until the service is first found, so the getters that dereference it need
         * that event first; after the service is lost, the last snapshot is kept and still served.
         */
        protected ProxyData m_data = null;
        /**
         * Cached base URI, filled by mbeanFound or by the first successful getBaseURI call.
         */
        protected String baseUri = null;
        /**
         * Optional sink for exceptions; handleException logs instead while it is null.
         */
        protected ExceptionHandler m_exHandler = null;

        //handler methods looked up once per command class
        protected static Map<ClassWrapper, Method> s_commandsMap = null;
        /**
         * Per-instance listeners keyed by command class. A value is either a single listener,
         * stored by the put-style setters, or a List built by addListener and addUniqueListener;
         * handleRouterCommand accepts both shapes.
         */
        protected Map<ClassWrapper, Object> m_handlers = null;
        /**
         * Non-null from a successful init until stop; getRouterService treats null as a request to
         * call init.
         */
        private NotificationEmitterMBeanConnector<RouterServiceJMXMBean> routerServiceConnector;
        /**
         * Connection listeners that are told routerFound and routerLost. Every access locks the
         * list itself rather than the client, so these callbacks do not depend on this object's
         * monitor.
         */
        private final List<RouterClientJMXListener> listeners = new ArrayList<RouterClientJMXListener>(1);

        static {
                // Builds the static command-to-method table that handleRouterCommand uses. Each
                // command interface maps to the one-argument listener method that receives it, so
                // dispatch needs no per-listener type switch.
                s_commandsMap = new HashMap<ClassWrapper, Method>();

                try {
                        registerHandler(CrosspointCommand.class, CrosspointListener.class, "handleCrosspoint");
                        registerHandler(LevelStateCommand.class, LevelStateListener.class, "handleLevelState");
                        registerHandler(LockCommand.class, LockListener.class, "handleLock");
                        registerHandler(LevelLabelCommand.class, LevelLabelListener.class, "handleLevelLabel");
                        registerHandler(SourceLabelCommand.class, SourceLabelListener.class, "handleSourceLabel");
                        registerHandler(DestLabelCommand.class, DestLabelListener.class, "handleDestLabel");
                        registerHandler(SourceAliasCommand.class, SourceAliasListener.class, "handleSourceAlias");
                        registerHandler(DestAliasCommand.class, DestAliasListener.class, "handleDestAlias");
                        registerHandler(DestGroupCommand.class, DestGroupListener.class, "handleDestGroup");
                        registerHandler(ExclusionCommand.class, ExclusionListener.class, "handleExclusion");
                        registerHandler(GroupCatCommand.class, GroupCatListner.class, "handleGroupCat");
                        registerHandler(MonitorCommand.class, MonitorListener.class, "handleMonitor");
                        registerHandler(SalvoCatCommand.class, SalvoCatListener.class, "handleSalvoCat");
                        registerHandler(SalvoCommand.class, SalvoListener.class, "handleSalvo");
                        registerHandler(DestMapCommand.class, DestMapListener.class, "handleDestMap");
                        registerHandler(SourceMapCommand.class, SourceMapListener.class, "handleSourceMap");
                        registerHandler(RouterViewCommand.class, RouterViewListener.class, "handleRouterView");
                        registerHandler(SrcGroupCommand.class, SrcGroupListener.class, "handleSrcGroup");
                } catch (NoSuchMethodException e) {
                        log.error("<clinit>", e);
                        // One missing method leaves the table empty rather than partly filled.
                        // handleRouterCommand then finds no method for any command and only logs,
                        // so no listener is called.
                        s_commandsMap.clear();
                }
        }

        /**
         * Class.getMethod finds only a public method, declared or inherited, whose single
         * parameter type is exactly commandClass; a missing one raises NoSuchMethodException,
         * which the static block catches. A later registration for the same command class would
         * replace the earlier entry.
         */
        private static void registerHandler(Class<? extends RouterCommand> commandClass, Class<?> handlerClass, String methodName) throws NoSuchMethodException {
                Class<?>[] param = new Class<?>[]{commandClass};
                Method method = handlerClass.getMethod(methodName, param);
                s_commandsMap.put(new ClassWrapper(commandClass), method);
        }

        /**
         * The asserts run only when assertions are enabled, so otherwise a null name or location
         * is not rejected here. Nothing remote happens until init is called.
         */
        public RouterClientJMX(final String routerName, final String jmxServerLocation) {
                assert routerName != null;
                assert jmxServerLocation != null;
                this.routerName = routerName;
                this.jmxServerLocation = jmxServerLocation;
                propertyChanger = new PropertyChangeSupport(this);
                m_handlers = new HashMap<ClassWrapper, Object>();
                // Logs each text-message event whose property name starts with the constructor's
                // router name. Events take their prefix from the snapshot name, so this matches
                // only once that name equals routerName. The equals test repeats the filtering
                // PropertyChangeSupport already does for listeners added with a property name.
                propertyChanger.addPropertyChangeListener(routerName + "ROUTER_CLIENT_TEXT_MESSAGE", new PropertyChangeListener() {
                        public void propertyChange(PropertyChangeEvent ev) {
                                if (ev.getPropertyName().equals(routerName + "ROUTER_CLIENT_TEXT_MESSAGE")) {
                                        log.info(ev.getNewValue());
                                }
                        }
                });
        }

        @Override
        public void init() {
                // Runs under cleanLock, so it cannot overlap getRouterService or the stop thread.
                // An existing connector makes the call a no-op, so repeated init calls between two
                // stops attach only one connector.
                synchronized (cleanLock) {
                        if (routerServiceConnector != null) {
                                return;
                        }
                        // Announces the search before connecting; mbeanFound later queues the same
                        // property with false.
                        invoke("ROUTER_CLIENT_SEARCH_IN_PROGRESS", null, true);

                        // The object name is the service constant, then the URI-encoded router
                        // name, then a closing double quote, so names with reserved characters
                        // still yield one string for the connector.
                        objName = RouterServiceJMX.ROUTER_MBEAN_NAME + URIEncoder.encodeURI(routerName) + "\"";
                        try {
                                // The connector listener is attached before start, and the
                                // notification and lost listeners after it. stop removes all three
                                // and then deactivates the connector with the same location and
                                // name.
                                routerServiceConnector = RouterClientJMXConnections.getInstance().activateConnector(
                                        jmxServerLocation, objName, this);
                                routerServiceConnector.addMBeanConnectorListener(connectorListener);
                                routerServiceConnector.start();
                                routerServiceConnector.addNotificationListener(this);
                                routerServiceConnector.addLostListener(this);
                        } catch (MalformedURLException e) {
                                log.error("Router " + objName + " @ " + jmxServerLocation + " will never be found ", e);
                        }
                        // Re-arms stop for this new connection.
                        cleaned = false;
                }
        }


        /**
         * A listener added after the service was found gets routerFound at once, because
         * connectNotification runs only inside mbeanFound. getRouterService can block for up to
         * about 5.1 seconds, and any failure there is swallowed, so registration itself still
         * succeeds.
         */
        public void addRouterClientJMXListener(RouterClientJMXListener listener) {
                synchronized (listeners) {
                        listeners.add(listener);
                }
                try {
                        if (isInitialized) {
                                RouterServiceJMXMBean service = getRouterService();
                                if (service != null) {
                                        listener.routerFound();
                                }
                        }
                } catch (Exception e) {
                }
        }

        public void removeRouterClientJMXListener(RouterClientJMXListener listener) {
                synchronized (listeners) {
                        listeners.remove(listener);
                }
        }

        /**
         * Runs at the end of mbeanFound, after the snapshot and base URI are stored, so
         * routerFound callbacks can read them straight away.
         */
        private void connectNotification() {
                synchronized (listeners) {
                        for (RouterClientJMXListener listener : listeners) {
                                listener.routerFound();
                        }
                }
        }

        /**
         * Only the service proxy is dropped. m_data keeps the last snapshot, so queries answer
         * with the old values until the service is found again, while isServiceFound turns false.
         */
        private void disconnectNotification() {
                service = null;
                log.warn("Lost RouterServiceMBean '" + objName + "'");
                synchronized (listeners) {
                        for (RouterClientJMXListener listener : listeners) {
                                listener.routerLost();
                        }
                }
        }

        /**
         * Called when the connector reports lost notifications. Re-reading the whole snapshot from
         * the service replaces whatever the missed commands would have changed. Any failure,
         * including a null proxy after the wait in getRouterService, is only logged and the old
         * snapshot stays.
         */
        public void lostNotification() {
                log.warn("lostNotification - getting back proxy data for objName: " + objName);
                try {
                        this.m_data = getRouterService().getProxyData();
                } catch (Exception e) {
                        log.error("lostNotification - ", e);
                }
        }

        /**
         * Holds cleanLock for the whole call, so a concurrent init or stop waits until it returns.
         * If the connector already has the MBean, it is returned at once; otherwise the thread
         * waits on connectorListener for at most 5100 ms, and the notifyAll in mbeanFound ends the
         * wait early. The result can still be null, for example when the service is not found
         * within 5.1 seconds; callers that dereference it then land in their catch blocks with a
         * NullPointerException.
         */
        private RouterServiceJMXMBean getRouterService() throws ServiceException {
                synchronized (cleanLock) {
                        if (routerServiceConnector == null) {
                                init(); //some clients will need to wait for the mbeanFound event to fire.
                                Thread.yield();
                        }
                        this.service = routerServiceConnector.getMBean();
                        if (service == null) {
                                // Synchronizes on the same object mbeanFound notifies on.
                                // Rechecking service after taking that lock skips the wait when
                                // mbeanFound stored the proxy between the two checks. An interrupt
                                // ends the wait early and is swallowed.
                                synchronized (connectorListener) {
                                        if (service == null) {
                                                try {
                                                        connectorListener.wait(5100);
                                                } catch (InterruptedException e) {
                                                }
                                        }
                                }
                        }
                        return service;
                }
        }

        @SuppressWarnings("SimplifiableIfStatement")
        public boolean isServiceFound() {
                // Tests only the cached proxy field, with no remote call, so it turns true once
                // mbeanFound or getRouterService stores a proxy and false after a loss or stop.
                if (service == null) {
                        return false;
                }
                return true;
        }

        /**
         * This anonymous listener also serves as the monitor getRouterService waits on and
         * mbeanFound notifies.
         */
        MBeanConnectorListener<RouterServiceJMXMBean> connectorListener = new MBeanConnectorListener<RouterServiceJMXMBean>() {
                @SuppressWarnings({"SynchronizeOnNonFinalField"})
                public void mbeanFound(final RouterServiceJMXMBean routerService) {
                        // Fields are filled before any event is queued, so when the executor
                        // thread fires the init and batch events, the snapshot and base URI are
                        // already present. isInitialized and the notifyAll come after the events
                        // are queued, and the connection listeners are told last. If getProxyData
                        // throws, none of the later steps run.
                        service = routerService;
                        m_data = service.getProxyData();
                        baseUri = service.getBaseURI();
                        // defaultString turns a null thread name into an empty string, so the text
                        // messages stay well formed.
                        String threadName = StringUtils.defaultString(Thread.currentThread().getName());
                        sendTextMessage(threadName + " INIT fired!");
                        invoke("ROUTER_CLIENT_SEARCH_IN_PROGRESS", null, false);
                        // The init event carries this client as its new value; stop later queues
                        // the same property with a null new value.
                        invoke("ROUTER_CLIENT_INIT_EVENT", null, RouterClientJMX.this);
                        handleBatchComplete();
                        sendTextMessage(threadName + " Service Found!");
                        isInitialized = true;
                        // Wakes threads blocked in the wait inside getRouterService; this here
                        // refers to connectorListener, not to the client.
                        synchronized (this) {
                                notifyAll();
                        }
                        connectNotification();
                }

                public void mbeanLost() {
                        disconnectNotification();
                }
        };

        public static class ConnectionTimeoutServiceException extends ServiceException {
                @SuppressWarnings({"UnusedDeclaration"})
                public ConnectionTimeoutServiceException() {
                        super("Connection timeout.");
                }
        }

        /**
         * Unchecked wrapper that poke throws when the service cannot be reached. As an inner
         * class, each instance refers to its enclosing client.
         */
        public class RouterNotFound extends RuntimeException {
                public RouterNotFound(Throwable e) {
                        super(e);
                }
        }
        //-----------------------------------------
        //start of routerclient interface implementation
        public void stop() {
                // Teardown runs on a new thread, so the caller returns immediately even when
                // getRouterService holds cleanLock during its wait of up to 5.1 seconds. The
                // caller cannot tell when teardown has finished. The thread name uses the snapshot
                // name, which is empty before the first snapshot.
                new Thread("RouterClientJMX.stop " + getRouterName()) {
                        public void run() {
                                synchronized (cleanLock) {
                                        if (cleaned) {
                                                return;
                                        }
                                        cleaned = true;  //only want clean to happen once.
                                        // Clearing the flag and the proxy first makes getRouter
                                        // and isServiceFound report the stopped state before the
                                        // connector is released.
                                        isInitialized = false;
                                        service = null;
                                        // Queues the init property with old value empty string and
                                        // new value null. The two differ, so PropertyChangeSupport
                                        // fires it, telling init listeners the client is gone.
                                        invoke("ROUTER_CLIENT_INIT_EVENT", "", null);
                                        if (routerServiceConnector != null) {
                                                try {
                                                        routerServiceConnector.removeNotificationListener(RouterClientJMX.this);
                                                } catch (ListenerNotFoundException ignored) {
                                                } //thrown if is no listener registered.
                                                routerServiceConnector.removeLostListener(RouterClientJMX.this);
                                                routerServiceConnector.removeMBeanConnectorListener(connectorListener);
                                                // Released and nulled so that the next init builds a
                                                // fresh connector instead of returning early.
                                                RouterClientJMXConnections.getInstance().deactivateConnector(jmxServerLocation, objName, RouterClientJMX.this);
                                                routerServiceConnector = null;
                                        }
                                        log.debug("Stopped RouterClientJMX: " + routerName);
                                }
                        }
                }.start();
        }

        /**
         * Returns the cached URI when present. On failure it logs and returns null without
         * caching, so the next call asks the service again.
         */
        public String getBaseURI() {
                if (baseUri != null) {
                        return baseUri;
                }
                try {
                        baseUri = getRouterService().getBaseURI();
                        return getRouterService().getBaseURI();
                } catch (Exception e) {
                        log.fatal("Could not get base URI", e);
                        return null;
                }
        }

        /**
         * Entry point for every JMX notification from the service. The notification must be a
         * RouterCommandNotification, or the cast throws ClassCastException. The instanceof chain
         * applies the first matching type's handler to the snapshot, so order matters for a
         * command object implementing several command interfaces. Afterwards registered listeners
         * get the command and a batch-complete event is queued; an unknown command type throws
         * before either step.
         */
        public void handleNotification(Notification notification, Object handback) {
                RouterCommandNotification not = (RouterCommandNotification) notification;
                RouterCommand command = not.getCommand();

                if (command instanceof LevelStateCommand) {
                        handleLevelState((LevelStateCommand) command);
                } else if (command instanceof LevelLabelCommand) {
                        handleLevelLabel((LevelLabelCommand) command);
                } else if (command instanceof SourceLabelCommand) {
                        handleSourceLabel((SourceLabelCommand) command);
                } else if (command instanceof DestLabelCommand) {
                        handleDestLabel((DestLabelCommand) command);
                } else if (command instanceof CrosspointCommand) {
                        // A crosspoint change produces two property events and two listener calls.
                        // Example: dest 4 on the level at position 0 holds source 2, and the
                        // command connects source 9. The status cell becomes 9, an event and a
                        // listener call go out for the synthetic command (2, 4, level, 1), the
                        // event for the real command follows, and notifyListener after the chain
                        // delivers the real command. A level id missing from m_levelIds gives
                        // position -1 and an ArrayIndexOutOfBoundsException.
                        CrosspointCommand cmd = (CrosspointCommand) command;
                        int level = cmd.getLevel();
                        int levelOrder = getLevelOrder(level);
                        int dest = cmd.getDest();
                        // The old source must be read before the cell is overwritten, or the
                        // synthetic command would carry the new source.
                        int oldSource = m_data.m_status[levelOrder][dest];
                        m_data.m_status[levelOrder][dest] = cmd.getSource();
                        handleCrosspoint((CrosspointCommand) command);
                        //report the previous source as disconnected before the new crosspoint
                        CrosspointCommand oldCP = new CrosspointCommandImpl(oldSource, dest, level, 1);
                        invoke("ROUTER_CLIENT_CROSSPOINT_EVENT", null, oldCP);
                        notifyListener(oldCP);
                        invoke("ROUTER_CLIENT_CROSSPOINT_EVENT", null, cmd);
                } else if (command instanceof DestGroupCommand) {
                        handleDestGroup((DestGroupCommand) command);
                } else if (command instanceof ExclusionCommand) {
                        handleExclusion((ExclusionCommand) command);
                } else if (command instanceof GroupCatCommand) {
                        handleGroupCat((GroupCatCommand) command);
                } else if (command instanceof LockCommand) {
                        handleLock((LockCommand) command);
                } else if (command instanceof MonitorCommand) {
                        handleMonitor((MonitorCommand) command);
                } else if (command instanceof SalvoCatCommand) {
                        handleSalvoCat((SalvoCatCommand) command);
                } else if (command instanceof SalvoCommand) {
                        handleSalvo((SalvoCommand) command);
                } else if (command instanceof DestMapCommand) {
                        handleDestMap((DestMapCommand) command);
                } else if (command instanceof SourceMapCommand) {
                        handleSourceMap((SourceMapCommand) command);
                } else if (command instanceof RouterViewCommand) {
                        handleRouterView((RouterViewCommand) command);
                } else if (command instanceof SrcGroupCommand) {
                        handleSrcGroup((SrcGroupCommand) command);
                } else if (command instanceof SrcGroupCatCommand) {
                        handleSrcGroupCat((SrcGroupCatCommand) command);
                } else if (command instanceof GroupCommand) {
                        handleGroupCommand((GroupCommand) command);
                } else {
                        throw new RuntimeException("Unknown event: " + command);
                }
                notifyListener(command);
                handleBatchComplete();
        }

        /**
         * Looks up handlers by the command's runtime class wrapped in a ClassWrapper. With no
         * entry it only logs at info level, so an unregistered command type reaches no listener.
         */
        private void notifyListener(RouterCommand command) {
                Object handler = m_handlers.get(new ClassWrapper(command.getClass()));

                if (handler != null) {
                        handleRouterCommand(handler, command);
                } else {
                        log.info("notifyListener - Handler not found for " + command.getClass().getName());
                }
        }

        /**
         * The Method comes from the static table, keyed by the command's class. A handler may be
         * one listener or a Collection of them, called in iteration order. Method.invoke wraps a
         * listener's exception in InvocationTargetException, which goes to handleException, and
         * the loop stops there, so listeners later in the collection miss that command. For lists
         * built by addUniqueListener, the listener at index 0 is called first.
         */
        protected void handleRouterCommand(final Object handler, final RouterCommand cmd) {
                Method method;

                synchronized (this) {
                        method = s_commandsMap.get(new ClassWrapper(cmd.getClass()));
                }

                if (method != null) {
                        try {
                                Object[] params = new Object[]{cmd};
                                if (handler instanceof Collection) {
                                        Collection<Object> handlers = (Collection<Object>) handler;
                                        Iterator<Object> handlersIter = handlers.iterator();
                                        while (handlersIter.hasNext()) {
                                                method.invoke(handlersIter.next(), params);
                                        }
                                } else {
                                        method.invoke(handler, params);
                                }
                        } catch (Exception e) {
                                handleException(e);
                        }
                } else {
                        log.info("handleRouterCommand - Method not found");
                }
        }

        /**
         * With no ExceptionHandler set, exceptions passed here are only logged.
         */
        protected void handleException(Throwable ex) {
                //TODO: wrap this into another handler to do logging as well
                if (m_exHandler != null) {
                        m_exHandler.handleException(ex);
                } else {
                        log.error("handleException - ", ex);
                }
        }

        /**
         * Fires one property change; run on the property executor thread.
         */
        private class PropertyHelper implements Runnable {
                String m_property;
                Object m_oldValue;
                Object m_newValue;

                public PropertyHelper(String property, Object oldValue, Object newValue) {
                        m_property = property;
                        m_oldValue = oldValue;
                        m_newValue = newValue;
                }

                /**
                 * The property name is built when the task runs, not when it is queued, so the
                 * prefix is the snapshot's name at that moment and is empty while m_data is null.
                 * PropertyChangeSupport skips the event when old and new values are equal and
                 * non-null, but two nulls still fire. Example:
                 * invoke("ROUTER_CLIENT_BATCH_COMPLETE", null, null) for a router named X fires
                 * XROUTER_CLIENT_BATCH_COMPLETE.
                 */
                public void run() {
                        propertyChanger.firePropertyChange(getRouterName() + m_property, m_oldValue, m_newValue);
                }
        }


        /**
         * fire a property change, prefixed with the router name, on the property executor
         *
         * @param property  property name
         * @param oldValue  old value (optional)
         * @param newValue  new value (optional)
         */
        private void invoke(String property, Object oldValue, Object newValue) {
                // execute can throw, for example RejectedExecutionException once an executor is
                // shut down; such failures go to handleException instead of the caller.
                try {
                        propertyExecutor.execute(new PropertyHelper(property, oldValue, newValue));
                } catch (Exception e) {
                        handleException(e);
                }
        }

        /**
         * The message is logged here and also queued as a text-message event, which the
         * constructor's listener logs when the prefix matches.
         */
        private void sendTextMessage(final String message) {
                log.info(message);
                invoke("ROUTER_CLIENT_TEXT_MESSAGE", null, message);
        }


        /** @return this router, or null until the router service has been found
         */
        public LogicalRouter getRouter() {
                // Returning null until mbeanFound has run lets callers treat null as not ready;
                // stop makes it null again.
                if (!isInitialized) {
                        return null;
                }
                return this;
        }

        /** @return String the router name from the proxy data, or an empty string if there is none yet
         */
        public String getRouterName() {
                // The name comes from the snapshot, not from the constructor argument, so it is an
                // empty string before the service is first found. equals, hashCode, event prefixes
                // and the stop thread name all depend on it.
                if (m_data == null) {
                        return "";
                }
                return m_data.m_routerName;
        }

        /** @return PropertyChangeSupport internal property support
         */
        public PropertyChangeSupport getPropertyHandler() {
                return propertyChanger;
        }

        /**
         * Two clients are equal when their snapshot names match, and a String equal to the name
         * also counts. Any exception from the other client's getRouterName is swallowed and yields
         * false. Two clients that both have no snapshot yet compare equal, since both names are
         * empty.
         */
        public boolean equals(Object obj) {
                try {
                        if (obj instanceof RouterClient) {
                                return ((RouterClient) obj).getRouterName().equals(getRouterName());
                        }
                        if (!(obj instanceof String)) {
                                return false;
                        }
                        return getRouterName().equals(obj);
                } catch (Exception e) {
                }
                return false;
        }

        /**
         * Hashes the same snapshot name that equals compares, mapping a null m_routerName to 0.
         */
        public int hashCode() {
                String name = getRouterName();
                return (name == null) ? 0 : name.hashCode();
        }

        /**
         * Reorders the arguments into setCrosspoints(source, destinations, levels), which sends
         * them to the service; the local status changes only when the resulting notification comes
         * back.
         */
        public void connectCrossPoint(int[] level, int source, int[] destination) throws RemoteException {
                setCrosspoints(source, destination, level);
        }

        public int[][] getAllCrossPointsStatus() {
                return getAllCrosspointsStatus();
        }

        /** @deprecated */
        public int[] getConnectedDestinations(int level, int source) {
                throw new UnsupportedOperationException("getConnectedDestinations");
        }

        /**
         * Levels are addressed by id and destinations by index. Example: with level ids {3, 7} and
         * 16 destinations, level 7 with destination 20 passes the level check at position 1 and
         * then fails the array read, which becomes a ParameterException; level 5 fails earlier in
         * getLevelIndex.
         */
        public synchronized int getConnectedSource(int level, int destination) throws ParameterException {
                int index = getLevelIndex(level);
                try {
                        return m_data.m_status[index][destination];
                } catch (ArrayIndexOutOfBoundsException ex) {
                        throw new ParameterException("Invalid destination number " + destination +
                                " for level " + level);
                }
        }

        /**
         * Turns the -1 from getLevelOrder into a ParameterException whose message lists the valid
         * ids.
         */
        private int getLevelIndex(int levelID)  throws ParameterException {
                int order = getLevelOrder(levelID);

                if (order < 0) {
                        throw new ParameterException(getParameterErrorMessage(levelID));
                }

                return order;
        }

        /**
         * Linear scan for the position of a level id in m_levelIds; that position is the first
         * index of every per-level array in the snapshot. Example: ids {3, 7, 12} give 7 -> 1 and
         * 5 -> -1. Callers that index with the result directly turn an unknown id into an
         * ArrayIndexOutOfBoundsException.
         */
        private synchronized int getLevelOrder(int levelId) {
                for (int i = 0; i < m_data.m_levelIds.length; i++) {
                        if (m_data.m_levelIds[i] == levelId) {
                                return i;
                        }
                }
                return -1;
        }

        /**
         * Example: id 5 with level ids {3, 7, 12} gives Invalid specified level of '5', expected
         * one of [3, 7, 12]. The first id is appended before the loop, so m_levelIds needs at
         * least one entry.
         */
        private String getParameterErrorMessage(int levelID) {
                StringBuffer error = new StringBuffer("Invalid specified level of '");
                error.append(levelID).append("', expected one of [");
                error.append(m_data.m_levelIds[0]);
                for (int i = 1; i < m_data.m_levelIds.length; i++) {
                        error.append(", ").append(m_data.m_levelIds[i]);
                }
                error.append(']');
                return error.toString();
        }

        public String getDestinationLabel(int level, int index) {
                return getDestLabel(level, index);
        }

        public String[][] getDestinationLabels() {
                return getDestLabels();
        }

        /**
         * Copies the level, destination and alias arrays so callers cannot change the snapshot;
         * the strings themselves are shared. Returns null when the snapshot has no destination
         * aliases. Every level and destination entry must be a non-null array for the copy to
         * succeed.
         */
        public synchronized String[][][] getDestinationAlias() {
                String[][][] result = null;
                if (m_data.m_destAliasLabels != null) {
                        result = new String[m_data.m_destAliasLabels.length][][];
                        for(int levelIndex = 0; levelIndex < result.length; levelIndex++) {
                                result[levelIndex] = new String[m_data.m_destAliasLabels[levelIndex].length][];
                                for(int destIndex = 0; destIndex < result[levelIndex].length; destIndex++) {
                                        result[levelIndex][destIndex] = new String[m_data.m_destAliasLabels[levelIndex][destIndex].length];
                                        for(int aliasIndex = 0; aliasIndex <result[levelIndex][destIndex].length; aliasIndex++) {
                                                result[levelIndex][destIndex][aliasIndex] = m_data.m_destAliasLabels[levelIndex][destIndex][aliasIndex];
                                        }
                                }
                        }
                }
                return result;
        }

        public String[] getDestinationLabels(int level) {
                return getDestLabels(level);
        }

        /**
         * The argument is a level id, not a position. An unknown id fails in getLevelIndex, and a
         * label array shorter than m_levelIds is reported with the same unknown-level message.
         */
        public synchronized String getLevelLabel(int index) throws ParameterException {
                int idx = getLevelIndex(index);

                try {
                        return m_data.m_levelLabels[idx];
                } catch (ArrayIndexOutOfBoundsException ex) {
                        throw new ParameterException(getParameterErrorMessage(index));
                }
        }

        /**
         * Returns a copy so callers cannot edit the snapshot's labels.
         */
        public synchronized String[] getLevelLabels() {
                return m_data.m_levelLabels.clone();
        }

        /** @return int[][] the configuration layout for all levels*/
        public synchronized int[][] getMatrixLayout() {
                // Source and destination counts are router-wide, so every row holds the same pair.
                // Example: two levels, 32 sources and 16 destinations give {{32, 16}, {32, 16}}.
                int[][] result = new int[m_data.m_levelIds.length][2];
                int sources = getNumberOfSources(); //number of sources
                int dests = getNumberOfDestinations();//number of destinations
                for (int i = 0; i < result.length; i++) {
                        result[i][0] = sources;
                        result[i][1] = dests;
                }
                return result;
        }

        public synchronized String getRoutingSwitcherName() {
                return m_data.m_routerName;
        }

        /**
         * Takes a level id first, then a source index. A bad source index is also reported with
         * the invalid-level message, because both failures land in the same catch.
         */
        public synchronized String getSourceLabel(int level, int index)  throws ParameterException {
                int levelOrder = getLevelIndex(level);

                try {
                        return m_data.m_sourceLabels[levelOrder][index];
                } catch (ArrayIndexOutOfBoundsException ex) {
                        throw new ParameterException(getParameterErrorMessage(level));
                }
        }

        /**
         * Copies one level deep: the outer array and each row are new, while the strings are
         * shared.
         */
        public synchronized String[][] getSourceLabels() {
                String[][] result = new String[m_data.m_sourceLabels.length][];
                for (int i = 0; i < result.length; i++) {
                        result[i] = m_data.m_sourceLabels[i].clone();
                }
                return result;
        }

        /**
         * Same deep copy as getDestinationAlias, over the source alias table, with null when there
         * is no source alias data.
         */
        public synchronized String[][][] getSourceAlias() {
                String[][][] result = null;
                if (m_data.m_sourceAliasLabels != null) {
                        result = new String[m_data.m_sourceAliasLabels.length][][];
                        for(int levelIndex = 0; levelIndex < result.length; levelIndex++) {
                                result[levelIndex] = new String[m_data.m_sourceAliasLabels[levelIndex].length][];
                                for(int sourceIndex = 0; sourceIndex < result[levelIndex].length; sourceIndex++) {
                                        result[levelIndex][sourceIndex] = new String[m_data.m_sourceAliasLabels[levelIndex][sourceIndex].length];
                                        for(int aliasIndex = 0; aliasIndex <result[levelIndex][sourceIndex].length; aliasIndex++) {
                                        result[levelIndex][sourceIndex][aliasIndex] = m_data.m_sourceAliasLabels[levelIndex][sourceIndex][aliasIndex];
                                        }
                                }
                        }
                }
                return result;
        }

        /**
         * Validates the level id before cloning that level's labels.
         */
        public synchronized String[] getSourceLabels(int level) throws ParameterException {
                int index = getLevelIndex(level);
                return m_data.m_sourceLabels[index].clone();
        }

        /**
         * Compares the cached source for this destination with the given one. An unknown level id
         * or an out-of-range destination throws ArrayIndexOutOfBoundsException here instead of a
         * ParameterException.
         */
        public synchronized boolean testCrossPointConnection(int level, int source, int destination) {
                return m_data.m_status[getLevelOrder(level)][destination] == source;
        }

        /**
         * Forwards the salvo to the service. Any failure, including a null proxy after the
         * connection wait, goes through handleTakeSalvoExceptions, which may rethrow one of the
         * declared exceptions.
         */
        public void takeSalvo(String category, String salvoName, boolean lock, Calendar expiration) throws CategoryNotFoundException, DisabledLevelException, ExclusionException, LockException, UnassignedDestException, UnassignedSourceException {
                try {
                        getRouterService().takeSalvo(category, salvoName, lock, expiration);
                } catch (Exception ex) {
                        handleTakeSalvoExceptions(ex);
                }
        }

        public synchronized int getNumberOfSources() {
                return m_data.m_nbSources;
        }

        public void setNumberOfSources(int number) {
                throw new UnsupportedOperationException("setNumberOfSources");
        }

        public void setNumberOfDestinations(int number) {
                throw new UnsupportedOperationException("setNumberOfSources");
        }

        /**
         * Like the other setters here, it only calls the service and leaves m_data untouched. The
         * local status follows when the service's CrosspointCommand notification arrives in
         * handleNotification. handleCrosspointExceptions decides which failures reach the caller.
         */
        public void setCrosspoints(int source, int dest, int[] levels) throws DisabledLevelException, ExclusionException, LockException, UnassignedDestException, UnassignedSourceException {
                try {
                        getRouterService().setCrosspoints(source, dest, levels);
                } catch (Exception ex) {
                        handleCrosspointExceptions(ex);
                }
        }


        /**
         * Same as the single-destination form, for several destinations in one service call.
         */
        public void setCrosspoints(int source, int[] dest, int[] levels) throws DisabledLevelException, ExclusionException, LockException, UnassignedDestException, UnassignedSourceException {
                try {
                        getRouterService().setCrosspoints(source, dest, levels);
                } catch (Exception ex) {
                        handleCrosspointExceptions(ex);
                }
        }

        /** Unwraps the cause of an MBean exception; stops this client when the service is gone.
         *
         * @param e the exception thrown through the MBean proxy
         * @return the wrapped exception, or null if there is none to rethrow
         */
        private Throwable extractException(UndeclaredThrowableException e) {
                Throwable ex = e.getCause();
                // For an MBeanException, the cause is what the service method itself threw, so
                // that cause is returned for matching against the declared router exceptions.
                if (ex instanceof MBeanException) {
                        MBeanException mbeanException = (MBeanException) ex;
                        return mbeanException.getCause();
                }
                // A missing MBean or a broken RMI connection means the service is gone. stop
                // starts its teardown thread, and null tells the caller to return without
                // rethrowing or publishing anything.
                if (ex instanceof InstanceNotFoundException || ex instanceof ConnectException) {
                        stop();
                        return null;
                }
                // Any other cause is returned, so the caller can rethrow it or publish an error.
                return ex;
        }

        /**
         * Batch form; the collection is passed to the service as given.
         */
        public void setCrosspoints(Collection batch) throws DisabledLevelException, ExclusionException, LockException, UnassignedDestException, UnassignedSourceException {
                try {
                        getRouterService().setCrosspoints(batch);
                } catch (Exception ex) {
                        handleCrosspointExceptions(ex);
                }
        }

        /**
         * The lock-message variants send the message and expiration along with the change;
         * failures are classified in the same way as in the plain forms.
         */
        public void setCrosspoints(int source, int dest, int[] levels, String lockMessage, Calendar expiration) throws DisabledLevelException, ExclusionException, LockException, UnassignedDestException, UnassignedSourceException {
                try {
                        getRouterService().setCrosspoints(source, dest, levels, lockMessage, expiration);
                } catch (Exception ex) {
                        handleCrosspointExceptions(ex);
                }
        }

        public void setCrosspoints(int source, int[] dest, int[] levels, String lockMessage, Calendar expiration) throws DisabledLevelException, ExclusionException, LockException, UnassignedDestException, UnassignedSourceException {
                try {
                        getRouterService().setCrosspoints(source, dest, levels, lockMessage, expiration);
                } catch (Exception ex) {
                        handleCrosspointExceptions(ex);
                }
        }

        public void setCrosspoints(Collection batch, String lockMessage, Calendar expiration) throws DisabledLevelException, ExclusionException, LockException, UnassignedDestException, UnassignedSourceException {
                try {
                        getRouterService().setCrosspoints(batch, lockMessage, expiration);
                } catch (Exception ex) {
                        handleCrosspointExceptions(ex);
                }
        }

        /**
         * The lock itself is applied by the service; the local lock list changes only when the
         * LockCommand notification arrives in handleLock.
         */
        public void lockCrosspoints(int dest, int[] levels, String lockMessage, Calendar expiration) throws DisabledLevelException, LockException, UnassignedDestException {
                try {
                        getRouterService().lockCrosspoints(dest, levels, lockMessage, expiration);
                } catch (Exception ex) {
                        handleLockCrosspointExceptions(ex);
                }
        }

        public void lockCrosspoints(int[] dest, int[] levels, String lockMessage, Calendar expiration) throws DisabledLevelException, LockException, UnassignedDestException {
                try {
                        getRouterService().lockCrosspoints(dest, levels, lockMessage, expiration);
                } catch (Exception ex) {
                        handleLockCrosspointExceptions(ex);
                }
        }

        /**
         * Unlocking fails visibly only with a disabled level or an unassigned destination; other
         * failures become error-message events.
         */
        public void unlockCrosspoints(int dest, int[] levels) throws DisabledLevelException, UnassignedDestException {
                try {
                        getRouterService().unlockCrosspoints(dest, levels);
                } catch (Exception ex) {
                        handleUnlockCrosspointExceptions(ex);
                }
        }

        public void unlockCrosspoints(int[] dest, int[] levels) throws DisabledLevelException, UnassignedDestException {
                try {
                        getRouterService().unlockCrosspoints(dest, levels);
                } catch (Exception ex) {
                        handleUnlockCrosspointExceptions(ex);
                }
        }

        /**
         * Reads the flag from the service on each call. On failure it queues an error-message
         * event and returns false, so callers cannot tell a failure from a false flag.
         */
        public boolean isAutoUpdateLabels() {
                try {
                        return getRouterService().isAutoUpdateLabels();
                } catch (Exception e) {
                        //todo what should be returned or thrown here?
                        invoke("ROUTER_CLIENT_ERROR_MESSAGE", null, e.getMessage());
                        return false;
                }
        }

        /**
         * Failures are reported only as error-message events; the caller gets no exception.
         */
        public void setAutoUpdateLabels(boolean autoUpdate) {
                try {
                        getRouterService().setAutoUpdateLabels(autoUpdate);
                } catch (Exception e) {
                        invoke("ROUTER_CLIENT_ERROR_MESSAGE", null, e.getMessage());
                }
        }

        /**
         * Returns a copy of the lock list with one extra LockImpl per monitoring output, built
         * from its destination, level and comment. Example: 2 locks and 1 monitor give an iterator
         * over 3 entries. The Vector copy keeps the iterator independent of later handleLock or
         * handleMonitor changes.
         */
        public synchronized Iterator getLocks() {
                Collection tmp = new Vector(m_data.m_locks);
                Iterator iter = m_data.m_monitors.iterator();
                while (iter.hasNext()) {
                        MonitoringOutput mo = (MonitoringOutput) iter.next();
                        tmp.add(new LockImpl(mo.getDest(), mo.getLevel(), mo.getComment(), null));
                }
                return tmp.iterator();
        }

        /**
         * Filters the snapshot locks by destination id. Unlike getLocks, it includes no monitoring
         * outputs. Returns an empty collection when no lock matches.
         */
        public synchronized Collection getDestLocks(int dest) {
                Collection result = new Vector();
                Iterator iter = m_data.m_locks.iterator();
                while (iter.hasNext()) {
                        Lock lock = (Lock) iter.next();
                        if (lock.getDestId() == dest) {
                                result.add(lock);
                        }
                }
                return result;
        }

        /**
         * Copies the exclusions, so iteration is not disturbed by later handleExclusion calls.
         */
        public synchronized Iterator getExclusions() {
                return new Vector(m_data.m_exclusions).iterator();
        }

        /**
         * Returns the first exclusion whose crosspoint has this source and destination, whatever
         * its levels, or null when none matches.
         */
        public synchronized Exclusion getExclusion(int source, int dest) {
                Iterator iter = m_data.m_exclusions.iterator();
                while (iter.hasNext()) {
                        Exclusion ex = (Exclusion) iter.next();
                        Crosspoint cp = ex.getCrosspoint();
                        if (cp.getDest() == dest && cp.getSource() == source) {
                                return ex;
                        }
                }
                return null;
        }

        /**
         * A CrosspointExistsException from the service is rethrown; other failures become
         * error-message events.
         */
        public void setExclusion(int source, int dest, int[] levels, String comment) throws CrosspointExistsException {
                try {
                        getRouterService().setExclusion(source, dest, levels, comment);
                } catch (Exception ex) {
                        handleCrosspointExistsException(ex);
                }
        }

        /**
         * Failures only reach handleException.
         */
        public void removeExclusion(int source, int dest) {
                try {
                        getRouterService().removeExclusion(source, dest);
                } catch (Exception ex) {
                        handleException(ex);
                }
        }

        /**
         * Iterates a copy of the destination group categories.
         */
        public synchronized Iterator getDestGroupCategories() {
                return new Vector(m_data.m_dstGroupCategories.values()).iterator();
        }

        /**
         * Iterates the map's own values view rather than a copy, unlike getDestGroupCategories.
         */
        public synchronized Iterator getSrcGroupCategories() {
                return m_data.m_srcGroupCategories.values().iterator();
        }

        /**
         * A null category name is looked up as "."; an unknown category returns null rather than
         * an empty iterator.
         */
        public synchronized Iterator getDestGroups(String categoryName) {
                if (categoryName == null) {
                        categoryName = ".";
                }
                Category cat = (Category) m_data.m_dstGroupCategories.get(categoryName);
                return (cat == null) ? null : cat.getMembers();
        }

        /**
         * Same "." default and null result as getDestGroups, applied to source groups.
         */
        public synchronized Iterator getSrcGroups(String categoryName) {
                Category cat = (Category) m_data.m_srcGroupCategories.get((categoryName == null) ? "." : categoryName);
                return (cat == null) ? null : cat.getMembers();
        }

        /**
         * Returns null when the category is absent; otherwise returns the category's member for
         * groupName, cast to DestGroup.
         */
        public synchronized DestGroup getDestGroup(String categoryName, String groupName) {
                if (categoryName == null) {
                        categoryName = ".";
                }
                Category category = (Category) m_data.m_dstGroupCategories.get(categoryName);
                return (category == null) ? null : (DestGroup) category.getMember(groupName);
        }

        public synchronized SrcGroup getSrcGroup(String categoryName, String groupName) {
                Category cat = (Category) m_data.m_srcGroupCategories.get((categoryName == null) ? "." : categoryName);
                return (cat == null) ? null : (SrcGroup) cat.getMember(groupName);
        }

        public void addDestGroup(String categoryName, DestGroup group) throws CategoryNotFoundException {
                try {
                        getRouterService().addDestGroup(categoryName, group);
                } catch (Exception ex) {
                        handleCategoryNotFoundException(ex);
                }
        }

        public void addSrcGroup(String categoryName, SrcGroup group) throws CategoryNotFoundException {
                try {
                        getRouterService().addSrcGroup(categoryName, group);
                } catch (Exception ex) {
                        handleCategoryNotFoundException(ex);
                }
        }

        public void removeDestGroup(String categoryName, String groupName) throws CategoryNotFoundException {
                try {
                        getRouterService().removeDestGroup(categoryName, groupName);
                } catch (Exception ex) {
                        handleCategoryNotFoundException(ex);
                }
        }

        public void removeSrcGroup(String categoryName, String groupName) throws CategoryNotFoundException {
                try {
                        getRouterService().removeSrcGroup(categoryName, groupName);
                } catch (Exception ex) {
                        handleCategoryNotFoundException(ex);
                }
        }

        /**
         * Iterates a copy of the salvo categories.
         */
        public synchronized Iterator getSalvoCategories() {
                return new Vector(m_data.m_salvoCategories.values()).iterator();
        }

        /**
         * Unlike the group lookups, a null category name is not mapped to "."; an unknown category
         * returns null.
         */
        public synchronized Iterator getSalvos(String categoryName) {
                Category cat = (Category) m_data.m_salvoCategories.get(categoryName);
                return (cat == null) ? null : cat.getMembers();
        }

        public Salvo getSalvo(String categoryName, String salvoName) {
                Category cat = (Category) m_data.m_salvoCategories.get(categoryName);
                return (cat == null) ? null : (Salvo) cat.getMember(salvoName);
        }

        /**
         * A CategoryNotFoundException from the service is rethrown. The local salvo list changes
         * only when the SalvoCommand notification arrives in handleSalvo.
         */
        public void addSalvo(String categoryName, Salvo salvo) throws CategoryNotFoundException {
                try {
                        getRouterService().addSalvo(categoryName, salvo);
                } catch (Exception ex) {
                        handleCategoryNotFoundException(ex);
                }
        }

        public void removeSalvo(String categoryName, String salvoName) throws CategoryNotFoundException {
                try {
                        getRouterService().removeSalvo(categoryName, salvoName);
                } catch (Exception ex) {
                        handleCategoryNotFoundException(ex);
                }
        }

        public synchronized Iterator getMonitors() {
                return new Vector(m_data.m_monitors).iterator();
        }

        /**
         * A LockException from the service is rethrown, and other failures become error-message
         * events. The local monitor list follows through handleMonitor.
         */
        public void addMonitor(MonitoringOutput mo) throws LockException {
                try {
                        getRouterService().addMonitor(mo);
                } catch (Exception ex) {
                        handleLockException(ex);
                }
        }

        public void removeMonitor(MonitoringOutput mo) {
                try {
                        getRouterService().removeMonitor(mo);
                } catch (Exception ex) {
                        handleException(ex);
                }
        }

        public void setMonitorCurrentDest(MonitoringOutput monitor, int newDest, int lockId) throws LockException {
                try {
                        getRouterService().setMonitorCurrentDest(monitor, newDest, lockId);
                } catch (Exception ex) {
                        handleLockException(ex);
                }
        }

        public void setMonitorSource(MonitoringOutput monitor, int newSource, int lockId) throws LockException {
                try {
                        getRouterService().setMonitorSource(monitor, newSource, lockId);
                } catch (Exception ex) {
                        handleLockException(ex);
                }
        }

        /**
         * Returns the service's result, or 0 when a failure is handled without rethrowing.
         */
        public int setMonitorState(MonitoringOutput monitor, int lockId, boolean doLock) throws LockException {
                try {
                        return getRouterService().setMonitorState(monitor, lockId, doLock);
                } catch (Exception ex) {
                        handleLockException(ex);
                        return 0;
                }
        }

        /**
         * Iterates the live router view map values, not a copy.
         */
        public synchronized Iterator getRouterViews() {
                return m_data.m_routerViews.values().iterator();
        }

        public synchronized void addRouterView(RouterView view) {
                try {
                        getRouterService().addRouterView(view);
                } catch (Exception ex) {
                        handleException(ex);
                }
        }

        public synchronized void removeRouterView(RouterView view) {
                try {
                        getRouterService().removeRouterView(view);
                } catch (Exception ex) {
                        handleException(ex);
                }
        }

        public synchronized int getRouterId() {
                return m_data.m_routerId;
        }

        /**
         * Sends the id to the service. getRouterId keeps returning the snapshot value until a new
         * snapshot is loaded, since no command handler here writes m_routerId.
         */
        public void setRouterId(int id) {
                try {
                        getRouterService().setRouterId(id);
                } catch (Exception ex) {
                        handleException(ex);
                }
        }

        /**
         * As with setRouterId, getRouterName reads the snapshot field, which changes only when a
         * new snapshot replaces m_data.
         */
        public void setRouterName(String name) {
                try {
                        getRouterService().setRouterName(name);
                } catch (Exception ex) {
                        handleException(ex);
                }
        }

        /**
         * Result index i is the level position in m_levelIds, not the level id. Example: ids {3,
         * 7} with dest 4 connected to sources 2 and 9 give {2, 9}.
         */
        public synchronized int[] getCrosspointStatus(int dest) {
                int[] result = new int[m_data.m_levelIds.length];
                for (int i = 0; i < result.length; i++) {
                        result[i] = m_data.m_status[i][dest];
                }
                return result;
        }

        /**
         * Copies the status table, indexed [level position][destination] and holding a source
         * index, or -1, which getConnectedLabel treats as unconnected.
         */
        public synchronized int[][] getAllCrosspointsStatus() {
                int[][] result = new int[m_data.m_status.length][];
                for (int i = 0; i < m_data.m_status.length; i++) {
                        result[i] = m_data.m_status[i].clone();
                }
                return result;
        }

        public void dispatchCommands(Iterator commands) {
                throw new UnsupportedOperationException("dispatchCommands");
        }

        public void updateRouterState(Iterator levels) {
                throw new UnsupportedOperationException("dispatchCommands");
        }

        public synchronized int getNumberOfDestinations() {
                return m_data.m_nbDestinations;
        }

        /**
         * Returns a copy, so callers cannot reorder the ids that every position lookup depends on.
         */
        public synchronized int[] getLevelIds() {
                return m_data.m_levelIds.clone();
        }

        public synchronized int[] getLevels() {
                return getLevelIds();
        }

        public Level getLevel(int levelId) {
                return null;
        }

        public void setSourceLabels(int level, String[] labels) {
                try {
                        getRouterService().setSourceLabels(level, labels);
                } catch (Exception ex) {
                        handleException(ex);
                }
        }

        public void setSourceLabel(int level, int source, String label) {
                try {
                        getRouterService().setSourceLabel(level, source, label);
                } catch (Exception ex) {
                        handleException(ex);
                }
        }

        public synchronized String[][] getDestLabels() {
                String[][] result = new String[m_data.m_destLabels.length][];
                for (int i = 0; i < result.length; i++) {
                        result[i] = m_data.m_destLabels[i].clone();
                }
                return result;
        }

        /**
         * An unknown level id yields position -1 and an ArrayIndexOutOfBoundsException.
         */
        public synchronized String[] getDestLabels(int level) {
                return m_data.m_destLabels[getLevelOrder(level)].clone();
        }

        public void setDestLabels(int level, String[] label) {
                try {
                        getRouterService().setDestLabels(level, label);
                } catch (Exception ex) {
                        handleException(ex);
                }
        }

        public synchronized String getDestLabel(int level, int dest) {
                return m_data.m_destLabels[getLevelOrder(level)][dest];
        }

        public void setDestLabel(int level, int dest, String label) {
                try {
                        getRouterService().setDestLabel(level, dest, label);
                } catch (Exception ex) {
                        handleException(ex);
                }
        }

        public void setLevelLabel(int level, String levelName) {
                try {
                        getRouterService().setLevelLabel(level, levelName);
                } catch (Exception ex) {
                        handleException(ex);
                }
        }

        public synchronized boolean[] getLevelsState() {
                return m_data.m_levelsState.clone();
        }

        /**
         * Same unknown-id behaviour as getDestLabels(int).
         */
        public synchronized boolean isLevelEnabled(int level) {
                return m_data.m_levelsState[getLevelOrder(level)];
        }

        public void setLevelEnabled(int level, boolean enabled) {
                try {
                        getRouterService().setLevelEnabled(level, enabled);
                } catch (Exception ex) {
                        handleException(ex);
                }
        }

        public void addLevel(Level level) {
                throw new UnsupportedOperationException("addLevel");
        }

        public void saveConfig(PrintWriter out, int offset) {
                throw new UnsupportedOperationException("saveConfig");
        }

        public void start() {
        }

        /**
         * A cached source of -1 means nothing is connected and gives an empty string. Example: at
         * level position 0, destination 3 holding source 5 returns m_sourceLabels[0][5]. An
         * out-of-range destination or source index becomes a ParameterException worded as a bad
         * destination.
         */
        public String getConnectedLabel(int address, int level) throws ParameterException {
                int index = getLevelIndex(level);
                try {
                        int src = m_data.m_status[index][address];
                        if (src == -1) {
                                return "";
                        }
                        return m_data.m_sourceLabels[index][src];
                } catch (ArrayIndexOutOfBoundsException ex) {
                        throw new ParameterException("Invalid destination number " + address +
                                " for level " + level);
                }
        }

        /**
         * Builds one entry per destination, using the same -1 rule as getConnectedLabel. Unlike
         * it, an out-of-range source index is not converted and throws
         * ArrayIndexOutOfBoundsException.
         */
        public String[] getConnectedLabels(int level) throws ParameterException {
                String[] data = new String[getNumberOfDestinations()];
                int index = getLevelIndex(level);
                for (int address = 0; address < data.length; address++) {
                        int src = m_data.m_status[index][address];
                        data[address] = (src == -1) ? "" : m_data.m_sourceLabels[index][src];
                }
                return data;
        }

        /**
         * Command type 0 marks the level enabled; any other type disables it.
         */
        public void handleLevelState(LevelStateCommand cmd) {
                synchronized (this) {
                        m_data.m_levelsState[getLevelOrder(cmd.getLevelId())] = (cmd.getType() == 0);
                        invoke("ROUTER_CLIENT_LEVEL_STATE_EVENT", null, cmd);
                }
        }

        /**
         * Only writes the new source into the status table. The crosspoint events are queued by
         * handleNotification and handleGroupCommand, not here.
         */
        public void handleCrosspoint(CrosspointCommand cmd) {
                synchronized (this) {
                        int level = cmd.getLevel();
                        int levelOrder = getLevelOrder(level);
                        int dest = cmd.getDest();
                        m_data.m_status[levelOrder][dest] = cmd.getSource();
                }
        }

        /**
         * Type 0 adds the lock; any other type removes an equal lock from the list.
         */
        public void handleLock(LockCommand cmd) {
                synchronized (this) {
                        if (cmd.getType() == 0) {
                                m_data.m_locks.add(cmd.getLock());
                        } else {
                                m_data.m_locks.remove(cmd.getLock());
                        }

                        invoke("ROUTER_CLIENT_LOCK_EVENT", null, cmd);
                }
        }

        public void handleLevelLabel(LevelLabelCommand cmd) {
                synchronized (this) {
                        m_data.m_levelLabels[getLevelOrder(cmd.getLevelId())] = cmd.getLabel();
                        invoke("ROUTER_CLIENT_LEVEL_LABEL_EVENT", null, cmd);
                }
        }

        /**
         * Null source ids replace the whole level row with the command's array, stored by
         * reference. Otherwise labels pair with ids by position. Example: ids {2, 5} with labels
         * {"A", "B"} set m_sourceLabels[order][2] = "A" and [5] = "B", leaving the other sources
         * unchanged. The labels array needs at least as many entries as there are ids.
         */
        public void handleSourceLabel(SourceLabelCommand cmd) {
                synchronized (this) {
                        int[] sources = cmd.getSourceIds();
                        int order = getLevelOrder(cmd.getLevel());

                        if (sources == null) {
                                m_data.m_sourceLabels[order] = cmd.getLabels();
                        } else {
                                String[] labels = m_data.m_sourceLabels[order];
                                String[] newLabels = cmd.getLabels();
                                for (int i = 0; i < sources.length; i++) {
                                        labels[sources[i]] = newLabels[i];
                                        if(log.isDebugEnabled()) {
                                                log.debug("handleSourceLabel - labels[sources[i]]: "+labels[sources[i]]);
                                        }

                                }
                        }
                        invoke("ROUTER_CLIENT_SOURCE_LABEL_EVENT", null, cmd);
                }
        }

        /**
         * Same whole-row or by-position update as handleSourceLabel, applied to destination
         * labels.
         */
        public void handleDestLabel(DestLabelCommand cmd) {
                synchronized (this) {
                        int[] dests = cmd.getDestIds();
                        int order = getLevelOrder(cmd.getLevelId());

                        if (dests == null) {
                                m_data.m_destLabels[order] = cmd.getLabels();
                        } else {
                                String[] labels = m_data.m_destLabels[order];
                                String[] newLabels = cmd.getLabels();
                                for (int i = 0; i < dests.length; i++) {
                                        labels[dests[i]] = newLabels[i];
                                        if(log.isDebugEnabled()) {
                                                log.debug("handleDestLabel - labels[sources[i]]: "+labels[dests[i]]);
                                        }
                                }
                        }
                        invoke("ROUTER_CLIENT_DEST_LABEL_EVENT", null, cmd);
                }
        }

        /**
         * Type 0 adds or replaces the group under its name; other types remove that name. When the
         * category is absent nothing changes, but the event is still queued.
         */
        public void handleDestGroup(DestGroupCommand cmd) {
                synchronized (this) {
                        DestGroup dg = cmd.getDestGroup();
                        String categoryName = cmd.getCategory();
                        Category cat = (Category) m_data.m_dstGroupCategories.get(categoryName);
                        if (cat != null) {
                                if (cmd.getType() == 0) {
                                        cat.addMember(dg.getGroupName(), dg);
                                } else {
                                        cat.removeMember(dg.getGroupName());
                                }
                        }

                        invoke("ROUTER_CLIENT_DEST_GROUP_EVENT", null, cmd);
                }
        }

        /**
         * Same rules as handleDestGroup, applied to the source group categories.
         */
        public void handleSrcGroup(SrcGroupCommand cmd) {
                synchronized (this) {
                        SrcGroup sg = cmd.getSrcGroup();
                        String categoryName = cmd.getCategory();
                        Category cat = (Category) m_data.m_srcGroupCategories.get(categoryName);
                        if (cat != null) {
                                if (cmd.getType() == 0) {
                                        cat.addMember(sg.getGroupName(), sg);
                                } else {
                                        cat.removeMember(sg.getGroupName());
                                }
                        }

                        invoke("ROUTER_CLIENT_SRC_GROUP_EVENT", null, cmd);
                }
        }

        /**
         * Type 0 adds the exclusion; other types remove an equal one.
         */
        public void handleExclusion(ExclusionCommand cmd) {
                synchronized (this) {
                        if (cmd.getType() == 0) {
                                m_data.m_exclusions.add(cmd.getExclusion());
                        } else {
                                m_data.m_exclusions.remove(cmd.getExclusion());
                        }
                        invoke("ROUTER_CLIENT_EXCLUSION_EVENT", null, cmd);
                }
        }

        /**
         * Type 0 stores a new CategoryImpl under the name, replacing any existing entry for that
         * name. Other types remove the category together with its groups.
         */
        public void handleGroupCat(GroupCatCommand cmd) {
                synchronized (this) {
                        if (cmd.getType() == 0) {
                                m_data.m_dstGroupCategories.put(cmd.getCategoryName(), new CategoryImpl(cmd.getCategoryName()));
                        } else {
                                m_data.m_dstGroupCategories.remove(cmd.getCategoryName());
                        }
                        invoke("ROUTER_CLIENT_GROUP_CAT_EVENT", null, cmd);
                }
        }

        /**
         * Same add-or-remove rule as handleGroupCat, applied to source group categories.
         */
        public void handleSrcGroupCat(SrcGroupCatCommand cmd) {
                synchronized (this) {
                        if (cmd.getType() == 0) {
                                m_data.m_srcGroupCategories.put(cmd.getCategoryName(), new CategoryImpl(cmd.getCategoryName()));
                        } else {
                                m_data.m_srcGroupCategories.remove(cmd.getCategoryName());
                        }
                        invoke("ROUTER_CLIENT_SRC_GROUP_CAT_EVENT", null, cmd);
                }
        }

        /**
         * Three cases: 0 adds, 1 removes, and any other type removes the equal entry and adds the
         * command's instance, so a changed monitor replaces its earlier version.
         */
        public void handleMonitor(MonitorCommand cmd) {
                synchronized (this) {
                        if (cmd.getType() == 0) {
                                m_data.m_monitors.add(cmd.getMonitoringOutput());
                        } else if (cmd.getType() == 1) {
                                m_data.m_monitors.remove(cmd.getMonitoringOutput());
                        } else {
                                m_data.m_monitors.remove(cmd.getMonitoringOutput());
                                m_data.m_monitors.add(cmd.getMonitoringOutput());
                        }
                        invoke("ROUTER_CLIENT_MONITOR_EVENT", null, cmd);
                }
        }

        /**
         * Type 0 stores a new CategoryImpl under the name, replacing any entry; other types remove
         * the salvo category.
         */
        public void handleSalvoCat(SalvoCatCommand cmd) {
                synchronized (this) {
                        if (cmd.getType() == 0) {
                                m_data.m_salvoCategories.put(cmd.getCatName(), new CategoryImpl(cmd.getCatName()));
                        } else {
                                m_data.m_salvoCategories.remove(cmd.getCatName());
                        }
                        invoke("ROUTER_CLIENT_SALVO_CAT_EVENT", null, cmd);
                }
        }

        /**
         * Here any nonzero type removes and only type 0 adds, keyed by the salvo's name. An
         * unknown category leaves the snapshot unchanged, but the event is still queued.
         */
        public void handleSalvo(SalvoCommand cmd) {
                synchronized (this) {
                        Category cat = (Category) m_data.m_salvoCategories.get(cmd.getCategory());

                        if (cat != null) {
                                if (cmd.getType() != 0) {
                                        cat.removeMember(cmd.getSalvo().getSalvoName());
                                } else {
                                        cat.addMember(cmd.getSalvo().getSalvoName(), cmd.getSalvo());
                                }
                        }
                        invoke("ROUTER_CLIENT_SALVO_EVENT", null, cmd);
                }
        }

        public void handleDestMap(DestMapCommand cmd) {
                //not implemented yet
        }

        public void handleSourceMap(SourceMapCommand cmd) {
                //not implemented yet
        }

        /**
         * Only type 1 removes; every other type puts the view under its name, adding or replacing
         * it.
         */
        public void handleRouterView(RouterViewCommand cmd) {
                synchronized (this) {
                        if (cmd.getType() == 1) {
                                m_data.m_routerViews.remove(cmd.getRouterView().getViewName());
                        } else {
                                m_data.m_routerViews.put(cmd.getRouterView().getViewName(), cmd.getRouterView());
                        }
                        invoke("ROUTER_CLIENT_ROUTER_VIEW", null, cmd);
                }
        }

        /**
         * Because two null values still fire through PropertyChangeSupport, listeners get one
         * batch-complete event per call. handleNotification calls this after each command, and
         * mbeanFound calls it after loading a snapshot.
         */
        public void handleBatchComplete() {
                synchronized (this) {
                        invoke("ROUTER_CLIENT_BATCH_COMPLETE", null, null);
                }
        }

//----------------------Exception Handlers-----------------------------

        private void handleTakeSalvoExceptions(Throwable ex) throws CategoryNotFoundException, DisabledLevelException, ExclusionException, LockException, UnassignedDestException, UnassignedSourceException {
                // The raw exception goes to handleException before unwrapping. Declared salvo
                // exceptions are rethrown to the caller, and anything else becomes an
                // error-message event. When extractException returns null because the service is
                // gone, the method returns and takeSalvo ends without an exception.
                handleException(ex);
                if (ex instanceof UndeclaredThrowableException) {
                        ex = extractException((UndeclaredThrowableException)ex);
                        if (ex == null) {
                                return;
                        }
                }

                if (ex instanceof CategoryNotFoundException) {
                        throw (CategoryNotFoundException) ex;
                } else if (ex instanceof DisabledLevelException) {
                        throw (DisabledLevelException) ex;
                } else if (ex instanceof ExclusionException) {
                        throw (ExclusionException) ex;
                } else if (ex instanceof LockException) {
                        throw (LockException) ex;
                } else if (ex instanceof UnassignedDestException) {
                        throw (UnassignedDestException) ex;
                } else if (ex instanceof UnassignedSourceException) {
                        throw (UnassignedSourceException) ex;
                } else {
                        invoke("ROUTER_CLIENT_ERROR_MESSAGE", null, ex.getMessage());
                }
        }

        /**
         * Unlike the other handlers, this one unwraps first and passes the unwrapped cause to
         * handleException, so nothing is reported when the service is gone. Example: an
         * UndeclaredThrowableException around an MBeanException around a LockException is reported
         * once, as the LockException, and then rethrown.
         */
        private void handleCrosspointExceptions(Throwable ex) throws DisabledLevelException, ExclusionException, LockException, UnassignedDestException, UnassignedSourceException {
                if (ex instanceof UndeclaredThrowableException) {
                        ex = extractException((UndeclaredThrowableException)ex);
                        if (ex == null) {
                                return;
                        }
                }

                handleException(ex);

                if (ex instanceof DisabledLevelException) {
                        throw (DisabledLevelException) ex;
                } else if (ex instanceof ExclusionException) {
                        throw (ExclusionException) ex;
                } else if (ex instanceof LockException) {
                        throw (LockException) ex;
                } else if (ex instanceof UnassignedDestException) {
                        throw (UnassignedDestException) ex;
                } else if (ex instanceof UnassignedSourceException) {
                        throw (UnassignedSourceException) ex;
                } else {
                        invoke("ROUTER_CLIENT_ERROR_MESSAGE", null, ex.getMessage());
                }
        }

        /**
         * Reports the raw exception first, then unwraps. DisabledLevel, Lock and UnassignedDest
         * exceptions are rethrown; any other becomes an error-message event; a gone service ends
         * the call quietly.
         */
        private void handleLockCrosspointExceptions(Throwable ex) throws DisabledLevelException, LockException, UnassignedDestException {
                handleException(ex);
                if (ex instanceof UndeclaredThrowableException) {
                        ex = extractException((UndeclaredThrowableException)ex);
                        if (ex == null) {
                                return;
                        }
                }
                if (ex instanceof DisabledLevelException) {
                        throw (DisabledLevelException) ex;
                } else if (ex instanceof LockException) {
                        throw (LockException) ex;
                } else if (ex instanceof UnassignedDestException) {
                        throw (UnassignedDestException) ex;
                } else {
                        invoke("ROUTER_CLIENT_ERROR_MESSAGE", null, ex.getMessage());
                }
        }

        /**
         * Same order as handleLockCrosspointExceptions, but only DisabledLevel and UnassignedDest
         * exceptions are rethrown.
         */
        private void handleUnlockCrosspointExceptions(Throwable ex) throws DisabledLevelException, UnassignedDestException {
                handleException(ex);
                if (ex instanceof UndeclaredThrowableException) {
                        ex = extractException((UndeclaredThrowableException)ex);
                        if (ex == null) {
                                return;
                        }
                }
                if (ex instanceof DisabledLevelException) {
                        throw (DisabledLevelException) ex;
                } else if (ex instanceof UnassignedDestException) {
                        throw (UnassignedDestException) ex;
                } else {
                        invoke("ROUTER_CLIENT_ERROR_MESSAGE", null, ex.getMessage());
                }
        }

        /**
         * Reports, unwraps, and rethrows only CrosspointExistsException; any other cause becomes
         * an error-message event.
         */
        private void handleCrosspointExistsException(Throwable ex) throws CrosspointExistsException {
                handleException(ex);
                if (ex instanceof UndeclaredThrowableException) {
                        ex = extractException((UndeclaredThrowableException)ex);
                        if (ex == null) {
                                return;
                        }
                }
                if (ex instanceof CrosspointExistsException) {
                        throw (CrosspointExistsException) ex;
                } else {
                        invoke("ROUTER_CLIENT_ERROR_MESSAGE", null, ex.getMessage());
                }
        }

        /**
         * Reports, unwraps, and rethrows only CategoryNotFoundException; any other cause becomes
         * an error-message event.
         */
        private void handleCategoryNotFoundException(Throwable ex) throws CategoryNotFoundException {
                handleException(ex);
                if (ex instanceof UndeclaredThrowableException) {
                        ex = extractException((UndeclaredThrowableException)ex);
                        if (ex == null) {
                                return;
                        }
                }
                if (ex instanceof CategoryNotFoundException) {
                        throw (CategoryNotFoundException) ex;
                } else {
                        invoke("ROUTER_CLIENT_ERROR_MESSAGE", null, ex.getMessage());
                }
        }

        private void handleUsedContactException(Throwable ex) throws UsedContactException {
                handleException(ex);
                if (ex instanceof UndeclaredThrowableException) {
                        ex = extractException((UndeclaredThrowableException)ex);
                        if (ex == null) {
                                return;
                        }
                }
                if (ex instanceof UsedContactException) {
                        throw (UsedContactException) ex;
                } else {
                        invoke("ROUTER_CLIENT_ERROR_MESSAGE", null, ex.getMessage());
                }
        }

        /**
         * Reports, unwraps, and rethrows only LockException; any other cause becomes an
         * error-message event.
         */
        private void handleLockException(Throwable ex) throws LockException {
                handleException(ex);
                if (ex instanceof UndeclaredThrowableException) {
                        ex = extractException((UndeclaredThrowableException)ex);
                        if (ex == null) {
                                return;
                        }
                }
                if (ex instanceof LockException) {
                        throw (LockException) ex;
                } else {
                        invoke("ROUTER_CLIENT_ERROR_MESSAGE", null, ex.getMessage());
                }
        }


        //---------------listeners-----------------------------------

        public synchronized void setDestLabelListener(DestLabelListener listener) {
                // The unique form puts the listener at the front of the list, so
                // handleRouterCommand calls it before listeners added with addDestLabelListener.
                addUniqueListener(DestLabelCommand.class, listener);
        }

        public synchronized void addDestLabelListener(DestLabelListener listener) {
                addListener(DestLabelCommand.class, listener);
        }

        public synchronized void setSourceLabelListener(SourceLabelListener listener) {
                addUniqueListener(SourceLabelCommand.class, listener);
        }

        public synchronized void addSourceLabelListener(SourceLabelListener listener) {
                addListener(SourceLabelCommand.class, listener);
        }

        /**
         * Stores the listener itself rather than a list, replacing whatever was registered for
         * level labels. Passing null leaves a null entry, which notifyListener treats as no
         * handler.
         */
        public synchronized void setLevelLabelListener(LevelLabelListener listener) {
                m_handlers.put(new ClassWrapper(LevelLabelCommand.class), listener);
        }

        public synchronized void setLevelListener(LevelStateListener listener) {
                addUniqueListener(LevelStateCommand.class, listener);
        }

        /**
         * Appends to the level-state list; removeLevelListener takes it out again.
         */
        public void addLevelListener(LevelStateListener listener) {
                addListener(LevelStateCommand.class, listener);
        }

        public void removeLevelListener(LevelStateListener listener) {
                removeListener(LevelStateCommand.class, listener);
        }

        /**
         * One RouterListener receives dest label, source label, level label and level state
         * commands. Three of these calls insert at the front of a list, while the level label call
         * replaces the entry.
         */
        public synchronized void setRouterListener(RouterListener listener) {
                setDestLabelListener(listener);
                setSourceLabelListener(listener);
                setLevelLabelListener(listener);
                setLevelListener(listener);
        }

        public synchronized void setCrosspointListener(CrosspointListener listener) {
                addUniqueListener(CrosspointCommand.class, listener);
        }

        public synchronized void addCrosspointListener(CrosspointListener listener) {
                addListener(CrosspointCommand.class, listener);
        }

        /**
         * Creates the list on first use. The entry must be absent or a List, or the cast throws
         * ClassCastException; the command classes passed here are ones the put-style setters do
         * not use.
         */
        private synchronized void addListener(Class commandClass, Object listener) {
                List listeners = (List) m_handlers.get(new ClassWrapper(commandClass));
                if (listeners == null) {
                        listeners = new ArrayList();
                        m_handlers.put(new ClassWrapper(commandClass), listeners);
                }
                listeners.add(listener);
        }

        /**
         * Removes one equal listener if the list exists; an absent entry is ignored.
         */
        private synchronized void removeListener(Class commandClass, Object listener) {
                List listeners = (List) m_handlers.get(new ClassWrapper(commandClass));
                if (listeners != null) {
                        listeners.remove(listener);
                }
        }

        /**
         * Example: with list [a, b], a non-null c gives [c, a, b]; null then removes index 0,
         * giving [a, b]. Calling it again with another listener inserts a further front entry and
         * does not replace the previous one.
         */
        private synchronized void addUniqueListener(Class listenerClass, Object listener) {
                List listeners = (List) m_handlers.get(new ClassWrapper(listenerClass));
                if (listeners == null) {
                        listeners = new ArrayList();
                        m_handlers.put(new ClassWrapper(listenerClass), listeners);
                }
                if (listener != null) {
                        listeners.add(0, listener);
                } else if (listeners.size() > 0) {
                        listeners.remove(0);
                }
        }

        /**
         * The put-style setters replace the handler for one command class with this single
         * listener, dropping any list stored there.
         */
        public synchronized void setLockListener(LockListener listener) {
                m_handlers.put(new ClassWrapper(LockCommand.class), listener);
        }

        public synchronized void setMonitorListener(MonitorListener listener) {
                m_handlers.put(new ClassWrapper(MonitorCommand.class), listener);
        }

        public synchronized void setExclusionListener(ExclusionListener listener) {
                m_handlers.put(new ClassWrapper(ExclusionCommand.class), listener);
        }

        public synchronized void setSalvoListener(SalvoListener listener) {
                m_handlers.put(new ClassWrapper(SalvoCommand.class), listener);
        }

        public synchronized void setGroupCatListener(GroupCatListner listener) {
                m_handlers.put(new ClassWrapper(GroupCatCommand.class), listener);
        }

        public synchronized void setSalvoCatListener(SalvoCatListener listener) {
                m_handlers.put(new ClassWrapper(SalvoCatCommand.class), listener);
        }

        public synchronized void setDestGroupListener(DestGroupListener listener) {
                m_handlers.put(new ClassWrapper(DestGroupCommand.class), listener);
        }

        public synchronized void setDestMapListener(DestMapListener listener) {
                m_handlers.put(new ClassWrapper(DestMapCommand.class), listener);
        }

        public synchronized void setSourceMapListener(SourceMapListener listener) {
                m_handlers.put(new ClassWrapper(SourceMapCommand.class), listener);
        }

        public synchronized void setRouterViewListener(RouterViewListener listener) {
                m_handlers.put(new ClassWrapper(RouterViewCommand.class), listener);
        }

        public synchronized void setSrcGroupListener(SrcGroupListener listener) {
                m_handlers.put(new ClassWrapper(SrcGroupCommand.class), listener);
        }

        /**
         * Registers one object for every command kind this client dispatches through setters. The
         * put-style setters replace earlier handlers, and the list-based ones insert at the front.
         */
        public synchronized void setLogicalRouterListener(LogicalRouterListener listener) {
                setRouterListener(listener);
                setCrosspointListener(listener);
                setLockListener(listener);
                setMonitorListener(listener);
                setExclusionListener(listener);
                setSalvoListener(listener);
                setGroupCatListener(listener);
                setSalvoCatListener(listener);
                setDestGroupListener(listener);
                setDestMapListener(listener);
                setSourceMapListener(listener);
                setRouterViewListener(listener);
                setSrcGroupListener(listener);
        }

        /**
         * Replaces logging in handleException for every later failure; null restores logging.
         */
        public void setExceptionHandler(ExceptionHandler exHandler) {
                m_exHandler = exHandler;
        }

        public void setBatchListener(BatchListener listener) {
                throw new RuntimeException("Unsupported operation");
        }

        public void setInitListener(InitListener listener) {
                throw new RuntimeException("Unsupported operation");
        }

        public void addServiceStateListener(ServiceStateListener listener) {
                throw new RuntimeException("Unsupported operation");
        }

        public void removeServiceStateListener() {
                throw new RuntimeException("Unsupported operation");
        }

        public void disableEventNotification(int[] ids) {
                throw new RuntimeException("Unsupported operation");
        }

        public void enableEventNotification(int[] ids) {
                throw new RuntimeException("Unsupported operation");
        }

        public void suspendNotification() {
                throw new RuntimeException("Unsupported operation");
        }

        public void resumeNotification() {
                throw new RuntimeException("Unsupported operation");
        }

        public ParameterInfo getParameterInfo(int[] ids) {
                throw new RuntimeException("Unsupported operation");
        }

        public ParameterInfo[] getAllParameterInfo() {
                throw new RuntimeException("Unsupported operation");
        }

        public Object getAdmin() {
                throw new RuntimeException("Unsupported operation");
        }

        public String getDeviceStatus() {
                throw new RuntimeException("Unsupported operation");
        }

        public String getError(int levelId, int code) {
                throw new RuntimeException("Unsupported operation");
        }

        public String getWarning(int levelId, int code) {
                throw new RuntimeException("Unsupported operation");
        }

        public void incrementCounter() {

        }

        public void decrementCounter() {

        }

        /**
         * Forwards to the same service method as setDestLabel.
         */
        public void setDestinationLabel(int levelID, int dest, String label) {
                try {
                        getRouterService().setDestLabel(levelID, dest, label);
                } catch (Exception ex) {
                        handleException(ex);
                }
        }

        /**
         * Makes one remote call to check that the service is reachable. A failure, including a
         * null proxy after the connection wait, is logged only when debug logging is on, and is
         * rethrown unchecked as RouterNotFound.
         */
        @Override
        public void poke() {
                try {
                        getRouterService().poke();
                } catch (Exception e) {
                        if (log.isDebugEnabled()) {
                                log.error("No connectivity with router: " + getRouterName(), e);
                        }
                        //todo does this need to be a runtime exception?
                        throw new RouterNotFound(e);
                }
        }

        /**
         * Returns the service's answer, or -1 when the call fails and the failure is handed to
         * handleException.
         */
        public int getFreeSourceId(int levelId, int dest) {
                try {
                        return getRouterService().getFreeSourceId(levelId, dest);
                } catch (Exception ex) {
                        handleException(ex);
                }
                return -1;
        }

        public void setFreeSourceId(int levelId, int dest, int freeSourceId) {
                try {
                        getRouterService().setFreeSourceId(levelId, dest, freeSourceId);
                } catch (Exception ex) {
                        handleException(ex);
                }
        }

        public void connectFreeSource(int levelId, int dest) {
                try {
                        getRouterService().connectFreeSource(levelId, dest);
                } catch (Exception ex) {
                        handleException(ex);
                }
        }

        /**
         * Asks the service directly rather than reading the snapshot's alias table; returns null
         * on failure.
         */
        public String[] getSrcAliases(int levelId, int src) {
                try {
                        return getRouterService().getSrcAliases(levelId, src);
                } catch (Exception ex) {
                        handleException(ex);
                }
                return null;
        }

        public String[] getDestAliases(int levelId, int dest) {
                try {
                        return getRouterService().getDestAliases(levelId, dest);
                } catch (Exception ex) {
                        handleException(ex);
                }
                return null;
        }

        /**
         * Failures only reach handleException; the snapshot changes when the alias command
         * notification arrives in handleSourceAlias.
         */
        public void setSrcAliases(int levelId, int src, String[][] aliases) {
                try {
                        getRouterService().setSrcAliases(levelId, src, aliases);
                } catch (Exception ex) {
                        handleException(ex);
                }
        }

        public void setDestAliases(int levelId, int dest, String[][] aliases) {
                try {
                        getRouterService().setDestAliases(levelId, dest, aliases);
                } catch (Exception ex) {
                        handleException(ex);
                }
        }

        /**
         * Appends to a list, so the entry for alias commands is created on first use.
         */
        public void addDestAliasListener(DestAliasListener listener) {
                addListener(DestAliasCommand.class, listener);
        }

        public void addSourceAliasListener(SourceAliasListener listener) {
                addListener(SourceAliasCommand.class, listener);
        }

        public void handleSourceAlias(SourceAliasCommand cmd) {
                synchronized (this) {
                        if (m_data.m_sourceAliasLabels != null) {
                                // The first index is the position of the level id in m_levelIds,
                                // as the label handlers use. The command's alias array is stored
                                // by reference. When the snapshot has no alias data,
                                // nothing is stored but the event still fires.
                                m_data.m_sourceAliasLabels[getLevelOrder(cmd.getLevelId())][cmd.getSourceId()] = cmd.getSourceAliases();
                        }
                        invoke("ROUTER_CLIENT_SOURCE_ALIAS_EVENT", null, cmd);
                }
        }

        /**
         * Mirrors handleSourceAlias for destinations: the aliases are stored by level position and
         * destination index only when the snapshot has destination alias data, and the event is
         * queued either way.
         */
        public void handleDestAlias(DestAliasCommand cmd) {
                synchronized (this) {
                        if (m_data.m_destAliasLabels != null) {
                                m_data.m_destAliasLabels[getLevelOrder(cmd.getLevelId())][cmd.getDestId()] = cmd.getDestAliases();
                        }
                        invoke("ROUTER_CLIENT_DEST_ALIAS_EVENT", null, cmd);
                }
        }

        /**
         * Applies each sub-command in array order with the same handlers handleNotification uses,
         * then passes each to notifyListener. Sub-commands of other types are not applied but are
         * still passed to listeners. Example: a group of two SourceLabelCommands queues two label
         * events and makes two listener calls; handleNotification then offers the group itself to
         * listeners and queues one batch-complete event for the whole group.
         */
        public void handleGroupCommand(GroupCommand groupCommand) {
                if(log.isDebugEnabled()) {
                        log.debug("handleGroupCommand - ");
                }
                RouterCommand[] commands = groupCommand.getCommands();
                int length = commands.length;
                if(log.isDebugEnabled()) {
                        log.debug("handleGroupCommand - commands length: "+length);
                }
                for(int i =0; i<length; i++) {
                        RouterCommand routerCommand = commands[i];
                        if(routerCommand instanceof SourceLabelCommand) {
                                SourceLabelCommand command = (SourceLabelCommand) routerCommand;
                                if(log.isDebugEnabled()) {
                                        log.debug("handleGroupCommand - SourceLabelCommand: "+command);
                                }
                                handleSourceLabel(command);
                        } else if(routerCommand instanceof DestLabelCommand) {
                                DestLabelCommand command = (DestLabelCommand) routerCommand;
                                if(log.isDebugEnabled()) {
                                        log.debug("handleGroupCommand - DestLabelCommand: "+command);
                                }
                                handleDestLabel(command);
                        } else if(routerCommand instanceof SourceAliasCommand) {
                                SourceAliasCommand command = (SourceAliasCommand) routerCommand;
                                if(log.isDebugEnabled()) {
                                        log.debug("handleGroupCommand - SourceAliasCommand: "+command);
                                }
                                handleSourceAlias(command);
                        } else if(routerCommand instanceof DestAliasCommand) {
                                DestAliasCommand command = (DestAliasCommand) routerCommand;
                                if(log.isDebugEnabled()) {
                                        log.debug("handleGroupCommand - DestAliasCommand: "+command);
                                }
                                handleDestAlias(command);
                        } else if(routerCommand instanceof CrosspointCommand) {
                                CrosspointCommand command = (CrosspointCommand) routerCommand;
                                if(log.isDebugEnabled()) {
                                        log.debug("handleGroupCommand - CrosspointCommand: "+command);
                                }
                                CrosspointCommand cmd = command;
                                int level = cmd.getLevel();
                                int levelOrder = getLevelOrder(level);
                                int dest = cmd.getDest();
                                // Same two-step crosspoint reporting as in handleNotification,
                                // with the old source read before the cell is overwritten; the
                                // notifyListener call after this branch then delivers the real
                                // command.
                                int oldSource = m_data.m_status[levelOrder][dest];
                                m_data.m_status[levelOrder][dest] = cmd.getSource();
                                handleCrosspoint(command);
                                //report the previous source as disconnected before the new crosspoint
                                CrosspointCommand oldCP = new CrosspointCommandImpl(oldSource, dest, level, 1);
                                invoke("ROUTER_CLIENT_CROSSPOINT_EVENT", null, oldCP);
                                notifyListener(oldCP);
                                invoke("ROUTER_CLIENT_CROSSPOINT_EVENT", null, cmd);
                        }
                        notifyListener(routerCommand);
                }
        }

        //not implemented
        public void removeCrosspointListener(CrosspointListener listener) {}
        public void addLockListener(LockListener listener) {}
        public void removeLockListener(LockListener listener) {}
        public void addMonitorListener(MonitorListener listener) {}
        public void removeMonitorListener(MonitorListener listener) {}
        public void addExclusionListener(ExclusionListener listener) {}
        public void removeExclusionListener(ExclusionListener listener) {}
        public void addSalvoListener(SalvoListener listener) {}
        public void removeSalvoListener(SalvoListener listener) {}
        public void addGroupCatListener(GroupCatListner listener) {}
        public void removeGroupCatListener(GroupCatListner listener) {}
        public void addSalvoCatListener(SalvoCatListener listener) {}
        public void removeSalvoCatListener(SalvoCatListener listener) {}
        public void addDestGroupListener(DestGroupListener listener) {}
        public void removeDestGroupListener(DestGroupListener listener) {}
        public void addDestMapListener(DestMapListener listener) {}
        public void removeDestMapListener(DestMapListener listener) {}
        public void addSourceMapListener(SourceMapListener listener) {}
        public void removeSourceMapListener(SourceMapListener listener) {}
        public void addRouterViewListener(RouterViewListener listener) {}
        public void removeRouterViewListener(RouterViewListener listener) {}
        public void addLogicalRouterListener(LogicalRouterListener listener) {}
        public void removeLogicalRouterListener(LogicalRouterListener listener) {}
        public void addSrcGroupListener(SrcGroupListener listener) {}
        public void removeSrcGroupListener(SrcGroupListener listener) {}
        public void addLevelLabelListener(LevelLabelListener listener) {}
        public void removeLevelLabelListener(LevelLabelListener listener) {}
        public void addRouterListener(RouterListener listener) {}
        public void removeRouterListener(RouterListener listener) {}
        public void connectCrossPoint(int[] levels, int source, int[] destinations, RouterMessageListener listener) throws RemoteException, ParameterException {}
        public void setCrosspoints(Collection batch, String lockMessage) throws DisabledLevelException, ExclusionException, LockException, UnassignedDestException, UnassignedSourceException {}
        public void setCrosspoints(int source, int dest, int[] levels, String lockMessage) throws DisabledLevelException, ExclusionException, LockException, UnassignedDestException, UnassignedSourceException {}
        public void setCrosspoints(int source, int[] dests, int[] levels, String lockMessage) throws DisabledLevelException, ExclusionException, LockException, UnassignedDestException, UnassignedSourceException {}
        //end not implemented

        public void setTextMessageListener(TextMessageCommandListener listener) {
                //not implemented
        }

        public void handleTextMessageCommand(TextMessageCommand cmd) {
                //not implemented
        }


        public int getUriFormat() {
                return 2;
        }

        public int[][] getAllCrosspointsPreviousStatus() {
                return null;
        }

        public int getPreviousSource(int level, int dest) throws ParameterException {
                return -1;
        }
}
