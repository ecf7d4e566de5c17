/*
 * Queues cascade audio events per frame address and delivers them one at a time to the
 * AudioOutManager that AudioOutFactory reaches at that address. The first request for an address
 * creates, starts and registers a dispatcher with a daemon thread. Later requests share it, and
 * add only enqueues on an unbounded queue. A delivery that throws is logged, and the loop moves on
 * to the next event, so one failure does not stop the ones after it.
 */
package com.briberia.adapters.agent.audioout.cascade;

import com.briberia.adapters.agent.audioout.util.AudioOutFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hands cascade audio events to the AudioOutManager of another frame, over JMX on its port 8084.
 * There is one dispatcher per frame address; each delivers its events in order on its own thread,
 * so that adding never blocks the caller.
 */
public class CascadeAudioEventDispatcher implements Runnable {

    private static final Log log = LogFactory.getLog(CascadeAudioEventDispatcher.class);

    /**
     * Read and written only inside the synchronized factory method, so two callers cannot start
     * two threads for one address; nothing removes entries.
     */
    private static final Map<String, CascadeAudioEventDispatcher> dispatchers =
            new HashMap<String, CascadeAudioEventDispatcher>();

    private final String frameIp;

    private final BlockingQueue<CascadeAudioEvent> events = new LinkedBlockingQueue<CascadeAudioEvent>();

    private CascadeAudioEventDispatcher(String frameIp) {
        this.frameIp = frameIp;
    }

    public static synchronized CascadeAudioEventDispatcher getCascadeAudioEventDispatcher(String frameIp) {
        CascadeAudioEventDispatcher dispatcher = dispatchers.get(frameIp);
        if (dispatcher == null) {
            dispatcher = new CascadeAudioEventDispatcher(frameIp);
            Thread thread = new Thread(dispatcher, "CascadeAudioEventDispatcher " + frameIp);
            thread.setDaemon(true);
            thread.start();
            dispatchers.put(frameIp, dispatcher);
        }
        return dispatcher;
    }

    public void add(CascadeAudioEvent event) {
        // The queue is unbounded, so add returns at once and events keep their order for that
        // frame.
        events.add(event);
    }

    public void run() {
        while (true) {
            CascadeAudioEvent event;
            try {
                // Blocks until an event arrives; an interrupt ends the loop and the thread.
                event = events.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                // The proxy is looked up again for each event, so a frame that was unreachable for
                // one event can still receive the next.
                AudioOutFactory.getInstance(frameIp).handleCascadeAudioEvent(event);
            } catch (Exception e) {
                log.error("Cannot send the cascade audio event " + event + " to " + frameIp, e);
            }
        }
    }
}
