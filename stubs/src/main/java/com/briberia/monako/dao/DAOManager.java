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
  private static final String SCHEMA = "/dao-schema.sql";

  private static DAOManager factory;

  private final Map<BeanClassEnum, BeanDAO<? extends Bean>> daos =
      new EnumMap<BeanClassEnum, BeanDAO<? extends Bean>>(BeanClassEnum.class);
  private Connection connection;

  private DAOManager() {
  }

  public static synchronized DAOManager getFactory() {
    if (factory == null) {
      factory = new DAOManager();
    }
    return factory;
  }

  /** The DAO of the table, raw as the callers cast it to the bean class of the table. */
  @SuppressWarnings("rawtypes")
  public synchronized BeanDAO getBeanDAO(BeanClassEnum type) {
    BeanDAO<? extends Bean> dao = daos.get(type);
    if (dao == null) {
      dao = new BeanDAO<Bean>(this, type);
      daos.put(type, dao);
    }
    return dao;
  }

  /** The one connection, opened on first use; the tables are created from the schema file when missing. */
  synchronized Connection connection() {
    try {
      if (connection == null || connection.isClosed()) {
        Connection c = DriverManager.getConnection(
            System.getProperty(URL_PROPERTY, "jdbc:postgresql://127.0.0.1:5432/test"),
            System.getProperty(USER_PROPERTY, "postgres"), System.getProperty(PASSWORD_PROPERTY, ""));
        try (Statement st = c.createStatement()) {
          st.execute("SET standard_conforming_strings = off");
          st.execute("SET client_min_messages = warning");
          st.execute(readSchema());
        }
        connection = c;
      }
      return connection;
    } catch (SQLException e) {
      throw new DAOManagerException("Cannot open the database", e);
    }
  }

  private static String readSchema() {
    try (InputStream in = DAOManager.class.getResourceAsStream(SCHEMA)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (Exception e) {
      throw new DAOManagerException("Cannot read " + SCHEMA, e);
    }
  }
}
