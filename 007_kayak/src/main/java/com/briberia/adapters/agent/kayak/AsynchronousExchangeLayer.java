package com.briberia.adapters.agent.kayak;

import com.briberia.adapters.agent.kayak.common.AsynchronousExchangeListener;
import com.briberia.adapters.agent.kayak.common.LogHelper;
import com.briberia.adapters.agent.kayak.common.NackException;
import com.briberia.adapters.agent.kayak.common.SerialHandle;
import com.briberia.adapters.agent.kayak.common.SwitcherAgentException;
import com.briberia.adapters.agent.kayak.common.WaitTimeoutException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AsynchronousExchangeLayer  {
	private static final Log log = LogFactory.getLog(AsynchronousExchangeLayer.class);
	private static final int ACK_TIMEOUT_DELAY = 5000; //ms
	/**
	 * An ACK that arrives in the last 50 ms of the 5000 ms wait still counts as a timeout, because
	 * an elapsed time of 4950 ms or more is treated as expired.
	 */
	private static final int ACK_TIMEOUT_PRECISION = 50; //ms
	
	/**
	 * Holds one framed message, including its start byte, in 258 slots. A byte beyond that
	 * discards everything collected so far.
	 */
	private int[] buffer = new int[1+1+255+1];
	private int size = 0;
	private SerialHandle serialHandle;

	private List asynchronousDataListeners = new ArrayList();
	private boolean startOfMessageReceived = false;
	
	private Object waitingForAckSemaphore = new Object();

	private int sentMsgType = Packet.INVALID_COMMAND_ID; 
	private int rcvMsgType = Packet.INVALID_COMMAND_ID;

	public AsynchronousExchangeLayer(SerialHandle serialPort,
	        DataCache dataCache) {
		super();
		this.serialHandle = serialPort;
		
		log.info("Created AsynchronousExchangeLayer");
    }

	/**
	 * adds a listener
	 * @param listener listener to add
	 */
	public void addListener(AsynchronousExchangeListener listener) {
		asynchronousDataListeners.add(listener);
	}
	
	/**
	 * removes a listener (if not found, no problem)
	 * @param listener the listener to remove
	 */
	public void removeListener(AsynchronousExchangeListener listener) {
		asynchronousDataListeners.remove(listener);
	}
	
	/**
	 * gets the list of all listeners.
	 * @return the list of listeners. 
	 */
	public List getListeners() {
		return asynchronousDataListeners;
	}
	
	/**
	 * check if it is an ack to a sent msg, if yes, we will release the waiting semaphore
	 * @param iReceivedByte
	 * @return true if ack/nack and a msg was waiting for it
	 */
	private boolean checkIfAcknowledgeToSentMsg(int iReceivedByte) {
		// ACK (6) and NACK (21) bytes are acted on only while sendCommand has a message
		// outstanding. Otherwise they are dropped.
		boolean acknowledged = false;
		if (sentMsgType != Packet.INVALID_COMMAND_ID) {
			if ((iReceivedByte == Packet.ACK) || 
					(iReceivedByte == Packet.NACK)) {
				//notification since we received a ack/nack
				release(iReceivedByte);
				acknowledged = true;
			}
		}
		return acknowledged;
	}
	
	/**
     * check if we have a complete message
     * @param buffer buffer
     * @param size buffer size
     * @return true if complete
     */
    private boolean isCompleteMsg(int[] buffer, int size) {
    	boolean isComplete = false;
        try {
            int expectedDataSize = Packet.getExpectedSize(buffer, size);
            
            // A message is complete when it holds the expected data bytes plus three more. For
            // example, an expected size of 4 completes at 7 bytes. An exception from
            // getExpectedSize just means the message is not complete yet.
            if ((expectedDataSize+3)==size) {
                isComplete = true;
            }
        } catch (SwitcherAgentException ex) {
            //for now, ignore this
        }
        return isComplete;
    }
    
	/**
	 * processes raw data through the state machine
	 * @param iReceivedByte next byte received
	 */
    public void processRawData(int iReceivedByte) {
		log.debug("processRawData: 0x"+Integer.toHexString(iReceivedByte));
		
		// Outside a message, only the start byte (2) opens one. ACK and NACK bytes go to the
		// waiting sender, and any other byte is ignored.
		if (!startOfMessageReceived) {
			if (iReceivedByte == Packet.STX) {
				startOfMessageReceived = true;
			} else if (iReceivedByte == Packet.ACK) {
				//Got an ACK msg
				//send dispatch msg
				checkIfAcknowledgeToSentMsg(iReceivedByte);
					
			} else if (iReceivedByte == Packet.NACK) {
				//Got a NACK msg
				//send dispatch
				checkIfAcknowledgeToSentMsg(iReceivedByte);
			}
		}
		if (startOfMessageReceived) {
			if (size < buffer.length) {
				buffer[size++] = iReceivedByte;
			} else {
				log.warn("The data received is longer than the buffer size: "+buffer.length);
				//for now, just discard the whole thing. this is a rare error condition.
				size = 0;
				startOfMessageReceived = false;
				log.warn("clearing received buffer content");
			}
			
			if (isCompleteMsg(buffer, size)) {
				LogHelper.debug(log, "msg:", buffer, size);
				if (isAckOrNack(buffer, size)) {
					log.debug("received ACK or NACK: buf[0]="+buffer[0]);
					//received ACK's are handled in the checkIfAcknowledgeToSentMsg() method
				} else {
					if (Packet.validateChecksum(buffer, size)) {
						//send ack
						sendACK();
						//skip packet size
						int[] buffer_copy = new int[(size-1-1)];
						// Drops the first and last byte: a 7-byte message yields the 5 bytes at
						// indices 1 to 5. This is a fresh array, so listeners may keep it while
						// buffer is reused.
						System.arraycopy(buffer, 1, buffer_copy, 0, buffer_copy.length);
						// Parser state is reset before dispatch. A listener exception propagates
						// to the caller, and the parser is still ready for the next start byte.
						startOfMessageReceived = false;
						size = 0;
						// Listeners run on the thread feeding bytes, in the order they were added.
						for (int i=0;i<asynchronousDataListeners.size();i++) {
							AsynchronousExchangeListener listener = (AsynchronousExchangeListener) asynchronousDataListeners.get(i);
							listener.commandReceived(buffer_copy);
						}
					} else {
						//send nack
						dumpMsgWarn("invalid checksum! ",buffer, size);
						startOfMessageReceived = false;
						size = 0;
						sendNACK();
					}
				}
			}
		}
	}
    
    private boolean isAckOrNack(int[] buffer, int size) {
    	if ((buffer[0] == Packet.ACK) ||
    			(buffer[0] == Packet.NACK)) {
    		return true;
    	}
    	return false;
    }
	/**
	 * Sends an ACK aknowledge
	 */
	private void sendACK() {
		try {
			sendOverSerialBus(Packet.constructAck());
			log.debug("ACK sent");
		} catch (IOException ex) {
			log.warn("unable to send ACK", ex);
		}
	}
	
	/**
	 * Sends a NACK
	 */
	private void sendNACK() {
		try {
			sendOverSerialBus(Packet.constructNack());
			log.debug("NACK sent");
		} catch (IOException ex) {
			log.warn("unable to send NACK", ex);
		}
	}
	
	/**
	 * sends a command over the serial bus. command will be sent (synchronous) then 
	 * an acknowledgement will be waited for. If an ACK is not received in time, an Exception
	 * is thrown.
	 * @param completeCommand message
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws WaitTimeoutException
	 * @throws NackException 
	 */
	public void sendCommand(int[] completeCommand) throws IOException,
            InterruptedException, WaitTimeoutException, NackException {
    	// sentMsgType is set and the message sent while holding the lock. So release() on the
    	// reading thread cannot notify before wait() has started and given up the lock.
    	synchronized (waitingForAckSemaphore) {
            sentMsgType = Packet.getMsgType(completeCommand, completeCommand.length);
    		sendOverSerialBus (completeCommand);
        	
    		//now wait.
            long timeBefore = System.currentTimeMillis();
            // wait() returns silently on timeout, so only the elapsed time tells a timeout from a
            // notify.
            waitingForAckSemaphore.wait(ACK_TIMEOUT_DELAY);
            long timeAfter = System.currentTimeMillis();
            try {
                checkForTimeout(timeBefore, timeAfter);
            } catch (WaitTimeoutException ex) {
				dumpMsg("sendCommand timeout data", completeCommand,completeCommand.length);
				throw ex;
            }
            //We got a NACK from the switcher
            if (rcvMsgType == Packet.NACK) {
                rcvMsgType = Packet.INVALID_COMMAND_ID;
				log.warn("Received a NACK from switcher!");
				throw new NackException();
			}
    	}
	}
	
	/**
	 * dump message as hex on warning channel
	 * @param header prepend this header
	 * @param completeCommand data
	 * @param length how many values to dump
	 */
	public static void dumpMsgWarn(String header, int[] completeCommand, int length) {
		StringBuffer buf = new StringBuffer();
		for (int i=0;i<length;i++) {
			buf.append(Integer.toHexString(completeCommand[i])+":");
		}
		log.warn(header+" - length= "+length+" >"+buf.toString());
	}
	
	/**
	 * dump message as hex to debug channel
	 * @param header prepend this header
	 * @param completeCommand data
	 * @param length how many values to dump
	 */
	public static void dumpMsg(String header, int[] completeCommand, int length) {
		StringBuffer buf = new StringBuffer();
		for (int i=0;i<length;i++) {
			buf.append(Integer.toHexString(completeCommand[i])+":");
		}
		log.debug(header+" - length= "+length+" >"+buf.toString());
	}
	
	/**
	 * checks if we timed out while waiting for an acknowledge
	 * @param timeBefore Time before wait
	 * @param timeAfter Time after wait
	 * @throws WaitTimeoutException If we timed out..
	 */
	private void checkForTimeout(long timeBefore, long timeAfter) throws WaitTimeoutException {
	    if (timeBefore <= timeAfter) {
	        // The threshold is 4950 ms: waking after 120 ms passes, while waking after 4960 ms
	        // throws. A timeout clears sentMsgType, so a late ACK is ignored.
	        if (((timeAfter - timeBefore) >= (ACK_TIMEOUT_DELAY - ACK_TIMEOUT_PRECISION))) {
	            sentMsgType = Packet.INVALID_COMMAND_ID;
	            throw new WaitTimeoutException("wait() timeout occured (TA="+timeAfter+") (TB="+timeBefore+")");
	        }
	    } else {
	        //Cycle detected
	        if ((Long.MAX_VALUE-timeBefore+timeAfter) >= (ACK_TIMEOUT_DELAY - ACK_TIMEOUT_PRECISION)) {
	            sentMsgType = Packet.INVALID_COMMAND_ID;
	            throw new WaitTimeoutException("wait() timeout occured (TA="+timeAfter+") (TB="+timeBefore+") (MAX-TB="+(Long.MAX_VALUE-timeBefore)+")");
	            
	        }
	    }
	}
	
		
	/**
	 * sends data over the serial bus
	 * @param buffer what to send
	 * @throws IOException something went wrong while trying to write
	 */
	private synchronized void sendOverSerialBus(int buffer[]) throws IOException {

		//write data without conversion: one byte at a time
		for (int i=0;i<buffer.length;i++) {
			// The method is synchronized on this object, so an ACK or NACK from the reading thread
			// and a command from a sending thread do not interleave their bytes.
			serialHandle.sendRawData(buffer[i]);
		}
		serialHandle.flushRawData();
	}
	
	/**
	 * release waiting for ack semaphore and set buffer to no content
	 * @param iReceivedByte contains info about what just came back
	 */
	private void release(int iReceivedByte) {
		synchronized (waitingForAckSemaphore) {
			// Any further ACK or NACK before the next command is ignored.
			sentMsgType = Packet.INVALID_COMMAND_ID;//we got the ACK, clear this
			rcvMsgType = iReceivedByte;
			//notify
			waitingForAckSemaphore.notifyAll();
		}
	}
    
}
