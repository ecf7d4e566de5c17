// Stands in for the platform's receiver of alarms.
package com.briberia.icontrol.gsm.common;

import java.rmi.RemoteException;

public interface AlarmConsumer {
  void dispatchAlarms(Alarm[] alarms) throws RemoteException;
}
