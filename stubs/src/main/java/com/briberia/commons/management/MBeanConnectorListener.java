// Stands in for the platform's listener of a JMX connector.
package com.briberia.commons.management;

public interface MBeanConnectorListener<T> {
  void mbeanFound(T mbean);

  void mbeanLost();
}
