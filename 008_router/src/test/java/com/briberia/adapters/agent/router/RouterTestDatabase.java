package com.briberia.adapters.agent.router;

import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.UUID;

import javax.management.remote.JMXConnectorServerFactory;

import com.briberia.commons.management.MBeanUtils;
import com.briberia.icontrol.routers.configurator.LogicalLevelData;
import com.briberia.icontrol.routers.configurator.LogicalRouterData;
import com.briberia.icontrol.routers.configurator.PhysicalPortData;
import com.briberia.icontrol.routers.configurator.RouterManagerData;
import com.briberia.icontrol.routers.configurator.RouterManagerSystemGraphData;
import com.briberia.icontrol.routers.system.PhysicalRouterLevelEquipmentData;
import com.briberia.icontrol.system.config.LinkData;
import com.briberia.icontrol.system.config.SystemGraphData;
import com.briberia.monako.dao.DAOManager;

/**
 * The router agent keeps its beans under fixed keys ("RouterConfig", ...), so each test class gets
 * its own schema of the shared database, with the data the program ships; it is dropped at the end.
 * The machine address and the display server URL are those of conf/system.properties.
 */
public final class RouterTestDatabase {

    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

    private static String schema;

    private RouterTestDatabase() {
    }

    public static synchronized void use() throws Exception {
        if (schema != null) {
            return;
        }
        System.setProperty("com.briberia.executive.machine.inetaddress", "127.0.0.1");
        System.setProperty("com.briberia.adapters.vroom.jmxurl", "service:jmx:rmi:///jndi/rmi://127.0.0.1:8084/jmxrmi");
        schema = "r008_" + UUID.randomUUID().toString().replace("-", "");
        try (Connection c = DriverManager.getConnection(URL, "postgres", ""); Statement st = c.createStatement()) {
            st.execute("CREATE SCHEMA " + schema);
        }
        System.setProperty(DAOManager.URL_PROPERTY, URL + "?currentSchema=" + schema);
        System.setProperty(DAOManager.DATA_PROPERTY, "router-data.sql");
        Runtime.getRuntime().addShutdownHook(new Thread(RouterTestDatabase::drop));
    }

    /** Also serves the platform MBean server over JMX on 127.0.0.1:8086, the master router manager's port. */
    public static void useWithMasterJmx() throws Exception {
        use();
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        LocateRegistry.createRegistry(8086);
        JMXConnectorServerFactory.newJMXConnectorServer(MBeanUtils.getURL("127.0.0.1", "8086"), null,
                ManagementFactory.getPlatformMBeanServer()).start();
    }

    /**
     * Saves router R1: level 0 on the physical router level PhysicalRouterLevel.local.0, 8 sources and the
     * destinations given, output OUT.n cabled to the input port:v(n+1) of the card at the URI in the system graph.
     */
    public static void saveRouterR1(String cardUri, int destinations) throws Exception {
        String router = "PhysicalRouterLevel.local.0";
        LogicalLevelData level = new LogicalLevelData(0, 8, destinations);
        level.setEquipmentUUIDs(new String[] {router});
        PhysicalPortData[] sources = new PhysicalPortData[8];
        for (int i = 0; i < sources.length; i++) {
            sources[i] = new PhysicalPortData(router, "IN." + i);
        }
        level.setSourceMappings(sources);
        PhysicalPortData[] outputs = new PhysicalPortData[destinations];
        SystemGraphData graph = new SystemGraphData();
        graph.getEquipment().add(new PhysicalRouterLevelEquipmentData("local", 0, 8, destinations));
        for (int n = 0; n < destinations; n++) {
            outputs[n] = new PhysicalPortData(router, "OUT." + n);
            graph.getLinks().add(new LinkData(router, "OUT." + n, cardUri, "port:v" + (n + 1)));
        }
        level.setDestMappings(outputs);
        LogicalRouterData r1 = new LogicalRouterData(0, "R1", null, 8, destinations);
        r1.getLevels().add(level);
        RouterManagerData config = new RouterManagerData("Routers");
        config.getLogicalRouters().add(r1);
        new RouterAgent().save(new RouterManagerSystemGraphData(config, graph, null));
    }

    private static void drop() {
        try (Connection c = DriverManager.getConnection(URL, "postgres", ""); Statement st = c.createStatement()) {
            st.execute("DROP SCHEMA " + schema + " CASCADE");
        } catch (Exception e) {
            // the schema is only left behind
        }
    }
}
