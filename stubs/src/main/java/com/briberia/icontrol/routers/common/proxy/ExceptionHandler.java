// Stands in for the platform's router library: told of the errors of a router client.
package com.briberia.icontrol.routers.common.proxy;

public interface ExceptionHandler {
  void handleException(Throwable e);
}
