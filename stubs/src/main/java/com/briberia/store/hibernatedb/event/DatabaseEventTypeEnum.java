// Stands in for the platform's kinds of database change.
package com.briberia.store.hibernatedb.event;

public enum DatabaseEventTypeEnum {
  CREATE(1), UPDATE(2), DELETE(3), UPDATEALL(4);

  private final int value;

  DatabaseEventTypeEnum(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
