// Stands in for the platform's mediator that turns the database events of one table into DAOListener calls.
package com.briberia.monako.dao;

import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.store.hibernatedb.event.DatabaseEvent;
import com.briberia.store.hibernatedb.event.DatabaseEventTypeEnum;

@SuppressWarnings("deprecation")
public class DAOListenerMediator<T extends Bean> implements Observer {
  private static final Log log = LogFactory.getLog(DAOListenerMediator.class);

  private final BeanDAO<T> dao;
  private final List<DAOListener<T>> listeners = new CopyOnWriteArrayList<DAOListener<T>>();
  private final List<DAOListener<T>> asynchronous = new CopyOnWriteArrayList<DAOListener<T>>();
  private ExecutorService executor;

  public DAOListenerMediator(BeanClassEnum type) {
    this.dao = DAOManager.getFactory().getBeanDAO(type);
  }

  /**
   * Adds a listener. With asynchronous set, it is told on the mediator's own thread, in order, first
   * of the beans already stored (beanAdded), then of the changes; otherwise on the thread that stored the bean.
   */
  public synchronized void addDAOListener(DAOListener<T> listener, boolean asynchronous) {
    if (listeners.isEmpty()) {
      dao.bindDAOListener(this);
    }
    listeners.add(listener);
    if (asynchronous) {
      this.asynchronous.add(listener);
      if (executor == null) {
        executor = Executors.newSingleThreadExecutor();
      }
      executor.execute(() -> {
        for (T bean : dao.getAllBeans()) {
          tell(listener, new DatabaseEvent(DatabaseEventTypeEnum.CREATE, bean.getUUID()), bean);
        }
      });
    }
  }

  public synchronized void removeDAOListener(DAOListener<T> listener) {
    listeners.remove(listener);
    asynchronous.remove(listener);
    if (listeners.isEmpty()) {
      dao.unbindDAOListener(this);
    }
  }

  public synchronized void clean() {
    listeners.clear();
    asynchronous.clear();
    dao.unbindDAOListener(this);
    if (executor != null) {
      executor.shutdown();
      executor = null;
    }
  }

  public void update(Observable o, Object arg) {
    for (Object item : (Collection<?>) arg) {
      DatabaseEvent event = (DatabaseEvent) item;
      T bean = null;
      if (event.getOptype() == DatabaseEventTypeEnum.CREATE || event.getOptype() == DatabaseEventTypeEnum.UPDATE) {
        try {
          bean = dao.retrieve(event.getUuid());
        } catch (NotFoundException e) {
          continue;
        }
      }
      for (DAOListener<T> listener : listeners) {
        final T found = bean;
        Runnable call = () -> tell(listener, event, found);
        ExecutorService ex = executor;
        if (asynchronous.contains(listener) && ex != null) {
          ex.execute(call);
        } else {
          call.run();
        }
      }
    }
  }

  private void tell(DAOListener<T> listener, DatabaseEvent event, T bean) {
    try {
      switch (event.getOptype()) {
        case CREATE: listener.beanAdded(bean); break;
        case UPDATE: listener.beanUpdated(bean); break;
        case DELETE: listener.beanRemoved(event.getUuid()); break;
        default: listener.daoContentChanged();
      }
    } catch (RuntimeException e) {
      log.error("DAO listener failed on " + event, e);
    }
  }
}
