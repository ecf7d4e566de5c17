// Stands in for the display server's heads manager: tells its listeners when the heads change.
package com.briberia.adapter.vroom.server.mbeans;

import java.util.concurrent.atomic.AtomicLong;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class HeadsManager extends NotificationBroadcasterSupport {
  /** The type of the notification sent when a head connects, disconnects or opens again. */
  public static final String HEADS_CHANGED = "headsChanged";

  private static final HeadsManager instance = new HeadsManager();

  private final AtomicLong sequence = new AtomicLong();

  private HeadsManager() {
  }

  public static HeadsManager getInstance() {
    return instance;
  }

  public void headsChanged() {
    sendNotification(new Notification(HEADS_CHANGED, this, sequence.incrementAndGet()));
  }
}
