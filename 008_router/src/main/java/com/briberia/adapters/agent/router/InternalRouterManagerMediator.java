package com.briberia.adapters.agent.router;

import com.briberia.adapters.agent.routercard.driver.Crosspoint;
import com.briberia.adapters.agent.routercard.driver.Destination;
import com.briberia.adapters.agent.routercard.driver.InternalRouterManagerMBean;
import com.briberia.adapters.agent.routercard.equipment.KXORouterRuntimeEquipment;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.management.JmxConnectionManager;
import com.briberia.commons.management.MBeanUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The router card's side of the KX router: sets and reads the crosspoints of the router cards through
 * the internal router manager (009), over JMX at the machine address, port 8084.
 */
public class InternalRouterManagerMediator {

    private static final Log log = LogFactory.getLog(InternalRouterManagerMediator.class);

    private static final InternalRouterManagerMediator instance = new InternalRouterManagerMediator();

    public static InternalRouterManagerMediator getInstance() {
        return instance;
    }

    private InternalRouterManagerMBean getManager() throws Exception {
        String host = NativeInfo.getFrameIPAddress();
        return (InternalRouterManagerMBean) JmxConnectionManager.getInstance().getMBeanProxy(
                MBeanUtils.getURL(host, "8084").toString(), InternalRouterManagerMBean.MBEAN_NAME,
                InternalRouterManagerMBean.class, 5000);
    }

    public int getRouterCardSlotNumber(KXORouterRuntimeEquipment equipment) {
        return equipment.getSlot();
    }

    /** Leaves the router card's output without input; a failure is logged. */
    public void setDestinationFree(KXORouterRuntimeEquipment equipment, int outputNo) {
        setDestinationFree(getRouterCardSlotNumber(equipment), outputNo);
    }

    public void setDestinationFree(int routerCardSlot, int outputNo) {
        try {
            connect(-1, -1, routerCardSlot, outputNo);
        } catch (IllegalStateException e) {
            log.error("Cannot free output " + outputNo + " of the router card in slot " + routerCardSlot, e);
        }
    }

    /** Routes the input card's input (-1: none) to the router card's output, once the card confirms it. */
    public void connect(int inputCardSlot, int inputNo, int routerCardSlot, int outputNo) {
        try {
            getManager().connect(inputCardSlot, inputNo, routerCardSlot, outputNo);
        } catch (Exception e) {
            throw new IllegalStateException("Crosspoint " + inputCardSlot + "/" + inputNo + " -> " + routerCardSlot + "/"
                    + outputNo + " failed", e);
        }
    }

    /** {input card slot, input} at the router card's output, null for none or when unknown. */
    public int[] getSource(int routerCardSlot, int outputNo) {
        try {
            Crosspoint crosspoint = getManager().getCrosspoint(new Destination(routerCardSlot, outputNo));
            if (crosspoint == null || crosspoint.getSource() == null) {
                return null;
            }
            return new int[] {crosspoint.getSource().getInputCardDeviceNo(), crosspoint.getSource().getInputNo()};
        } catch (Exception e) {
            log.error("Cannot read output " + outputNo + " of the router card in slot " + routerCardSlot, e);
            return null;
        }
    }
}
