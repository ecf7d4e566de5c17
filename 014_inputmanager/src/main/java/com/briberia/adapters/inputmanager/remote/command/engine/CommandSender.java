package com.briberia.adapters.inputmanager.remote.command.engine;

import com.briberia.adapters.inputmanager.remote.command.message.Command;
import com.briberia.adapters.inputmanager.remote.command.message.Poke;
import com.briberia.adapters.inputmanager.remote.net.ConnectionStatusListener;
import com.briberia.adapters.inputmanager.remote.net.SocketManager;
import com.briberia.adapters.inputmanager.remote.net.Utils;
import com.briberia.adapters.inputmanager.thread.Task;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Writes the commands of one connection, in order, as serialized objects. With keepAlive it writes
 * a Poke whenever nothing else was sent for a third of the CONNECTION_TIMEOUT. Once writing fails,
 * the socket is closed and the listener (if any) is told. The senders are found by the id of their
 * connection (Utils.getLocalSocketId).
 */
public class CommandSender extends Task {

    private static final long POKE_PERIOD = SocketManager.CONNECTION_TIMEOUT / 3;
    private static final Map<String, CommandSender> senders = new HashMap<String, CommandSender>();

    private final Socket socket;
    private final String socketId;
    private final boolean keepAlive;
    private final ConnectionStatusListener listener;
    private final ObjectOutputStream oos;
    private final LinkedList<Command> queue = new LinkedList<Command>();

    public CommandSender(Socket socket, boolean keepAlive, ConnectionStatusListener listener) throws IOException {
        this.socket = socket;
        this.socketId = Utils.getLocalSocketId(socket);
        this.keepAlive = keepAlive;
        this.listener = listener;
        this.oos = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        oos.flush();
        synchronized (senders) {
            senders.put(socketId, this);
        }
    }

    /** Queues the command on the connection of that id; false when there is no such connection. */
    public static boolean send(String socketId, Command command) {
        CommandSender sender;
        synchronized (senders) {
            sender = senders.get(socketId);
        }
        if (sender == null) {
            return false;
        }
        sender.send(command);
        return true;
    }

    public synchronized void send(Command command) {
        queue.add(command);
        notifyAll();
    }

    @Override
    public String getName() {
        return super.getName() + ":" + socketId;
    }

    private synchronized Command nextCommand() throws InterruptedException {
        if (queue.isEmpty() && shouldRun()) {
            wait(POKE_PERIOD);
        }
        Command command = queue.poll();
        return (command == null && keepAlive) ? new Poke() : command;
    }

    @Override
    public void run() {
        taskStarted();
        while (shouldRun()) {
            try {
                Command command = nextCommand();
                if (command != null && shouldRun()) {
                    oos.writeObject(command);
                    oos.reset();
                    oos.flush();
                }
            } catch (InterruptedException e) {
                break;
            } catch (IOException e) {
                getLog().warn("Unable to send: " + e.getMessage());
                break;
            }
        }
        synchronized (senders) {
            senders.remove(socketId);
        }
        try {
            socket.close();
        } catch (IOException e) {
        }
        if (listener != null) {
            listener.onConnectionClose(socketId);
        }
        taskStopped();
    }
}
