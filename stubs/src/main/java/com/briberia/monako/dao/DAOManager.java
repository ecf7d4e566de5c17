// Stands in for the platform's DAO factory: one BeanDAO a table, over PostgreSQL through JDBC.
package com.briberia.monako.dao;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.EnumMap;
import java.util.Map;

import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.BeanClassEnum;

public final class DAOManager {
  /** Settings, read from the system properties (conf/system.properties). */
  public static final String URL_PROPERTY = "com.briberia.monako.dao.url";
  public static final String USER_PROPERTY = "com.briberia.monako.dao.user";
  public static final String PASSWORD_PROPERTY = "com.briberia.monako.dao.password";
  /** Classpath SQL files run after the schema, comma-separated: the data the program ships (INSERT ... ON CONFLICT DO NOTHING). */
  public static final String DATA_PROPERTY = "com.briberia.monako.dao.data";
  private static final String SCHEMA = "/dao-schema.sql";

  private static DAOManager factory;
  private static final Map<String, DAOManager> remote = new java.util.HashMap<String, DAOManager>();

  private final Map<BeanClassEnum, BeanDAO<? extends Bean>> daos =
      new EnumMap<BeanClassEnum, BeanDAO<? extends Bean>>(BeanClassEnum.class);
  private Connection connection;
  /** The host of another frame's database, null for this machine's. */
  private final String host;

  private DAOManager(String host) {
    this.host = host;
  }

  public static synchronized DAOManager getFactory() {
    if (factory == null) {
      factory = new DAOManager(null);
    }
    return factory;
  }

  /** Raw, as the callers cast it or assign it to the BeanDAO of their bean class. */
  @SuppressWarnings("rawtypes")
  public synchronized BeanDAO getBeanDAO(BeanClassEnum type) {
    BeanDAO<? extends Bean> dao = daos.get(type);
    if (dao == null) {
      dao = new BeanDAO<Bean>(this, type);
      daos.put(type, dao);
    }
    return dao;
  }

  /** The DAO of the table in the database of the frame at the address (this machine's for its own address). */
  @SuppressWarnings("rawtypes")
  public BeanDAO getBeanDAO(BeanClassEnum type, String frameIp) {
    if (frameIp == null || frameIp.equals(com.briberia.commons.lang.NativeInfo.getFrameIPAddress())) {
      return getBeanDAO(type);
    }
    DAOManager manager;
    synchronized (remote) {
      manager = remote.computeIfAbsent(frameIp, DAOManager::new);
    }
    return manager.getBeanDAO(type);
  }

  /** The one connection, opened on first use; the tables are created from the schema file when missing. */
  synchronized Connection connection() {
    try {
      if (connection == null || connection.isClosed()) {
        String url = System.getProperty(URL_PROPERTY, "jdbc:postgresql://127.0.0.1:5432/test");
        if (host != null) {
          url = url.replaceFirst("//[^/:]+", "//" + host);
        }
        Connection c = DriverManager.getConnection(url,
            System.getProperty(USER_PROPERTY, "postgres"), System.getProperty(PASSWORD_PROPERTY, ""));
        try (Statement st = c.createStatement()) {
          st.execute("SET standard_conforming_strings = off");
          st.execute("SET client_min_messages = warning");
          st.execute(read(SCHEMA));
          for (String data : System.getProperty(DATA_PROPERTY, "").split(",")) {
            if (!data.trim().isEmpty()) {
              st.execute(read("/" + data.trim()));
            }
          }
        }
        connection = c;
      }
      return connection;
    } catch (SQLException e) {
      throw new DAOManagerException("Cannot open the database", e);
    }
  }

  private static String read(String resource) {
    try (InputStream in = DAOManager.class.getResourceAsStream(resource)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (Exception e) {
      throw new DAOManagerException("Cannot read " + resource, e);
    }
  }
}
