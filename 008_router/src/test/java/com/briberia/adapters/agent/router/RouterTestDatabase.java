package com.briberia.adapters.agent.router;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.UUID;

import com.briberia.monako.dao.DAOManager;

/**
 * The router agent keeps its beans under fixed keys ("RouterConfig", ...), so each test class gets
 * its own schema of the shared database, with the data the program ships; it is dropped at the end.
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
        schema = "r008_" + UUID.randomUUID().toString().replace("-", "");
        try (Connection c = DriverManager.getConnection(URL, "postgres", ""); Statement st = c.createStatement()) {
            st.execute("CREATE SCHEMA " + schema);
        }
        System.setProperty(DAOManager.URL_PROPERTY, URL + "?currentSchema=" + schema);
        System.setProperty(DAOManager.DATA_PROPERTY, "router-data.sql");
        Runtime.getRuntime().addShutdownHook(new Thread(RouterTestDatabase::drop));
    }

    private static void drop() {
        try (Connection c = DriverManager.getConnection(URL, "postgres", ""); Statement st = c.createStatement()) {
            st.execute("DROP SCHEMA " + schema + " CASCADE");
        } catch (Exception e) {
            // the schema is only left behind
        }
    }
}
