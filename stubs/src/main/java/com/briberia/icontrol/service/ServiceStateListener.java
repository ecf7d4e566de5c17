// Stands in for the platform's service library: told of the state a service publishes to its proxies.
package com.briberia.icontrol.service;

public interface ServiceStateListener {
  void serviceStateChanged(int eventCode, Object data);
}
