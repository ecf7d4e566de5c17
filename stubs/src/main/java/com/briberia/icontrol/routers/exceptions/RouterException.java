// Stands in for the platform's router library: base of the router errors (remote, so MBeans and proxies can throw them).
package com.briberia.icontrol.routers.exceptions;

import java.rmi.RemoteException;

public class RouterException extends RemoteException {
  private static final long serialVersionUID = 1L;

  public RouterException(String message) {
    super(message);
  }
}
