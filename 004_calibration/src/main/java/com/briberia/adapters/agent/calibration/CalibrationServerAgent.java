package com.briberia.adapters.agent.calibration;

import com.briberia.adapters.agent.calibration.comm.CalibrationServer;
import com.briberia.adapters.agent.calibration.queue.CommandProcessorDataSink;
import com.briberia.adapters.agent.calibration.queue.ControlQueueItemComparator;
import com.briberia.adapters.agent.calibration.queue.PCodeComparator;
import com.briberia.adapters.agent.calibration.queue.PCodeDatabaseDataSink;
import com.briberia.adapters.agent.calibration.queue.PCodeSinkItem;
import com.briberia.adapters.agent.calibration.queue.ParamDatabaseDataSink;
import com.briberia.adapters.agent.calibration.queue.ParamQueueItem;
import com.briberia.adapters.agent.spi.AbstractAgent;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.MBeanConnector;
import com.briberia.commons.management.MBeanConnectorListener;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.commons.util.queue.TickQueue;
import com.briberia.commons.util.queue.TimerTickQueue;
import com.briberia.monako.command.PCode;
import com.briberia.monako.command.dictionary.UnknownOpcodeException;
import com.briberia.monako.command.spi.CommandExecutorException;
import com.briberia.monako.command.spi.CommandProcessor;
import com.briberia.monako.command.spi.CommandProcessorFactory;
import com.briberia.monako.command.spi.ParsingErrorException;
import com.briberia.monako.generic.calibration.CalibrationDispatcherMBean;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import javax.management.remote.JMXServiceURL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class handles the communication with executive command framework
 * and the calibration command and the calibration hub.
 *
 * @property.configuration
 *
 *      com.briberia.executive.machine.inetaddress   System property with the address the calibration server binds to
 *      DBsavePeriod                    period to wait before saving parameters in the database
 *      saveCardConfigDelay             delay to wait before updating the card configuration.
 */
public class CalibrationServerAgent extends AbstractAgent implements CalibrationMBean, MBeanConnectorListener<CalibrationDispatcherMBean> {

    private static final Log log = LogFactory.getLog(CalibrationServerAgent.class);

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static final CalibrationServerAgent INSTANCE = new CalibrationServerAgent();

    /** The server that receives calibration commands from tools */
    private CalibrationServer calibrationServer;
    /** The queue to queue pcode to be dispatched to the base band */
    private TickQueue pcodeQueue;

    private TickQueue pcodeDatabaseQueue;

    private TickQueue paramDatabaseQueue;

    /** The registration impl of the calibration hub */
    private CalibrationDispatcherMBean calibrationHub;

    /** Guards calibrationHub and signals when the hub appears */
    private Object hubLock = new Object();

    /** The mbean connector for the dispatcher */
    private MBeanConnector<CalibrationDispatcherMBean> connector;

    /** The command processor to execute commands */
    private CommandProcessor commandProcessor;

    private BackwardCompatibilityManager bcm;

    private CalibrationServerAgent(){
    }

    // ----------------------------------------------------------------------
    // Singleton Access and service hooks
    // ----------------------------------------------------------------------

    /**
     * CalibrationServerAgent singleton accessor 
     *
     * @return The unique instance of the CalibrationServerAgent class
     */
    public static CalibrationServerAgent getInstance() {
        return INSTANCE;
    }

    /* inherit javadoc */
    public void init(Map params) throws ServiceException {
        // All required settings are checked before the connector or any queue starts, so a missing
        // one leaves nothing running.
        String machineAddr = System.getProperty("com.briberia.executive.machine.inetaddress");

        if (machineAddr == null) {
            throw new ServiceException("No com.briberia.executive.machine.inetaddress defined");
        }

        // Get the period to wait between 2 db updates
        String savePeriodValue = (String)params.get("DBsavePeriod");
        if (savePeriodValue == null) {
            throw new ServiceException("A DBsavePeriod parameter must be defined to start the CalibrationAgent");
        }
        // Get the delay before updating the card configuration.
        String saveCardConfigDelayString = (String)params.get("saveCardConfigDelay");
        if (saveCardConfigDelayString == null) {
            throw new ServiceException("A saveCardConfigDelay parameter must be defined to start the CalibrationAgent");
        }
        // A non-numeric value throws NumberFormatException here rather than ServiceException; the
        // same applies to DBsavePeriod below.
        int saveCardConfigDelay = Integer.parseInt(saveCardConfigDelayString);

        // Get a mbean connector to the hub

        try {
            final JMXServiceURL url = getVroomURL();
            
            // The connector is created again after stop releases it; a repeated init without stop
            // reuses it along with its registered listener.
            if(connector == null) {
                connector = new MBeanConnector<CalibrationDispatcherMBean>(url, CalibrationDispatcherMBean.MBEAN_NAME, CalibrationDispatcherMBean.class);
                connector.start();

                connector.addMBeanConnectorListener(this);
            }
            
            
        }catch(IOException e) {
            throw new ServiceException("Cannot get the calibrationHub mbean.",e);
        }

        commandProcessor = CommandProcessorFactory.getCommandProcessor();
        // Create the main queue, in which all commands go to be executed
        long queuePeriod = 30L; // tick period of the execution queue
        // The execution queue ticks at a fixed period of 30 and orders pcodes with PCodeComparator
        // before handing them to the command processor.
        pcodeQueue = new TimerTickQueue(new PCodeComparator(), queuePeriod);
        pcodeQueue.addDataSink(new CommandProcessorDataSink(commandProcessor, saveCardConfigDelay));
        pcodeQueue.start();
        // Now the queues to put in the DB
        pcodeDatabaseQueue = new TimerTickQueue(new PCodeComparator(), Long.parseLong(savePeriodValue));
        pcodeDatabaseQueue.addDataSink(new PCodeDatabaseDataSink());
        pcodeDatabaseQueue.start();
        paramDatabaseQueue = new TimerTickQueue(new ControlQueueItemComparator(), Long.parseLong(savePeriodValue));
        paramDatabaseQueue.addDataSink(new ParamDatabaseDataSink());
        paramDatabaseQueue.start();
        bcm = BackwardCompatibilityManager.getInstance();

        // Start receiving calibration commands from the tools
        try {
            calibrationServer = new CalibrationServer(InetAddress.getByName(machineAddr), this);
            calibrationServer.start();
        }catch(UnknownHostException e) {
            throw new ServiceException("Cannot start CalibrationServer", e);
        }catch(IOException e) {
            throw new ServiceException("Cannot start CalibrationServer", e);
        }

        try {
            // A registration failure is only logged; the agent keeps serving calibration commands
            // without its MBean.
            MBeanUtils.registerMBean(this, MBEAN_NAME, CalibrationMBean.class);
        } catch (Exception e) {
            log.error("Cannot register the calibration MBean", e);
        }
    }

    /* inherit javadoc */
    @Override
    public void stop() {
        // calibrationServer is null if init failed before the server was created.
        if (calibrationServer != null)
            calibrationServer.stop();

        // The queues and the connector are null if init failed before they were created.
        if (pcodeQueue != null)
            pcodeQueue.stop();
        if (pcodeDatabaseQueue != null)
            pcodeDatabaseQueue.stop();
        if (paramDatabaseQueue != null)
            paramDatabaseQueue.stop();
        if (connector != null) {
            connector.abort();
            connector = null;
        }

        // Unregistering may fail, for example when registration failed in init; the error is
        // ignored so shutdown still completes.
        try {
            MBeanUtils.unregisterMBean(CalibrationMBean.MBEAN_NAME);
        }catch(Exception ex) {
            // Ignored
        }
        super.stop();
    }

    // ----------------------------------------------------------------------
    // Calibration service interface
    // ----------------------------------------------------------------------

    public void sendPCode(byte[] rawcommands) throws CommandExecutorException {
        try {
            // The whole buffer is parsed before anything is executed, so one bad opcode or parse
            // error drops the entire batch and nothing from it is sent.
            PCode[] commands = CalibrationUtil.getPcodesFromBinary(rawcommands);
            for (PCode command : commands) {
                sendPCode(command);
            }
        }catch(UnknownOpcodeException e) {
            log.error("Cannot send PCode", e);
        } catch (ParsingErrorException e) {
            log.error("Invalid pcode", e);
        }
    }

    /**
     * Synchronized on the agent, so direct execution is serialized with the calibration dispatch
     * methods.
     */
    public synchronized void sendPCode(PCode command) throws CommandExecutorException {
        if (log.isDebugEnabled()) {
            log.debug("Received request to send regular pcode " + command.toCommandLineString());
        }
        commandProcessor.execute(command);
    }

    /* inherit javadoc */
    public void dispatchCalibration(byte[] commands, String cardID, CalibrationMBean.CalibrationAction action) {
        try {
        // As with sendPCode, a parse error drops every pcode in the buffer. Each pcode is used
        // both as the command to run and as the original to save.
        PCode[] pcodes = CalibrationUtil.getPcodesFromBinary(commands);
            for (PCode pcode : pcodes) {
                dispatchCalibration(pcode, pcode, cardID, action);
            }
        }catch(UnknownOpcodeException e) {
            log.error("Cannot send PCode", e);
        } catch (ParsingErrorException e) {
            log.error("Invalid pcode", e);
        }
    }

    /**
     * Defaults to both saving and sending each pcode.
     */
    public void dispatchCalibration(byte[] commands, String cardID) {
        dispatchCalibration(commands, cardID, CalibrationMBean.CalibrationAction.SAVE_AND_SEND_PCODE);
    }

    /**
     * SEND_PCODE_ONLY only queues for execution, SAVE_PCODE_ONLY only queues originalCommand with
     * cardID for the database, and SAVE_AND_SEND_PCODE does both. Any other action does nothing.
     */
    public synchronized void dispatchCalibration(PCode command, PCode orignalCommand, String cardID, CalibrationMBean.CalibrationAction action) {
        if (log.isDebugEnabled()) {
            log.debug("Received request to send calibration pcode " + command.toCommandLineString());
        }
        // First, add the command to the queue so that it gets executed
        if (action.equals(CalibrationMBean.CalibrationAction.SEND_PCODE_ONLY) || action.equals(CalibrationMBean.CalibrationAction.SAVE_AND_SEND_PCODE))
                pcodeQueue.add(command);
        // Then push it in the DB
        if (action.equals(CalibrationMBean.CalibrationAction.SAVE_PCODE_ONLY) || action.equals(CalibrationMBean.CalibrationAction.SAVE_AND_SEND_PCODE))
                pcodeDatabaseQueue.add(new PCodeSinkItem(orignalCommand, cardID));
    }

    public synchronized void dispatchCalibration(PCode command, PCode orignalCommand, String cardID) {
        dispatchCalibration(command, orignalCommand, cardID, CalibrationMBean.CalibrationAction.SAVE_AND_SEND_PCODE);
    }

    /* inherit javadoc */
    public synchronized void dispatchCalibration(String uid, double value, String unit) {
        if (log.isDebugEnabled()) {
            log.debug("Received request to send calibration " + uid + " value='" + value + "'");
        }

        // Push the calibration value to the calibration hub
        synchronized(hubLock) {
            // Fetch the current proxy from the connector
            calibrationHub = connector.getMBean();

            // If no instance is found, wait about five seconds since the listener
            // should tell us if instances appears
            if(calibrationHub == null) {
                try {
                    // wait releases only hubLock, so mbeanFound can set calibrationHub and notify.
                    // The monitor on this stays held, so other synchronized calls on the agent
                    // block for up to about 5.1 seconds. An interrupt, a timeout or a spurious
                    // wakeup all fall through to the null check below.
                    hubLock.wait(5100);
                } catch (InterruptedException e) {
                    // Ignored
                }
            }

            // Whether or not a hub is found, the value is still queued for the parameter database
            // after this block.
            if(calibrationHub == null) {
                log.error("Could not find the CalibrationDispatcherMBean to dispatch memory calibration: " + uid);
            } else {
                try {
                    calibrationHub.dispatchCalibration(uid, value, unit);
                } catch (UndeclaredThrowableException e) {
                    log.error("An UndeclaredThrowableException occured during calibration dispatch: " + e.getMessage());
                    if (log.isDebugEnabled()) {
                        log.debug("", e);
                    }
                } catch (RuntimeException e) {
                    log.error("RuntimeException in dispatchCalibration: " + e.getMessage());
                    if (log.isDebugEnabled()) {
                        log.debug("", e);
                    }
                }
            }
        }
        // Queue the parameter for saving in the database
        paramDatabaseQueue.add(new ParamQueueItem(uid, value, unit));
    }

    /* inherit javadoc */
    public BackwardCompatibilityManager getBackwardCompatibilityManager() {
        return bcm;
    }

    /* inherit javadoc */
    public void poke() {

    }

    /**
     * Called by the connector when the dispatcher appears; notifyAll wakes any dispatchCalibration
     * waiting on hubLock.
     */
    public void mbeanFound(CalibrationDispatcherMBean mBean) {
        synchronized(hubLock) {
            calibrationHub = mBean;
            hubLock.notifyAll();
        }
    }

    /**
     * Every dispatch fetches the hub from the connector again, so this value is only a cache
     * between calls.
     */
    public void mbeanLost() {
        synchronized(hubLock) {
            this.calibrationHub = null;
        }
    }
}
