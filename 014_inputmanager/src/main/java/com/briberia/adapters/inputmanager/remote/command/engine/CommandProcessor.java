/*
 * Runs a single worker thread that takes received commands from a shared FIFO queue, so calls to
 * Command.execute never overlap. The first getInstance creates the worker and starts it. Producers
 * call addCommand, which wakes the worker.
 */
package com.briberia.adapters.inputmanager.remote.command.engine;

import com.briberia.adapters.inputmanager.remote.command.message.Command;
import com.briberia.adapters.inputmanager.thread.Task;

import java.util.LinkedList;

/**
 * Carries out the commands received on the input manager's link, one at a time, in the order they
 * arrive.
 */
public class CommandProcessor extends Task {

    private static CommandProcessor instance;

    private final LinkedList<Command> queue = new LinkedList<Command>();

    public static synchronized CommandProcessor getInstance() {
        if (instance == null) {
            instance = new CommandProcessor();
            instance.start();
        }
        return instance;
    }

    public synchronized void addCommand(Command command) {
        queue.add(command);
        notifyAll();
    }

    private synchronized Command nextCommand() throws InterruptedException {
        // The condition is checked again after every wakeup. If shouldRun turns false while the
        // queue is empty, poll returns null and run skips it.
        while (queue.isEmpty() && shouldRun()) {
            wait();
        }
        return queue.poll();
    }

    @Override
    public void run() {
        taskStarted();
        while (shouldRun()) {
            try {
                Command command = nextCommand();
                if (command != null) {
                    command.execute();
                }
            } catch (InterruptedException e) {
                break;
            } catch (RuntimeException e) {
                getLog().error("Command failed.", e);
            }
        }
        taskStopped();
    }
}
