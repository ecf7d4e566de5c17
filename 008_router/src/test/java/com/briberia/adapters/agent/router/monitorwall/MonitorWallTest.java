/*
 * Runs a router agent over a stored system graph that holds a four-output monitor wall, then
 * exercises the wall's MBean on the platform server. The test covers assigning a channel to an
 * output, the notification that reports it, the assignment surviving a reload through the stored
 * status table, and freeing the output. Notifications land in a queue, so the test can wait for
 * each one with a timeout.
 */
package com.briberia.adapters.agent.router.monitorwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.management.ManagementFactory;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

import com.briberia.adapters.agent.router.RouterAgent;
import com.briberia.adapters.agent.router.RouterTestDatabase;
import com.briberia.adapters.agent.router.config.RouterConfigUtil;
import com.briberia.icontrol.routers.configurator.RouterManagerSystemGraphData;
import com.briberia.icontrol.system.config.SystemGraphData;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.channel.ChannelBean;
import com.briberia.monako.data.bean.router.MonitorWallRouterStatusTableBean;

public class MonitorWallTest {

    private static final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

    /**
     * This is the two-argument signature of connect; single-argument operations such as
     * getChannelUUID get a one-String signature in invoke.
     */
    private static final String[] SIGNATURE = {String.class.getName(), String.class.getName()};

    private static Object invoke(String operation, Object... args) throws Exception {
        // MBean operations are matched by both name and signature, so the signature is chosen from
        // the argument count; a null argument still counts, as connect with a null channel shows.
        return mbs.invoke(new ObjectName(MonitorWallEquipmentMBean.MBEAN_NAME), operation, args,
                args.length == 2 ? SIGNATURE : new String[] {String.class.getName()});
    }

    /** J11: the wall of a stored system graph assigns a channel over JMX, tells it, keeps it over a restart and frees it. */
    @Test
    public void wallAssignsNotifiesAndKeepsChannels() throws Exception {
        RouterTestDatabase.use();
        ChannelBean channel = new ChannelBean();
        channel.setUUID(UUID.randomUUID().toString());
        DAOManager.getFactory().getBeanDAO(BeanClassEnum.CHANNEL).create(channel);
        SystemGraphData graph = new SystemGraphData();
        graph.getEquipment().add(new MonitorWallEquipmentData(4));
        RouterAgent agent = new RouterAgent();
        // Saved before start; the wall exercised below comes from this graph.
        agent.save(new RouterManagerSystemGraphData(RouterConfigUtil.getDefaultConfig(), graph, null));
        agent.start(new String[0]);

        BlockingQueue<ChannelAssignmentNotification> told = new LinkedBlockingQueue<ChannelAssignmentNotification>();
        mbs.addNotificationListener(new ObjectName(MonitorWallEquipmentMBean.MBEAN_NAME),
                (n, h) -> told.add((ChannelAssignmentNotification) n), null, null);
        invoke("connect", channel.getUUID(), "OUT.2");
        ChannelAssignmentNotification n = told.poll(5, TimeUnit.SECONDS);
        assertEquals(channel.getUUID() + " OUT.2", n.getChannelUUID() + " " + n.getDestinationID());
        assertEquals(channel.getUUID(), invoke("getChannelUUID", "OUT.2"));

        BeanDAO<MonitorWallRouterStatusTableBean> dao = DAOManager.getFactory()
                .getBeanDAO(BeanClassEnum.MONITOR_WALL_ROUTER_STATUS_TABLE_BEAN);
        // Waits up to 100 times, 50 ms apart, for the assignment to reach the stored status table,
        // so that the reload below has it to read back.
        for (int i = 0; i < 100 && dao.retrieve("MonitorWallRouterStatusTableBean").getOutputStatus("OUT.2") == null; i++) {
            Thread.sleep(50);
        }
        agent.reload(new String[0]);
        assertEquals(channel.getUUID(), invoke("getChannelUUID", "OUT.2"));

        mbs.addNotificationListener(new ObjectName(MonitorWallEquipmentMBean.MBEAN_NAME),
                (x, h) -> told.add((ChannelAssignmentNotification) x), null, null);
        // A null channel frees the output; the notification then carries a null channel UUID, and
        // the lookup returns null.
        invoke("connect", null, "OUT.2");
        assertNull(told.poll(5, TimeUnit.SECONDS).getChannelUUID());
        assertNull(invoke("getChannelUUID", "OUT.2"));
        agent.stop();
    }
}
