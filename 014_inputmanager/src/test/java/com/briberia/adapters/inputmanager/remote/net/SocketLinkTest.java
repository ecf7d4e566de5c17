package com.briberia.adapters.inputmanager.remote.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.briberia.adapters.inputmanager.remote.command.engine.CommandSender;
import com.briberia.adapters.inputmanager.remote.command.message.Command;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The input manager's TCP link on 127.0.0.1: commands both ways, the keep-alive, the reconnection.
 */
public class SocketLinkTest {

    static {
        System.setProperty("com.briberia.adapters.inputmanager.connectionTimeout", "1200");
        System.setProperty("com.briberia.adapters.inputmanager.reconnectDelay", "300");
    }

    static final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    /** Tells which connection it came on, when the command processor carries it out. */
    public static class Recorded extends Command {
        private static final long serialVersionUID = 1L;
        private final String text;

        Recorded(String text) {
            this.text = text;
        }

        @Override
        public void execute() {
            received.add(text + "@" + getSocketId());
        }
    }

    static class Events implements ConnectionStatusListener {
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

        public void onConnectionOpen(String socketId) {
            events.add("open " + socketId);
        }

        public void onConnectionClose(String socketId) {
            events.add("close " + socketId);
        }

        String next() throws InterruptedException {
            String event = events.poll(5, TimeUnit.SECONDS);
            assertTrue("no connection event", event != null);
            return event;
        }
    }

    @Test
    public void commandsTravelBothWaysAndTheClientReconnects() throws Exception {
        Events serverEvents = new Events();
        Events clientEvents = new Events();
        ServerSocketManager server = new ServerSocketManager("127.0.0.1", serverEvents);
        server.start();
        ClientSocketManager client = new ClientSocketManager("127.0.0.1", clientEvents);
        client.start();
        try {
            String clientId = clientEvents.next().substring(5);
            String serverId = serverEvents.next().substring(5);

            // each end tags what it receives with the id its socket manager gave the connection,
            // so an answer goes back on the connection a request came on
            assertTrue(CommandSender.send(clientId, new Recorded("request")));
            assertEquals("request@" + serverId, received.poll(5, TimeUnit.SECONDS));
            assertTrue(CommandSender.send(serverId, new Recorded("answer")));
            assertEquals("answer@" + clientId, received.poll(5, TimeUnit.SECONDS));

            // nothing but Pokes for longer than the timeout: the connection stays
            Thread.sleep(3 * SocketManager.CONNECTION_TIMEOUT);
            assertTrue(clientEvents.events.isEmpty() && serverEvents.events.isEmpty());

            // the server drops: the client closes its end, then connects again once a server listens
            server.stop();
            assertEquals("close " + clientId, clientEvents.next());
            assertEquals("close " + serverId, serverEvents.next());
            server = new ServerSocketManager("127.0.0.1", serverEvents);
            server.start();
            String newId = clientEvents.next().substring(5);
            assertNotEquals(clientId, newId);
            serverId = serverEvents.next().substring(5);
            assertTrue(CommandSender.send(newId, new Recorded("again")));
            assertEquals("again@" + serverId, received.poll(5, TimeUnit.SECONDS));
        } finally {
            client.stop();
            server.stop();
        }
    }
}
