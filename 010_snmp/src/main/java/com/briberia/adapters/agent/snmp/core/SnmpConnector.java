/*
 * Receives SNMP datagrams on a UDP port bound to one local address, decodes each into an SnmpPDU
 * and hands it, with the raw packet, to a PduConsumer. Replies leave in two ways: raw packets
 * through transmit and PDUs through the SnmpSession in send. The constructor opens the session and
 * starts a receive thread, and that thread's run method creates both sockets and then loops until
 * stop clears the running flag. The sockets are therefore shared between the receive thread and
 * callers of transmit and stop, and outSocket exists only once run has passed its first step.
 */
package com.briberia.adapters.agent.snmp.core;

import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpMessage;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.UDPProtocolOptions;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public final class SnmpConnector implements Runnable
{
    private static final Logger log = Logger.getLogger(SnmpConnector.class);

    private PduConsumer consumer;

    private Thread udpReceiveThread;

    private DatagramSocket inSocket;
    private DatagramSocket outSocket;

    private int bufferSize;
    private int inputPort;
    private int outputPort;

    /**
     * Volatile because stop clears it from another thread while run reads it on every pass of the
     * loop.
     */
    private volatile boolean running = true;

    // InetAddress of the local network interface used for data packet
    // transport.
    private InetAddress frameAddress;

    /**
     * When true, the input socket is reopened on all local addresses before each receive and
     * closed right after it, so each open socket takes exactly one datagram.
     */
    private boolean loopback;

    private SnmpSession session;

    private SnmpAPI api;

    public SnmpConnector(int inputPort, int outputPort, InetAddress frameAddress, int bufSize, boolean loopback, PduConsumer consumer)
    {
        this.bufferSize = bufSize;
        this.inputPort = inputPort;
        this.outputPort = outputPort;
        this.frameAddress = frameAddress;
        this.loopback = loopback;
        this.consumer = consumer;

        // The session is bound to frameAddress through its protocol options, so PDUs passed to
        // send use the same local interface as the raw sockets.
        api = new SnmpAPI();
        session = new SnmpSession(api);

        UDPProtocolOptions o = new UDPProtocolOptions();
        String[] localAddresses = new String[]{frameAddress.getHostAddress()};
        o.setLocalAddresses(localAddresses);
        session.setProtocolOptions(o);
        try
        {
            session.open();
        }
        catch (SnmpException e)
        {
            log.error("cannot get snmp session", e);
            throw new UndeclaredThrowableException(e);
        }

        // Started only after the session has opened, so a failed open throws before any thread
        // exists; the sockets are still being created when the constructor returns.
        udpReceiveThread = new Thread(this, "SNMP Receive Thread");
        udpReceiveThread.start();
    }

    public void transmit(DatagramPacket msg)
    {
        assert msg != null;
        try
        {
            if (log.isDebugEnabled())
                log.debug("transmitting to "+msg.getAddress());
            // outSocket is assigned in run on the receive thread, so a call that arrives before
            // run has created it fails inside this try; every send error is only logged and never
            // reaches the caller.
            outSocket.send(msg);
        }
        catch (Exception se)
        {
            log.error("transmit - port number " + outputPort, se);
        }
    }

    public void stop()
    {
        // The flag is cleared before cleanUp closes the sockets, so the IOException that the
        // closed inSocket raises in run is dropped rather than logged as an error.
        running = false;
        // The interrupt wakes the one-second retry pause in loopback mode; a thread blocked in
        // receive is released by cleanUp closing the socket instead.
        udpReceiveThread.interrupt();
        cleanUp();
        session.close();
        api.close();
    }



    public void run()
	{
        try
        {
            // A failure here throws out of run and ends the receive thread before any packet is
            // read.
            outSocket = new DatagramSocket(outputPort, frameAddress);
        }
        catch (SocketException e)
        {
            log.error("cannot create socket on outputPort: "+outputPort, e);
            throw new UndeclaredThrowableException(e);
        }
        try
        {
            inSocket = new DatagramSocket(inputPort, frameAddress);
        }
        catch (IOException e)
        {
            log.error("cannot create socket on inputPort: "+inputPort, e);
            throw new UndeclaredThrowableException(e);
        }

        while(running)
        {
            try
            {
                ByteBuffer buf = ByteBuffer.allocate(bufferSize);
                // A datagram longer than bufferSize is truncated to bufferSize bytes by receive.
                DatagramPacket inPacket = new DatagramPacket(buf.array(), bufferSize);
                if (loopback)
                {
                    try
                    {
                        // In loopback mode inSocket is null after each received packet, so a new
                        // socket is bound to inputPort on all local addresses; a bind failure is
                        // logged and retried after a one-second pause.
                        if (inSocket == null)
                            inSocket = new DatagramSocket(inputPort);
                    }
                    catch (IOException e)
                    {
                        log.error("cannot create socket on inputPort: "+inputPort, e);
                        try
                        {
                            // pause before the next attempt; stop() interrupts the pause
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException ie)
                        {
                        }
                        continue;
                    }
                }
                // Block until a datagram packet is received from UDP.
                inSocket.receive(inPacket);
              try
              {
                  if (loopback)
                  {
                      // Closing after one packet frees the port until the next pass of the loop
                      // reopens it.
                      inSocket.close();
                      inSocket = null;
                  }
              }
              catch (Exception e)
              {
                  log.error("run", e);
              }

              // Copies only the received bytes, so a 90-byte datagram read into a 1500-byte buffer
              // gives SnmpMessage a 90-byte array.
              byte[] buffer = new byte[inPacket.getLength()];
              buf.get(buffer, inPacket.getOffset(), inPacket.getLength());

              if (log.isDebugEnabled())
                  log.debug("run - Received from "+inPacket.getAddress()+" at port "+inPacket.getPort());

                SnmpMessage message = new SnmpMessage(buffer);
                SnmpPDU pdu = message.getPDU();
                pdu.decode();
                consumer.process(inPacket, pdu);

            }
            catch (IOException ioe)
            {
                // Once stop has run, the exception comes from the closed socket and is ignored.
                if (running)
                    log.error("run", ioe);
            }
            catch (Exception e)
            {
                // Failures from decoding or from the consumer are logged, and the loop carries on
                // with the next datagram.
                log.error("run", e);
            }
            catch (Error e)
            {
                log.error("run", e);
            }
        }
        cleanUp();
    }

    /**
     * Called both from stop and at the end of run, so it can run twice; a socket that was never
     * created only produces a warning.
     */
    private void cleanUp()
    {
        if (inSocket != null)
        {
            inSocket.close();
        }
        else
            log.warn("stopTransport - inSocket is null; ignored closure");

        if (outSocket != null)
        {
            outSocket.close();
        }
        else
            log.warn("stopTransport - outSocket is null; ignored closure");

    }

    /**
     * PDUs sent here go through the session opened in the constructor, not through outSocket.
     */
    public void send(SnmpPDU respPdu) throws SnmpException
    {
        session.send(respPdu);
    }

    public int getOutputPort()
    {
        return outputPort;
    }
}
