/*
 * Links video inputs to logical router outputs and relays router state to the InputManager. When
 * the system graph MBean appears, each input's physical port is traced to a logical router output.
 * A RouterLocator is then started once per router name, and the input manager is told of the
 * mapping or of a disabled input. When a locator finds a router, the router is stored by name,
 * listeners are attached once per router object, and already enabled levels are reported.
 * Crosspoint requests and queries go to the stored routers, starting a locator for unknown names.
 */
package com.briberia.adapters.inputmanager.router;

import com.briberia.adapters.agent.router.locator.RouterLocator;
import com.briberia.adapters.agent.router.locator.RouterLocatorListener;
import com.briberia.adapters.agent.router.locator.RouterLocatorManager;
import com.briberia.adapters.inputmanager.InputManager;
import com.briberia.adapters.inputmanager.KXDestination;
import com.briberia.adapters.inputmanager.KXInput;
import com.briberia.adapters.inputmanager.RouterSource;
import com.briberia.adapters.inputmanager.Utils;
import com.briberia.adapters.inputmanager.remote.InputManagerServer;
import com.briberia.commons.management.MBeanConnectorListener;
import com.briberia.commons.management.Pokable;
import com.briberia.icontrol.routers.common.LogicalRouter;
import com.briberia.icontrol.routers.common.client.RouterClient;
import com.briberia.icontrol.routers.common.commands.CrosspointCommand;
import com.briberia.icontrol.routers.common.commands.LevelStateCommand;
import com.briberia.icontrol.routers.common.listeners.CrosspointListener;
import com.briberia.icontrol.routers.exceptions.DisabledLevelException;
import com.briberia.icontrol.routers.exceptions.LockException;
import com.briberia.icontrol.system.remote.LogicalPort;
import com.briberia.icontrol.system.remote.PhysicalPort;
import com.briberia.icontrol.system.remote.RemoteSystemGraphAnalyserMBean;
import com.briberia.monako.map.bundle.UriBundleUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RouterMediator {

    private static final Log log = LogFactory.getLog(RouterMediator.class);
    // listeners
    private final SystemGraphConnectorListener systemGraphMBeanListener;
    private final ConnectedRouterListener connectedRouterListener;
    // remote objects
    private RemoteSystemGraphAnalyserMBean systemGraph;
    private final InputManager inputManager;
    /**
     * Routers found by their locators, keyed by logical router name; an entry is dropped only when
     * the graph MBean is lost.
     */
    private final Map<String, LogicalRouter> logicalRouters = Collections.synchronizedMap(new HashMap<String, LogicalRouter>());
    /**
     * Filled once at construction and only read afterwards.
     */
    private final List<String> kxVideoInputs = Collections.synchronizedList(new ArrayList<String>());
    /**
     * A name's presence means a locator was already started for it; registerLogicalRouter checks
     * and puts under this map's lock.
     */
    private final Map<String, RouterLocator> routerLocators = Collections.synchronizedMap(new HashMap<String, RouterLocator>());
    /**
     * One listener per router name is kept and reused, so a rediscovered router gets the same
     * instance.
     */
    private final Map<String, RouterMediatorCrosspointListener> crosspointListeners = Collections.synchronizedMap(new HashMap<String, RouterMediatorCrosspointListener>());
    private final Map<String, RouterMediatorLevelStateListener> levelStateListeners = Collections.synchronizedMap(new HashMap<String, RouterMediatorLevelStateListener>());
    /**
     * Holds the router object that last received the listeners; compared by identity to decide
     * whether listeners must be added again.
     */
    private final Map<String, LogicalRouter> listenedRouters = Collections.synchronizedMap(new HashMap<String, LogicalRouter>());
    /**
     * Set after the first connection update and not cleared when the MBean is lost.
     */
    private volatile boolean systemGraphLoaded = false;

    public RouterMediator(InputManager inputManager) {
        this.systemGraphMBeanListener = new SystemGraphConnectorListener();
        this.connectedRouterListener = new ConnectedRouterListener();
        this.inputManager = inputManager;
        init();
    }

    private void init() {
        initKXVideoInputList();
        MBeanConnectors.systemGraphConnector.addMBeanConnectorListener(systemGraphMBeanListener);
    }

    private void initKXVideoInputList() {
        // Inputs are numbered from 1 to count inclusive; a missing URI is logged and skipped, so
        // the list can be shorter than count.
        int count = UriBundleUtil.getInstance().getCount(UriBundleUtil.UriType.VIDEO);
        for (int i = 1; i <= count; i++) {
            String uri = UriBundleUtil.getInstance().getUri(UriBundleUtil.UriType.VIDEO, i);
            if (uri == null) {
                log.error("initKXVideoInputList - UriBundleUtil integrity error.");
            } else {
                if (log.isDebugEnabled()) log.debug("initKXVideoInputList - Found video input URI:" + uri);
                kxVideoInputs.add(uri);
            }
        }
    }

    /**
     * Returns null on success and an error status otherwise. A null source frees the destination.
     * The asserts run only with assertions enabled and require the source to share the input's
     * router and level.
     */
    public KXDestination.ErrorStatus setCrosspoint(RouterSource source, KXInput input) {

        int destinationId = input.getLogicalRouterDestinationId();
        int levelId = input.getLogicalRouterLevelId();
        assert source == null || source.getLogicalRouterLevelId() == levelId;

        String logicalRouterName = input.getLogicalRouterName();
        assert source == null || source.getLogicalRouterName().equals(logicalRouterName);

        // Inside the else branch source is non-null; a source that itself reports -1 makes no
        // request and only checks level readiness.
        int sourceId = (source != null) ? source.getLogicalRouterSourceId() : -1;

        LogicalRouter logicalRouter = logicalRouters.get(logicalRouterName);
        // An unknown router starts its locator and fails this call; a later call can succeed once
        // routerFound has stored the router.
        if (logicalRouter == null) {
            if(log.isDebugEnabled()) log.debug("setCrosspoint - Router not found yet: " + logicalRouterName);
            registerLogicalRouter(logicalRouterName);
            return KXDestination.ErrorStatus.ROUTER_CONTROL_ERROR;
        }

        // CASE 1 - free the destination
        if(source == null) {
            try {
                // Freeing the destination does not check level readiness, unlike the request
                // branch.
                logicalRouter.connectFreeSource(levelId, destinationId);
            } catch (Exception e) {
                log.error("setCrosspoint - Unable to set the destination free: LogicalRouterName=" + logicalRouterName + " DestinationId=" + destinationId + " LevelId=" + levelId + ".", e);
                return KXDestination.ErrorStatus.ROUTER_CONTROL_ERROR;
            }
        } else {

            // CASE 2 - request the source
            if(sourceId != -1) {

                try {
                    if (log.isDebugEnabled()) {
                        log.debug("setCrosspoint - Requesting crosspoint: (" + input + ") " + logicalRouterName + "/LV" + levelId + "/DEST" + destinationId + " <-- SRC" + sourceId);
                    }
                    // The request covers only this one level.
                    logicalRouter.setCrosspoints(sourceId, destinationId, new int[] {levelId});
                } catch(DisabledLevelException e) {
                    log.error("setCrosspoint - Unable to set crosspoint: LogicalRouterName=" + logicalRouterName + " SourceId=" + sourceId + " DestinationId=" + destinationId
                            + " LevelId=" + levelId + " : The level is disabled. We might not be connected to the router.");
                    return KXDestination.ErrorStatus.ROUTER_CONTROL_ERROR;
                } catch(LockException e) {
                    log.error("setCrosspoint - Unable to set crosspoint: The destination is locked: LogicalRouterName=" + logicalRouterName + " SourceId=" + sourceId
                            + " DestinationId=" + destinationId
                            + " LevelId=" + levelId);
                    return KXDestination.ErrorStatus.DESTINATION_LOCKED;
                } catch (Exception e) {
                    log.error("setCrosspoint - Unable to set crosspoint: LogicalRouterName=" + logicalRouterName + " SourceId=" + sourceId + " DestinationId=" + destinationId
                            + " LevelId=" + levelId, e);
                    return KXDestination.ErrorStatus.ROUTER_CONTROL_ERROR;
                }

            }

            // report an error while the router level is not ready
            if(!isRouterLevelReady(logicalRouterName, levelId)) {
                return KXDestination.ErrorStatus.ROUTER_CONTROL_ERROR;
            }

        }

        return null;
    }

    /**
     * The driver's crosspoint status is indexed by level position, not level id, so getLevelIndex
     * maps one to the other. With level ids {2, 5} and levelId 5 the index is 1, so the source is
     * crosspointStatuses[1]. Returns -1 for an unknown router, a missing level or a too-short
     * answer.
     */
    public int getSourceForDestination(String logicalRouterName, int levelId, int destinationId) {

        LogicalRouter logicalRouter = logicalRouters.get(logicalRouterName);
        if (logicalRouter == null) {
            if(log.isDebugEnabled()) log.debug("getSourceForDestination - Router not found yet: " + logicalRouterName);
            registerLogicalRouter(logicalRouterName);
            return -1;
        }

        int levelIndex = getLevelIndex(logicalRouter, levelId);
        int[] crosspointStatuses = logicalRouter.getCrosspointStatus(destinationId);
        if((levelIndex >= 0) && (crosspointStatuses != null) && (crosspointStatuses.length > levelIndex)) {
            int source = crosspointStatuses[levelIndex];
            if(log.isDebugEnabled()) {
                log.debug("getSourceForDestination - Asking the driver for crosspoint status: " + logicalRouterName + "/LV" + levelId + "/DEST" + destinationId + " <-- SRC" + source);
            }
            return source;
        } else {
            log.error("getSourceForDestination - Unexpected crosspoint status answer from the driver.");
        }

        return -1;
    }

    /**
     * Linear search returning the first position holding levelId, or -1 when absent.
     */
    private int getLevelIndex(LogicalRouter logicalRouter, int levelId) {
        int[] levelIds = logicalRouter.getLevelIds();
        for(int i = 0; i < levelIds.length; i++) {
                        
            if(levelIds[i] == levelId) {
                return i;
            }
            
        }
        return -1;
    }

    private class SystemGraphConnectorListener implements MBeanConnectorListener<RemoteSystemGraphAnalyserMBean> {


        public void mbeanFound(RemoteSystemGraphAnalyserMBean systemGraphMBean) {
            if(log.isDebugEnabled()) log.debug("mbeanFound - RemoteSystemGraphAnalyserMBean found.");
            // The field is set before updateConnections, which reads it, and the loaded flag only
            // after the update finishes.
            systemGraph = systemGraphMBean;
            updateConnections();
            systemGraphLoaded = true;
        }

        public void mbeanLost() {
            if(log.isDebugEnabled()) log.debug("mbeanLost - RemoteSystemGraphAnalyserMBean lost.");
            // Router names are copied because cleanupRouter removes entries while looping. Holding
            // the map's lock keeps registerLogicalRouter out until all are removed. The listener
            // maps and listenedRouters are kept, so a router object found again later does not get
            // its listeners a second time.
            systemGraph = null;
            synchronized (routerLocators) {
                Set<String> routerNames = new HashSet<String>(routerLocators.keySet());
                for(String routerName : routerNames) {
                    cleanupRouter(routerName);
                }
            }
        }

    }

    /**
     * Stops the locator's retries and forgets the router; its listeners stay recorded.
     */
    private void cleanupRouter(String routerName) {
        RouterLocator routerLocator = routerLocators.remove(routerName);
        if (routerLocator != null) {
            routerLocator.stopRetry();
        }
        logicalRouters.remove(routerName);
    }

    private void registerLogicalRouter(String logicalRouterName) {
        synchronized (routerLocators) {
            // The check and the put share one lock, so concurrent callers start at most one
            // locator per name; a name stays registered until the graph MBean is lost.
            if(routerLocators.keySet().contains(logicalRouterName)) {
                return;
            }

            log.info("registerLogicalRouter - Starting locator for router: " + logicalRouterName);
            RouterLocator routerLocator = RouterLocatorManager.getRouterLocatorFactory().createRouterLocator(logicalRouterName);
            routerLocator.addListener(connectedRouterListener);
            routerLocators.put(logicalRouterName, routerLocator);
        }
    }

    private class ConnectedRouterListener implements RouterLocatorListener {

        /**
         * Called by a locator when it finds a router.
         */
        public void routerFound(RouterClient routerClient) {
            updateLogicalRouter(routerClient);
        }
    }

    private class RouterMediatorCrosspointListener implements CrosspointListener {

        private final String routerName;

        public RouterMediatorCrosspointListener(String routerName) {
            this.routerName = routerName;
        }

        /**
         * Only command type 0 is handled. Each such crosspoint first reports its level as enabled,
         * then passes the change on, then has InputManagerServer send a status update.
         */
        public void handleCrosspoint(CrosspointCommand crosspointCommand) {

            int commandType = crosspointCommand.getType();
            if(commandType != 0) {
                return;
            }
            int level = crosspointCommand.getLevel();
            int destination = crosspointCommand.getDest();
            int source = crosspointCommand.getSource();
            inputManager.onRouterLevelEnabled(routerName, level);
            if(log.isDebugEnabled()) log.debug("handleCrosspoint - Crosspoint change detected: " + routerName + "/LV" + level + "/DEST" + destination + " <-- SRC" + source);
            inputManager.onRouterCrosspointChanged(routerName, level, destination, source);
            InputManagerServer.notifyStatusUpdate();
        }

        /**
         * Handles type 0 only, like handleCrosspoint, but sends no status update.
         */
        public void handleCrosspointError(CrosspointCommand crosspointCommand, int crosspointErrorCode, String message) {

            int commandType = crosspointCommand.getType();
            if(commandType != 0) {
                return;
            }
            int level = crosspointCommand.getLevel();
            int destination = crosspointCommand.getDest();
            int source = crosspointCommand.getSource();
            inputManager.onRouterCrosspointErrorDetected(routerName, level, destination, source, crosspointErrorCode, message);
        }
    }

    private class RouterMediatorLevelStateListener implements PropertyChangeListener {

        private final String routerName;

        public RouterMediatorLevelStateListener(String routerName) {
            this.routerName = routerName;
        }

        public void propertyChange(PropertyChangeEvent evt) {

            // The event's new value must be a LevelStateCommand, otherwise the cast throws.
            LevelStateCommand levelStateCommand = (LevelStateCommand) evt.getNewValue();
            int level = levelStateCommand.getLevelId();
            int type = levelStateCommand.getType();

            // Type 0 reports the level enabled; type 1 is only logged, so the input manager hears
            // of no disabled level here; other types are ignored. A status update follows every
            // event.
            if(type == 0) {
                if(log.isDebugEnabled()) log.debug("propertyChange - " + routerName + " level" + level + " enabled.");
                inputManager.onRouterLevelEnabled(routerName, level);
            } else if(type == 1) {
                if(log.isDebugEnabled()) log.debug("propertyChange - " + routerName + " level" + level + " disabled.");
            }

            InputManagerServer.notifyStatusUpdate();
        }

    }

    /**
     * Runs on every locator find, possibly many times for one name; the stored router is always
     * replaced by the latest object.
     */
    private void updateLogicalRouter(RouterClient routerClient) {
        String logicalRouterName = routerClient.getRouterName();
        if(log.isDebugEnabled()) log.debug("updateLogicalRouter - Logical router found: " + logicalRouterName);
        LogicalRouter logicalRouter = routerClient.getRouter();
        logicalRouters.put(logicalRouterName, logicalRouter);
        // the listeners are added once to each router object, however often it is found
        boolean newRouter = listenedRouters.put(logicalRouterName, logicalRouter) != logicalRouter;

        // adding crosspoint listener
        RouterMediatorCrosspointListener crosspointListener = crosspointListeners.get(logicalRouterName);
        if(crosspointListener == null) {
            crosspointListener= new RouterMediatorCrosspointListener(logicalRouterName);
            crosspointListeners.put(logicalRouterName, crosspointListener);
        }
        if (newRouter) logicalRouter.addCrosspointListener(crosspointListener);

        // adding levelStateListener
        RouterMediatorLevelStateListener levelStateListener = levelStateListeners.get(logicalRouterName);
        if(levelStateListener == null) {
            levelStateListener = new RouterMediatorLevelStateListener(logicalRouterName);
            levelStateListeners.put(logicalRouterName, levelStateListener);
        }

        if(log.isDebugEnabled()) log.debug("updateLogicalRouter - Registring levelStateListener for router: " + logicalRouterName);
        // registering levelStateListener

        if (newRouter) routerClient.getPropertyHandler().addPropertyChangeListener(logicalRouterName + "ROUTER_CLIENT_LEVEL_STATE_EVENT", levelStateListener);

        // The input manager learns of the router before any level is reported enabled.
        inputManager.onRouterFound(logicalRouterName);

        try {
            // levelStates and levelIds are parallel by position, and only enabled levels are
            // reported. A failure here, such as levelIds being shorter, is logged without undoing
            // the steps above.
            boolean[] levelStates = logicalRouter.getLevelsState();
            int[] levelIds = logicalRouter.getLevelIds();
            for(int i = 0; i < levelStates.length; ++i) {
                if(levelStates[i]) {
                    int levelId = levelIds[i];
                    if(log.isDebugEnabled()) log.debug("updateLogicalRouter - Level was already enabled when we found the router: router=" + logicalRouterName + " level=" + levelId);
                    inputManager.onRouterLevelEnabled(logicalRouterName, levelId);
                }
            }
        } catch (Exception e) {
            log.error("updateLogicalRouter - Unable to get initial level states.", e);
        }
    }


    /**
     * For each video input, the first connected physical port that maps to a logical port decides
     * the router output. An input is reported disabled when its port cannot be built, has no
     * connections, or none of them maps to a logical port. The router's locator is started before
     * the input manager hears of the mapping, and an error on one input is logged without stopping
     * the others.
     */
    private void updateConnections() {
        if (systemGraph == null) {
            return;
        }


        for (String uri : kxVideoInputs) {
            try {
                PhysicalPort input = getPhysicalInput(uri);
                if(input == null) {
                    inputManager.onKXInputConnectionDisabled(uri);
                    continue;
                }
                PhysicalPort[] connectedPorts = systemGraph.getConnectedPorts(input);
                if(connectedPorts.length == 0) {
                    inputManager.onKXInputConnectionDisabled(uri);
                    continue;
                }

                LogicalPort logicalRouterOutputPort = null;
                for (PhysicalPort connectedPort : connectedPorts) {
                    logicalRouterOutputPort = systemGraph.getLogicalPort(connectedPort);
                    if (logicalRouterOutputPort != null) break;
                }

                if (logicalRouterOutputPort != null) {
                    registerLogicalRouter(logicalRouterOutputPort.logicalRouterName);

                    inputManager.onKXInputConnectionUpdate(uri,
                            logicalRouterOutputPort.logicalRouterName,
                            logicalRouterOutputPort.logicalLevelID,
                            logicalRouterOutputPort.logicalPortNo);
                } else {
                    inputManager.onKXInputConnectionDisabled(uri);
                }
            } catch (Exception e) {
                log.error("updateConnections - RemoteSystemGraphAnalyser error for input: " + uri, e);
            }
        }
    }

    public boolean isValidKXInputURI(String inputUri) {
        return(kxVideoInputs.contains(inputUri));
    }

    /**
     * Splits at the last '/': the part before becomes the card URI, and the part after, with each
     * "av" turned into "v", gets the prefix "port:". For "card/av2" that gives card "card" and id
     * "port:v2". An empty or null URI gives null, and one with no '/' makes substring throw.
     */
    public PhysicalPort getPhysicalInput(String videoURI) {
        String src = videoURI;
        if (StringUtils.isEmpty(src)) return null;
        int index = src.lastIndexOf('/');
        String cardURI = src.substring(0, index);
        String inputID = "port:" + src.substring(index + 1).replace("av", "v");
        return new PhysicalPort(1, cardURI, inputID);
    }

    public boolean isRouterFound(String logicalRouterName) {
        return(logicalRouters.get(logicalRouterName) != null);
    }

    /**
     * A found router counts as ready unless it is Pokable and its poke throws a RuntimeException.
     */
    public boolean isRouterReady(String logicalRouterName) {
        LogicalRouter logicalRouter = logicalRouters.get(logicalRouterName);
        if(logicalRouter == null) {
            return false;
        }

        if(logicalRouter instanceof Pokable) {
            Pokable pokable = (Pokable) logicalRouter;
            try {
                pokable.poke();
                return true;
            } catch(RuntimeException e) {
                return false;
            }
        }

        return true;
    }

    /**
     * Lists every router with a locator, one per line, including ones not found yet. For those,
     * level states print as "null", as in "R1: Disconnected LevelStates=null".
     */
    public String debugGetRoutersStatus() {

        StringBuffer answer = new StringBuffer();

        Set<String> routers = Utils.getKeysCopy(routerLocators);

        for(String routerName : routers) {
            boolean isRouterReady = isRouterReady(routerName);
            boolean[] levelStates = null;
            LogicalRouter logicalRouter = logicalRouters.get(routerName);
            if(logicalRouter != null) {
                levelStates = logicalRouter.getLevelsState();
            }
            answer.append(routerName + ": " + (isRouterReady ? "Connected" : "Disconnected"));
            answer.append(" LevelStates=" + Arrays.toString(levelStates) + "\n");
        }

        return answer.toString();
    }

    /**
     * False for a null name, an unready or unknown router, a level not among the router's level
     * ids, or a state array too short for it; otherwise the level's own state.
     */
    public boolean isRouterLevelReady(String routerName, int level) {
        if(routerName == null) return false;
        if(!isRouterReady(routerName)) return false;
        LogicalRouter logicalRouter = logicalRouters.get(routerName);
        if(logicalRouter == null) {
            return false;
        }

        int levelIndex = getLevelIndex(logicalRouter, level);
        if(levelIndex == -1) return false;

        boolean[] levelStates = logicalRouter.getLevelsState();
        if(!(levelStates.length > levelIndex)) return false;


        return levelStates[levelIndex];
    }

    /**
     * Labels are indexed directly by sourceId; an out-of-range id or any driver failure gives
     * null.
     */
    public String getSourceLabel(String routerName, int level, int sourceId) {
        LogicalRouter logicalRouter = logicalRouters.get(routerName);
        if(logicalRouter == null) {
            return null;
        }
        try {
            String[] labels = logicalRouter.getSourceLabels(level);
            return labels[sourceId];
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Same as getSourceLabel, indexed by destination id.
     */
    public String getDestinationLabel(String routerName, int level, int destId) {
        LogicalRouter logicalRouter = logicalRouters.get(routerName);
        if(logicalRouter == null) {
            return null;
        }

        try {
            String[] labels = logicalRouter.getDestLabels(level);
            return labels[destId];
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Stays true after the first load, even if the MBean is later lost.
     */
    public boolean isSystemGraphLoaded() {
        return systemGraphLoaded;
    }
}
