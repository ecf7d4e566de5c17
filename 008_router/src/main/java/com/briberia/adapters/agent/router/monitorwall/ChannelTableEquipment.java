/*
 * At construction, makes one input for each channel bean the channel DAO returns, keyed by channel
 * UUID. A LinkedHashMap keeps getInputs in load and then add order. Every read and change of that
 * map is synchronized on the equipment, so DAO event threads and graph readers do not interleave.
 */
package com.briberia.adapters.agent.router.monitorwall;

import java.util.LinkedHashMap;
import java.util.Map;

import com.briberia.icontrol.system.Input;
import com.briberia.icontrol.system.config.EquipmentData;
import com.briberia.icontrol.system.impl.AbstractEquipment;
import com.briberia.icontrol.system.impl.AbstractInput;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.channel.ChannelBean;

/**
 * The channels of the database as inputs of the system graph (input ID = channel UUID), so logical
 * router sources can be mapped onto channels. It has no outputs.
 */
public class ChannelTableEquipment extends AbstractEquipment {

    public static final String UUID = "ChannelTableEquipment";

    public static final String TYPE = "ChannelTable";

    private final Map<String, Input> inputs = new LinkedHashMap<String, Input>();

    public ChannelTableEquipment() {
        super(UUID);
        // The channels are read from the database in the constructor, so the DAO factory must be
        // ready before this equipment is created.
        BeanDAO<ChannelBean> dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.CHANNEL);
        for (ChannelBean channel : dao.getAllBeans()) {
            addChannel(channel);
        }
        setEnabled(true);
    }

    public synchronized void addChannel(ChannelBean channel) {
        // A channel that is already present keeps its first input object, so adding the same UUID
        // again creates no duplicate.
        if (!inputs.containsKey(channel.getUUID())) {
            inputs.put(channel.getUUID(), new AbstractInput(this, channel.getUUID()) {
            });
        }
    }

    public synchronized void removeChannel(String channelUUID) {
        inputs.remove(channelUUID);
    }

    public String getFriendlyName() {
        return "Channel Table";
    }

    public EquipmentData getEquipmentData() {
        return new EquipmentData(UUID, TYPE);
    }

    public synchronized Input getInput(String id) {
        return inputs.get(id);
    }

    public synchronized Input[] getInputs() {
        // Returns a new array, so callers can iterate it while channels are added or removed.
        return inputs.values().toArray(new Input[0]);
    }
}
