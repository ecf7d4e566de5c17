package com.briberia.adapters.agent.densite.core.session;

import com.briberia.adapters.agent.densite.DensiteAddress;
import com.briberia.adapters.agent.densite.exceptions.DensiteCardNotPresentException;
import com.briberia.adapters.agent.densite.exceptions.DensiteMessageNotHandledException;
import com.briberia.adapters.agent.densite.exceptions.UnknownOpcodeDensiteException;
import com.briberia.adapters.agent.densite.messages.DensiteMessage;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.adapters.agent.densite.packets.DensitePDU;
import com.briberia.commons.lang.HexaConverter;
import com.briberia.commons.util.MicroTimer;
import com.briberia.monako.resources.DensiteDeviceId;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Implementation of the Densite Card Session incaps serveur tcp/ip client communication.<br/> 
 * <p>An object of this class handle DENSITE specific behaviors like:
 * <ul>
 * <li>sending a get frame status command after any time out</li>
 * <li>Handling connection management between a densite cpu and a densite card</li>
 * <li>...</li>
 * </ul>
 * </p>
 */
public class DensiteCardSessionImpl implements DensiteCardSession {

    /** Logger */
    private static final Logger log = Logger.getLogger(DensiteCardSessionImpl.class);
    
    /** Command acknowledge time out */
    private static final int ACK_TIMEOUT = 5000;
    
    /** NACK param not received default value */
    private static final byte DEFAULT_NACK_CODE = (byte) 0xFF;
    
    private static final long COMMAND_RETRY_DELAY = 5500;

    private static final int COMMAND_MAX_RETRY_COUNT = 3;  
    /**
     * Number of bytes per device information in the FrameStatus2 message.
     */
    private static final int FRAME_STATUS2_DEVICE_INFO_BYTE_COUNT = 3;

    /**
     * Position of the first device information in the FrameStatus2 message.
     */
    private static final int FRAME_STATUS2_DEVICE_START_POSITION = 3;
    
    private final List<DensiteCardListener> listeners = new ArrayList<DensiteCardListener>();
    /** The parent DensiteCpuSession */
    private final DensiteCpuSession cpuSession;
    
    /** This session's Densite address */
    private final int densiteAddress;
    
    /** Aquired when waiting for an answer, released when the answer is received */
    private final Object sendLockObject = new Object();
        
    /** Scheduler used to confirm for device presence*/
    private final ScheduledExecutorService commandRetryScheduler = Executors.newScheduledThreadPool(1);
    
    /** Indicates whether the Densite card controlled is present or not */
    private volatile boolean cardPresent = false;
    
    /** Indicates whether the Densite cpu at the other end is connected */
    private volatile boolean cpuConnected = false;
    
    /** The controlled device id, obtained after a getDeviceId command */
    private volatile int deviceId = 0;
    
    /** Set to true while waiting for an ack or a nack from the other Densite peer */
    private volatile boolean waitingForAnswer = false;
    
    /** Indicates whether or not the command was received by the Densite peer */
    private volatile boolean answerReceived = false;
    
    /** Nack error code, set to 0xFF if no nack was received */
    private volatile byte nackCode = DEFAULT_NACK_CODE;
    
    /** Number of times the command has been send */
    private volatile int commandRetryCount = 0;
    
    /** Scheduler used to send command on a regulart basis */
    private volatile ScheduledFuture<?> commandRetry;
    
    /** Densite messages queuing until dispatch */
    private final LinkedBlockingQueue<DensitePDU> messages;
    
    /** Message dispatcher, forward densite messages to listeners on another thread than the TCP listener */
    private DensiteMessageDispatcher messageDispatcher;

    /**
     * @param cpuSession
     *      DensiteCpuSession handling the connection with this card
     * @param densiteAddress
     *      DENSITE addressing, this specifies which DENSITE card do we need to communicate to 
     *      (endpoint for Densite communication)
     */
    DensiteCardSessionImpl(DensiteCpuSession cpuSession, int densiteAddress) {
        // cpuSession and densiteAddress must be set before the dispatcher is created, because its
        // thread name uses toString.
        this.cpuSession = cpuSession;
        this.densiteAddress = densiteAddress;
        messages = new LinkedBlockingQueue<DensitePDU>();
        messageDispatcher = new DensiteMessageDispatcher(messages);
        messageDispatcher.start();
    }
    
    /**
     * {@inheritDoc DensiteCardSession#getInetAddress()}
     */
    public InetAddress getInetAddress() {
        return cpuSession.getInetAddress();
    }

    /** 
     * {@inheritDoc}
     */
    public int getDensiteAddress() {
        return densiteAddress;
    }

    /** 
     * {@inheritDoc}
     */
    public int getDeviceId() {
        return deviceId;
    }

    /** 
     * {@inheritDoc}
     */
    public void sendCommand(DensiteOpcode opcode) throws DensiteMessageNotHandledException, IOException, DensiteCardNotPresentException {
        sendCommand(opcode, null);
    }

    /** 
     * {@inheritDoc}
     */
    public void sendCommand(DensiteOpcode opcode, byte[] params) throws DensiteMessageNotHandledException, IOException, DensiteCardNotPresentException {
        
        // Checked outside the lock. A card that is absent at this point fails fast, without
        // sending anything.
        if (!cardPresent) {
            throw new DensiteCardNotPresentException("Unable to send command, the card in slot: "
                                                     + densiteAddress + " of frame with "
                                                     + cpuSession + " isn't present.");
        }
        
        // Only one command is outstanding at a time. The lock is taken before sending. An ACK or
        // NACK handled on the receive thread therefore blocks until wait() releases the lock, and
        // cannot be missed even if it arrives before the flags below are set.
        synchronized (sendLockObject) {
            // sending the message
            cpuSession.sendCommand(densiteAddress, opcode.getValue(), params);
            
            // setting the acknowledgement mecanism
            waitingForAnswer = true;
            // Reset for each command so that a result from an earlier command is never reused.
            answerReceived = false;
            nackCode = DEFAULT_NACK_CODE;
            
            // ACK mecanism            
            long endTime = (long)(MicroTimer.queryTimer() + ACK_TIMEOUT);
            try {
                long waitTime;
                // Loops to absorb spurious wakeups. Each pass recomputes the remaining time
                // against one deadline, ACK_TIMEOUT after the send.
                while(!answerReceived && (waitTime = (long)(endTime - MicroTimer.queryTimer())) > 0) {
                    // waiting until we receive the notification for an ack or a nack
                    if(log.isInfoEnabled()) {
                        log.info("sendCommand - Command [" + opcode + "] - Will wait " + waitTime + "ms for an answer.");
                    }
                    sendLockObject.wait(waitTime);
                }
            } catch (InterruptedException e) {
                log.warn("sendCommand - Command [" + opcode + "] - Waiting for an answer has been interrupted.", e);
            }
            
            // A timeout and an interruption both end here. The exception then carries the default
            // 0xFF code.
            if(!answerReceived) {
                String message = "The command " + opcode + " with params: " + HexaConverter.arrayToHexString(params) + " wasn't handled in time by the CPU.";
                throw new DensiteMessageNotHandledException(message, nackCode);
            }
            if(nackCode != DEFAULT_NACK_CODE) {
                String message = "The command " + opcode + " with params: " + HexaConverter.arrayToHexString(params) + " was NACKed by the CPU.";
                throw new DensiteMessageNotHandledException(message, nackCode);
            }
            if(log.isInfoEnabled()) {
                log.info("sendCommand - Command [" + opcode + "] successful.");
            }
        }
    }

    /** 
     * {@inheritDoc}
     */
    public void sendCommand(DensiteMessage message) throws DensiteMessageNotHandledException, IOException, DensiteCardNotPresentException {
        sendCommand(message.getOpcode(), message.getParams());
    }

    /** 
     * {@inheritDoc}
     */
    public void bindListener(DensiteCardListener listener) {
        synchronized(listeners) {
            // makes sure the listener isn't null and isn't already bound to the session
            if(listener == null || listeners.contains(listener)) {
                // Null or already-bound listeners are ignored.
                return;
            }
            // log the binding
            if (log.isDebugEnabled()) {
                log.debug("bindListener - adding DensiteCardListener: " + listener + " to " + this);
            }
            // add and notify the listener of the Cpu and Card status
            listeners.add(listener);
            listener.setDensiteCardSession(this);
            // A newly bound listener gets the current state at once. Syncing the CPU status here
            // can start the frame status poll.
            setCpuSessionConnected(cpuSession.isConnected());
            listener.handleCardPresence(cardPresent);
        }
    }

    /** 
     * {@inheritDoc}
     */
    public void unbindListener(DensiteCardListener listener) {
        if (listener == null) {
            return;
        }
        
        // log the unbinding
        if (log.isDebugEnabled()) {
            log.debug("unbindListener - removing DensiteCardListener: " + listener + " to " + this);
        }
        // remove the listener
        synchronized(listeners) {
            listeners.remove(listener);
            listener.setDensiteCardSession(null);
            // Removing the last listener closes this card's session on the CPU session.
            if(listeners.size() == 0) {
                // No more listeners to inform: close the session
                cpuSession.close(this);
            }
        }
    }

    /** 
     * {@inheritDoc}
     */
    public void handleConnectionStatus(boolean cpuConnected) {
        setCpuSessionConnected(cpuConnected);
    }

    /** 
     * {@inheritDoc}
     */
    public void handleMessageReceived(DensitePDU pdu) {
        if (log.isDebugEnabled()) {
            log.debug("handling densite PDU: " + pdu);
        }
        DensiteOpcode opcode = null;
        try {
            // filter ACKS, NACKS, FRAME_STATUS and DEV_ID receipt commands
            opcode = DensiteOpcode.getDensiteOpcode(DensiteDeviceId.GENERIC_DEV_ID, pdu.getOpcode());
            byte[] params;
            int deviceId;
            switch (opcode) {
            case ACK :
                // check if an answer was awaited by sendCommand, if so unlock it
                synchronized(sendLockObject) {
                    // An ACK that arrives while no command awaits an answer is dropped.
                    if(waitingForAnswer) {
                        answerReceived = true;
                        sendLockObject.notify();
                    }
                }
                // don't need to notify the ACK
                return;
            case NACK :
                // if an answer was awaited by sendCommand, unlock it
                params = pdu.getParams();
                // A NACK without its code byte is dropped, so a waiting sendCommand keeps waiting
                // until its timeout.
                if (!hasParams(params, 1)) {
                    log.warn("Malformed " + opcode + " message received: " + pdu);
                    return;
                }
                synchronized(sendLockObject) {
                    if(waitingForAnswer) {
                        answerReceived = true;
                        nackCode = params[0];
                        sendLockObject.notify();
                    }
                }
                // don't need to notify the NACK
                return;
            case DEV_ID : 
                // Device id is returned - the card is present, the densite addressing is right
                params = pdu.getParams();
                if (!hasParams(params, 2)) {
                    log.warn("Malformed " + opcode + " message received: " + pdu);
                    return;
                }
                // Any DEV_ID or frame status reply stops the current retry task.
                clearRetryTask();
                // The device id is a big-endian 16-bit value, and the masks undo byte sign
                // extension. E.g. params {0x01, 0x8F} give 0x0100 + 0x8F = 0x018F (399).
                deviceId = (params[0] << 8) & 0xff00;
                deviceId += params[1] & 0xff;
                setDeviceId(deviceId);
                // don't need to notify the DEV_ID
                return;
            case FRAME_STATUS :
                params = pdu.getParams();
                if (!hasParams(params, 1)) {
                    log.warn("Malformed " + opcode + " message received: " + pdu);
                    return;
                }
                //clear the scheduled retry task
                clearRetryTask();
                
                //update Frame and card Status
                if((params[0] & 0x08) == 0x08) {
                    //the frame does not work properly
                    log.warn("Densite-CPU: " + getInetAddress() + " isn't working properly.");
                    // Bit 0x08 of the first byte flags a faulty frame. Marking the CPU
                    // disconnected also clears card presence and the device id.
                    setCpuSessionConnected(false);                                      
                } else {                
                    // The CTRL address has no slot bit, so any healthy frame status marks it
                    // present. The PDU is also forwarded to its listeners.
                    if(densiteAddress == DensiteAddress.CTRL.getValue()) {
                        //the CTRL message is independant of the Frame Status
                        setCardPresent(true);
                        notifyDensiteCardListeners(pdu);
                        return;
                    }
                    
                    // The presence and ready words need 8 parameter bytes. A shorter PDU leaves
                    // the presence unchanged.
                    if (!hasParams(params, 8)) {
                        log.warn("Malformed " + opcode + " message received: " + pdu);
                        return;
                    }
                    
                    // Bytes 2-4 hold the presence bits and bytes 5-7 the ready bits, most
                    // significant byte first. The card counts as present only when both bits for
                    // this slot are set.
                    int presence = (params[2] << 16) & 0xFF0000;
                    presence += (params[3] << 8 ) & 0x00FF00;
                    presence += (params[4]      ) & 0x0000FF;
                    
                    int cardReady = (params[5] << 16) & 0xFF0000;
                    cardReady += (params[6] << 8 ) & 0x00FF00;
                    cardReady += (params[7]      ) & 0x0000FF;
                    
                    // Slot n maps to bit n-1, e.g. address 3 gives mask 0x04. Only addresses 1 to
                    // 24 fall inside the 24 bits read.
                    final int mask = 1 << (densiteAddress - 1);
                    
                    //if the device is present and ready for this slot, we consider it "connected"
                    if(((presence & mask) == mask) && ((cardReady & mask) == mask)) {
                        setCardPresent(true);
                    } else {                                                
                        setCardPresent(false);                  
                    } 
                }
                return;
            case FRAME_STATUS2 :
                params = pdu.getParams();
                if (!hasParams(params, 1)) {
                    log.warn("Malformed " + opcode + " message received: " + pdu);
                    return;
                }
                //clear the scheduled retry task
                clearRetryTask();

                //update Frame and card Status
                if((params[0] & 0x08) == 0x08) {
                    //the frame does not work properly
                    log.warn("Densite-CPU: " + getInetAddress() + " isn't working properly.");
                    setCpuSessionConnected(false);
                    // don't update the card status now if the CPU is broken 
                    return;
                }
                
                if(densiteAddress == DensiteAddress.CTRL.getValue()) {
                    //the CTRL message is independent of the Frame Status
                    setCardPresent(true);
                    notifyDensiteCardListeners(pdu);
                    return;
                }

                if (!hasParams(params, FRAME_STATUS2_DEVICE_START_POSITION)) {
                    log.warn("Malformed " + opcode + " message received: " + pdu);
                    return;
                }

                // params[2] is the device count. Each 3-byte entry, starting at index 3, holds the
                // Densite address at offset 1 and the status at offset 2. In the status, 0x01
                // means present and 0x02 ready. The i + 2 bound keeps reads inside a short PDU.
                int nbOfDevices = params[2] & 0xff;
                int deviceDensiteAddress;
                byte deviceStatus;
                for (int i = FRAME_STATUS2_DEVICE_START_POSITION; 
                     i < FRAME_STATUS2_DEVICE_START_POSITION + nbOfDevices * FRAME_STATUS2_DEVICE_INFO_BYTE_COUNT && i + 2 < params.length; 
                     i += FRAME_STATUS2_DEVICE_INFO_BYTE_COUNT) {
                    // extract the densite device address
                    deviceDensiteAddress = params[i+1] & 0xff;
                    // extract the device status
                    deviceStatus = params[i+2];
                    
                    // Only the entry for this address changes presence. If no entry matches,
                    // presence stays as it was.
                    if (densiteAddress == deviceDensiteAddress) {
                        // extract the card presence
                        boolean cardPresenceStatus = (deviceStatus & 0x01) == 0x01;
                        // extract the card status
                        boolean cardReadyStatus = (deviceStatus & 0x02) == 0x02;
                        
                        // if the card is both present and in an active state
                        if (cardPresenceStatus && cardReadyStatus) {
                            setCardPresent(true);
                        } else {
                            // The Densite device is either in an inactive state, 
                            // has a card missing or both
                            setCardPresent(false);
                        }
                        
                        return;
                    }
                }
                
                // if we got here, then we couldn't find the information on the 
                // particular Densite device in question.

                // do not change the presence status because we have no information 
                // on the requested device
                return;
            default:
                // all other cmds are notified
                notifyDensiteCardListeners(pdu);
            }
        } catch (UnknownOpcodeDensiteException e) {
            // notify all unknown cmd (response to a getVersion, for instance)
            log.debug("Unknown opcode");
            notifyDensiteCardListeners(pdu);
        }
    }

    /**
     * Checks that a PDU carries at least the given number of parameter bytes
     * @param params the PDU parameters
     * @param count the required number of bytes
     * @return true if enough bytes are present
     */
    private static boolean hasParams(byte[] params, int count) {
        return params != null && params.length >= count;
    }

    /**
     * cancels and removes the retry task created by getFrameStatus() & getDevID() methods
     */
    private void clearRetryTask() {
        if (commandRetry != null) {
            // cancel(false) lets a running attempt finish. Resetting the counter makes the next
            // poll start again at try 1.
            commandRetry.cancel(false);
            commandRetry = null;
            commandRetryCount = 0;
        }       
    }   
    
    /**
     * Updater of the cpu status
     * @param cpuConnected 
     *      true, if the cpu is connected
     *      false, otherwise
     */
    private void setCpuSessionConnected(boolean cpuConnected) {
        if(log.isDebugEnabled()) {
            log.debug("setCpuSessionConnected-" +  this.toString() + " oldCpuConnected: [" + this.cpuConnected + "] newCpuConnected: [" + cpuConnected +  "]");
        }
        // Only transitions act, so repeated status reports do not restart polling.
        if(this.cpuConnected == cpuConnected) {
            return;
        }
        
        this.cpuConnected = cpuConnected;
        
        if(cpuConnected) {
            // Connecting starts a poll that sends a frame status request at once and then every
            // COMMAND_RETRY_DELAY ms. After 3 sends, each further tick reports a communication
            // problem until a reply clears the task. Warnings appear from the third try onward.
            if(commandRetry == null) {
                Runnable commandTask = new Runnable() {
                    public void run() {
                        if (commandRetryCount < COMMAND_MAX_RETRY_COUNT) {
                            if (commandRetryCount > 1) {
                                log.warn(DensiteCardSessionImpl.this.toString() + "  FRAME_STATUS hasn't been received within " + COMMAND_RETRY_DELAY + "ms.  Sending getFrameStatus command.  Try: " + (commandRetryCount + 1));
                            }
                            commandRetryCount++;
                            sendGetFrameStatus();
                        } else {
                            cpuSession.notifyCommunicationProblem(DensiteCardSessionImpl.this);
                        }
                    }
                };
    
                commandRetry = commandRetryScheduler.scheduleAtFixedRate(commandTask, 0, COMMAND_RETRY_DELAY, TimeUnit.MILLISECONDS);
            }
        }else {
            // Losing the CPU also marks the card absent, which resets the device id to 0.
            clearRetryTask();
            setCardPresent(false);
        }
    }
    
    /**
     * presence of the controller card updater
     * @param cardPresent 
     *      true, if the card is present
     *      false, otherwise
     */
    private void setCardPresent(boolean cardPresent) {
        if(log.isDebugEnabled()) {
            log.debug("setCardPresent-" + this.toString() + " oldCardPresent: [" + this.cardPresent + "] newCardPresent: [" + cardPresent + "]");
        }
        if(this.cardPresent == cardPresent) {
            return;
        }
        
        this.cardPresent = cardPresent;
        
        if(cardPresent) {
            // commandRetry is shared with the frame status poll. The frame status handlers clear
            // it before marking the card present, which lets this DEV_ID poll start.
            if(commandRetry == null) {
                Runnable commandTask = new Runnable() {
                    public void run() {
                        if (commandRetryCount < COMMAND_MAX_RETRY_COUNT) {
                            if (commandRetryCount > 1) {
                                log.warn(DensiteCardSessionImpl.this.toString() + "  DEV_ID hasn't been received within " + COMMAND_RETRY_DELAY + "ms.  Sending getDevID command.  Try: " + (commandRetryCount + 1));
                            }
                            commandRetryCount++;
                            sendGetDevId();
                            // Unsolicited messages are requested again on every DEV_ID try.
                            requestUnsolicitedPackets();
                        } else {
                            cpuSession.notifyCommunicationProblem(DensiteCardSessionImpl.this);
                        }
                    }
                };
    
                // The 5500 ms period exceeds the 5000 ms ACK wait inside sendGetDevId, so each
                // attempt finishes waiting before the next one is due.
                commandRetry = commandRetryScheduler.scheduleAtFixedRate(commandTask, 0, COMMAND_RETRY_DELAY, TimeUnit.MILLISECONDS);
            }
        }else {
            // A device id of 0 stands for no card, so listeners are then told the card is absent.
            setDeviceId(0);
        }
    }
    
    /**
     * Sends a frame status request
     */
    private void sendGetFrameStatus() {
        try {
            log.debug("Requesting the FRAME_STATUS");
            // The frame status is always requested from the CTRL address. The command depends on
            // the CPU type: GET_FRAME_STATUS for ETH2, GET_FRAME_STATUS2 otherwise.
            if (DensiteDeviceId.valueOf(cpuSession.getCPUDeviceId()) == DensiteDeviceId.CPU_ETH2) {
                // send Get Frame Status command for an ETH2 based CPU
                cpuSession.sendCommand(DensiteAddress.CTRL.getValue(), DensiteOpcode.GET_FRAME_STATUS.getValue(), null);
            } else {                        
                // send Get Frame Status 2 command for any other based CPU
                cpuSession.sendCommand(DensiteAddress.CTRL.getValue(), DensiteOpcode.GET_FRAME_STATUS2.getValue(), null);
            }
        } catch (Exception e) {
            log.warn("Exception while getting DensiteCardSession.", e);
        }
    }
    
    /**
     * Device id updater
     * @param deviceId
     *      The new Device Id
     */
    private void setDeviceId(int deviceId) {
        if(log.isDebugEnabled()) {
            log.debug("setDeviceId-" + this.toString() + " oldDeviceId: [" + HexaConverter.toUnsignedHexaString(this.deviceId) + "] newDeviceId: [" + HexaConverter.toUnsignedHexaString(deviceId) + "]");
        }
        if(this.deviceId == deviceId) {
            return;
        }
        
        this.deviceId = deviceId;
        
        final boolean presentAndDeviceId;
        // Listeners see the card as present only once a non-zero device id is known, not when
        // cardPresent turns true.
        if(deviceId == 0) {
            presentAndDeviceId = false;
        } else {
            presentAndDeviceId = true;
        }
        
        // Listeners are told on a new thread, so the receive thread never waits for the listeners
        // lock held during dispatch.
        if(listeners.size() == 0) {
            return;
        }
       // if the card is present inform listener
       new Thread(new Runnable() {
            public void run() {
                synchronized(listeners) {
                    for (DensiteCardListener listener : listeners) {
                        listener.handleCardPresence(presentAndDeviceId);
                    }
                }
            }
       }, toString() + " CardPresenceThread").start();
    }   

    /**
     * Sends a getDevId command
     */
    private void sendGetDevId() {
        try {
            // Runs on the retry scheduler thread and can block there for up to ACK_TIMEOUT.
            // Failures are only logged, so the poll continues.
            sendCommand(DensiteOpcode.GET_DEV_ID, null);
        } catch (Exception e) {
            log.warn("Unable to retreive the Densite card DEV_ID.", e);
        }
    }   
    
    /**
     * Triggers the request for asynchronous messages
     */
    private void requestUnsolicitedPackets() { 
        cpuSession.enableUnsolicitedMessages(densiteAddress);
    }

    /**
     * Forward the Densite message to the listener using secondary thread so
     * listeners doesn't need to deal with synchronization and concurrency
     * @param pdu 
     */
    private void notifyDensiteCardListeners(DensitePDU pdu) {
        // PDUs are dropped while no listener is bound. The queue is unbounded, so put never blocks
        // on capacity.
        if (listeners.size() == 0) {
            return;
        }
        
        try {
            messages.put(pdu);
        } catch (InterruptedException e) {
            // mark messages as lost.
            log.error("Densite message lost: " + pdu, e);
        }
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return cpuSession.toString() + " slot number: " + densiteAddress;
    }

    /** 
     * {@inheritDoc}
     */
    public void clean() {
        // The field is cleared before the interrupt. The dispatcher loop exits once it is no
        // longer the current dispatcher, and the interrupt breaks a pending take().
        DensiteMessageDispatcher messageDispatcherTmp = messageDispatcher;
        messageDispatcher = null;
        messageDispatcherTmp.interrupt();
        commandRetryScheduler.shutdownNow();
    }
    
    private class DensiteMessageDispatcher extends Thread {
        
        private final LinkedBlockingQueue<DensitePDU> dispatcherMessageQueue;

        public DensiteMessageDispatcher(LinkedBlockingQueue<DensitePDU> messages) {
            dispatcherMessageQueue = messages;
            setName(DensiteCardSessionImpl.this.toString() + " Message Dispatcher");
        }
        
        @Override
        public void run() {
            try {
                // Listeners are called under the listeners lock, so bind and unbind wait until the
                // current PDU has been delivered.
                while(Thread.currentThread() == messageDispatcher) {
                    DensitePDU pdu = dispatcherMessageQueue.take();
                    synchronized(listeners) {
                        for (DensiteCardListener listener : listeners) {
                            listener.handleDensiteMessage(pdu);
                        }
                    }
                }
            } catch (InterruptedException e) {
                // Thread is stopping.  Gracefully die.
            }
        }
    }

}
