// Stands in for the platform's pcode factory: a pcode keeps the values set on it, by property name.
package com.briberia.monako.command.spi;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.TreeMap;

import com.briberia.monako.command.PCode;

public class PCodeFactory {
  private static final PCodeFactory INSTANCE = new PCodeFactory();

  public static PCodeFactory getInstance() {
    return INSTANCE;
  }

  /** A pcode of the interface: each setX(v) stores v under X, getX() reads it back. */
  public PCode newPCode(Class<?> pcodeInterface) {
    Map<String, Object> values = new TreeMap<String, Object>();
    return (PCode) Proxy.newProxyInstance(pcodeInterface.getClassLoader(), new Class<?>[] {pcodeInterface},
        (proxy, method, args) -> {
          String name = method.getName();
          if (name.startsWith("set") && args != null && args.length == 1) {
            values.put(name.substring(3), args[0]);
            return null;
          }
          if (name.startsWith("get") && (args == null || args.length == 0)) {
            return values.get(name.substring(3));
          }
          if (name.equals("toString")) {
            return pcodeInterface.getSimpleName() + values;
          }
          if (name.equals("hashCode")) {
            return System.identityHashCode(proxy);
          }
          if (name.equals("equals")) {
            return proxy == args[0];
          }
          throw new UnsupportedOperationException(name);
        });
  }
}
