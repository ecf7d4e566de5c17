// Stands in for the platform's GSM: told of each crosspoint change of a router.
package com.briberia.icontrol.gsm.common;

public interface CrosspointListener {
  void changeCrosspoint(RouterInterface router, int levelId, int output, int oldInput, int newInput, long timestamp);
}
