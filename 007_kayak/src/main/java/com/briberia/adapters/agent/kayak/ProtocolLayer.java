/*
 * Keeps a link to a switcher alive through a small state machine over an asynchronous exchange
 * layer, and mirrors crosspoint, tally and input-name data in a shared DataCache. Unless
 * emulateSwitcher is set, construction starts a handshaking thread. That thread probes with NOPs
 * every 2 s while IDLE, moves to CONNECTED on success, and then provision() requests automatic
 * updates, marks PROVISIONED and starts a heartbeat thread that sends a NOP every 5 s. Incoming
 * commands arrive through commandReceived and are applied to the cache only while CONNECTED or
 * PROVISIONED. The volatile state is shared by all threads, and nothing written through
 * setStateUnlessShutdown can leave SHUTDOWN.
 */
package com.briberia.adapters.agent.kayak;

import com.briberia.adapters.agent.kayak.common.AsynchronousExchangeListener;
import com.briberia.adapters.agent.kayak.common.NackException;
import com.briberia.adapters.agent.kayak.common.SwitcherAgentException;
import com.briberia.adapters.agent.kayak.common.WaitTimeoutException;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProtocolLayer implements AsynchronousExchangeListener
{
    private static final Log logger = LogFactory.getLog(ProtocolLayer.class);

    private static final int RENEW_PROVISIONING_DELAY = 60 * 1000;
    /**
     * Pause in milliseconds between handshake attempts, 2000 ms.
     */
    private static final int HANDSHAKING_DELAY = 2 * 1000;
    /**
     * Interval in milliseconds between heartbeat NOPs, 5000 ms.
     */
    private static final int HEARTBEAT_DELAY = 5 * 1000;

    /**
     * Read only in the constructor, so it must be set before a layer is created for it to keep the
     * handshaking thread from starting.
     */
    public static boolean emulateSwitcher = false;

    /**
     * Volatile so the worker threads see each change without locking; the writes in
     * setStateUnlessShutdown, stop and HandshakingThread all hold this object's lock, so they
     * never interleave.
     */
    private volatile ProtocolState state = ProtocolState.IDLE;

    private AsynchronousExchangeLayer asyncExchange;

    private DataCache dataCache;

    private Thread provisioningThread;
    private Thread handshakeThread;
    private Thread heartBeatThread;

    public ProtocolLayer(DataCache dataCache, AsynchronousExchangeLayer asyncExchange)
    {
        this.dataCache = dataCache;
        this.asyncExchange = asyncExchange;
        // Registered before the handshake starts, so commands that arrive once it runs already
        // reach commandReceived.
        this.asyncExchange.addListener(this);

        if (!emulateSwitcher) {
            startHandshaking();
        }

        logger.info("Created ProtocolLayer");
    }

    private void startHandshaking()
    {
        // Only one handshake runs at a time, so a heartbeat failure, a provisioning failure or an
        // init request arriving during a handshake does nothing.
        if (handshakeThread == null || !handshakeThread.isAlive()) {
            // Dropping to IDLE ends the heartbeat and provisioning loops, which run only while
            // CONNECTED or PROVISIONED. The notifyAll calls below wake them from their waits so
            // they see the change now rather than after up to 5 s, or never in the case of the
            // untimed provisioning wait.
            setStateUnlessShutdown(ProtocolState.IDLE);

            if (heartBeatThread != null) {
                synchronized (heartBeatThread) {
                    heartBeatThread.notifyAll();
                }
            }

            if (provisioningThread != null) {
                synchronized (provisioningThread) {
                    provisioningThread.notifyAll();
                }
            }

            handshakeThread = new HandshakingThread("Kayak Handshaking thread");
            handshakeThread.start();
        }
    }

    /**
     * Sets SHUTDOWN and wakes all three threads. Every loop needs IDLE, CONNECTED or PROVISIONED,
     * so each thread ends after its current step. The threads are not joined, so a send already in
     * progress still completes.
     */
    public void stop()
    {
        synchronized (this) {
            state = ProtocolState.SHUTDOWN;
        }

        if (heartBeatThread != null) {
            synchronized (heartBeatThread) {
                heartBeatThread.notifyAll();
            }
        }

        if (provisioningThread != null) {
            synchronized (provisioningThread) {
                provisioningThread.notifyAll();
            }
        }

        if (handshakeThread != null) {
            synchronized (handshakeThread) {
                handshakeThread.notifyAll();
            }
        }
    }

    private void startHeartbeat()
    {
        if (heartBeatThread == null || !heartBeatThread.isAlive()) {
            heartBeatThread = new HeartBeatThread("Kayak Heartbeat thread");
            heartBeatThread.start();
        }
    }

    private void startProvisining()
    {
        if (provisioningThread == null || !provisioningThread.isAlive()) {
            provisioningThread = new ProvisioningThread("Kayak Provisioning thread");
            provisioningThread.start();
        }
    }

    public ProtocolState getState()
    {
        return state;
    }

    /**
     * Synchronized with the block in stop(), so the check and the write cannot be split by a
     * shutdown. Returns false and leaves the state unchanged once SHUTDOWN is set, so no worker
     * can revive a stopped layer.
     */
    private synchronized boolean setStateUnlessShutdown(ProtocolState next)
    {
        if (state == ProtocolState.SHUTDOWN) {
            return false;
        }
        state = next;
        return true;
    }

    /**
     * Exceptions are logged and not thrown back to the exchange layer. The whole array is treated
     * as one command.
     */
    public void commandReceived(int[] command)
    {
        try {
            handleCommand(command, command.length);
        } catch (Exception ex) {
            logger.warn("Unable to process command", ex);
        }
    }

    private void handleCommand(int[] cmd, int size)
            throws Exception
    {
        int msgType = Packet.getMsgTypeWithOutSTX(cmd, size);

        logger.debug("handleCommand (" + MessageType.getEnum(msgType).getName() +
                ") received (" + msgType + ")");

        // Commands received while IDLE or SHUTDOWN are only logged, so the cache changes only
        // while the link is up.
        if (state == ProtocolState.CONNECTED || state == ProtocolState.PROVISIONED) {
            switch (msgType) {
                // A block holds several commands, and handleBlock feeds each one back through this
                // method.
                case 2 :
                    handleBlock(cmd, size);
                    break;
                // An init request from the switcher restarts the handshake.
                case 1 :
                    handleInitRequest(cmd, size);
                    break;
                case 258 :
                    handleCrossPointReport(cmd, size);
                    break;
                case 514 :
                    handleInputNameResponse(cmd, size);
                    break;
                case 770 :
                    handleTallyOutResponse(cmd, size);
                    break;
                case 3 :
                    handleError(cmd, size);
                    break;
                case 5 :
                    handleVersionResponse(cmd, size);
                    break;
                default:
                    logger.debug("Received unhandled message type: (" + MessageType.getEnum(msgType).getName() +
                            ") received (" + Integer.toHexString(msgType) + ")");
                    break;
            }
        }
    }

    private void handleError(int[] cmd, int size)
            throws SwitcherAgentException
    {
        int[] errorNo = new int[1];
        String errorMsg = Packet.parseError(cmd, size, errorNo);

        logger.warn("received error message from switcher: " + errorMsg + " (" + errorNo[0] + ")");
    }

    private void handleVersionResponse(int[] cmd, int size)
            throws SwitcherAgentException
    {
        int[] majorVersion = new int[1];
        int[] minorVersion = new int[1];

        Packet.parseVersionResponse(cmd, size, majorVersion, minorVersion);

        logger.info("received ACOS protocol version number that is: " + majorVersion[0] + " : " + minorVersion[0]);
    }

    private void handleTallyOutUpdateRequest(int[] cmd, int size)
            throws SwitcherAgentException, InterruptedException, IOException, WaitTimeoutException, NackException
    {
        int[] tallySystem = new int[1];
        int[] tallyColor = new int[1];

        Packet.parseTallyOutUpdateRequest(cmd, tallySystem, tallyColor);

        int[] msg = Packet.constructTallyOutResponse(tallySystem[0],
                    tallyColor[0],
                    dataCache.constructTallyOutFormat(tallySystem[0], tallyColor[0]),
                    true);

        asyncExchange.sendCommand(msg);
    }

    private void handleInputNameUpdateRequest(int[] cmd, int size)
            throws Exception
    {
        boolean[] isLong = new boolean[1];

        Packet.parseInputNameUpdateRequest(cmd, isLong);

        for (int i = 0; i < 256; i++) {
            String sourceName;
            if (isLong[0]) {
                sourceName = dataCache.getSourceLongName(i);

            } else {
                sourceName = dataCache.getSourceShortName(i);
            }

            int[] msg = Packet.constructInputNameResponse(i, sourceName, isLong[0], true);

            asyncExchange.sendCommand(msg);
        }
    }

    private void handleCrosspointStatusUpdateRequest(int[] cmd, int size)
            throws Exception
    {
        int[] level = new int[1];
        int[] destination = new int[1];

        Packet.parseCrosspointStatusUpdateRequest(cmd, level, destination);

        int source = dataCache.getCrosspoint(level[0], destination[0]);

        int[] msg = Packet.constructCrosspointStatusReport(level[0], destination[0], source, true);

        asyncExchange.sendCommand(msg);
    }

    private void handleBlock(int[] cmd, int size)
            throws Exception
    {
        // Each sub-command goes back through handleCommand, so the state check applies to each one
        // and a nested block recurses.
        List cmds = Packet.parseBlock(cmd);
        Iterator it = cmds.iterator();

        while (it.hasNext()) {
            int[] current = (int[]) it.next();

            handleCommand(current, current.length);
        }
    }

    private void handleCrossPointReport(int[] cmd, int size)
            throws SwitcherAgentException
    {
        int[] level = new int[1];
        int[] destination = new int[1];
        int[] source = new int[1];

        Packet.parseStatusCrossPointReport(cmd, size, level, destination, source);

        dataCache.setCrosspoint(level[0], destination[0], source[0]);
    }

    /**
     * Restarting drops the state to IDLE, which stops the heartbeat and provisioning, and the new
     * handshake provisions again. If a handshake is already running, nothing happens.
     */
    private void handleInitRequest(int[] msg, int size)
    {
        startHandshaking();
    }

    /**
     * Static and given the cache as a parameter, so it can be used without a ProtocolLayer
     * instance. The 64 data bytes of 8 bits each cover sources 0 to 511 for one tally system and
     * color, and every bit sets or clears its tally. An exception mid-loop is only logged, and the
     * tallies set before it stay set.
     */
    protected static void handleTallyOutResponse(int[] msg, int size, DataCache cache)
    {
        try {
            int[] tallySystem = new int[1];
            int[] color = new int[1];
            int[] data = new int[64];

            Packet.parseTallyOutResponse(msg, data, tallySystem, color);

            for (int byteIndex = 0; byteIndex < 64; byteIndex++) {
                for (int bitIndex = 0; bitIndex < 8; bitIndex++) {
                    cache.setTally(getSourceNumber(byteIndex, bitIndex), tallySystem[0], color[0],
                            getValue(data[byteIndex], bitIndex));
                }
            }

        } catch (Exception ex) {
            logger.error("Unable to set tallies", ex);
        }
    }

    private void handleTallyOutResponse(int[] msg, int size)
    {
        handleTallyOutResponse(msg, size, dataCache);
    }

    /**
     * Bit index 0 is the most significant bit. For example, data 0x05 gives true for bitIndex 5
     * (mask 0x04) and bitIndex 7 (mask 0x01), and false for bitIndex 0 (mask 0x80).
     */
    protected static boolean getValue(int data, int bitIndex)
    {
        return (data & (1 << (7 - bitIndex))) != 0;
    }

    /**
     * Same bit order as getValue and DataCache.constructTallyOutFormat: bitIndex k of byte b is
     * source b * 8 + k. For example, byteIndex 2 and bitIndex 5 test mask 0x04 and give source 21.
     */
    protected static int getSourceNumber(int byteIndex, int bitIndex)
    {
        return byteIndex * 8 + bitIndex;
    }

    /**
     * The parsed map goes from input number to name, and the single isLongName flag decides
     * whether every entry goes to the long-name or the short-name table. A parse error is logged
     * and leaves the cache untouched.
     */
    private void handleInputNameResponse(int[] cmd, int size)
    {
        try {
            boolean[] isLongName = new boolean[1];

            Map responses = Packet.parseInputNameResponse(cmd, isLongName);
            Set keySet = responses.keySet();
            Iterator<Integer> it = keySet.iterator();

            while (it.hasNext()) {
                Integer inputNumber = it.next();
                String inputName = (String) responses.get(inputNumber);

                if (isLongName[0]) {
                    dataCache.setSourceLongName(inputNumber.intValue(), inputName);
                } else {
                    dataCache.setSourceShortName(inputNumber.intValue(), inputName);
                }
            }

        } catch (SwitcherAgentException ex) {
            logger.warn("unable to parse input name response ex=" + ex);
        }
    }

    /**
     * Runs while CONNECTED or PROVISIONED. A failed NOP drops the state to IDLE and starts a
     * handshake. If that handshake gets back to CONNECTED before the loop checks again, this same
     * thread keeps running, and startHeartbeat will not create a second one.
     */
    public class HeartBeatThread extends Thread
    {
        public HeartBeatThread(String name)
        {
            super(name);
        }

        public void run()
        {
            try {
                logger.info("Starting HeartBeatThread (" + state.getName() + ")");
                while (state == ProtocolState.CONNECTED || state == ProtocolState.PROVISIONED) {
                    try {
                        logger.debug("Sending NOP...");
                        asyncExchange.sendCommand(Packet.constructNop());

                    } catch (Exception ex) {
                        logger.warn("Unable to send command ex=" + ex);

                        setStateUnlessShutdown(ProtocolState.IDLE);
                        startHandshaking();
                    }

                    // Waits on its own monitor so that notifyAll from stop or startHandshaking can
                    // cut the 5 s pause short.
                    synchronized (this) {
                        wait(HEARTBEAT_DELAY);
                    }
                }
                logger.info("Stopping HeartBeatThread (" + state.getName() + ")");
            } catch (InterruptedException ex) {
                logger.error("Unable to sleep for " + HEARTBEAT_DELAY + " seconds ex=" + ex);
            }
            return;
        }
    }

    /**
     * Sends 15 requests, tally systems 0 to 4 times colors 0 to 2. The first failing send aborts
     * the rest, and the exception goes on to provision().
     */
    private void setAutomaticTallyOutUpdate(boolean state)
            throws WaitTimeoutException, SwitcherAgentException, IOException, NackException, InterruptedException
    {
        for (int tallySystem = 0; tallySystem <= 4; tallySystem++) {
            for (int color = 0; color <= 2; color++) {
                int[] msg = Packet.constructTallyOutUpdateRequest(tallySystem, color, state);

                asyncExchange.sendCommand(msg);
            }
        }
    }

    /**
     * Two requests that each cover inputs 0 to 255, long names first and then short names.
     */
    private void setAutomaticInputNameUpdate(boolean state)
            throws WaitTimeoutException, SwitcherAgentException, IOException, NackException, InterruptedException
    {
        int[] msg = Packet.constructInputNameUpdateRequest(0, 255, true, state);

        asyncExchange.sendCommand(msg);

        msg = Packet.constructInputNameUpdateRequest(0, 255, false, state);

        asyncExchange.sendCommand(msg);
    }

    /**
     * Sends 10 requests, levels 0 to 4 times destinations 0 to 1. A failure stops the remaining
     * ones.
     */
    private void setAutomaticCrossPointUpdate(boolean state)
            throws WaitTimeoutException, SwitcherAgentException, IOException, NackException, InterruptedException
    {
        for (int level = 0; level <= 4; level++) {
            for (int destination = 0; destination <= 1; destination++) {
                int[] msg = Packet.constructCrosspointStatusUpdateRequest(level, destination, state);

                asyncExchange.sendCommand(msg);
            }
        }
    }

    /**
     * Provisions, then waits with no timeout until notified. Each wake-up provisions again if the
     * link is still up. A failure restarts the handshake, and the IDLE state that follows ends
     * this loop.
     */
    public class ProvisioningThread extends Thread
    {
        public ProvisioningThread(String name)
        {
            super(name);
        }

        public void run()
        {
            logger.info("Starting ProvisioningThread (" + state.getName() + ")");

            while (state == ProtocolState.CONNECTED || state == ProtocolState.PROVISIONED) {
                try {
                    provision();

                    synchronized (this) {
                        wait();
                    }
                } catch (Exception ex) {
                    logger.warn("Failed to recv all tally and sourcenames. ex=" + ex);

                    startHandshaking();
                }
            }
            logger.info("Stopping ProvisioningThread (" + state.getName() + ")");
            return;
        }
    }

    /**
     * Any exception stops the sequence before PROVISIONED is set and before the heartbeat starts.
     * Setting PROVISIONED goes through setStateUnlessShutdown, so it has no effect after stop().
     */
    private void provision()
            throws WaitTimeoutException, SwitcherAgentException, IOException, NackException, InterruptedException
    {
        logger.debug("Sending tally update request");
        setAutomaticTallyOutUpdate(true);

        logger.debug("Sending input name update request");
        setAutomaticInputNameUpdate(true);

        logger.debug("Sending crosspoint update request");
        setAutomaticCrossPointUpdate(true);

        logger.info("service PROVISIONED");
        setStateUnlessShutdown(ProtocolState.PROVISIONED);

        startHeartbeat();
    }

    public class HandshakingThread extends Thread
    {
        public HandshakingThread(String name)
        {
            super(name);
        }

        /**
         * Retries every 2 s while IDLE. A successful NOP moves the state to CONNECTED, and a
         * successful provision() then leaves PROVISIONED, which ends the loop after one more
         * pause. A NOP that fails leaves IDLE in place for the next attempt.
         */
        public void run()
        {
            // Starts from IDLE whatever state the thread was started in, unless shut down.
            setStateUnlessShutdown(ProtocolState.IDLE);

            logger.info("Starting HandshakingThread (IDLE)");

            try {
                while (state == ProtocolState.IDLE) {

                    try {
                        logger.debug("Sending NOP");
                        asyncExchange.sendCommand(Packet.constructNop());

                        // Returns false only after stop(), so the thread quits without
                        // provisioning.
                        if (!setStateUnlessShutdown(ProtocolState.CONNECTED)) {
                            break;
                        }
                        logger.info("service CONNECTED");

                        provision();

                    } catch (IOException ex) {
                        logger.error("Unable to send data over serial bus ex=" + ex);
                    } catch (WaitTimeoutException ex) {
                        logger.debug("ACK timeout occured ex=" + ex);
                    } catch (NackException ex) {
                        logger.debug("NACK replied ex=" + ex);
                    } catch (Exception ex) {
                        logger.warn("ex=" + ex);
                    }

                    // Locks the outer object, matching setStateUnlessShutdown and stop. A
                    // provision that failed after CONNECTED falls back to IDLE and retries, while
                    // PROVISIONED and SHUTDOWN are left as they are.
                    synchronized (ProtocolLayer.this) {
                        if (state == ProtocolState.CONNECTED) {
                            state = ProtocolState.IDLE;
                        }
                    }

                    // Waits on its own monitor, which stop() notifies, so a shutdown is seen
                    // without sitting out the full 2 s.
                    synchronized (this) {
                        wait(HANDSHAKING_DELAY);
                    }
                }

                logger.info("Stopping HandshakingThread (" + state.getName() + ")");
            } catch (InterruptedException ex) {
                logger.error("Unable to sleep for " + HANDSHAKING_DELAY + " seconds ex=" + ex);
            }
        }
    }

    /**
     * The cache is updated before sending, so it keeps the new value even if the send throws. No
     * state check is made, so this sends in any state.
     */
    public void sendCrosspointStatusReport(int level, int destination, int source)
            throws SwitcherAgentException, InterruptedException, IOException, WaitTimeoutException, NackException
    {
        dataCache.setCrosspoint(level, destination, source);

        int[] pkt = Packet.constructCrosspointStatusReport(level, destination, source, true);

        asyncExchange.sendCommand(pkt);
    }

    /**
     * Writes the name into the long or short table first, then sends it, with the same ordering as
     * sendCrosspointStatusReport.
     */
    public void sendInputNameResponse(int inputNumber, String inputName, boolean isLong)
            throws SwitcherAgentException, InterruptedException, IOException, WaitTimeoutException, NackException
    {
        if (isLong) {
            dataCache.setSourceLongName(inputNumber, inputName);
        } else {
            dataCache.setSourceShortName(inputNumber, inputName);
        }

        int[] pkt = Packet.constructInputNameResponse(inputNumber, inputName, isLong, true);

        asyncExchange.sendCommand(pkt);
    }

    /**
     * Sends the whole 64-byte bitmap for the tally system and color, built from the cache after
     * the update, not just the changed bit. For example, setting source 21 shows up as mask 0x04
     * in byte 2 of that bitmap.
     */
    public void sendTallyOutResponse(int sourceNumber, int tallySystem, int tallyColor, boolean state)
            throws SwitcherAgentException, InterruptedException, IOException, WaitTimeoutException, NackException
    {
        dataCache.setTally(sourceNumber, tallySystem, tallyColor, state);

        int[] tallyOutFormat = dataCache.constructTallyOutFormat(tallySystem, tallyColor);

        int[] pkt = Packet.constructTallyOutResponse(tallySystem, tallyColor, tallyOutFormat, true);

        asyncExchange.sendCommand(pkt);
    }
}
