// Stands in for the platform's hook told when notifications may have been missed.
package com.briberia.commons.management;

public interface LostNotification {
  void lostNotification();
}
