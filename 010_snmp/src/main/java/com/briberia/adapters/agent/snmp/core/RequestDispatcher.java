/*
 * Answers SNMP requests by mapping each requested OID to a registry handler. process first checks
 * the community string, using "public" when no configuration value exists, and records the sender
 * in a thread-local. It then builds a Response PDU addressed back to the sender and fills each
 * binding: GetNext and GetBulk look up the next OID first, while Get and Set go straight to
 * dispatch. Finally it paces the send and hands the reply to the connector. dispatch resolves an
 * OID to its mapping and handler, then reads or writes the value.
 */
package com.briberia.adapters.agent.snmp.core;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpNull;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.UDPProtocolOptions;
import com.briberia.adapters.agent.snmp.daq.DAQDataCache;
import com.briberia.adapters.agent.snmp.daq.DAQDataCacheManager;
import com.briberia.adapters.agent.snmp.oidmapper.OidMapperManager;
import com.briberia.adapters.agent.snmp.oidmapper.OidMapperRegistry;
import com.briberia.adapters.agent.snmp.oidmapper.OidToMonakoMapping;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class RequestDispatcher implements PduConsumer
{
    private static final Logger log = Logger.getLogger(RequestDispatcher.class);
    private OidMapperRegistry oidRegistry;
    private SnmpConnector connector;
    /**
     * Stays null if getInstance throws in the constructor, in which case process checks against
     * "public".
     */
    private SnmpConfigurationManager config;
    private DAQDataCache daqDataCache;

    /**
     * Holds the sender of the packet being processed on this thread, so handlers reached through
     * dispatch can read it with getSourceInetAddress. It is never cleared and keeps the last
     * sender on that thread.
     */
    private static final ThreadLocal<InetAddress>sourceAddress = new ThreadLocal<InetAddress>();

    public RequestDispatcher()
    {
        oidRegistry = OidMapperManager.getInstance();
        daqDataCache = DAQDataCacheManager.getInstance();
        try
        {
            config = SnmpConfigurationManager.getInstance();
        }
        catch (Exception e)
        {
            log.error("RequestDispatcher: ", e);
        }
    }
    public SnmpVar dispatch(SnmpOID oid, SnmpVar value, byte command) throws SnmpException
    {
        // Looks up the mapping for the dotted OID string.
        OidToMonakoMapping mapping = oidRegistry.getMappingFromOid(oid.toString(), null);
        if (mapping == null)
        {
            if (log.isDebugEnabled())
            {
                log.debug("dispatch - no mapping for " + oid);
            }
            // -127 (0x81): noSuchInstance
            return new SnmpNull((byte) -127);
        }

        // The handler is found by the tag stored in the mapping. A missing one is a configuration
        // error, which the Get/Set loop in process reports as genErr for that binding.
        KxOidRequestHandler handler = oidRegistry.getHandler(mapping.getHandler());
        if (handler == null)
        {
            log.error("no handler for " + mapping);
            throw new SnmpException("no handler");
        }
        if (log.isDebugEnabled())
        {
            log.debug("dispatch - found " + handler.getTag() + " for " + mapping.getUri());
        }
        switch (command)
        {
        case -96: // GetRequest
            // A Get returns the handler's value, and a Set returns null after the handler stores
            // the value.
            return handler.getValue(mapping, oid);
        case -93: // SetRequest
            handler.setValue(mapping, oid, value);
            return null;
        default:
            // GetNext and other commands are rejected here, so process resolves the next OID
            // itself and calls this with GetRequest.
            throw new SnmpException("unknown operation: " + command);
        }
    }


    // PDU Consumer
    // - - - - - - -

    /**
     * {@inheritDoc}
     */
    public void process(DatagramPacket inPacket, SnmpPDU pdu) throws SnmpException
    {
        try
        {
            // validate community
            String community = "public";
            if (config != null && config.getCommunity() != null)
            {
                community = config.getCommunity();
            }
            // A wrong community drops the packet with no reply.
            if (!pdu.getCommunity().equals(community))
            {
                if (log.isDebugEnabled())
                {
                    log.debug("invalid comunity received. Packet ignored: " + pdu.getCommunity());
                }
                return;
            }

            // remember IP address of incoming packet
            sourceAddress.set(inPacket.getAddress());

            // determine command
            Vector varBinds = pdu.getVariableBindings();
            // Any other command, such as a trap or a response, gets no reply.
            byte command = pdu.getCommand();
            // GetRequest, GetNextRequest, GetBulkRequest, SetRequest
            if (command == -96 || command == -95
                    || command == -91 || command == -93)
            {

                // initialize response PDU
                // -----------------------

                SnmpPDU respPdu = new SnmpPDU();

                UDPProtocolOptions opt = new UDPProtocolOptions();
                // The reply goes back to the sender's own address and port.
                opt.setRemoteHost(inPacket.getAddress().getHostAddress());
                opt.setRemotePort(inPacket.getPort());


                // The reply's local port is taken from the connector that SnmpAgentManager holds.
                int outputPort = SnmpAgentManager.getInstance().getConnector().getOutputPort();
                opt.setLocalPort(outputPort);

                respPdu.setProtocolOptions(opt);
                respPdu.setVersion(pdu.getVersion());
                respPdu.setCommunity(pdu.getCommunity());

                // -94 (0xA2): Response
                respPdu.setCommand((byte) -94);
                // The request id is copied so the manager can match the reply to its request.
                respPdu.setReqid(pdu.getReqid());

                // populate PDU
                // ------------

                // dispatch according to request type

                daqDataCache.setBatchHint(varBinds.size());
                    // For GetNext, and GetBulk with one repetition, each binding's OID is replaced
                    // by the next OID in registry order. A failed lookup leaves a null value and
                    // sets no error status.
                    if (command == -95 || command == -91) {

                        int i = 0;
                        for(Iterator iter = varBinds.iterator(); iter.hasNext(); ) {
                            SnmpVarBind varBind = (SnmpVarBind) iter.next();
                            String oidS = oidRegistry.getNextOid(varBind.getObjectID().toString());

                            SnmpVar value = null;
                            if (oidS == null) {
                                log.debug("END OF MIB !!");
                                // -126 (0x82): endOfMibView
                                value = new SnmpNull((byte) -126);
                            } else {
                                SnmpOID nextOid = new SnmpOID(oidS);
                                // The request binding object is reused in the reply, with its OID
                                // rewritten so the reply names the OID that was actually read.
                                varBind.setObjectID(nextOid);
                                try {
                                    // The value is fetched with a GetRequest. Any exception is
                                    // logged at info level and leaves value null.
                                    value = dispatch(nextOid, null, (byte) -96);
                                } catch(Exception e) {                               
                                    log.info("cannot get value. null SNMP value will be returned.", e);
                                }
                            }
                            varBind.setVariable(value);
                            if (value == null) {
                                log.info("NULL VALUE !!");
                            }
                            respPdu.addVariableBinding(varBind);                            
                            i++;
                        }
                    } else {

                        // i is the zero-based position of the current binding.
                        int i = 0;
                        for(Iterator iter = varBinds.iterator(); iter.hasNext(); ) {
                            SnmpVarBind varBind = (SnmpVarBind) iter.next();

                            SnmpVar value = null;
                            try {
                                value = dispatch(varBind.getObjectID(),
                                                 varBind.getVariable(),
                                                 pdu.getCommand());
                            } catch(Exception e) {
                                // If the second of three bindings throws, i is 1, so the error
                                // index becomes 2 with genErr, and the other bindings keep their
                                // values.
                                value = new SnmpNull();
                                // Each failure overwrites the error index and status, so only the
                                // last failing binding is reported.
                                // error-index counts bindings from 1 (0 means none)
                                respPdu.setErrindex(i + 1);
                                // 5: genErr
                                respPdu.setErrstat(5);
                            }

                            varBind.setVariable(value);
                            respPdu.addVariableBinding(varBind);

                            i++;
                        }
                    }

                // send
                // ----
                paceControl();
                // The connector is looked up on first send and cached.
                getConnector().send(respPdu);
            }

        }
        catch (SnmpException e)
        {
            // Only SnmpException is caught here; it is logged and rethrown. Runtime exceptions
            // pass through unlogged.
            log.error("process: snmp execption", e);
            throw e;
        }
    }

    /**
     * Dont overload client ...
     */
    private long previousTime = 0L;
    /**
     * Send count within the current sampling window, which starts at previousTime. This state
     * belongs to each dispatcher instance.
     */
    private int sendCount = 0;

    private static final int TIME_SAMPLE = 500;
    private static final int MAX_PACE_HZ = 100;
    private static final int FIXED_DELAY_MS = 10;
    /**
     * The first call opens a window with a count of 1, and each call within 500 ms adds one. Once
     * the window exceeds 500 ms the rate is computed. For example, 60 sends over 550 ms gives 109
     * per second, which is above 100, so the call sleeps 10 ms and keeps the window. A later call
     * at 600 ms gives 100, which resets the count and the window.
     */
    private void paceControl()
    {
        if (previousTime == 0L)
        {
            previousTime = System.currentTimeMillis();
            sendCount = 1;
            return;
        }
        long delta = System.currentTimeMillis() - previousTime;
        if (delta > TIME_SAMPLE)
        {
            // Integer division, and delta is over 500 here, so it is never zero.
            int pace = sendCount * 1000 / (int) delta;
            if (pace > MAX_PACE_HZ)
            {
                try
                {
                    Thread.sleep(FIXED_DELAY_MS);
                }
                catch (InterruptedException e)
                {
                    // ignored
                }
            }
            else
            {
                previousTime = System.currentTimeMillis();
                sendCount = 0;
            }
        }
        else
        {
            sendCount++;
        }
    }


    private SnmpConnector getConnector()
    {
        if (connector == null)
        {
            connector = SnmpAgentManager.getInstance().getConnector();
        }
        return connector;
    }

    /**
     * Returns null on a thread that has never processed a packet.
     */
    public static InetAddress getSourceInetAddress()
    {
        return sourceAddress.get();
    }


}
