package com.briberia.adapters.agent.snmp.handlers;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.briberia.adapter.gsmservice.core.KxVirtualAlarmURIMapping;
import com.briberia.adapters.agent.snmp.core.VirtualAlarmBeanCache;
import com.briberia.adapters.agent.snmp.oidmapper.CustomMapping;
import com.briberia.adapters.agent.snmp.oidmapper.OidToMonakoMapping;
import com.briberia.adapters.gsm.client.spi.AlarmServiceInterfaceFactory;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.BeanURIEncoderManager;
import com.briberia.monako.data.bean.alarm.VirtualAlarmBean;

/**
 * A column of the virtual alarm table: the virtual alarm of the cell's row, and its alarm.
 */
public abstract class AbstractVirtualAlarmHandler extends AbstractHandler {

    /** The bean of the row (row n is bean n - 1 of the cache). */
    protected VirtualAlarmBean getBean(SnmpOID oid) throws SnmpException {
        VirtualAlarmBean bean = VirtualAlarmBeanCache.getInstance().getBeanAt(HandlerUtils.getTableRow(oid.toString()) - 1);
        if (bean == null) {
            throw new SnmpException("no virtual alarm at " + oid);
        }
        return bean;
    }

    /** The URI of the bean, as its alarm listeners are bound. */
    protected static String getBeanUri(VirtualAlarmBean bean) throws SnmpException {
        try {
            return BeanURIEncoderManager.getURIEncoder().getBeanURI(BeanClassEnum.VIRTUAL_ALARM, bean.getUUID()).toString();
        } catch (Exception e) {
            throw new SnmpException("no URI for " + bean.getUUID());
        }
    }

    /**
     * The alarm of the bean: the one a trap is about (the mapping's subject), else the current one
     * of the alarm service; null when there is none.
     */
    protected Alarm getAlarm(OidToMonakoMapping mapping, VirtualAlarmBean bean) throws SnmpException {
        if (mapping instanceof CustomMapping && ((CustomMapping) mapping).getSubject() instanceof Alarm) {
            return (Alarm) ((CustomMapping) mapping).getSubject();
        }
        try {
            return AlarmServiceInterfaceFactory.getService().getAlarm(getBeanUri(bean));
        } catch (Exception e) {
            throw new SnmpException("no alarm service: " + e);
        }
    }
}
