// Stands in for the platform's consumer of alarm changes.
package com.briberia.icontrol.gsm.common;

import java.rmi.RemoteException;

public interface AlarmConsumer {
  void dispatchAlarms(Alarm[] alarms) throws RemoteException;
}
