package com.briberia.adapters.agent.router;

import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.UUID;

import javax.management.remote.JMXConnectorServerFactory;

import com.briberia.commons.management.MBeanUtils;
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

    private static void drop() {
        try (Connection c = DriverManager.getConnection(URL, "postgres", ""); Statement st = c.createStatement()) {
            st.execute("DROP SCHEMA " + schema + " CASCADE");
        } catch (Exception e) {
            // the schema is only left behind
        }
    }
}
