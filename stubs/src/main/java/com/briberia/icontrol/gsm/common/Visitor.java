// Stands in for the platform's GSM: visits routers one by one.
package com.briberia.icontrol.gsm.common;

public interface Visitor {
  /** @return false to stop the visit */
  boolean visit(RouterInterface router);
}
