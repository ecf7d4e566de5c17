// Stands in for the platform's router library: a command type as a map key.
package com.briberia.icontrol.routers.common.proxy;

import com.briberia.icontrol.routers.common.commands.RouterCommand;

/**
 * Handlers are kept under the command type (a class or interface that extends RouterCommand directly);
 * a wrapper of any class implementing that type equals the wrapper of the type itself.
 */
public class ClassWrapper {
  private final Class<?> type;

  public ClassWrapper(Class<?> c) {
    Class<?> command = commandType(c);
    this.type = command == null ? c : command;
  }

  private static Class<?> commandType(Class<?> c) {
    if (c == null || c == RouterCommand.class) {
      return null;
    }
    for (Class<?> i : c.getInterfaces()) {
      if (i == RouterCommand.class) {
        return c;
      }
    }
    for (Class<?> i : c.getInterfaces()) {
      Class<?> found = commandType(i);
      if (found != null) {
        return found;
      }
    }
    return commandType(c.getSuperclass());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ClassWrapper && ((ClassWrapper) o).type == type;
  }

  @Override
  public int hashCode() {
    return type.hashCode();
  }

  @Override
  public String toString() {
    return type.getName();
  }
}
