/*
 * Sends response lines back to one gateway client on a thread of its own. Callers queue strings
 * through sendResponse, and run takes them off the queue one at a time and writes each one as a
 * UTF-8 line on the socket's output stream. Once 1000 responses are pending, new ones are dropped
 * and counted. shutdown clears the thread's self-reference and interrupts it, which ends the loop
 * and closes both the queue and the writer.
 */
package com.briberia.adapters.gateway;

import com.briberia.adapters.gateway.util.MTQueue;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AcknowledgerThread extends Thread {

	private MTQueue                mResponseQueue               = null;
	private static final Log       log                          = LogFactory.getLog(AcknowledgerThread.class);
	protected PrintWriter          mSendSocket                  = null;
	private int                    mNumberOfCommandsDiscarded   = 0;
	/**
	 * Guards the loop: run continues only while this still refers to the running thread, so
	 * shutdown setting it to null ends the loop at its next check.
	 */
	private Thread                 mAcknowledgerThread          = this;

	public AcknowledgerThread(Socket iSocket) throws UnsupportedEncodingException, IOException {
		super("GatewayService AcknowledgerThread for " + iSocket.getRemoteSocketAddress().toString());
		mSendSocket = new PrintWriter(new OutputStreamWriter(iSocket.getOutputStream(), "UTF-8"), true);
		mResponseQueue = new MTQueue();
	}

	public void run() {
		// An InterruptedException or MTQueue.Closed from get also ends the loop, and both paths
		// reach the close calls below.
		while(mAcknowledgerThread == currentThread()) {
			try {
				mSendSocket.println(mResponseQueue.get());
				mSendSocket.flush();
			}
			catch (InterruptedException ie) {
				break;
			}
			catch (MTQueue.Closed mtqcex) {
				break;
			}
		}
		mResponseQueue.close();
		mSendSocket.close();
	}

	public void sendResponse(String iResponse) {
		if (log.isDebugEnabled())
			log.debug("response: " + iResponse);
		if (mResponseQueue.size() < 1000)
			mResponseQueue.send(iResponse);
		else
			mNumberOfCommandsDiscarded++;
		// A warning is logged once for every 1000 discarded responses, then the count resets so
		// the next warning needs another 1000.
		if (mNumberOfCommandsDiscarded == 1000) {
			if (log.isWarnEnabled())
				log.warn("The acknowledgment is no longer possible. The Third party application is not reading GatewayService responses. The actual gateway responses in the queue are obsolete!");
			mNumberOfCommandsDiscarded = 0;
		}
	}

	public void shutdown() {
		mAcknowledgerThread = null;
		interrupt();
	}

}
