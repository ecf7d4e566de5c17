/*
 * Keeps the local destinations in a registry, gives each a sequential string id, and mirrors each
 * one to the server as a DestinationRequest on the open connection. While socketId is null,
 * requests are not sent; onConnectionOpen later replays all of them in insertion order. Server
 * answers come back as DestinationEvents. handle delivers one only if it came on the current
 * connection and its requested URI still matches the destination's. The first getInstance creates
 * the singleton and starts the socket manager.
 */
package com.briberia.adapters.inputmanager.remote;

import com.briberia.adapters.inputmanager.KXDestination;
import com.briberia.adapters.inputmanager.remote.command.engine.CommandSender;
import com.briberia.adapters.inputmanager.remote.command.message.DestinationEvent;
import com.briberia.adapters.inputmanager.remote.command.message.DestinationRequest;
import com.briberia.adapters.inputmanager.remote.net.ClientSocketManager;
import com.briberia.adapters.inputmanager.remote.net.ConnectionStatusListener;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.JmxConnectionManager;
import com.briberia.commons.management.MBeanUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The agents' side of the input manager: keeps the agents' destinations, sends their requests to
 * the input manager server of the frame (again after each reconnection) and calls their callbacks
 * with the server's answers.
 */
public class InputManagerClient implements ConnectionStatusListener {

    private static final Log log = LogFactory.getLog(InputManagerClient.class);

    /**
     * Created lazily and guarded by the synchronized getInstance.
     */
    private static InputManagerClient instance;

    /**
     * Ids mapped to destinations in insertion order, which fixes the replay order. It is guarded
     * by its own monitor, and destinations are matched by reference, not equals.
     */
    private final Map<String, KXDestination> destinations = new LinkedHashMap<String, KXDestination>();
    private final ClientSocketManager socketManager;
    /** The JMX URL of the server's MBean. */
    private final String serverUrl;
    /**
     * Read and incremented only under the destinations lock. Ids are never reused, so a late event
     * for a removed id cannot reach a later destination.
     */
    private int nextId = 1;
    /** The id of the open connection, or null. */
    private volatile String socketId;

    public static synchronized InputManagerClient getInstance() {
        if (instance == null) {
            instance = new InputManagerClient(NativeInfo.getFrameIPAddress());
        }
        return instance;
    }

    private InputManagerClient(String frameIp) {
        socketManager = new ClientSocketManager(frameIp, this);
        socketManager.start();
        serverUrl = MBeanUtils.getURL(frameIp, "8084").toString();
    }

    /**
     * Adding a destination that is already registered keeps its id and sends its request again,
     * which is how a changed requested URI reaches the server. The send happens after the lock is
     * released.
     */
    public void addDestination(KXDestination destination) {
        String id;
        synchronized (destinations) {
            id = getId(destination);
            if (id == null) {
                id = String.valueOf(nextId++);
                destinations.put(id, destination);
            }
        }
        send(id, destination);
    }

    /**
     * An unregistered destination gives a null id. Removing null from the map does nothing, and no
     * request is sent.
     */
    public void removeDestination(KXDestination destination) {
        String id;
        synchronized (destinations) {
            id = getId(destination);
            destinations.remove(id);
        }
        String current = socketId;
        if (id != null && current != null) {
            // A request with null URI and null priority tells the server to drop this destination.
            CommandSender.send(current, new DestinationRequest(id, null, null));
        }
    }

    /**
     * Linear scan by reference. Callers must hold the destinations lock.
     */
    private String getId(KXDestination destination) {
        for (Map.Entry<String, KXDestination> entry : destinations.entrySet()) {
            if (entry.getValue() == destination) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * When no connection is open the request is skipped here; onConnectionOpen sends it later.
     */
    private void send(String id, KXDestination destination) {
        String current = socketId;
        if (current != null) {
            CommandSender.send(current, new DestinationRequest(id, destination.getRequestedRouterUri(), destination.getPriority()));
        }
    }

    /**
     * True when the input manager holds the router output for one of its destinations (asked of
     * the server's MBean; false when it does not answer).
     */
    public boolean isRouterOutputAssigned(String router, int level, int dest) {
        try {
            // Any ServiceException or RuntimeException gives false, so to the caller a silent
            // server looks the same as an unassigned output.
            InputManagerServerMBean server = (InputManagerServerMBean) JmxConnectionManager.getInstance().getMBeanProxy(serverUrl,
                    InputManagerServerMBean.MBEAN_NAME, InputManagerServerMBean.class, 1000);
            return server.isRouterOutputAssigned(router, level, dest);
        } catch (ServiceException | RuntimeException e) {
            log.warn("isRouterOutputAssigned - The input manager does not answer: " + e);
            return false;
        }
    }

    /** The server's answer for a destination, received on the connection. */
    public void handle(DestinationEvent event) {
        // Events that still carry the id of an earlier connection are dropped.
        if (!event.getSocketId().equals(socketId)) {
            log.debug("handle - Dropped, not from the open connection: " + event);
            return;
        }
        KXDestination destination;
        synchronized (destinations) {
            destination = destinations.get(event.getDestinationId());
        }
        // Compares the event's requested URI with the destination's current one, so an answer to a
        // request that has since been replaced, for example source1 after a change to source2, is
        // ignored.
        if (destination != null && event.getRequestedUri().equals(destination.getRequestedRouterUri())) {
            event.deliverTo(destination);
        }
    }

    /** Sends every destination's request on the new connection. */
    public void onConnectionOpen(String socketId) {
        log.info("Connected to the input manager: " + socketId);
        // socketId is set before the copy is taken. A destination added at the same moment may
        // then be sent twice, and the server treats the second request as a replacement.
        this.socketId = socketId;
        Map<String, KXDestination> copy;
        synchronized (destinations) {
            copy = new LinkedHashMap<String, KXDestination>(destinations);
        }
        for (Map.Entry<String, KXDestination> entry : copy.entrySet()) {
            send(entry.getKey(), entry.getValue());
        }
    }

    public void onConnectionClose(String socketId) {
        log.info("Disconnected from the input manager: " + socketId);
        // Clears the id only when the closed connection is the current one, so a late close of an
        // older connection leaves a newer one in use.
        if (socketId.equals(this.socketId)) {
            this.socketId = null;
        }
    }
}
