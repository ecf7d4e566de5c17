/*
 * Exposes one LogicalRouter as a JMX MBean: remote calls on the MBean are forwarded to the router,
 * and the router's change callbacks become JMX notifications for clients. The constructor resolves
 * the router's base URI from the stored UID table and builds the MBean name. init must then be
 * called to start an alarm dispatcher, register the MBean, subscribe to router events and announce
 * the service to RemoteRouterManager; stopService undoes those steps. Most callbacks reach clients
 * at once, but label, alias and crosspoint commands are buffered in five RouterCommands holders
 * and flushed together by a debouncing timer once calls stop arriving. getProxyData assembles a
 * full snapshot of the router state for a client.
 */
package com.briberia.adapters.agent.router;

import com.briberia.commons.management.MBeanUtils;
import com.briberia.commons.management.NotificationEmitterSupport;
import com.briberia.commons.net.URIEncoder;
import com.briberia.commons.timer.DebouncingTimer;
import com.briberia.icontrol.routers.common.Category;
import com.briberia.icontrol.routers.common.DestGroup;
import com.briberia.icontrol.routers.common.LogicalRouter;
import com.briberia.icontrol.routers.common.MonitoringOutput;
import com.briberia.icontrol.routers.common.RouterView;
import com.briberia.icontrol.routers.common.Salvo;
import com.briberia.icontrol.routers.common.SrcGroup;
import com.briberia.icontrol.routers.common.commands.CrosspointCommand;
import com.briberia.icontrol.routers.common.commands.DestAliasCommand;
import com.briberia.icontrol.routers.common.commands.DestGroupCommand;
import com.briberia.icontrol.routers.common.commands.DestLabelCommand;
import com.briberia.icontrol.routers.common.commands.DestMapCommand;
import com.briberia.icontrol.routers.common.commands.ExclusionCommand;
import com.briberia.icontrol.routers.common.commands.GroupCatCommand;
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
import com.briberia.icontrol.routers.common.proxy.ProxyData;
import com.briberia.icontrol.routers.common.service.LogicalLevel;
import com.briberia.icontrol.routers.common.service.LogicalRouterImpl;
import com.briberia.icontrol.routers.common.service.RouterManager;
import com.briberia.icontrol.routers.exceptions.DisabledLevelException;
import com.briberia.icontrol.routers.exceptions.ExclusionException;
import com.briberia.icontrol.routers.exceptions.LockException;
import com.briberia.icontrol.routers.exceptions.UnassignedDestException;
import com.briberia.icontrol.routers.exceptions.UnassignedSourceException;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.DAOManagerException;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.router.RouterUIDTableBean;
import com.briberia.monako.data.bean.router.RouterUIDTableEntryBean;
import com.briberia.monako.data.spi.local.LocalURIEncoder;
import com.briberia.monako.generic.alarms.AlarmDispatcherMBean;
import com.briberia.monako.generic.alarms.QueuedAlarmDispatcher;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimerTask;
import java.util.Vector;

import javax.management.remote.JMXServiceURL;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.log4j.Logger;

/**
 * This implementation of LogicalRouterListener is meant to be used with the
 * JMX approach to tell the client when changes occur with the router.
 */
public class RouterServiceJMX extends NotificationEmitterSupport implements
        RouterServiceJMXMBean {

    // ---[ Constants ] ---------------------------------------------------

    public static final String ROUTER_MBEAN_NAME = ClassUtils
            .getPackageName(RouterServiceJMX.class)
            + ":name=" + "\"RouterServiceJMX";

    // ---[ Variables ] ---------------------------------------------------

    private static final Logger log = Logger.getLogger(RouterServiceJMX.class);

    /**
     * Device URI of this router: the UID of the router UID table entry that carries the router's
     * name, or a URI built by LocalURIEncoder when no such entry exists.
     */
    private final String baseURI;

    /**
     * ObjectName string under which init registers this MBean and stopService unregisters it; set
     * once in the constructor and never changed.
     */
    private final String routerJMXName;

    /**
     * This timer is used to send remaining router changes upon quieting of
     * ESPOD updates.
     */
    private final DebouncingTimer configSaver;

    /**
     * Holds source label commands between timer flushes; handleSourceLabel adds to it and
     * sendSourceLabelsToClient takes from it the command to send. The four holders below work the
     * same way for destination labels, source aliases, destination aliases and crosspoints.
     */
    private RouterCommands sourceCommands = new RouterCommandsImpl();

    private RouterCommands destCommands = new RouterCommandsImpl();

    private RouterCommands sourceAliasCommands = new RouterCommandsImpl();

    private RouterCommands destAliasCommands = new RouterCommandsImpl();

    private RouterCommands crosspointCommands = new RouterCommandsImpl();

    /**
     * Router whose state this service exposes; the MBean setters and actions delegate to it, and
     * init registers this object as its listener so its changes come back through the handle
     * methods.
     */
    private LogicalRouter router = null;

    // ---[ Constructors ] ------------------------------------------------

    public RouterServiceJMX(LogicalRouter router) {
        this.router = router;
        if (log.isInfoEnabled()) {
            log.info("Starting router " + router.getRouterName());
        }
        try {
            // Reads the single router UID table bean stored under a fixed key. A DAO failure, a
            // missing bean or a DAO manager problem ends construction with a RuntimeException, so
            // no instance exists without a base URI, an MBean name and a timer.
            RouterUIDTableBean routerTable = (RouterUIDTableBean) DAOManager
                    .getFactory().getBeanDAO(BeanClassEnum.ROUTER_UID_TABLE)
                    .retrieve("RouterUIDTableBeanSingleton");
            RouterUIDTableEntryBean routerTableEntryBean = routerTable
                    .findRouterTableEntryUsingRouterName(router.getRouterName());
            // A null entry means no router in the table carries this name; the fallback URI lets
            // construction go on instead of failing.
            if (routerTableEntryBean != null) {
                this.baseURI = routerTableEntryBean.getUID();
            } else {
                // No table entry: build a URI from a fixed port number and the router name.
                this.baseURI = LocalURIEncoder.getInstance().encodeURIDeviceId("9000", router.getRouterName()).toString();
                log.warn("Cannot retreive router UID based on it's router name. No entry was found for a router named '" + router.getRouterName() + "'. Will use '" + baseURI + "'");
            }
            if (log.isInfoEnabled()) {
                log.info("BaseURI of router " + router.getRouterName() + " is " + baseURI);
            }
            // ROUTER_MBEAN_NAME ends with an opening quote, so the encoded router name is wrapped
            // in a quoted ObjectName value. For a name the encoder leaves as is, such as R1, this
            // gives com.briberia.adapters.agent.router:name="RouterServiceJMXR1".
            routerJMXName = ROUTER_MBEAN_NAME
                    + URIEncoder.encodeURI(router.getRouterName()) + "\"";
            if (log.isInfoEnabled()) {
                log.info("Router " + router.getRouterName() + " started.");
            }

            // Debouncer for the buffered commands: each handleSourceLabel, handleDestLabel,
            // handleSourceAlias, handleDestAlias or handleCrosspoint call pushes the run back
            // through delayExecution, so a burst of commands ends in one run of this task after a
            // quiet period set by the 200 passed below, instead of one run per command.
            configSaver = new DebouncingTimer(new TimerTask() {
                /**
                 * {@inheritDoc}
                 */
                public void run() {
                    // Flushes source labels, destination labels, source aliases, destination
                    // aliases and crosspoints in that order, each as at most one notification; a
                    // holder with nothing buffered sends nothing.
                    sendSourceLabelsToClient();

                    sendDestLabelsToClient();

                    sendSourceAliasToClient();

                    sendDestAliasToClient();
                    
                    sendCrosspointsToClient();    
                }
            }, 200);

        } catch (DAOException e) {
            // Each of the three lookup failures is logged and rethrown unchecked with the original
            // exception kept as the cause.
            log.fatal("Cannot create RouterServiceJMX", e);
            throw new RuntimeException("Could not create router service.", e);
        } catch (NotFoundException e) {
            log.fatal("Cannot create RouterServiceJMX", e);
            throw new RuntimeException("Could not create router service.", e);
        } catch (DAOManagerException e) {
            log.fatal("Cannot create RouterServiceJMX", e);
            throw new RuntimeException("Could not create router service.", e);
        }
    }

    // ---[ Methods ] -----------------------------------------------------

    public LogicalRouter getRouter() {
        return router;
    }

    /**
     * Must run after construction and before clients use the MBean; the parent and token arguments
     * are not read here.
     */
    public void init(String parent, String token) {
        if (routerJMXName==null) {
            return;
        } 
        JMXServiceURL vroomURL;
        try {
            // The alarm server's JMX address comes from a system property; a malformed value stops
            // init with a RuntimeException before anything is started or registered.
            vroomURL = new JMXServiceURL(System.getProperty("com.briberia.adapters.vroom.jmxurl"));
        } catch (MalformedURLException e) {
            String message = "Cannot get VROOM JMX server URL. System.getProperty(\"com.briberia.adapters.vroom.jmxurl\") = '" + System.getProperty("com.briberia.adapters.vroom.jmxurl") + "'";
            log.fatal(message,e);
            throw new RuntimeException(message, e);
        } 
        // A dispatcher left over from an earlier init fails the assertion when assertions are
        // enabled; otherwise it is only logged and then replaced by a new one.
        assert alarmDispatcher == null : "AlarmDispatcher already existent in RouterServiceJMX::init(...)";
        if (alarmDispatcher != null) {
            log.info("Thread leak: AlarmDispatcher already existent in RouterServiceJMX::init(...)");
        }
        // The new dispatcher targets the alarm MBean at the address above and runs until
        // stopService, or a failed registration below, stops it.
        alarmDispatcher = new QueuedAlarmDispatcher(vroomURL, AlarmDispatcherMBean.MBEAN_NAME);
        alarmDispatcher.start();
        // A registration failure stops the dispatcher and ends init with a RuntimeException,
        // before the router listener is added or RemoteRouterManager is notified.
        try {
            MBeanUtils.registerMBean(this, routerJMXName,
                    RouterServiceJMXMBean.class);
        } catch (Exception e) {
            log.fatal("Cannot init RouterServiceJMX", e);
            alarmDispatcher.stop();
            alarmDispatcher = null;
            throw new RuntimeException("Cannot init RouterServiceJMX", e);
        }
        // Subscribing only after a successful registration means router callbacks, and the
        // notifications they produce, start once the MBean is reachable under routerJMXName.
        router.addLogicalRouterListener(this);
        RemoteRouterManager.getInstance().routerServiceAdded(this);
    }

    /**
     * Reverses init: stops the dispatcher, unsubscribes from the router, tells
     * RemoteRouterManager, then unregisters the MBean and drops notification listeners. An
     * unregistration failure is logged, not thrown, and also skips clearListenerList because both
     * calls share one try block.
     */
    public void stopService() {
        if (alarmDispatcher != null) {
            alarmDispatcher.stop();    
        }
        router.removeLogicalRouterListener(this);
        RemoteRouterManager.getInstance().routerServiceRemoved(this);
        if (routerJMXName!=null) {
            try {
                MBeanUtils.unregisterMBean(routerJMXName);
                clearListenerList();
            } catch (Exception e) {
                log.error("Cannot stop RouterServiceJMX", e);
            }
        }
        log.info("Removing RouterServiceJMX...");
    }

    /**
     * {@inheritDoc}
     */
    public String getBaseURI() {
        return baseURI;
    }

    /**
     * {@inheritDoc}
     */
    public ProxyData getProxyData() {
        // Builds a new ProxyData from the current router state. Scalar fields and the arrays the
        // router returns are stored as given, while iterators are drained into new collections and
        // maps.
        ProxyData data = new ProxyData();
        data.m_routerId = router.getRouterId();
        data.m_routerName = router.getRouterName();
        data.m_nbSources = router.getNumberOfSources();
        data.m_nbDestinations = router.getNumberOfDestinations();
        data.m_levelIds = router.getLevelIds();
        data.m_levelLabels = router.getLevelLabels();
        data.m_status = router.getAllCrosspointsStatus();
        data.m_levelsState = router.getLevelsState();
        // makeCollection drains each iterator into a Vector, so the snapshot holds plain
        // collections rather than live iterators.
        data.m_locks = makeCollection(router.getLocks());
        data.m_exclusions = makeCollection(router.getExclusions());
        data.m_monitors = makeCollection(router.getMonitors());
        data.m_salvoCategories = new HashMap<String, Category>();
        // Categories are keyed by name; if two categories share a name, the later one in iteration
        // order replaces the earlier one.
        Iterator<Category> iter = router.getSalvoCategories();
        while (iter.hasNext()) {
            Category cat = iter.next();
            data.m_salvoCategories.put(cat.getName(), cat);
        }
        data.m_dstGroupCategories = new HashMap<String, Category>();
        iter = router.getDestGroupCategories();
        while (iter.hasNext()) {
            Category cat = iter.next();
            data.m_dstGroupCategories.put(cat.getName(), cat);
        }
        data.m_srcGroupCategories = new HashMap<String, Category>();
        iter = router.getSrcGroupCategories();
        while (iter.hasNext()) {
            Category cat = iter.next();
            data.m_srcGroupCategories.put(cat.getName(), cat);
        }
        data.m_sourceLabels = router.getSourceLabels();
        data.m_destLabels = router.getDestLabels();

        data.m_routerViews = new HashMap<String, RouterView>();
        // Views are keyed by view name in the same way, so of several views with the same name
        // only the last is kept.
        Iterator<RouterView> viewsIter = router.getRouterViews();
        while (viewsIter.hasNext()) {
            RouterView rv = viewsIter.next();
            data.m_routerViews.put(rv.getViewName(), rv);
        }

        // The first dimension of both alias tables is the position in getLevelIds(); the router is
        // asked by the level ID at that position. For example, 2 levels, 4 destinations and 3
        // sources give tables of 2x4 and 2x3 entries.
        int levelIds[] = router.getLevelIds();
        data.m_destAliasLabels = new String[levelIds.length][][];
        data.m_sourceAliasLabels = new String[levelIds.length][][];

        // levelId here is a position in levelIds, not a level ID; the ID passed to the router is
        // levelIds[levelId].
        for (int levelId = 0; levelId < levelIds.length; levelId++) {
            int nbDestinations = router.getNumberOfDestinations();
            data.m_destAliasLabels[levelId] = new String[nbDestinations][];
            for (int destIndex = 0; destIndex < nbDestinations; destIndex++) {
                // When the router returns null for a destination, its entry stays null; otherwise
                // the aliases are copied into a newly allocated array, so the snapshot does not
                // hold the array the router returned.
                String[] tempAlias = router.getDestAliases(levelIds[levelId], destIndex);
                int aliasIndex = 0;
                if (tempAlias != null) {
                    data.m_destAliasLabels[levelId][destIndex] = new String[tempAlias.length];
                    for (aliasIndex = 0; aliasIndex < tempAlias.length; aliasIndex++) {
                        data.m_destAliasLabels[levelId][destIndex][aliasIndex] = tempAlias[aliasIndex];
                    }
                }
            }
            // Sources are filled the same way, with null entries wherever getSrcAliases returns
            // null.
            int nbSourcers = router.getNumberOfSources();
            data.m_sourceAliasLabels[levelId] = new String[nbSourcers][];
            for (int sourceIndex = 0; sourceIndex < nbSourcers; sourceIndex++) {
                String[] tempAlias = router.getSrcAliases(levelIds[levelId], sourceIndex);
                int aliasIndex = 0;
                if (tempAlias != null) {
                    data.m_sourceAliasLabels[levelId][sourceIndex] = new String[tempAlias.length];
                    for (aliasIndex = 0; aliasIndex < tempAlias.length; aliasIndex++) {
                        data.m_sourceAliasLabels[levelId][sourceIndex][aliasIndex] = tempAlias[aliasIndex];
                    }
                }
            }
        }
        return data;
    }

    /**
     * Copies the iterated data item by item into a vector.
     * 
     * @param iter
     *            the iterator to copy.
     * @return a collection which contains all the elements copied.
     */
    private Collection makeCollection(Iterator iter) {
        // The Vector keeps the elements in iteration order; the caller's iterator is left
        // exhausted afterwards.
        Collection result = new Vector();
        while (iter.hasNext()) {
            result.add(iter.next());
        }
        return result;
    }

    /**
     * A way to send commands to whoever is listening on the client side.
     * 
     * @param command
     *            the command to send.
     */
    private void sendCommandToClient(RouterCommand command) {
        // The notification source is the text RouterServiceJMX followed by the unencoded router
        // name, which differs from routerJMXName; delivery goes through NotificationEmitterSupport
        // to the listeners it holds.
        sendNotification(new RouterCommandNotification("RouterServiceJMX"
                + router.getRouterName(), command));
    }

    /**
     * {@inheritDoc}
     */
    public void setRouterId(int id) {
        // These setters and actions only forward to the router; clients learn of any resulting
        // change through the handle callbacks the router makes on this listener, not from these
        // methods.
        router.setRouterId(id);
    }

    /**
     * {@inheritDoc}
     */
    public void setRouterName(String name) {
        router.setRouterName(name);
    }

    /**
     * {@inheritDoc}
     */
    public void setSourceLabels(int level, String[] labels) {
        router.setSourceLabels(level, labels);
    }

    /**
     * {@inheritDoc}
     */
    public void setSourceLabel(int level, int source, String label) {
        router.setSourceLabel(level, source, label);
    }

    /**
     * {@inheritDoc}
     */
    public void setDestLabels(int level, String[] label) {
        router.setDestLabels(level, label);
    }

    /**
     * {@inheritDoc}
     */
    public void setDestLabel(int level, int dest, String label) {
        router.setDestLabel(level, dest, label);
    }

    /**
     * {@inheritDoc}
     */
    public void setLevelLabel(int level, String levelName) {
        router.setLevelLabel(level, levelName);
    }

    /**
     * {@inheritDoc}
     */
    public void setLevelEnabled(int level, boolean enabled) {
        router.setLevelEnabled(level, enabled);
    }

    /**
     * {@inheritDoc}
     */
    public void takeSalvo(String category, String salvoName, boolean lock,
            Calendar expiration) throws RemoteException {
        router.takeSalvo(category, salvoName, lock, expiration);
    }

    /**
     * {@inheritDoc}
     */
    public void setCrosspoints(int source, int dest, int[] levels)
            throws RemoteException {
        // The setCrosspoints overloads differ by one or several destinations, a batch collection,
        // and an optional lock message with expiration; each passes its arguments to the matching
        // router method unchanged.
        router.setCrosspoints(source, dest, levels);
    }

    /**
     * {@inheritDoc}
     */
    public void setCrosspoints(int source, int[] dest, int[] levels)
            throws RemoteException {
        router.setCrosspoints(source, dest, levels);
    }

    /**
     * {@inheritDoc}
     */
    public void setCrosspoints(Collection batch) throws RemoteException {
        router.setCrosspoints(batch);
    }

    /**
     * {@inheritDoc}
     */
    public void setCrosspoints(int source, int dest, int[] levels,
            String lockMessage, Calendar expiration) throws RemoteException {
        router.setCrosspoints(source, dest, levels, lockMessage, expiration);
    }

    /**
     * {@inheritDoc}
     */
    public void setCrosspoints(int source, int[] dest, int[] levels,
            String lockMessage, Calendar expiration) throws RemoteException {
        router.setCrosspoints(source, dest, levels, lockMessage, expiration);
    }

    /**
     * {@inheritDoc}
     */
    public void setCrosspoints(Collection batch, String lockMessage,
            Calendar expiration) throws RemoteException {
        router.setCrosspoints(batch, lockMessage, expiration);
    }

    /**
     * {@inheritDoc}
     */
    public void lockCrosspoints(int dest, int[] levels, String lockMessage,
            Calendar expiration) throws RemoteException {
        router.lockCrosspoints(dest, levels, lockMessage, expiration);
    }

    /**
     * {@inheritDoc}
     */
    public void lockCrosspoints(int[] dest, int[] levels, String lockMessage,
            Calendar expiration) throws RemoteException {
        router.lockCrosspoints(dest, levels, lockMessage, expiration);
    }

    /**
     * {@inheritDoc}
     */
    public void unlockCrosspoints(int dest, int[] levels)
            throws RemoteException {
        router.unlockCrosspoints(dest, levels);
    }

    /**
     * {@inheritDoc}
     */
    public void unlockCrosspoints(int[] dest, int[] levels)
            throws RemoteException {
        router.unlockCrosspoints(dest, levels);
    }

    /**
     * {@inheritDoc}
     */
    public void setExclusion(int source, int dest, int[] levels,
            String comment) throws RemoteException {
        router.setExclusion(source, dest, levels, comment);
    }

    /**
     * {@inheritDoc}
     */
    public void removeExclusion(int source, int dest) {
        router.removeExclusion(source, dest);
    }

    /**
     * {@inheritDoc}
     */
    public void addDestGroup(String categoryName, DestGroup group)
            throws RemoteException {
        router.addDestGroup(categoryName, group);
    }

    /**
     * {@inheritDoc}
     */
    public void addSrcGroup(String categoryName, SrcGroup group)
            throws RemoteException {
        router.addSrcGroup(categoryName, group);
    }

    /**
     * {@inheritDoc}
     */
    public void removeDestGroup(String categoryName, String groupName)
            throws RemoteException {
        router.removeDestGroup(categoryName, groupName);
    }

    /**
     * {@inheritDoc}
     */
    public void removeSrcGroup(String categoryName, String groupName)
            throws RemoteException {
        router.removeSrcGroup(categoryName, groupName);
    }

    /**
     * {@inheritDoc}
     */
    public void addSalvo(String categoryName, Salvo salvo) throws RemoteException {
        router.addSalvo(categoryName, salvo);
    }

    /**
     * {@inheritDoc}
     */
    public void removeSalvo(String categoryName, String salvoName)
            throws RemoteException {
        router.removeSalvo(categoryName, salvoName);
    }

    /**
     * {@inheritDoc}
     */
    public void addMonitor(MonitoringOutput mo) throws RemoteException {
        router.addMonitor(mo);
    }

    /**
     * {@inheritDoc}
     */
    public void removeMonitor(MonitoringOutput mo) {
        router.removeMonitor(mo);
    }

    /**
     * {@inheritDoc}
     */
    public void setMonitorCurrentDest(MonitoringOutput monitor, int newDest, int lockId)
            throws RemoteException {
        router.setMonitorCurrentDest(monitor, newDest, lockId);
    }

    /**
     * {@inheritDoc}
     */
    public void setMonitorSource(MonitoringOutput monitor, int newSource, int lockId)
            throws RemoteException {
        router.setMonitorSource(monitor, newSource, lockId);
    }

    /**
     * {@inheritDoc}
     */
    public int setMonitorState(MonitoringOutput monitor, int lockId, boolean doLock)
            throws RemoteException {
        // Returns the router's result unchanged; exceptions from the router call propagate to the
        // caller.
        return router.setMonitorState(monitor, lockId, doLock);
    }

    /**
     * {@inheritDoc}
     */
    public void addRouterView(RouterView view) {
        router.addRouterView(view);
    }

    /**
     * {@inheritDoc}
     */
    public void removeRouterView(RouterView view) {
        router.removeRouterView(view);
    }

    // ---[ Methods -- receiving commands storage ] --

    public void handleLevelState(LevelStateCommand cmd) {
        // Level state changes are not buffered: each one goes to clients as its own notification
        // right away.
        log.debug("handleLevelState");
        sendCommandToClient(cmd);
    }

    public void handleLevelLabel(LevelLabelCommand cmd) {
        log.debug("handleLevelLabel");
        sendCommandToClient(cmd);
    }

    /**
     * {@inheritDoc}
     */
    public void handleSourceLabel(SourceLabelCommand cmd) {
        log.debug("handleSourceLabel cmd: "
                + ArrayUtils.toString(cmd.getLabels()));
        // Buffered instead of sent; the next timer flush hands clients whatever sourceCommands
        // yields for all commands added since the previous flush.
        sourceCommands.addCommand(cmd);

        // If anything changes, say to save the database.
        RouterManager.getInstance().setDataChanged(true);

        // Restarts the quiet period, so a burst of label changes ends in one flush.
        configSaver.delayExecution();
    }

    /**
     * {@inheritDoc}
     */
    public void handleSourceAlias(SourceAliasCommand cmd) {
        log.debug("handleSourceAlias");
        sourceAliasCommands.addCommand(cmd);

        // If anything changes, say to save the database.
        RouterManager.getInstance().setDataChanged(true);

        configSaver.delayExecution();
    }

    /**
     * {@inheritDoc}
     */
    public void handleDestAlias(DestAliasCommand cmd) {
        log.debug("handleDestAlias");
        // Destination aliases follow the same buffer, mark-changed and delay steps as source
        // aliases.
        destAliasCommands.addCommand(cmd);

        // If anything changes, say to save the database.
        RouterManager.getInstance().setDataChanged(true);

        configSaver.delayExecution();
    }

    /**
     * Returns the destinations on the given level whose current source status equals src, in
     * ascending order, or null when none match. The array is first sized to all destinations of
     * the level and then trimmed to the match count: with five destinations whose statuses are 2,
     * 0, 2, 2, 1 and src 2, it returns 0, 2, 3. The casts require the router to be a
     * LogicalRouterImpl and the level a LogicalLevel, otherwise a ClassCastException is thrown.
     */
    private int[] getConnectedDests(int src, int level) {
        LogicalRouterImpl rtr = (LogicalRouterImpl) router;
        LogicalLevel lev = (LogicalLevel) rtr.getLevel(level);
        int max[] = new int[lev.getNumberOfDestinations()];
        int counter = 0;
        for (int i = 0; i < max.length; i++) {
            if (lev.getDestStatus(i) == src) {
                max[counter++] = i;
            }
        }

        if (counter > 0) {
            // When every destination matches, the full array is returned without a copy.
            if (counter != max.length) {
                int newmax[] = new int[counter];
                System.arraycopy(max, 0, newmax, 0, newmax.length);
                max = newmax;
            }
            return max;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public void handleDestLabel(DestLabelCommand cmd) {
        log.debug("handleDestLabel cmd: "
                + ArrayUtils.toString(cmd.getLabels()));
        destCommands.addCommand(cmd);

        // If anything changes, say to save the database.
        RouterManager.getInstance().setDataChanged(true);

        configSaver.delayExecution();
    }

    /**
     * This method will be delayed by the ratio of the timer for the crosspoint
     * ESPODS, instead of immidately sending the commands to the client it will
     * save them here and in the last ESPOD command it will send all
     * the crosspoints in one command.
     * 
     * @param cmd
     *            the crosspoint command received by the router.
     */
    public void handleCrosspoint(CrosspointCommand cmd) {
        log.debug("handleCrosspoint cmd: " + cmd);
        // Unlike label and alias changes, crosspoint changes do not mark router data as changed
        // for saving; they are only buffered for the next flush.
        crosspointCommands.addCommand(cmd);
        configSaver.delayExecution();
    }

    /**
     * {@inheritDoc}
     */
    public void handleDestGroup(DestGroupCommand cmd) {
        // Group, exclusion, lock, monitor, salvo, map, view and category commands are forwarded
        // immediately, without buffering and without marking data as changed.
        log.debug("handleDestGroup");
        sendCommandToClient(cmd);
    }

    /**
     * {@inheritDoc}
     */
    public void handleExclusion(ExclusionCommand cmd) {
        log.debug("handleExclusion");
        sendCommandToClient(cmd);
    }

    /**
     * {@inheritDoc}
     */
    public void handleGroupCat(GroupCatCommand cmd) {
        log.debug("handleGroupCat");
        sendCommandToClient(cmd);
    }

    /**
     * {@inheritDoc}
     */
    public void handleLock(LockCommand cmd) {
        log.debug("handleLock");
        sendCommandToClient(cmd);
    }

    /**
     * {@inheritDoc}
     */
    public void handleMonitor(MonitorCommand cmd) {
        log.debug("handleMonitor");
        sendCommandToClient(cmd);
    }

    /**
     * {@inheritDoc}
     */
    public void handleSalvoCat(SalvoCatCommand cmd) {
        log.debug("handleSalvoCat");
        sendCommandToClient(cmd);
    }

    /**
     * {@inheritDoc}
     */
    public void handleSalvo(SalvoCommand cmd) {
        log.debug("handleSalvo");
        sendCommandToClient(cmd);
    }

    /**
     * {@inheritDoc}
     */
    public void handleDestMap(DestMapCommand cmd) {
        log.debug("handleDestMap");
        sendCommandToClient(cmd);

    }

    /**
     * {@inheritDoc}
     */
    public void handleSourceMap(SourceMapCommand cmd) {
        log.debug("handleSourceMap");
        sendCommandToClient(cmd);

    }

    /**
     * {@inheritDoc}
     */
    public void handleRouterView(RouterViewCommand cmd) {
        log.debug("handleRouterView");
        sendCommandToClient(cmd);
    }

    /**
     * {@inheritDoc}
     */
    public void handleSrcGroup(SrcGroupCommand cmd) {
        log.debug("handleSrcGroup");
        sendCommandToClient(cmd);
    }

    /**
     * {@inheritDoc}
     */
    public void handleSrcGroupCat(SrcGroupCatCommand cmd) {
        log.debug("handleSrcGroupCat");
        sendCommandToClient(cmd);
    }

    public boolean isAutoUpdateLabels() throws RemoteException {
        return router.isAutoUpdateLabels();
    }

    public void setAutoUpdateLabels(boolean autoUpdate) throws RemoteException {
        router.setAutoUpdateLabels(autoUpdate);
    }

    /**
     * Has no effect on the router, the buffered commands or any client.
     */
    public void poke() {
    }

    /**
     * Router exceptions for disabled levels, exclusions, locks and unassigned sources or
     * destinations propagate to the caller unchanged.
     */
    public void connectFreeSource(int levelId, int dest)
            throws DisabledLevelException, ExclusionException, LockException,
            UnassignedDestException, UnassignedSourceException {
        this.router.connectFreeSource(levelId, dest);
    }

    public int getFreeSourceId(int levelId, int dest) {
        return this.router.getFreeSourceId(levelId, dest);
    }

    public void setFreeSourceId(int levelId, int dest, int freeSourceId) {
        this.router.setFreeSourceId(levelId, dest, freeSourceId);
    }

    public String[] getDestAliases(int levelId, int dest) throws RemoteException {
        return this.router.getDestAliases(levelId, dest);
    }

    public String[] getSrcAliases(int levelId, int src) throws RemoteException {
        return this.router.getSrcAliases(levelId, src);
    }

    public void setDestAliases(int levelId, int dest, String[][] aliases)
            throws RemoteException {
        this.router.setDestAliases(levelId, dest, aliases);
    }

    public void setSrcAliases(int levelId, int src, String aliases[][])
            throws RemoteException {
        this.router.setSrcAliases(levelId, src, aliases);
    }

    /**
     * Alarm dispatcher created and started by init and stopped by stopService; null before init
     * and after a failed MBean registration.
     */
    private QueuedAlarmDispatcher alarmDispatcher;

    /**
     * Public, so a flush can also be triggered directly as well as by the timer; a null from the
     * holder means nothing is pending, and then no notification goes out.
     */
    public void sendSourceLabelsToClient() {
        if (log.isDebugEnabled()) {
            log.debug("sendSourceLabelsToClient - ");
        }
        RouterCommand commandToSendToClient = sourceCommands.getCommandToSendToClient();
        if (commandToSendToClient != null) {
            if (log.isDebugEnabled()) {
                log.debug("sendSourceLabelsToClient - sending command to client");
            }
            sendCommandToClient(commandToSendToClient);
        }
    }

    /**
     * Sends at most one notification for all crosspoint commands gathered since the last flush.
     */
    public void sendCrosspointsToClient() {
        if (log.isDebugEnabled()) {
            log.debug("sendCrosspointsToClient - ");
        }
        RouterCommand commandToSendToClient = crosspointCommands.getCommandToSendToClient();
        if (commandToSendToClient != null) {
            if (log.isDebugEnabled()) {
                log.debug("sendCrosspointsToClient - sending command to client");	
            }
            sendCommandToClient(commandToSendToClient);
        }
    }

    /**
     * Same flush pattern as the source labels, applied to the destination label holder.
     */
    public void sendDestLabelsToClient() {
        if (log.isDebugEnabled()) {
            log.debug("sendDestLabelsToClient - ");
        }
        RouterCommand commandToSendToClient = destCommands.getCommandToSendToClient();
        if (commandToSendToClient != null) {
            if (log.isDebugEnabled()) {
                log.debug("sendDestLabelsToClient - sending command to client");
            }
            sendCommandToClient(commandToSendToClient);
        }
    }

    public void sendSourceAliasToClient() {
        if (log.isDebugEnabled()) {
            log.debug("sendSourceAliasToClient - ");
        }
        RouterCommand commandToSendToClient = sourceAliasCommands.getCommandToSendToClient();
        if (commandToSendToClient != null) {
            if (log.isDebugEnabled()) {
                log.debug("sendSourceAliasToClient - sending command to client");
            }
            sendCommandToClient(commandToSendToClient);
        }
    }

    public void sendDestAliasToClient() {
        if (log.isDebugEnabled()) {
            log.debug("sendDestAliasToClient - ");
        }
        RouterCommand commandToSendToClient = destAliasCommands.getCommandToSendToClient();
        if (commandToSendToClient != null) {
            if (log.isDebugEnabled()) {
                log.debug("sendDestAliasToClient - sending command to client");
            }
            sendCommandToClient(commandToSendToClient);
        }
    }

    /**
     * Text messages are sent to clients at once, without buffering.
     */
    public void handleTextMessageCommand(TextMessageCommand cmd) {
        log.debug("handleLock");
        sendCommandToClient(cmd);
    }
}
