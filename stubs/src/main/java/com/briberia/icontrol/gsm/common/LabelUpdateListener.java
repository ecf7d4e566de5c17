// Stands in for the platform's GSM: told when the labels or aliases of a router change.
package com.briberia.icontrol.gsm.common;

public interface LabelUpdateListener {
  void destinationLabelsUpdated(RouterInterface router);

  void sourceLabelsUpdated(RouterInterface router);

  void destinationAliasesUpdated(RouterInterface router);

  void sourceAliasesUpdated(RouterInterface router);
}
