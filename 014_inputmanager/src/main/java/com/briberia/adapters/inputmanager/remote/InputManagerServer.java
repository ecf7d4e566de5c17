/*
 * Frame-side service that wraps one InputManager and adapts remote clients to it. Each
 * DestinationRequest becomes a RemoteDestination keyed by "socketId/destinationId". A request with
 * a URI replaces the entry under that key, and a request with a null URI only removes it. When the
 * InputManager calls a RemoteDestination back, the callback goes to the client as a
 * DestinationEvent on the connection the request came on, and closing a connection removes all of
 * its destinations. The MBean methods delegate to the InputManager, which start creates.
 */
package com.briberia.adapters.inputmanager.remote;

import com.briberia.adapters.inputmanager.InputManager;
import com.briberia.adapters.inputmanager.InputStatus;
import com.briberia.adapters.inputmanager.KXDestination;
import com.briberia.adapters.inputmanager.Priority;
import com.briberia.adapters.inputmanager.RouterSource;
import com.briberia.adapters.inputmanager.remote.command.engine.CommandSender;
import com.briberia.adapters.inputmanager.remote.command.message.DestinationEvent;
import com.briberia.adapters.inputmanager.remote.command.message.DestinationRequest;
import com.briberia.adapters.inputmanager.remote.net.ConnectionStatusListener;
import com.briberia.adapters.inputmanager.remote.net.ServerSocketManager;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.management.MBeanUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The input manager service of the frame: runs the InputManager, serves the destinations of the
 * clients that connect on SocketManager.PORT, and registers its MBean under MBEAN_NAME. Started by
 * the program (conf/agents.conf).
 */
public class InputManagerServer extends NotificationBroadcasterSupport implements InputManagerServerMBean, ConnectionStatusListener {

    private static final Log log = LogFactory.getLog(InputManagerServer.class);

    /** Type of the notification sent when the routers or the assignments change. */
    public static final String STATUS_UPDATE = "inputmanager.status.update";

    private static InputManagerServer instance;

    /**
     * Notification sequence numbers. It is atomic because notifyStatusUpdate runs on the routers'
     * event threads.
     */
    private final AtomicLong sequence = new AtomicLong();
    /** The clients' destinations, by socket id and destination id. */
    private final Map<String, RemoteDestination> remoteDestinations = new HashMap<String, RemoteDestination>();
    /**
     * Assigned inside the synchronized start and read without a lock by the request, connection
     * and MBean methods, hence volatile.
     */
    private volatile InputManager inputManager;
    /**
     * Non-null only between start and stop, and used as the running flag, so a second start or
     * stop does nothing.
     */
    private ServerSocketManager socketManager;

    public static synchronized InputManagerServer getInstance() {
        if (instance == null) {
            instance = new InputManagerServer();
        }
        return instance;
    }

    public synchronized void start() throws Exception {
        if (socketManager != null) {
            return;
        }
        // The InputManager is kept across stop and start, so it is created only by the first
        // start.
        if (inputManager == null) {
            inputManager = new InputManager();
        }
        socketManager = new ServerSocketManager(NativeInfo.getFrameIPAddress(), this);
        socketManager.start();
        MBeanUtils.registerMBean(this, MBEAN_NAME, InputManagerServerMBean.class);
        log.info("Input manager started.");
    }

    public synchronized void stop() {
        if (socketManager == null) {
            return;
        }
        socketManager.stop();
        socketManager = null;
        // A failed unregistration is only logged, so stop still completes.
        try {
            MBeanUtils.unregisterMBean(MBEAN_NAME);
        } catch (Exception e) {
            log.debug("Unable to unregister " + MBEAN_NAME, e);
        }
    }

    /**
     * Tells the JMX listeners that the status changed. Called on the routers' event threads.
     */
    public static void notifyStatusUpdate() {
        // The static instance is read once. Before any getInstance call there is no server and no
        // notification is sent.
        InputManagerServer server = instance;
        if (server != null) {
            server.sendNotification(new Notification(STATUS_UPDATE, MBEAN_NAME, server.sequence.incrementAndGet()));
        }
    }

    /** A client's destination asks for a source or withdraws its request. */
    public void handle(DestinationRequest request) {
        // For socket "s1" and destination "3" the key is "s1/3". The socket prefix keeps equal
        // destination ids from different clients apart.
        String key = request.getSocketId() + "/" + request.getDestinationId();
        RemoteDestination destination = null;
        if (request.getRequestedUri() != null) {
            destination = new RemoteDestination(request.getSocketId(), request.getDestinationId(), request.getPriority());
            try {
                destination.setRequestedRouterUri(request.getRequestedUri());
            } catch (RouterSource.InvalidRouterURIException e) {
                // The request is dropped before the map is touched, so any earlier request under
                // this key stays active.
                log.error("handle - " + e.getMessage());
                return;
            }
        }
        RemoteDestination old;
        synchronized (remoteDestinations) {
            // The map is updated under its lock, but the InputManager is called after the lock is
            // released.
            old = (destination == null) ? remoteDestinations.remove(key) : remoteDestinations.put(key, destination);
        }
        // The old destination is removed before the new one is added, so the InputManager never
        // holds both for one key. A repeated request with the same URI still causes a removal
        // followed by an addition.
        if (old != null) {
            inputManager.removeDestination(old);
        }
        if (destination != null) {
            inputManager.addDestination(destination);
        }
    }

    public void onConnectionOpen(String socketId) {
        log.info("Client connected: " + socketId);
    }

    /** The destinations of a closed connection are removed. */
    public void onConnectionClose(String socketId) {
        log.info("Client disconnected: " + socketId);
        // The closed connection's destinations are collected under the lock and then removed from
        // the InputManager outside it, as handle does.
        List<RemoteDestination> removed = new ArrayList<RemoteDestination>();
        synchronized (remoteDestinations) {
            for (Iterator<RemoteDestination> i = remoteDestinations.values().iterator(); i.hasNext();) {
                RemoteDestination destination = i.next();
                if (destination.socketId.equals(socketId)) {
                    i.remove();
                    removed.add(destination);
                }
            }
        }
        for (RemoteDestination destination : removed) {
            inputManager.removeDestination(destination);
        }
    }

    // MBean

    public boolean isInputAssigned(String inputName) {
        return inputManager.isInputAssigned(inputName);
    }

    public boolean isRouterOutputAssigned(String logicalRouterName, int levelId, int destinationId) {
        return inputManager.isRouterOutputAssigned(logicalRouterName, levelId, destinationId);
    }

    public void debugResolveNow() {
        inputManager.resolveNow();
    }

    public String debugGetRoutersStatus() {
        return inputManager.getRoutersStatus();
    }

    public int debugGetUnresolvedDestinationsCount() {
        return inputManager.getUnresolvedDestinationList().size();
    }

    public String debugGetUnresolvedDestinations() {
        StringBuilder answer = new StringBuilder();
        for (KXDestination destination : inputManager.getUnresolvedDestinationList()) {
            answer.append(destination).append('\n');
        }
        return answer.toString();
    }

    public String debugGetInputsStatus() {
        StringBuilder answer = new StringBuilder();
        for (InputStatus status : viewInputStatuses()) {
            answer.append(status).append('\n');
        }
        return answer.toString();
    }

    public List<InputStatus> viewInputStatuses() {
        return inputManager.getInputStatuses();
    }

    public void poke() {
    }

    /**
     * A destination of a client: its callbacks go back to the client as DestinationEvents on the
     * connection the request came on.
     */
    private static class RemoteDestination extends KXDestination {
        private final String socketId;
        private final String destinationId;
        private final Priority priority;

        RemoteDestination(String socketId, String destinationId, Priority priority) {
            this.socketId = socketId;
            this.destinationId = destinationId;
            this.priority = priority;
        }

        @Override
        public Priority getPriority() {
            // A request without a priority falls back to KXDestination's default, NORMAL.
            return (priority == null) ? super.getPriority() : priority;
        }

        @Override
        public void onInputAssigned(String requestedURI, String resolvedURI) {
            send(new DestinationEvent(destinationId, requestedURI, resolvedURI, null));
        }

        @Override
        public void onInputUnassigned(String requestedURI) {
            send(new DestinationEvent(destinationId, requestedURI, null, null));
        }

        @Override
        public void onError(ErrorStatus errorStatus) {
            // The error carries the current requested URI, so the client's URI check in
            // InputManagerClient.handle accepts it.
            send(new DestinationEvent(destinationId, getRequestedRouterUri(), null, errorStatus));
        }

        private void send(DestinationEvent event) {
            // When the connection is already gone, the event is lost with only a warning.
            if (!CommandSender.send(socketId, event)) {
                log.warn("No connection " + socketId + " for " + event);
            }
        }

        @Override
        public String toString() {
            return super.toString() + " client=" + socketId + " id=" + destinationId;
        }
    }
}
