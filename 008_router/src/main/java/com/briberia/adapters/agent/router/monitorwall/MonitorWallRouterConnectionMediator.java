/*
 * Listens to channel DAO events and forwards each one to the channel table and the monitor wall,
 * which it finds in the system graph by their UUIDs. Each event repeats the lookup and checks the
 * class with instanceof, so an equipment that is absent or of another class is skipped. clean()
 * ends the listening and disposes of the wall.
 */
package com.briberia.adapters.agent.router.monitorwall;

import com.briberia.icontrol.system.Equipment;
import com.briberia.icontrol.system.SystemGraph;
import com.briberia.monako.dao.DAOListener;
import com.briberia.monako.dao.DAOListenerMediator;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.channel.ChannelBean;

/**
 * Keeps the channel table and the monitor wall of the system graph in step with the channels of the
 * database.
 */
public class MonitorWallRouterConnectionMediator implements DAOListener<ChannelBean> {

    private final SystemGraph systemGraph;

    private final DAOListenerMediator<ChannelBean> channels = new DAOListenerMediator<ChannelBean>(BeanClassEnum.CHANNEL);

    public MonitorWallRouterConnectionMediator(SystemGraph systemGraph) {
        this.systemGraph = systemGraph;
        // Registration happens in the constructor, so events can arrive as soon as the listener is
        // added.
        channels.addDAOListener(this, false);
    }

    public void clean() {
        channels.removeDAOListener(this);
        // The wall is looked up again here instead of being kept, so the one disposed is whatever
        // the graph holds at clean time.
        Equipment wall = systemGraph.getEquipment(MonitorWallEquipment.UUID);
        if (wall instanceof MonitorWallEquipment) {
            ((MonitorWallEquipment) wall).dispose();
        }
    }

    /**
     * A new channel goes to both equipments: the table so it can be mapped as a source, and the
     * wall.
     */
    public void beanAdded(ChannelBean channel) {
        Equipment table = systemGraph.getEquipment(ChannelTableEquipment.UUID);
        if (table instanceof ChannelTableEquipment) {
            ((ChannelTableEquipment) table).addChannel(channel);
        }
        Equipment wall = systemGraph.getEquipment(MonitorWallEquipment.UUID);
        if (wall instanceof MonitorWallEquipment) {
            ((MonitorWallEquipment) wall).addChannel(channel);
        }
    }

    /**
     * The table holds only the UUID of each channel, so an update has nothing to change there and
     * only the wall is told.
     */
    public void beanUpdated(ChannelBean channel) {
        Equipment wall = systemGraph.getEquipment(MonitorWallEquipment.UUID);
        if (wall instanceof MonitorWallEquipment) {
            ((MonitorWallEquipment) wall).addChannel(channel);
            ((MonitorWallEquipment) wall).updateChannel(channel);
        }
    }

    /**
     * The channel is dropped from the table and the wall alike, so neither keeps a stale input.
     */
    public void beanRemoved(String uuid) {
        Equipment table = systemGraph.getEquipment(ChannelTableEquipment.UUID);
        if (table instanceof ChannelTableEquipment) {
            ((ChannelTableEquipment) table).removeChannel(uuid);
        }
        Equipment wall = systemGraph.getEquipment(MonitorWallEquipment.UUID);
        if (wall instanceof MonitorWallEquipment) {
            ((MonitorWallEquipment) wall).removeChannel(uuid);
        }
    }

    /**
     * A whole-content change is ignored; only per-bean events reach the equipment.
     */
    public void daoContentChanged() {
    }
}
