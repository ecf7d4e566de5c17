/*
 * Scrolls text across a Densite display line from one background thread. scrollAdd registers one
 * scrolling text per session and replaces any earlier one for that session, and scrollRemove drops
 * it. The thread starts when the singleton is built and advances every registered scroll once per
 * 400 ms, each step sending a 16-character window of the text plus separator. While nothing is
 * registered it waits on the thread's own monitor. Scrolls only send and advance while the menu
 * manager reports an open menu.
 */
package com.briberia.adapters.agent.densite.gui;

import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The DensiteScroller class.java - Densite scroller, runs a background thread and carries Densite GUI scrolling.
 */
public class DensiteScroller implements Runnable {
    private static final Log log = LogFactory.getLog(DensiteScroller.class);
    private static final DensiteScroller fINSTANCE = new DensiteScroller();
    // Number of characters shown on one Densite display line.
    public static final int DENSITE_DISPLAY_WIDTH = 16;
    private static final long SCROLL_TIME_INTERVAL_MS = 400;
    protected static final Charset charset = Charset.forName("ISO-8859-1");
    // Separator appended to the scrolled text.
    private static final String PADDING_SPACES = " - ";

    public static DensiteScroller getInstance() {
        return fINSTANCE;
    }

    private class Scroll {

        private int position = 0;
        private final int maxPosition;
        private final DensiteSession session;
        // encoded text to scroll
        private final ByteBuffer b;
        // first byte is line, followed by the display characters
        private byte[] params = new byte[DENSITE_DISPLAY_WIDTH + 2 + PADDING_SPACES.length()];



        private Scroll(DensiteSession session, String text, byte line) {
            this.session = session;
            params[0] = line;
            // byte after the display characters is cleared
            params[DENSITE_DISPLAY_WIDTH + 1] = 0;
            // The separator visibly splits the end of the text from its restart; maxPosition is
            // the encoded byte count, which equals the character count in ISO-8859-1.
            b = charset.encode(text + PADDING_SPACES);
            maxPosition = b.limit();
        }

        public void update() {
        	if ( MenuManager.getInstance().isMenuOpened() ){
	            try {
	                // Example with text "ABC", encoded as "ABC - " (maxPosition 6), at position 4:
	                // len1 is 2, so "- " fills slots 1 and 2, then the loop copies the whole text
	                // at offsets 3 and 9 and its first 2 bytes at offset 15, filling exactly 16
	                // characters.
	                int len1 = maxPosition - position;
	                if (len1 >= DENSITE_DISPLAY_WIDTH) {
	                    System.arraycopy(b.array(), position, params, 1, DENSITE_DISPLAY_WIDTH);
	                } else {
	                    // wrap around to the start of the text
	                    System.arraycopy(b.array(), position, params, 1, len1);
	                    for (int filled = len1; filled < DENSITE_DISPLAY_WIDTH; filled += maxPosition) {
	                        System.arraycopy(b.array(), 0, params, 1 + filled, Math.min(maxPosition, DENSITE_DISPLAY_WIDTH - filled));
	                    }
	                }
	                // Sends the line byte plus 16 characters to remote 0xFF; a failed send is
	                // dropped and the scroll still advances.
	                session.sendMsg(0xFF, DensiteOpcode.DISPLAY_WRITE.getValue(), params, DENSITE_DISPLAY_WIDTH+1);
	            } catch (IOException ex) {
	            }
	            position++;
	            // position cycles from 0 to maxPosition - 1.
	            if (position >= maxPosition) {
	                position = 0;
	            }
        	}
        }
    }

    private Map<DensiteSession, Scroll> scrolls;

    private final Thread thread;

    private DensiteScroller() {
        scrolls = new HashMap<DensiteSession, Scroll>();
        thread = new Thread(this, "DensiteGUIScrollerThread");
        thread.start();
    }

    public void scrollAdd(DensiteSession session, String string, byte line) {
        synchronized (scrolls) {
            scrolls.put(session, new Scroll(session, string, line));
        }
        // Wakes the scroller thread if it is waiting because the map was empty.
        synchronized (thread) {
            try {
                thread.notify();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void scrollRemove(DensiteSession session) {
        synchronized (scrolls) {
            scrolls.remove(session);
        }
        synchronized (thread) {
            try {
                thread.notify();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    @Override
    public void run() {
        while (thread != null) {
            // Updates run under the map lock, so scrollAdd and scrollRemove block until the
            // current round of sends ends.
            synchronized (scrolls) {
                for (Scroll s : scrolls.values()) {
                    s.update();
                }
            }
            try {
                if (scrolls.size() > 0) {
                    Thread.sleep(SCROLL_TIME_INTERVAL_MS);
                } else {
                    synchronized (thread) {
                        // The emptiness check is repeated under the same lock that scrollAdd holds
                        // to notify, so a scroll added after the first check is either seen here
                        // or its notify reaches the thread already waiting.
                        if (scrolls.isEmpty()) {
                            thread.wait();
                        }
                    }
                }
            } catch (InterruptedException ex) {
            }
        }
    }

}
