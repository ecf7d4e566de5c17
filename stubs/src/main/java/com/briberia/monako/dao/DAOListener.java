// Stands in for the platform's typed listener of one bean table.
package com.briberia.monako.dao;

import com.briberia.monako.data.bean.Bean;

public interface DAOListener<T extends Bean> {
  void beanAdded(T bean);

  void beanUpdated(T bean);

  void beanRemoved(String uuid);

  void daoContentChanged();
}
