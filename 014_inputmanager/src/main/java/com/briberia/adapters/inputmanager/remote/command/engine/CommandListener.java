/*
 * Reads serialized commands from one connected socket on its own task thread and hands each to the
 * shared CommandProcessor instance. The constructor sets a read timeout, and run first opens a
 * class-filtering object stream through init. It then loops reading commands, tagging each with
 * the local socket id and queuing it. Any read failure calls stop, and once the loop ends the
 * socket is closed.
 */
package com.briberia.adapters.inputmanager.remote.command.engine;

import com.briberia.adapters.inputmanager.remote.command.message.Command;
import com.briberia.adapters.inputmanager.remote.command.message.Poke;
import com.briberia.adapters.inputmanager.remote.net.SocketManager;
import com.briberia.adapters.inputmanager.remote.net.Utils;
import com.briberia.adapters.inputmanager.thread.Task;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class CommandListener extends Task {

    /**
     * Created by init at the start of run; stays null if opening the stream failed.
     */
    private ObjectInputStream ois;
    private final String socketId;
    private final Socket socket;

    public CommandListener(Socket socket) throws IOException {
        this.socket = socket;
        this.socketId = Utils.getLocalSocketId(socket);
        // With this timeout a blocking readObject throws SocketTimeoutException when the peer
        // sends nothing, which run treats as a dead connection.
        socket.setSoTimeout(SocketManager.CONNECTION_TIMEOUT);
    }

    @Override
    public String getName() {
        return super.getName() + ":" + socketId;
    }

    @Override
    public void run() {

        taskStarted();
        init();

        while (shouldRun()) {

            // building command from data retrieved from socket, tagging it with the socket id and posting it
            try {
                // Blocks until a whole object arrives; a class outside the allow-list makes
                // resolveClass throw InvalidClassException, which lands in the generic catch
                // below.
                Command command = (Command) ois.readObject();
                command.setSocketId(socketId);
                // Poke commands are kept out of the debug log.
                if (!(command instanceof Poke)) {
                    getLog().debug("Recieving command: " + command);
                }
                CommandProcessor eventProcessor = CommandProcessor.getInstance();
                eventProcessor.addCommand(command);
            } catch (SocketTimeoutException e) {
                getLog().error("Connection timeout: the peer is not responding.");
                stop();
            } catch (SocketException e) {
                getLog().warn("SocketException: " + e.getMessage());
                stop();
            } catch (Exception e) {
                getLog().error("Exception while receiving data.", e);
                stop();
            }
        }

        // close runs only after the loop has ended, whatever the cause.
        close();
        taskStopped();
    }

    public void init() {
        try {
            InputStream is = socket.getInputStream();
            ois = new ObjectInputStream(new BufferedInputStream(is)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Called for each class descriptor read from the stream; a name that fails the
                    // check is rejected before the superclass loads it.
                    if (!isAllowedClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Class not allowed");
                    }
                    return super.resolveClass(desc);
                }
            };
        } catch (IOException e) {
            getLog().error("Unable to open input stream.", e);
            stop();
        }
    }

    public synchronized void close() {
        // The remote id is logged here, while getName and the commands carry the local id.
        String socketId = Utils.getRemoteSocketId(socket);
        try {
            socket.close();
        } catch (IOException e) {
        }
        getLog().info("Socket closed: " + socketId);
    }

    /**
     * Accepts classes under com.briberia.adapters.inputmanager and classes directly in java.lang
     * or java.util, not their subpackages. Array prefixes are stripped first. For example, "[[I"
     * leaves "I", a one-letter primitive code, so it passes, and "[Ljava.lang.String;" becomes
     * "java.lang.String" and passes. "java.util.concurrent.TimeUnit" has package
     * "java.util.concurrent" and fails, as does any name without a dot.
     */
    private static boolean isAllowedClass(String name) {
        boolean isArray = false;
        while (name.startsWith("[")) {
            name = name.substring(1);
            isArray = true;
        }
        if (isArray) {
            if (name.length() == 1) {
                return true;
            }
            if (name.startsWith("L") && name.endsWith(";")) {
                name = name.substring(1, name.length() - 1);
            }
        }
        if (name.startsWith("com.briberia.adapters.inputmanager.")) {
            return true;
        }
        int idx = name.lastIndexOf('.');
        String pkg = idx < 0 ? "" : name.substring(0, idx);
        return pkg.equals("java.lang") || pkg.equals("java.util");
    }
}
