/*
 * Extends the common logical router so that, when its name is the KX router name and a crosspoint
 * uses only level 0, the request is routed through router cards instead of the default checks.
 * Each such destination gets a Destination entry that is kept in a map, registered with the input
 * manager when its channel's video URI has the router-source form, and later turned into a
 * physical crosspoint in onInputAssigned. The destination map is saved to a status bean through a
 * delayed timer, and init reloads the bean by replaying its crosspoints. Status queries and
 * crosspoint notifications report the source ID that was originally requested, not the physical
 * one. Every crosspoint path takes the monitors m_locks, m_monitors, m_exclusions and m_levels in
 * that same order.
 */
package com.briberia.adapters.agent.router;

import com.briberia.adapters.agent.router.monitorwall.ChannelResolver;
import com.briberia.adapters.agent.router.monitorwall.MonitorWallEquipment;
import com.briberia.adapters.agent.routercard.equipment.KXORouterRuntimeEquipment;
import com.briberia.adapters.inputmanager.KXDestination;
import com.briberia.adapters.inputmanager.RouterSource;
import com.briberia.adapters.inputmanager.remote.InputManagerClient;
import com.briberia.common.util.EventListenerList;
import com.briberia.commons.timer.DebouncingTimer;
import com.briberia.icontrol.routers.common.Crosspoint;
import com.briberia.icontrol.routers.common.Level;
import com.briberia.icontrol.routers.common.LockImpl;
import com.briberia.icontrol.routers.common.commands.CrosspointCommand;
import com.briberia.icontrol.routers.common.commands.CrosspointCommandImpl;
import com.briberia.icontrol.routers.common.listeners.CrosspointListener;
import com.briberia.icontrol.routers.common.service.LogicalLevel;
import com.briberia.icontrol.routers.common.service.LogicalLevelImpl;
import com.briberia.icontrol.routers.common.service.RouterManager;
import com.briberia.icontrol.routers.exceptions.DisabledLevelException;
import com.briberia.icontrol.routers.exceptions.ExclusionException;
import com.briberia.icontrol.routers.exceptions.LockException;
import com.briberia.icontrol.routers.exceptions.UnassignedDestException;
import com.briberia.icontrol.routers.exceptions.UnassignedSourceException;
import com.briberia.icontrol.system.Equipment;
import com.briberia.icontrol.system.Input;
import com.briberia.icontrol.system.Output;
import com.briberia.icontrol.system.SystemGraph;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.router.KXRouterStatusTableBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An iControl router that handles the KX Router monitor wall and the internal crosspoints.
 */
public class LogicalRouterImpl extends com.briberia.icontrol.routers.common.service.LogicalRouterImpl {

    /**
     * Logger.
     */
    private static final Log log = LogFactory.getLog(LogicalRouterImpl.class);

    /**
     * The name of the KX Router.
     */
    public static final String KX_ROUTER_NAME = "KX Router";

    /**
     * The identification of the level used by the KX Router.
     */
    public static final int KX_ROUTER_LEVEL_ID = 0;

    /**
     * The KX Router status bean.
     */
    private KXRouterStatusTableBean statusBean;

    /**
     * The database synchronization timer.
     */
    private final DebouncingTimer configSaver;

    /**
     * Indicates if the router was stopped.
     */
    protected volatile boolean stopped = false;

    /**
     * The local destinations list of the KX Router by destination ID.
     */
    private final Map<Integer, Destination> destinations = Collections.synchronizedMap(new HashMap<Integer, Destination>());

    /**
     * saveStatuses runs on the timer's thread about 2000 ms after a call to
     * configSaver.delayExecution, so a series of map changes can lead to a single database write.
     */
    public LogicalRouterImpl() {
        configSaver = new DebouncingTimer(new TimerTask() {
            @Override
            public void run() {
                saveStatuses();
            }
        }, 2000L);
        // The returned instance is discarded, so this line only makes the resolver singleton exist
        // before the first crosspoint needs it.
        ChannelResolver.getInstance();
    }

    /**
     * loadStatuses replays stored crosspoints through getLevel, so this must run after the router
     * name and levels are set up.
     */
    public void init() {
        log.debug("Init: RouterName=" + getRouterName());
        loadStatuses();
    }

    public void setCrosspoints(Collection logicalCrosspointBatch) throws DisabledLevelException, ExclusionException, LockException, UnassignedDestException, UnassignedSourceException {
        Iterator batchIter = logicalCrosspointBatch.iterator();
        Collection batch = new ArrayList();

        // Same nesting order as the locking overload and Destination.onInputAssigned; taking these
        // monitors in a different order anywhere else could deadlock.
        synchronized (m_locks) {
            synchronized (m_monitors) {
                synchronized (m_exclusions) {
                    synchronized (m_levels) {
                        // for every crosspoint in the batch, verify if can be done
                        // throw on locked crosspoints and add the monitor crosspoints
                        while (batchIter.hasNext()) {
                            // A throw here aborts the whole call before processCrosspointsBatch,
                            // so no default request is sent. However, KX router changes already
                            // made for earlier crosspoints in the batch (map edits, input manager
                            // calls, notifications) are not undone.
                            processCrosspoint(batch, (Crosspoint) batchIter.next(), null, null, null);
                        }
                        processCrosspointsBatch(batch);
                    }
                }
            }
        }
    }

    /**
     * Does the same work as the plain overload, and also builds one lock per destination and level
     * for every crosspoint that takes the default path.
     */
    public void setCrosspoints(Collection srcBatch, String lockMessage, Calendar expiration) throws DisabledLevelException, ExclusionException, LockException, UnassignedDestException, UnassignedSourceException {
        Iterator batchIter = srcBatch.iterator();
        Collection batch = new ArrayList();
        // Sized to the batch as a starting capacity only; a crosspoint on several levels adds
        // several locks.
        Collection newLocks = new ArrayList(srcBatch.size());
        synchronized (m_locks) {
            synchronized (m_monitors) {
                synchronized (m_exclusions) {
                    synchronized (m_levels) {
                        while (batchIter.hasNext()) {
                            processCrosspoint(batch, (Crosspoint) batchIter.next(), lockMessage, expiration, newLocks);
                        }
                        processCrosspointsBatch(batch);
                        // Locks are applied only after the crosspoint requests were processed, so
                        // the new locks do not block their own crosspoints.
                        processLocksBatch(newLocks, LOCK_OPERATION);
                    }
                }
            }
            // Wakes one thread waiting on the m_locks monitor after the new locks are in place.
            m_locks.notify();
        }
    }

    /**
     * Tries the KX router path first. Otherwise it checks that the levels are enabled, then
     * exclusions, then existing locks, and only then adds the requests and the monitor
     * crosspoints. Because of this order, a failing check leaves the batch untouched for this
     * crosspoint.
     */
    private void processCrosspoint(Collection batch, Crosspoint cp, String lockMessage, Calendar expiration, Collection newLocks) throws DisabledLevelException, ExclusionException, LockException,
            UnassignedDestException, UnassignedSourceException {
        int source = cp.getSource();
        int dest = cp.getDest();

        // A crosspoint handled by the router card skips the level, exclusion and lock checks, and
        // it adds nothing to the batch.
        if (processKXRouterCrosspoint(batch, cp)) {
            return;
        }

        log.debug("Using default processing.");

        Collection levels = getLevels(cp.getLevels());
        checkLevels(levels);

        checkExlusions(source, dest, levels);
        checkLocks(dest, levels);

        // newLocks is null for the plain setCrosspoints overload, so no locks are built there.
        if (newLocks != null) {
            for (Iterator levIter = levels.iterator(); levIter.hasNext();) {
                Level level = (Level) levIter.next();
                newLocks.add(new LockImpl(dest, level.getLevelId(), lockMessage, expiration));
            }
        }

        addCrosspointRequestToBatch(batch, source, dest, levels);
        // Monitor crosspoints are added after the main request, so they follow it in the batch.
        addMonitorCrosspoints(batch, source, dest, levels);

    }

    /**
     * Handles the KX Router crosspoint by the router card. If the router card handles the crosspoint, the
     * returned value will be {@code true}. If the crosspoint is to be handled by the default electronic router,
     * {@code false} will be returned.
     *
     * @param batch The crosspoints batch.
     * @param cp    The crosspoint to be handled.
     * @return {@code true} if the crosspoint was handled by the router card, {@code false} otherwise.
     */
    private boolean processKXRouterCrosspoint(Collection batch, Crosspoint cp) {
        int sourceId = cp.getSource();
        int destinationId = cp.getDest();

        log.debug("Router name is " + getRouterName());
        // Any router not named exactly KX_ROUTER_NAME always uses default processing; a null name
        // also fails StringUtils.equals.
        if (!StringUtils.equals(getRouterName(), KX_ROUTER_NAME)) {
            return false;
        }

        log.debug("Router levels are " + Arrays.toString(cp.getLevels()));
        // Only a single level with ID 0 qualifies. For example, levels {0, 1} or {2} log an error
        // and fall back to default processing.
        if (cp.getLevels().length != 1 || cp.getLevels()[0] != KX_ROUTER_LEVEL_ID) {
            log.error("Invalid KX Router LevelIDs: " + Arrays.toString(cp.getLevels()));
            return false;
        }

        // Any earlier routing for this destination is removed and unregistered first, so a new
        // request replaces it. This also happens when the method later returns false, so a failed
        // reroute leaves the destination unregistered.
        Destination destination = destinations.remove(destinationId);
        if (destination != null) {
            InputManagerClient.getInstance().removeDestination(destination);
            configSaver.delayExecution();
            log.debug("Destination removed from the input manager: " + destinationId);
        }

        LogicalLevel level = (LogicalLevel) getLevel(cp.getLevels()[0]);
        // The logical source and destination IDs are mapped to physical Input and Output objects
        // of level 0; either may be null.
        Input input = level.getLSourceMapping(sourceId);
        Output output = level.getLDestMapping(destinationId);
        // With no physical output, the crosspoint goes to default processing.
        if (output == null) {
            log.debug("No output for destination ID: " + destinationId);
            return false;
        }

        Equipment outputEquipment = output.getEquipment();
        if (outputEquipment instanceof KXORouterRuntimeEquipment) {
            log.debug("Destination equipment is a KXORouterRuntimeEquipment.");
            KXORouterRuntimeEquipment routerRuntimeEquipment = (KXORouterRuntimeEquipment) outputEquipment;
            if (input != null) {
                log.debug("Input: " + input.getID());
                String channelUUID = input.getID();
                log.debug("The channelUUID is: " + channelUUID);
                String videoURI = ChannelResolver.getInstance().getVideoUri(channelUUID);
                log.debug("The videoURI is: " + videoURI);
                // The mediator supplies the slot of the card owning this output; the slot is
                // stored so that onInputUnassigned can free the output without the equipment
                // object.
                int routerCardSlotNumber = InternalRouterManagerMediator.getInstance().getRouterCardSlotNumber(routerRuntimeEquipment);
                destination = new Destination(sourceId, destinationId, routerCardSlotNumber, output.getOutputNo());
                // The entry is stored before the URI is examined, so a null, malformed or
                // non-router URI still leaves a map entry. Status reporting uses that entry and
                // saveStatuses persists it.
                destinations.put(destinationId, destination);
                configSaver.delayExecution();
                // Accepts a URI with host "local" or a dotted IPv4 address, followed by a name,
                // then levelN, sourceN and a path starting with video; the whole string must
                // match.
                final boolean isRouterUri = videoURI != null && videoURI.toString().matches("agent.9000://(?:local|\\d+\\.\\d+\\.\\d+\\.\\d+)/(.*?)/level(\\d+)/source(\\d+)/video(.*)");
                // A channel with no video frees the card output right away and reports the
                // crosspoint. Returning true keeps default processing from routing it.
                if (videoURI == null) {
                    log.debug("Channel with no video, reseting destination: " + destinationId);
                    InternalRouterManagerMediator.getInstance().setDestinationFree(routerRuntimeEquipment, output.getOutputNo());
                    notifyNewCrosspoint(new CrosspointCommandImpl(sourceId, destinationId, KX_ROUTER_LEVEL_ID));
                    return true;
                } else if (isRouterUri) {
                    log.debug("The video URI is a router source.");
                    try {
                        // Can throw InvalidRouterURIException. The catch below then logs it and
                        // falls through to return false, with the map entry still in place.
                        destination.setRequestedRouterUri(videoURI);
                        // After stop, destinations are not registered again, but they are still
                        // recorded and reported.
                        if (!stopped) {
                            InputManagerClient.getInstance().addDestination(destination);
                        }
                        log.debug("Destination added to the InputManager.");
                        // The notification goes out now with the requested source. The physical
                        // crosspoint is set later, when the input manager calls onInputAssigned.
                        notifyNewCrosspoint(new CrosspointCommandImpl(sourceId, destinationId, KX_ROUTER_LEVEL_ID));
                        return true;
                    } catch (RouterSource.InvalidRouterURIException e) {
                        log.error("Invalid video router input URI: " + videoURI);
                    }
                } else {
                    log.debug("Not a router source URI: " + videoURI);
                }
            } else {
                log.error("No mapping for source:" + sourceId);
            }
        } else if (outputEquipment instanceof MonitorWallEquipment) {
            log.debug("Destination equipment is a MonitorWallEquipment.");
            MonitorWallEquipment monitorWallEquipment = (MonitorWallEquipment) outputEquipment;
            Output[] outputs = monitorWallEquipment.getOutputs();
            // Clears the entries of the destinations mapped to the wall outputs and unregisters
            // them from the input manager.
            for (int i = 0; i < outputs.length; i++) {
                // getPDestMapping turns each physical wall output back into its logical
                // destination ID, which is the map key.
                Destination wallDestination = destinations.remove(((LogicalLevelImpl) level).getPDestMapping(outputs[i]));
                if (wallDestination != null) {
                    InputManagerClient.getInstance().removeDestination(wallDestination);
                }
            }
            // A save is scheduled even when no wall destination was removed.
            configSaver.delayExecution();
        } else {
            log.debug("Not a router card crosspoint: " + outputEquipment.getClass().getSimpleName());
        }

        return false;
    }

    /**
     * Splits the URI at its last slash into an equipment URI and a port name, replacing every "av"
     * in the last segment with "v". For example, "card/av3" looks up equipment "card" and input
     * "port:v3". A null, blank or slash-free URI returns null.
     */
    public static Input getKXInputFromURI(String uri) {
        if (uri == null || uri.trim().length() == 0) {
            return null;
        }

        int index = uri.lastIndexOf('/');
        if (index == -1) {
            return null;
        }

        String cardURI = uri.substring(0, index);
        String inputID = "port:" + uri.substring(index + 1).replace("av", "v");

        SystemGraph systemGraph = RouterManager.getInstance().getSystemGraph();
        // The system graph is searched by the equipment URI; a missing equipment is logged and
        // gives null.
        Equipment kxiEquipment = systemGraph.getEquipment(cardURI);
        if (kxiEquipment == null) {
            log.error("KXI Equipment not found: " + cardURI);
            return null;
        }

        return kxiEquipment.getInput(inputID);
    }

    /**
     * Inner class, so each instance uses the enclosing router's monitors, levels and log. It keeps
     * the requested logical IDs together with the card slot and card output number for that
     * destination.
     */
    public class Destination extends KXDestination {
        private final int destinationId;
        private final int sourceId;
        private final int routerCardSlot;
        private final int routerCardOutputNumber;

        public Destination(int sourceId, int destinationId, int routerCardSlot, int routerCardOutputNumber) {
            this.sourceId = sourceId;
            this.destinationId = destinationId;
            this.routerCardSlot = routerCardSlot;
            this.routerCardOutputNumber = routerCardOutputNumber;
        }

        /**
         * Turns the resolved URI into a KX card input and maps destinationId on level 0 to its
         * output. It then sends one physical crosspoint under the router's monitors. Resolution
         * failures are logged and dropped.
         */
        public void onInputAssigned(String requestedURI, String resolvedURI) {
            log.debug("InputManager resolved the videoURI to: " + resolvedURI);

            // Read before taking the monitors; if the manager is not started, the resolved input
            // is built but never sent.
            boolean isRouterManagerStarted = RouterManager.getInstance().isStarted();

            // Same monitor order as setCrosspoints, so a callback from the input manager cannot
            // deadlock with a crosspoint request.
            synchronized (m_locks) {
                synchronized (m_monitors) {
                    synchronized (m_exclusions) {
                        synchronized (m_levels) {
                            Collection<PhysicalCrosspointRequest> batch = new ArrayList<PhysicalCrosspointRequest>();

                            Input input = getKXInputFromURI(resolvedURI);
                            if (input == null) {
                                log.error("Source not resolved.");
                                return;
                            }

                            log.debug("Input resolved: " + input);

                            LogicalLevel level = (LogicalLevel) getLevel(KX_ROUTER_LEVEL_ID);
                            Output output = level.getLDestMapping(destinationId);

                            if (output == null) {
                                log.error("Destination not resolved: LevelId=" + level.getLevelId() + " destinationId=" + destinationId);
                                return;
                            }

                            log.debug("Output resolved: " + output);

                            batch.add(new PhysicalCrosspointRequest(input, output));

                            if (isRouterManagerStarted) {
                                try {
                                    log.debug("Sending the crosspoint command...");
                                    // Failures here are only logged; the destination stays
                                    // registered and the map keeps the requested source.
                                    processCrosspointsBatch(batch);
                                    log.debug("Crosspoint command processed.");
                                } catch (Exception e) {
                                    log.error("Unable to set crosspoint.", e);
                                }
                            }
                        }
                    }
                }
            }
        }

        public void onInputUnassigned(String requestedURI) {
            // Uses the slot and output number saved at construction rather than the equipment
            // object.
            InternalRouterManagerMediator.getInstance().setDestinationFree(routerCardSlot, routerCardOutputNumber);
        }

        /**
         * Error statuses from the input manager are ignored.
         */
        public void onError(ErrorStatus errorStatus) {
        }

        public int getSourceId() {
            return sourceId;
        }

        public int getDestinationId() {
            return destinationId;
        }

        @Override
        public String toString() {
            // Lists both logical IDs so that log lines can be matched to status substitutions.
            return super.toString() + " routerSourceId=" + sourceId + " routerDestinationId=" + destinationId;
        }
    }


    /*
    -----------------------------------------------------------------
     Inherited methods
    -----------------------------------------------------------------
     */

    public int[] getCrosspointStatus(int destinationId) {
        // Returns one entry per level, in the iteration order of m_levels.
        log.debug("getCrosspointStatus(" + destinationId + ")");
        int[] result;

        synchronized (m_levels) {
            result = new int[m_levels.size()];

            Iterator iter = m_levels.iterator();

            for (int i = 0; iter.hasNext(); i++) {
                Level level = (Level) iter.next();
                // A null level gives -1.
                result[i] = (level != null) ? level.getDestStatus(destinationId) : -1;
                // On the KX level, a destination routed through a card reports its requested
                // source. For example, if source 5 was requested and level status shows physical
                // source 12, 5 is returned.
                if (StringUtils.equals(getRouterName(), KX_ROUTER_NAME) && level.getLevelId() == KX_ROUTER_LEVEL_ID) {
                    // the internal router must return the original input ID, not the crosspoint
                    Destination destination = destinations.get(destinationId);
                    if (destination != null) {
                        int oldSourceId = result[i];
                        result[i] = destination.getSourceId();
                        log.debug(new StringBuilder().append("Using the original sourceID=").append(destination.getSourceId()).append(" (was ").append(oldSourceId).append(")").append(" for destinationID=").append(destinationId).toString());
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns one status array per level, in the same order as getCrosspointStatus.
     */
    public int[][] getAllCrosspointsStatus() {
        log.debug("getAllCrosspointsStatus()");
        int[][] result;

        synchronized (m_levels) {
            int maxSize = m_levels.size();
            result = new int[maxSize][];
            Iterator iter = m_levels.iterator();

            // i is advanced only where the row is stored below.
            for (int i = 0; iter.hasNext(); ) {

                LogicalLevel level = (LogicalLevel) iter.next();

                int[] levelStatuses = level.getStatus();

                // Each array index is treated as a destination ID, and the stored requested source
                // is written into the array returned by getStatus.
                if (StringUtils.equals(getRouterName(), KX_ROUTER_NAME) && level.getLevelId() == KX_ROUTER_LEVEL_ID) {
                    // the internal router must return the original input ID, not the crosspoint
                    for (int destinationId = 0; destinationId < levelStatuses.length; destinationId++) {
                        //Mainly for debug
                        log.debug("destinationId=" + destinationId + " oldSourceId=" + levelStatuses[destinationId]);
                        Destination destination = destinations.get(destinationId);
                        if (destination != null) {
                            log.debug("destination=[" + destination + "]");
                            int oldSourceId = levelStatuses[destinationId];
                            levelStatuses[destinationId] = destination.getSourceId();
                            log.debug(new StringBuilder().append("Using the original sourceID=").append(destination.getSourceId()).append(" (was ").append(oldSourceId).append(")").append(" for destinationID=").append(destinationId).toString());
                        }
                    }
                }

                result[i++] = levelStatuses;
            }
        }

        return result;
    }

    /**
     * Replaces the source in KX level commands with the requested source while keeping
     * destination, level and type. It then informs the single m_crosspointListener and after that
     * every registered CrosspointListener.
     */
    protected void notifyNewCrosspoint(CrosspointCommand cmd) {
        if (StringUtils.equals(getRouterName(), KX_ROUTER_NAME) && cmd.getLevel() == KX_ROUTER_LEVEL_ID) {
            // the internal router must return the original input ID, not the crosspoint
            Destination destination = destinations.get(cmd.getDest());
            if (destination != null) {
                int oldSourceId = cmd.getSource();
                cmd = new CrosspointCommandImpl(destination.getSourceId(), cmd.getDest(), cmd.getLevel(), cmd.getType());
                log.debug(new StringBuilder().append("Using the original sourceID=").append(destination.getSourceId()).append(" (was ").append(oldSourceId).append(")").append(" for destinationID=").append(cmd.getDest()).toString());
            }
        }

        // Copied into a final variable so the anonymous callback below can use the possibly
        // replaced command.
        final CrosspointCommand command = cmd;

        if (m_crosspointListener != null) {
            m_crosspointListener.handleCrosspoint(command);
        }

        listeners.fireEvent(CrosspointListener.class, new EventListenerList.Callback() {

            public void invoke(EventListener listener) {
                ((CrosspointListener) listener).handleCrosspoint(command);
            }
        });
    }

    /**
     * Loads the KX Router status bean.
     */
    private void loadStatuses() {
        // Only the KX router keeps a persisted status table.
        if (!KX_ROUTER_NAME.equals(getRouterName())) {
            return;
        }

        log.debug("Loading statuses...");

        @SuppressWarnings("unchecked")
        BeanDAO<KXRouterStatusTableBean> routerStatusDAO = (BeanDAO<KXRouterStatusTableBean>) DAOManager.getFactory().getBeanDAO(BeanClassEnum.KX_ROUTER_STATUS_TABLE_BEAN);

        // The bean is stored under a fixed key; both this method and saveStatuses use the same
        // key.
        if (routerStatusDAO.exists("KXRouterStatusTableBean")) {
            log.debug("Loading the KXRouterStatusTableBean...");
            try {
                statusBean = routerStatusDAO.retrieve("KXRouterStatusTableBean");
                log.debug("KXRouterStatusTableBean bean loaded: " + statusBean.toString());
            } catch (Exception e) {
                log.error("Unable to load the KXRouterStatusTableBean bean.", e);
            }
        } else {
            log.debug("The InputManager bean doesn't exist.");
        }

        // If the bean is missing or could not be read, an empty one is created and a save is
        // scheduled so that the row exists afterwards.
        if (statusBean == null) {
            log.debug("The KXRouterStatusTableBean will be created.");
            statusBean = new KXRouterStatusTableBean();
            configSaver.delayExecution();
        }

        // Replays each stored output-to-input pair through the inherited setCrosspoints overload,
        // which rebuilds the destination map through processKXRouterCrosspoint.
        for (int outputId : (Set<Integer>) (Set) statusBean.getOutputIds()) {
            int inputId = statusBean.getStatus(outputId);
            try {
                log.debug("Setting crosspoint from cache: " + outputId + "<--" + inputId);
                setCrosspoints(inputId, outputId, new int[]{KX_ROUTER_LEVEL_ID});
            } catch (Exception e) {
                // Failures are logged only for sources whose channel still has a router-source
                // URI; other failures are ignored without a log entry.
                if (isRouterSource(inputId, KX_ROUTER_LEVEL_ID)) {
                    log.error("Can't set crosspoint: inputId=" + inputId + " outputId=" + outputId, e);
                }
            }
        }

        log.debug("Statuses loaded.");
    }

    /**
     * Saves the KX Router status bean.
     */
    private void saveStatuses() {
        // Called from the timer thread; non-KX routers and a router whose bean was never loaded
        // write nothing.
        if (!KX_ROUTER_NAME.equals(getRouterName())) {
            return;
        }

        if (statusBean == null) {
            return;
        }

        log.debug("Saving statuses...");

        // Iterating a synchronized map's values requires holding the map's own lock; this also
        // keeps puts and removes from changing the snapshot.
        synchronized (destinations) {
            // The table is rebuilt from the map, so removed destinations disappear from the stored
            // status.
            statusBean.clear();

            for (Destination destination : destinations.values()) {
                statusBean.setStatus(destination.getDestinationId(), destination.getSourceId());
            }
        }

        @SuppressWarnings("unchecked")
        BeanDAO<KXRouterStatusTableBean> routerStatusDAO = (BeanDAO<KXRouterStatusTableBean>) DAOManager.getFactory().getBeanDAO(BeanClassEnum.KX_ROUTER_STATUS_TABLE_BEAN);

        try {
            // Updates the existing row, or creates it on the first save.
            if (routerStatusDAO.exists("KXRouterStatusTableBean")) {
                routerStatusDAO.update(statusBean);
                log.debug("Bean saved.");
            } else {
                routerStatusDAO.create(statusBean);
                log.debug("Bean created.");
            }
        } catch (Exception e) {
            log.error("Unable to save the KXRouterStatusTable bean.", e);
        }

        log.debug("Statuses saved.");
    }

    @Override
    public void stop() {
        // Set first so that a crosspoint processed during shutdown no longer registers with the
        // input manager.
        stopped = true;

        Set<Destination> destinationsToRemove;
        synchronized (destinations) {
            // The snapshot is taken under the map lock, and the input manager calls below run
            // outside it.
            destinationsToRemove = new HashSet<Destination>(destinations.values());
        }
        // Clearing does not schedule a save, so this step alone does not erase the stored status
        // table.
        destinations.clear();

        for (Destination destination : destinationsToRemove) {
            InputManagerClient.getInstance().removeDestination(destination);
        }

        super.stop();
    }

    /**
     * Applies the same router-source URI test as processKXRouterCrosspoint to the channel mapped
     * to sourceId on the given level; an unmapped source gives false.
     */
    public boolean isRouterSource(int sourceId, int levelID) {
        LogicalLevel level = (LogicalLevel) getLevel(levelID);
        Input input = level.getLSourceMapping(sourceId);

        if (input != null) {
            String channelUUID = input.getID();
            String videoURI = ChannelResolver.getInstance().getVideoUri(channelUUID);
            final boolean isRouterUri = videoURI != null && videoURI.toString().matches("agent.9000://(?:local|\\d+\\.\\d+\\.\\d+\\.\\d+)/(.*?)/level(\\d+)/source(\\d+)/video(.*)");
            return isRouterUri;
        } else {
            return false;
        }
    }


}
