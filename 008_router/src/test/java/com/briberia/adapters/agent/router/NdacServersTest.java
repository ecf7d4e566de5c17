/*
 * Saves a configuration with router M5 (ID 5, levels 1 and 2), marks router 5, level 2 as the
 * internal router in the stored RouterConfig bean, and starts the agent. The test then sends
 * one-line requests to the servers on loopback ports 8002, 8003, 8016 and 8008. The bean is
 * retrieved after the save, so it already exists when the internal router IDs are written into it.
 */
package com.briberia.adapters.agent.router;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.junit.Test;

import com.briberia.icontrol.routers.common.service.RouterManager;
import com.briberia.icontrol.routers.configurator.LogicalLevelData;
import com.briberia.icontrol.routers.configurator.LogicalRouterData;
import com.briberia.icontrol.routers.configurator.RouterManagerData;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.router.RouterConfigBean;

public class NdacServersTest {

    /**
     * Sends the request as one line, flushed at once, and blocks until a single reply line
     * arrives; each call wraps the socket in a new writer and reader.
     */
    private static String ask(Socket panel, String request) throws Exception {
        new PrintWriter(panel.getOutputStream(), true).println(request);
        return new BufferedReader(new InputStreamReader(panel.getInputStream())).readLine();
    }

    /** J4: the agent starts the four servers on loopback with the internal router's matrix and level of the configuration. */
    @Test
    public void serversAnswerPanelsForTheConfiguredRouter() throws Exception {
        RouterTestDatabase.use();
        RouterManagerData config = new RouterManagerData("Routers");
        LogicalRouterData router = new LogicalRouterData(5, "M5", null, 4, 4);
        router.getLevels().add(new LogicalLevelData(1, 4, 4));
        router.getLevels().add(new LogicalLevelData(2, 4, 4));
        config.getLogicalRouters().add(router);
        RouterAgent agent = new RouterAgent();
        agent.save(config);
        BeanDAO<RouterConfigBean> dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.ROUTER_CONFIG);
        RouterConfigBean bean = dao.retrieve("RouterConfig");
        bean.setInternalRouterLogicalID(5);
        bean.setInternalRouterLogicalLevelID(2);
        dao.update(bean);
        agent.start(new String[0]);
        try (Socket swp02 = new Socket("127.0.0.1", 8002); Socket network = new Socket("127.0.0.1", 8003);
                Socket nvision = new Socket("127.0.0.1", 8016); Socket swp08 = new Socket("127.0.0.1", 8008)) {
            // After XP 3 1, destination 3 on the second level (level 2, index 1 of the status
            // array) holds source 1. The first number is therefore the destination and the second
            // the source.
            assertEquals("OK", ask(swp02, "XP 3 1"));
            assertEquals(1, RouterManager.getInstance().getLogicalRouter("M5").getCrosspointStatus(3)[1]);
            assertEquals("TALLY 3 1", ask(network, "TALLY 3 2"));
            assertEquals("OK", ask(nvision, "XP 0 2 1"));
            // Destination 0 was never routed, and the tally reports it as -1.
            assertEquals("TALLY 0 -1", ask(swp02, "TALLY 0"));
            // The same tally request gets an error on 8008 but an answer on 8002.
            assertEquals("ERR no router 0", ask(swp08, "TALLY 0"));
        } finally {
            agent.stop();
        }
    }
}
