/*
 * Models the monitor wall as switchable equipment: every channel in the channel DAO becomes an
 * input keyed by its UUID, and each monitor position becomes an output keyed "OUT.n". Connections
 * made through the equipment API or the MBean's connect both end in OutputImpl.setChannel. That
 * method records the chosen channel in a shared MonitorWallRouterStatusTableBean, refreshes the
 * output's destination mapping from the "KX Router" level, schedules a save of the status bean and
 * sends a crosspoint notification. On construction, each output reads back its saved channel from
 * that bean, so connections survive restarts.
 */
package com.briberia.adapters.agent.router.monitorwall;

import com.briberia.commons.management.MBeanUtils;
import com.briberia.commons.timer.DebouncingTimer;
import com.briberia.icontrol.routers.common.LogicalRouter;
import com.briberia.icontrol.routers.common.service.LogicalLevelImpl;
import com.briberia.icontrol.routers.common.service.RouterManager;
import com.briberia.icontrol.system.Input;
import com.briberia.icontrol.system.Output;
import com.briberia.icontrol.system.config.EquipmentData;
import com.briberia.icontrol.system.impl.AbstractEquipment;
import com.briberia.icontrol.system.impl.AbstractInput;
import com.briberia.icontrol.system.impl.AbstractOutput;
import com.briberia.monako.dao.AlreadyExistException;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.dao.constraints.DataConstraintException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.channel.ChannelBean;
import com.briberia.monako.data.bean.router.MonitorWallRouterStatusTableBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import javax.management.NotificationBroadcasterSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a very simple equipment with many inputs and few outputs.<br/>
 * The inputs correspond to the various channels and can be added and removed at will.<br/>
 * The outputs correspond to the destinations on the monitor.<br/>
 * <br/>
 * This equipment emits notifications for each connection made on the monitor wall. Those notifications are output on the
 * MBean MonitorWallEquipmentMBean.<br/>
 */
public class MonitorWallEquipment extends AbstractEquipment {

    private static final Log log = LogFactory.getLog(MonitorWallEquipment.class);

    public static final String UUID = "MonitorWallEquipment";

    /**
     * Keyed by channel UUID, which is also each ChannelInput's ID, so getInput(uuid) finds the
     * input directly.
     */
    private final Map<String, ChannelInput> inputs = new HashMap<String, ChannelInput>(96);

    /**
     * Keyed by getOutputID(n), so setSize can find outputs by their number.
     */
    private final Map<String, OutputImpl> outputs = new HashMap<String, OutputImpl>(96);

    private final NotificationHandler mbean;

    /**
     * Shared by all outputs; each output owns one OutputStatus entry in it, looked up by the
     * output ID.
     */
    private MonitorWallRouterStatusTableBean statusBean;

    private final DebouncingTimer configSaver;

    /**
     * 
     * Constructor.
     * 
     * @param nbOutputs
     *            The number of outputs on the monitor wall managed by this router.
     */
    public MonitorWallEquipment(int nbOutputs) {
        super(UUID);

        mbean = new NotificationHandler();

        // Try to retrieve the status of the router in the database. This contains the
        // channel-to-output connections.
        BeanDAO<MonitorWallRouterStatusTableBean> routerStatusDAO = (BeanDAO<MonitorWallRouterStatusTableBean>) DAOManager.getFactory()
                .getBeanDAO(BeanClassEnum.MONITOR_WALL_ROUTER_STATUS_TABLE_BEAN);
        // The status row is stored under the fixed key "MonitorWallRouterStatusTableBean". If it
        // is missing, a fresh bean is created and persisted. If create fails, the error is only
        // logged and the equipment still runs on the in-memory bean.
        try {
            statusBean = routerStatusDAO.retrieve("MonitorWallRouterStatusTableBean");
        } catch (NotFoundException e) {
            statusBean = new MonitorWallRouterStatusTableBean();
            try {
                routerStatusDAO.create(statusBean);
            } catch (AlreadyExistException e1) {
                log.error("Error creating MonitorWallRouterStatusTableBean",e1);
            } catch (DataConstraintException e1) {
                log.error("Error creating MonitorWallRouterStatusTableBean",e1);
            }
        }

        // Add all channels found in the data base.
        BeanDAO<ChannelBean> dao = (BeanDAO<ChannelBean>) DAOManager.getFactory().getBeanDAO(BeanClassEnum.CHANNEL);
        List<ChannelBean> channels = dao.getAllBeans();
        // Inputs must exist before the outputs are built below, because each OutputImpl
        // constructor looks up its saved channel through getInput.
        for (ChannelBean channel : channels) {
            addChannel(channel);
        }

        // Add all monitors as outputs for the router.
        for (int no = 0; no < nbOutputs; no++) {
            OutputImpl out = new OutputImpl(no, statusBean);
            outputs.put(out.getID(), out);
        }
        
        // saveConfig is only reached through this timer's task; setChannel calls delayExecution
        // instead of saving directly, and 2000 is the timer's delay argument.
        configSaver = new DebouncingTimer(new TimerTask() {
            @Override
            public void run() {
                saveConfig();
            }
        }, 2000);
        
        try {
            // Any MBean already registered under the same name is removed first, so a new instance
            // takes over the name instead of failing to register.
            if (MBeanUtils.isRegistered(MonitorWallEquipmentMBean.MBEAN_NAME)) {
                MBeanUtils.unregisterMBean(MonitorWallEquipmentMBean.MBEAN_NAME);
            }
            MBeanUtils.registerMBean(mbean, MonitorWallEquipmentMBean.MBEAN_NAME, MonitorWallEquipmentMBean.class);
        } catch (Exception e) {
            log.fatal("Could not register MonitorWallEquipmentMBean", e);
        }

        // Enabled only after inputs, outputs, the saver and the MBean are all in place.
        setEnabled(true);
    }

    public void dispose() {
        try {
            if (MBeanUtils.isRegistered(MonitorWallEquipmentMBean.MBEAN_NAME)) {
                MBeanUtils.unregisterMBean(MonitorWallEquipmentMBean.MBEAN_NAME);
            }
        } catch (Exception e) {
            log.error("Could not unregister MonitorWallEquipmentMBean", e);
        }
    }

    /**
     * Outputs are numbered 0 to size-1. Going from 4 to 2 removes OUT.2 and OUT.3. Going from 2 to
     * 4 adds OUT.2 and OUT.3, which pick up any status already stored for those IDs.
     */
    public void setSize(int nbOutput) {
        if (outputs.size() == nbOutput) {
            return;
        }

        // If we are shrinking the router, we will delete the output at the end of
        // the list.
        if (nbOutput < outputs.size()) {
            // Captured before the loop because outputs.size() drops with each removal.
            int currentSize = outputs.size();
            for (int no = nbOutput; no < currentSize; no++) {
                outputs.remove(getOutputID(no));
            }
        }

        // If we are enlarging, then we just need to add new outputs.
        else {
            for (int no = outputs.size(); no < nbOutput; no++) {
                OutputImpl out = new OutputImpl(no, statusBean);
                outputs.put(out.getID(), out);
            }
        }
    }

    public void addChannel(ChannelBean channel) {
        String channelUUID = channel.getUUID();
        // A channel UUID that is already present is ignored, so the existing ChannelInput object
        // stays in place.
        if (!inputs.containsKey(channelUUID)) {
            inputs.put(channelUUID, new ChannelInput(channel));
        }
    }

    /**
     * The channel must already have been added; only the input's friendly name is refreshed.
     */
    public void updateChannel(ChannelBean channel) {
        inputs.get(channel.getUUID()).update(channel);
    }

    public void removeChannel(String channelUUID) {
        inputs.remove(channelUUID);
    }

    public void clearChannels() {
        inputs.clear();
    }

    /**
     * The DAO is fetched on each save. Update failures are logged and not retried, so the stored
     * status keeps its previous content until the next successful save.
     */
    private void saveConfig() {
        BeanDAO<MonitorWallRouterStatusTableBean> routerStatusDAO = (BeanDAO<MonitorWallRouterStatusTableBean>) DAOManager.getFactory()
        .getBeanDAO(BeanClassEnum.MONITOR_WALL_ROUTER_STATUS_TABLE_BEAN);
        try{
            routerStatusDAO.update(statusBean);
        }catch(Exception e){
            log.error("Could not save the MonitorWallRouterStatusTableBean", e);
        }
    }

    private class ChannelInput extends AbstractInput {

        private String friendlyName;

        public ChannelInput(ChannelBean channel) {
            // The input ID is the channel UUID, which is what the status bean stores as the input
            // ID.
            super(MonitorWallEquipment.this, channel.getUUID());
            setLabel("");
            update(channel);
            setInternalPort(true);
        }

        private void update(ChannelBean channel) {
            // For example, path "News" and friendly name "Cam1" give "News/Cam1".
            friendlyName = channel.getPath() + "/" + channel.getFriendlyName();
        }

        @Override
        public String getFriendlyName() {
            return friendlyName;
        }
    }

    /**
     * For example, output 3 has ID "OUT.3". The constructor, OutputImpl and setSize all build IDs
     * here, so the map keys agree.
     */
    private static String getOutputID(int outputNo) {
        return "OUT." + outputNo;
    }

    private class OutputImpl extends AbstractOutput {

        private final MonitorWallRouterStatusTableBean.OutputStatus outputStatus;

        private ChannelInput connectedChannel;

        public OutputImpl(int outputNo, MonitorWallRouterStatusTableBean bean) {
            super(MonitorWallEquipment.this, getOutputID(outputNo));
            setLabel("");

            // An existing status entry for this output ID is reused. Otherwise a new one is added
            // to the shared bean, so it is written on the next save.
            MonitorWallRouterStatusTableBean.OutputStatus os = bean.getOutputStatus(getID());
            if (os != null) {
                this.outputStatus = os;
            } else {
                this.outputStatus = new MonitorWallRouterStatusTableBean.OutputStatus(getID());
                bean.addOutputStatus(this.outputStatus);
            }
            
            String inputID = this.outputStatus.getInputID();
            // Restores the saved connection. If that channel is no longer an input, getInput
            // yields null and the output starts unconnected.
            if ( inputID != null) {
                this.connectedChannel = (ChannelInput)MonitorWallEquipment.this.getInput( inputID );
                propagateSourceChangedEvent();
            }
        }

        @Override
        public boolean isAutoUpdateOutput() {
            return false;
        }

        public Input getConnectedChannel() {
            return connectedChannel;
        }

        public void setChannel(ChannelInput channel) {
            // Compares by reference, so reconnecting the same channel changes nothing and sends no
            // notification. A null channel disconnects the output.
            if (this.connectedChannel == channel) {
                return;
            }

            this.connectedChannel = channel;
            if (channel != null)
                outputStatus.setInputID(channel.getID());
            else
                outputStatus.setInputID(null);

            updateMonitorWallDestinationId();
            
            // Schedules the save only after the status and destination ID have been updated, so
            // the save writes both.
            configSaver.delayExecution();

            // Sends the status's input ID, which is null on disconnect, so listeners see the
            // disconnection too.
            mbean.notifyCrosspointChange(outputStatus.getInputID(), getID());
            propagateSourceChangedEvent();
        }

        @Override
        public String getFriendlyName() {
            return "Monitor Destination";
        }

        public void updateMonitorWallDestinationId() {
            try {
                log.debug("Update monitorWallDestinationId for outputNo=" + getID());
                // The destination number comes from level 0 of the logical router "KX Router". If
                // the router or level is missing, or the lookup throws, the error is logged and
                // the previous destination ID is kept.
                LogicalRouter kxRouter = RouterManager.getInstance().getLogicalRouter("KX Router");
                if (kxRouter != null) {
                    LogicalLevelImpl kxLevel = (LogicalLevelImpl) kxRouter.getLevel(0);
                    if (kxLevel != null) {
                        int monitorWallDestinationId = kxLevel.getPDestMapping(this);
                        log.debug("monitorWallDestinationId=" + monitorWallDestinationId);
                        outputStatus.setMonitorWallDestinationID(monitorWallDestinationId);
                    } else {
                        log.error("KX level not found.");
                    }
                } else {
                    log.error("KX Router not found.");
                }
            } catch (Exception e) {
                log.error("Unable to set the monitorWallDestinationId.", e);
            }
        }
    }

    private class NotificationHandler extends NotificationBroadcasterSupport implements MonitorWallEquipmentMBean {

        public NotificationHandler() {
        }

        public void notifyCrosspointChange(String channelUUID, String destinationID) {
            sendNotification(new ChannelAssignmentNotification(MBEAN_NAME, channelUUID, destinationID));
        }

        /**
         * A null channelUUID disconnects the destination. An unknown destination, or a non-null
         * UUID with no matching input, only logs a warning and leaves the connection unchanged.
         */
        public void connect(String channelUUID, String destinationID) {
            OutputImpl output = (OutputImpl) MonitorWallEquipment.this.getOutput(destinationID);

            if (output == null) {
                log.warn("Received request to connect channel '" + channelUUID + "' to destination '" + destinationID
                        + "' but the destination could not be found.");
                return;
            }

            ChannelInput channel = null;
            if (channelUUID != null) {
                channel = (ChannelInput) MonitorWallEquipment.this.getInput(channelUUID);
                if (channel == null) {
                    log.warn("Received request to connect channel '" + channelUUID + "' to destination '" + destinationID
                            + "' but the channel could not be found.");
                    return;
                }
            }

            output.setChannel(channel);
        }

        public void poke() {
        }

        /**
         * Returns the ID of the connected input, which is its channel UUID, or null if the
         * destination is unknown or unconnected.
         */
        public String getChannelUUID(String destinationID) {
            OutputImpl output = (OutputImpl) MonitorWallEquipment.this.getOutput(destinationID);
            if (output == null) {
                log.warn("Received request for channel @ destination '" + destinationID + "' but the destination could not be found.");
                return null;
            }
            Input input= output.getConnectedChannel();
            if( output.getConnectedChannel() != null ) {
                return input.getID();
            } else {
                return null;
            }
        }
    }

    public void connect(Input input, Output output) {
        ((OutputImpl) output).setChannel((ChannelInput) input);
    }

    /**
     * Pairs inputs and outputs by index, so outs must be at least as long as ins. Each pair goes
     * through setChannel separately, giving one save request and one notification per changed
     * output.
     */
    public void connect(Input[] ins, Output[] outs) {
        for (int x = 0; x < ins.length; x++) {
            connect(ins[x], outs[x]);
        }
    }

    /**
     * The command ID is not used.
     */
    public void connect(Input[] ins, Output[] outs, String commandID) {
        connect(ins, outs);
    }

    public Input getInputAtOutput(Output output) {
        return ((OutputImpl) output).getConnectedChannel();
    }

    /**
     * Compares the given input with each output's connected channel by equals, so input must be
     * non-null. The returned order follows the HashMap and is unspecified.
     */
    public Output[] getOutputsUsingInput(Input input) {
        List<Output> outs = new ArrayList<Output>(2);
        for (OutputImpl output : outputs.values()) {
            if (input.equals(output.getConnectedChannel())) {
                outs.add(output);
            }
        }

        return outs.toArray(new Output[outs.size()]);
    }

    public EquipmentData getEquipmentData() {
        return new MonitorWallEquipmentData(outputs.size());
    }

    public String getFriendlyName() {
        return "Monitor Wall";
    }

    public void lock(Output output, String commandID, Calendar time) {
    }

    public void lock(Output[] outs, String commandID, Calendar time) {
    }

    public void unlock(Output output) {
    }

    public void unlock(Output[] outs) {
    }

    /**
     * No routing restriction: every input is offered for any output, and getOutputsAcceptingInput
     * likewise returns every output.
     */
    public Input[] getInputsAssignableToOutput(Output output) {
        return getInputs();
    }

    public Input getInput(String id) {
        return inputs.get(id);
    }

    public Input[] getInputs() {
        return inputs.values().toArray(new Input[inputs.size()]);
    }

    public Output getOutput(String id) {
        return outputs.get(id);
    }

    public Output[] getOutputs() {
        return outputs.values().toArray(new Output[outputs.size()]);
    }

    public Output[] getOutputsAcceptingInput(Input input) {
        return getOutputs();
    }

}
