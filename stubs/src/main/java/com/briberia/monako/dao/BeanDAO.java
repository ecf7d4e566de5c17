// Stands in for the platform's bean DAO: one table with the columns uuid, path, friendlyname and xmlstring.
package com.briberia.monako.dao;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.store.hibernatedb.event.DatabaseEvent;
import com.briberia.store.hibernatedb.event.DatabaseEventTypeEnum;

@SuppressWarnings("deprecation")
public class BeanDAO<T extends Bean> {
  private static final String COLUMNS = "uuid, path, friendlyname, xmlstring";

  private final DAOManager manager;
  private final BeanClassEnum type;
  private final String table;
  private final Notifier notifier = new Notifier();

  BeanDAO(DAOManager manager, BeanClassEnum type) {
    this.manager = manager;
    this.type = type;
    this.table = type.getTableName();
  }

  /** Stores a new bean; a bean without UUID gets a random one. */
  public T create(T bean) {
    if (bean.getUUID() == null) {
      bean.setUUID(UUID.randomUUID().toString());
    }
    synchronized (manager) {
      if (exists(bean.getUUID())) {
        throw new AlreadyExistException(table + " already holds " + bean.getUUID());
      }
      execute("INSERT INTO " + table + " (" + COLUMNS + ") VALUES (?, ?, ?, ?)", bean.getUUID(),
          bean.getPath(), bean.getFriendlyName(), bean.toXml());
    }
    fire(DatabaseEventTypeEnum.CREATE, bean.getUUID());
    return bean;
  }

  /** Stores the new beans, one after the other. */
  public void create(List<? extends T> beans) {
    for (T bean : beans) {
      create(bean);
    }
  }

  /** Stores the beans, one after the other; the first one missing stops it. */
  public void update(List<? extends T> beans) throws NotFoundException {
    for (T bean : beans) {
      update(bean);
    }
  }

  public void update(T bean) throws NotFoundException {
    int rows = execute("UPDATE " + table + " SET path = ?, friendlyname = ?, xmlstring = ? WHERE uuid = ?",
        bean.getPath(), bean.getFriendlyName(), bean.toXml(), bean.getUUID());
    if (rows == 0) {
      throw new NotFoundException(table + " holds no " + bean.getUUID());
    }
    fire(DatabaseEventTypeEnum.UPDATE, bean.getUUID());
  }

  public void delete(String uuid) {
    if (execute("DELETE FROM " + table + " WHERE uuid = ?", uuid) > 0) {
      fire(DatabaseEventTypeEnum.DELETE, uuid);
    }
  }

  public boolean exists(String uuid) {
    return !select("uuid = ?", uuid).isEmpty();
  }

  public T retrieve(String uuid) throws NotFoundException {
    return first(table + " holds no " + uuid, "uuid = ?", uuid);
  }

  /** The flag (whether to lock the row in the platform) has no meaning here. */
  public T retrieve(String uuid, boolean flag) throws NotFoundException {
    return retrieve(uuid);
  }

  /** Beans stored under the path; the children of a bean have the path "/" + its UUID. */
  public List<T> retrieveFromPath(String path) throws NotFoundException {
    return select("path = ?", path);
  }

  /** The UUID of the bean of the friendly name under the path. */
  public String getUUID(String path, String friendlyName) throws NotFoundException {
    return first(table + " holds no " + friendlyName + " at " + path, "path = ? AND friendlyname = ?", path, friendlyName)
        .getUUID();
  }

  public String getUUID(String path) throws NotFoundException {
    return first(table + " holds nothing at " + path, "path = ?", path).getUUID();
  }

  public String getUUIDForFriendlyName(String friendlyName) throws NotFoundException {
    return first(table + " holds nothing named " + friendlyName, "friendlyname = ?", friendlyName).getUUID();
  }

  /** The first bean that matches the clause; NotFoundException with the message when none does. */
  private T first(String missing, String where, String... values) throws NotFoundException {
    List<T> beans = select(where, values);
    if (beans.isEmpty()) {
      throw new NotFoundException(missing);
    }
    return beans.get(0);
  }

  /** The stored XML text of a bean. */
  public InputStream getInputStream(String uuid) throws NotFoundException {
    return new ByteArrayInputStream(retrieve(uuid).toXml().getBytes(StandardCharsets.UTF_8));
  }

  /** The number of beans that match the clause (as for getAllBeans); null counts them all. */
  public int count(String andClause) {
    return getAllBeans(andClause).size();
  }

  public List<T> getAllBeans() {
    return getAllBeans("");
  }

  /** Beans that match the given SQL clause, appended after "WHERE 1=1" as the callers write it. */
  public List<T> getAllBeans(String andClause) {
    String sql = "SELECT " + COLUMNS + " FROM " + table + " WHERE 1=1 " + (andClause == null ? "" : andClause);
    synchronized (manager) {
      try (Statement st = manager.connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
        return read(rs);
      } catch (SQLException e) {
        throw new DAOException("Cannot read " + table + " with " + andClause, e);
      }
    }
  }

  /**
   * Beans that match the SQL condition (as "roomUUID='…'": the layout table has that column, taken
   * from the XML), or null when none does.
   */
  @SuppressWarnings("unchecked")
  public T[] executeSqlQuery(String where) {
    List<T> beans = getAllBeans("AND (" + where + ")");
    return beans.isEmpty() ? null
        : beans.toArray((T[]) Array.newInstance(type.getBeanClass(), beans.size()));
  }

  /** Binds an observer, told with a Collection of DatabaseEvent after each store and delete. */
  public void bindDAOListener(Observer listener) {
    notifier.addObserver(listener);
  }

  public void unbindDAOListener(Observer listener) {
    notifier.deleteObserver(listener);
  }

  private void fire(DatabaseEventTypeEnum op, String uuid) {
    Collection<DatabaseEvent> events = Collections.singletonList(new DatabaseEvent(op, uuid));
    notifier.fire(events);
  }

  private List<T> select(String where, String... values) {
    synchronized (manager) {
      try (PreparedStatement st = manager.connection()
          .prepareStatement("SELECT " + COLUMNS + " FROM " + table + " WHERE " + where)) {
        for (int i = 0; i < values.length; i++) {
          st.setString(i + 1, values[i]);
        }
        try (ResultSet rs = st.executeQuery()) {
          return read(rs);
        }
      } catch (SQLException e) {
        throw new DAOException("Cannot read " + table, e);
      }
    }
  }

  private int execute(String sql, String... values) {
    synchronized (manager) {
      Connection c = manager.connection();
      try (PreparedStatement st = c.prepareStatement(sql)) {
        for (int i = 0; i < values.length; i++) {
          st.setString(i + 1, values[i]);
        }
        return st.executeUpdate();
      } catch (SQLException e) {
        throw new DAOException("Cannot write " + table, e);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private List<T> read(ResultSet rs) throws SQLException {
    List<T> beans = new ArrayList<T>();
    while (rs.next()) {
      T bean = (T) Bean.fromXml(type.getBeanClass(), rs.getString(4));
      bean.setUUID(rs.getString(1));
      bean.setPath(rs.getString(2));
      bean.setFriendlyName(rs.getString(3));
      beans.add(bean);
    }
    return beans;
  }

  private static final class Notifier extends Observable {
    void fire(Object arg) {
      setChanged();
      notifyObservers(arg);
    }
  }
}
