// Stands in for the platform's GSM: finds the routers and tells of their changes.
package com.briberia.icontrol.gsm.common;

import com.briberia.icontrol.service.MirandaLongID;

/**
 * Finds routers by ID or name and registers change listeners.
 */
public interface RouterDiscoveryInterface {
  void forEachRouter(Visitor visitor);

  RouterInterface getRouter(MirandaLongID longID);

  RouterInterface getRouter(String routerName);

  RouterInterface getRouter(int routerMatrixID);

  void addListener(RouterDiscoveryListener listener);

  void removeListener(RouterDiscoveryListener listener);

  void addCrosspointListener(CrosspointListener listener);

  void removeCrosspointListener(CrosspointListener listener);

  void addLabelUpdateListener(LabelUpdateListener listener);

  void removeLabelUpdateListener(LabelUpdateListener listener);
}
