// Stands in for the platform's database change event, handed to the bound DAO listeners.
package com.briberia.store.hibernatedb.event;

import java.io.Serializable;

public class DatabaseEvent implements Serializable {
  private static final long serialVersionUID = 1L;

  private final DatabaseEventTypeEnum optype;
  private final String uuid;

  public DatabaseEvent(DatabaseEventTypeEnum optype, String uuid) {
    this.optype = optype;
    this.uuid = uuid;
  }

  public DatabaseEventTypeEnum getOptype() {
    return optype;
  }

  public String getUuid() {
    return uuid;
  }

  @Override
  public String toString() {
    return optype + " " + uuid;
  }
}
