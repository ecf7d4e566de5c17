// Stands in for the platform's router library: a lock, equal to another on the same destination and level.
package com.briberia.icontrol.routers.common;

import java.util.Calendar;

public class LockImpl implements Lock {
  private static final long serialVersionUID = 1L;

  private final int dest;
  private final int level;
  private final String comment;
  private final Calendar expiration;

  public LockImpl(int dest, int level, String comment, Calendar expiration) {
    this.dest = dest;
    this.level = level;
    this.comment = comment;
    this.expiration = expiration;
  }

  public int getDestId() {
    return dest;
  }

  public int getLevelId() {
    return level;
  }

  public String getComment() {
    return comment;
  }

  public Calendar getExpiration() {
    return expiration;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Lock && ((Lock) o).getDestId() == dest && ((Lock) o).getLevelId() == level;
  }

  @Override
  public int hashCode() {
    return dest * 31 + level;
  }

  @Override
  public String toString() {
    return "Lock[dest=" + dest + ", level=" + level + ", " + comment + "]";
  }
}
