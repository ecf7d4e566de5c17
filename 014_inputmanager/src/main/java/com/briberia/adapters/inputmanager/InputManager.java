/*
 * Keeps three pieces of state (inputs by URI, destinations in request order, enabled levels)
 * behind the instance lock, since every public entry point except getRoutersStatus is
 * synchronized. Each change, whether a destination request, a router callback or an input wiring
 * update, adjusts assignments and then calls resolve. resolve hands free or preemptible inputs to
 * waiting destinations through findInput and assign. assign asks the RouterMediator for the
 * crosspoint and reports the result to the destination through its callbacks.
 */
package com.briberia.adapters.inputmanager;

import com.briberia.adapters.inputmanager.router.RouterMediator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Matches the router sources that destinations request to the frame's inputs: each input is wired
 * to an output of a logical router level (read from the system graph by the RouterMediator); a
 * destination gets a free input wired to the level of its source, the crosspoint is set on the
 * router, and the destination is told which input carries its source.
 */
public class InputManager {

    private static final Log log = LogFactory.getLog(InputManager.class);

    /** The inputs wired to a router output, by video input URI. */
    private final Map<String, KXInput> inputs = new LinkedHashMap<String, KXInput>();
    /** Every destination, in request order. */
    private final List<KXDestination> destinations = new ArrayList<KXDestination>();
    /** The router levels ("router/level") known to be enabled. */
    private final Set<String> enabledLevels = new HashSet<String>();
    /**
     * Stays null until the constructor stores the mediator, and resolve does nothing while it is
     * null.
     */
    private RouterMediator routerMediator;

    public InputManager() {
        // The mediator is built outside the lock and given this object; the first resolve runs
        // only after it is stored.
        RouterMediator mediator = new RouterMediator(this);
        synchronized (this) {
            routerMediator = mediator;
            resolve();
        }
    }

    public synchronized void addDestination(KXDestination destination) {
        if (destination.getRouterSource() == null) {
            log.error("addDestination - No router source requested: " + destination);
            return;
        }
        // Releasing first makes a repeated add a fresh request: the destination leaves the list,
        // gets appended at the end, and so appears in the list only once.
        KXInput released = release(destination);
        destinations.add(destination);
        resolve();
        // The output is cleared only after resolve, so an input that another destination took at
        // once is rerouted without a needless clear in between.
        freeRouterOutput(released);
    }

    public synchronized void removeDestination(KXDestination destination) {
        KXInput released = release(destination);
        resolve();
        freeRouterOutput(released);
    }

    /** Forgets the destination; returns the input it had, if any, now free. */
    private KXInput release(KXDestination destination) {
        // KXDestination does not override equals, so this removes by identity.
        destinations.remove(destination);
        KXInput input = getInput(destination);
        if (input != null) {
            input.setDestination(null);
        }
        return input;
    }

    /** The router output of an input that no destination took again is freed. */
    private void freeRouterOutput(KXInput input) {
        if (input != null && input.getDestination() == null) {
            routerMediator.setCrosspoint(null, input);
        }
    }

    /**
     * Returns the first input held by this destination; assign only gives an input to a
     * destination that has none.
     */
    private KXInput getInput(KXDestination destination) {
        for (KXInput input : inputs.values()) {
            if (input.getDestination() == destination) {
                return input;
            }
        }
        return null;
    }

    /**
     * Returns the first input wired to that exact router, level and output.
     */
    private KXInput getInput(String routerName, int levelId, int destinationId) {
        for (KXInput input : inputs.values()) {
            if (input.isWiredTo(routerName, levelId, destinationId)) {
                return input;
            }
        }
        return null;
    }

    /**
     * Gives an input to each destination that has none, higher priorities first, then in request
     * order.
     */
    private void resolve() {
        if (routerMediator == null) {
            return;
        }
        List<KXDestination> pending = getUnresolvedDestinations();
        for (KXDestination destination : pending) {
            // pending is a snapshot, so each entry is checked again and skipped once it has an
            // input or has left the list, for example through a destination callback re-entering
            // on the same thread. A destination that loses its input during this pass is not in
            // the snapshot, so it waits for the next resolve.
            if (getInput(destination) == null && destinations.contains(destination)) {
                KXInput input = findInput(destination);
                if (input != null) {
                    assign(destination, input);
                }
            }
        }
    }

    private List<KXDestination> getUnresolvedDestinations() {
        List<KXDestination> pending = new ArrayList<KXDestination>();
        for (KXDestination destination : destinations) {
            if (getInput(destination) == null) {
                pending.add(destination);
            }
        }
        // stable: request order is kept among equal priorities
        Collections.sort(pending, new Comparator<KXDestination>() {
            public int compare(KXDestination d1, KXDestination d2) {
                return d2.getPriority().compareTo(d1.getPriority());
            }
        });
        return pending;
    }

    /**
     * A free input wired to the level of the requested source, preferring one whose router output
     * already carries it; else the input of the destination of lowest priority below this one,
     * which then loses it.
     */
    private KXInput findInput(KXDestination destination) {
        RouterSource source = destination.getRouterSource();
        KXInput free = null;
        KXInput weakest = null;
        for (KXInput input : inputs.values()) {
            if (!input.isWiredTo(source.getLogicalRouterName(), source.getLogicalRouterLevelId())) {
                continue;
            }
            KXDestination holder = input.getDestination();
            if (holder == null) {
                // A free input whose output already carries the requested source is returned at
                // once, so the crosspoint is set to the value it already has.
                if (routerMediator.getSourceForDestination(input.getLogicalRouterName(), input.getLogicalRouterLevelId(),
                        input.getLogicalRouterDestinationId()) == source.getLogicalRouterSourceId()) {
                    return input;
                }
                // Otherwise the first free input in wiring-insertion order is kept as the
                // fallback.
                if (free == null) {
                    free = input;
                }
            } else if (holder.getPriority().compareTo(destination.getPriority()) < 0
                    && (weakest == null || holder.getPriority().compareTo(weakest.getDestination().getPriority()) <= 0)) {
                // Only a strictly lower-priority holder can be preempted; because of <=, the last
                // input seen among the lowest-priority holders wins, so with holders LOW, LOW the
                // second one is chosen.
                weakest = input;
            }
        }
        // A free input always beats preemption, and the result is null when there is neither.
        if (free != null || weakest == null) {
            return free;
        }
        KXDestination loser = weakest.getDestination();
        log.info("findInput - " + weakest.getUri() + " taken from " + loser + " for " + destination);
        weakest.setDestination(null);
        // The loser stays in destinations without an input and waits for a later resolve; its
        // crosspoint is overwritten by the caller's assign.
        loser.onInputUnassigned(loser.getRequestedRouterUri());
        return weakest;
    }

    private void assign(KXDestination destination, KXInput input) {
        input.setDestination(destination);
        // The source is recorded before the crosspoint is set, so the router event it causes, even
        // a late one, counts as own in onRouterCrosspointChanged.
        input.sourceSent(destination.getRouterSource().getLogicalRouterSourceId());
        KXDestination.ErrorStatus error = routerMediator.setCrosspoint(destination.getRouterSource(), input);
        // On failure the input is free again and the destination stays pending, to be retried by
        // the next resolve.
        if (error != null) {
            input.setDestination(null);
            if (error == KXDestination.ErrorStatus.ROUTER_CONTROL_ERROR) {
                // Dropping the level lets the next onRouterLevelEnabled for it pass the add check
                // and run resolve again.
                enabledLevels.remove(input.getLogicalRouterName() + "/" + input.getLogicalRouterLevelId());
            }
            log.warn("assign - " + error + " for " + destination + " on " + input);
            destination.onError(error);
            return;
        }
        log.info("assign - " + input + " assigned to " + destination);
        destination.onInputAssigned(destination.getRequestedRouterUri(), input.getUri());
    }

    /** Takes the input from its destination, which is told and waits for another input. */
    private void unassign(KXInput input) {
        // Callers check first that the input has a destination.
        KXDestination destination = input.getDestination();
        input.setDestination(null);
        destination.onInputUnassigned(destination.getRequestedRouterUri());
    }

    // router mediator callbacks

    public synchronized void onRouterLevelEnabled(String router, int levelId) {
        // Set.add returns false for a level already known, so repeated enable events do not
        // trigger resolve.
        if (enabledLevels.add(router + "/" + levelId)) {
            log.info("onRouterLevelEnabled - " + router + "/LV" + levelId);
            resolve();
        }
    }

    public synchronized void onRouterCrosspointChanged(String router, int level, int dest, int src) {
        KXInput input = getInput(router, level, dest);
        if (input == null || input.getDestination() == null) {
            return;
        }
        // isOwnCrosspoint consumes the matching sent-source entry. A foreign source costs the
        // holder the input, and resolve may then give that same input back and route the source
        // again.
        if (!input.isOwnCrosspoint(src)) {
            log.warn("onRouterCrosspointChanged - SRC" + src + " routed to " + input + " by someone else: taken from " + input.getDestination());
            unassign(input);
            resolve();
        }
    }

    public synchronized void onRouterCrosspointErrorDetected(String router, int level, int dest, int src, int code, String msg) {
        KXInput input = getInput(router, level, dest);
        // Errors are ignored for outputs that nobody holds and for sources other than the
        // holder's.
        if (input == null || input.getDestination() == null
                || input.getDestination().getRouterSource().getLogicalRouterSourceId() != src) {
            return;
        }
        KXDestination destination = input.getDestination();
        log.error("onRouterCrosspointErrorDetected - " + input + " <-- SRC" + src + ": " + code + " " + msg);
        // Unlike the other unassign paths, no resolve follows, so the destination waits for the
        // next trigger.
        unassign(input);
        destination.onError(KXDestination.ErrorStatus.ROUTER_CONTROL_ERROR);
    }

    /** A router found (again) may not hold the crosspoints of its inputs' destinations any more. */
    public synchronized void onRouterFound(String router) {
        // unassign does not touch the map, so iterating the values while unassigning is allowed;
        // holders whose output no longer shows their source lose the input.
        for (KXInput input : inputs.values()) {
            if (input.getDestination() != null && input.getLogicalRouterName().equals(router)
                    && routerMediator.getSourceForDestination(router, input.getLogicalRouterLevelId(), input.getLogicalRouterDestinationId())
                    != input.getDestination().getRouterSource().getLogicalRouterSourceId()) {
                unassign(input);
            }
        }
        resolve();
    }

    public synchronized void onKXInputConnectionDisabled(String uri) {
        // The input is removed from the map before resolve, so it cannot be handed out again.
        KXInput input = inputs.remove(uri);
        if (input != null && input.getDestination() != null) {
            unassign(input);
            resolve();
        }
    }

    public synchronized void onKXInputConnectionUpdate(String uri, String router, int levelId, int portNo) {
        KXInput old = inputs.get(uri);
        // If the wiring is unchanged, the existing assignment and sent-source history are kept.
        if (old != null && old.isWiredTo(router, levelId, portNo)) {
            return;
        }
        // The replacement input starts free with no sent sources; the old holder is told it lost
        // its input, and resolve may then assign it the new one.
        inputs.put(uri, new KXInput(uri, router, levelId, portNo));
        if (old != null && old.getDestination() != null) {
            KXDestination destination = old.getDestination();
            destination.onInputUnassigned(destination.getRequestedRouterUri());
        }
        resolve();
    }

    // queries

    public synchronized boolean isInputAssigned(String inputUri) {
        KXInput input = inputs.get(inputUri);
        return input != null && input.getDestination() != null;
    }

    public synchronized boolean isRouterOutputAssigned(String router, int levelId, int destinationId) {
        KXInput input = getInput(router, levelId, destinationId);
        return input != null && input.getDestination() != null;
    }

    public synchronized void resolveNow() {
        resolve();
    }

    /**
     * Not synchronized; it only reads the mediator field, which is set once in the constructor.
     */
    public String getRoutersStatus() {
        return routerMediator.debugGetRoutersStatus();
    }

    public synchronized List<KXDestination> getUnresolvedDestinationList() {
        // Returns a new list of the waiting destinations, highest priority first.
        return getUnresolvedDestinations();
    }

    public synchronized List<InputStatus> getInputStatuses() {
        List<InputStatus> statuses = new ArrayList<InputStatus>();
        for (KXInput input : inputs.values()) {
            String router = input.getLogicalRouterName();
            int level = input.getLogicalRouterLevelId();
            // The source is the one the mediator reports for the output, which may differ from the
            // source the holder requested.
            int source = routerMediator.getSourceForDestination(router, level, input.getLogicalRouterDestinationId());
            statuses.add(new InputStatus(input, source, routerMediator.getDestinationLabel(router, level, input.getLogicalRouterDestinationId()),
                    routerMediator.getSourceLabel(router, level, source)));
        }
        return statuses;
    }
}
