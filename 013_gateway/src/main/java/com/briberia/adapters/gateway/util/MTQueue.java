package com.briberia.adapters.gateway.util;

import java.util.LinkedList;

/**
 * A first-in first-out queue between threads: get waits for the next object until the queue is
 * closed.
 */
public class MTQueue {

    private final LinkedList<Object> objects = new LinkedList<Object>();

    private boolean closed;

    public MTQueue() {
    }

    public synchronized void send(Object object) {
        objects.addLast(object);
        notifyAll();
    }

    /**
     * The oldest object, once there is one.
     * 
     * @throws Closed once the queue is closed.
     */
    public synchronized Object get() throws InterruptedException, Closed {
        while (objects.isEmpty() && !closed) {
            wait();
        }
        if (closed) {
            throw new Closed();
        }
        return objects.removeFirst();
    }

    public synchronized int size() {
        return objects.size();
    }

    /**
     * Drops the waiting objects and ends every wait.
     */
    public synchronized void close() {
        closed = true;
        objects.clear();
        notifyAll();
    }

    /**
     * Thrown by get once the queue is closed.
     */
    public static class Closed extends Exception {

        private static final long serialVersionUID = 1L;
    }
}
