package com.briberia.adapters.agent.routercard.driver;

import java.util.concurrent.atomic.AtomicLong;

import javax.management.Notification;

/**
 * Tells a crosspoint change: the crosspoint as it was at the change.
 */
public class CrosspointChangeNotification extends Notification {
   private static final long serialVersionUID = 1L;

   public static final String TYPE = "com.briberia.adapters.agent.routercard.driver.crosspointChange";

   private static final AtomicLong sequence = new AtomicLong();

   private final Crosspoint crosspoint;

   public CrosspointChangeNotification(String source, Crosspoint crosspoint) {
      super(TYPE, source, sequence.incrementAndGet(), String.valueOf(crosspoint));
      // The manager updates its crosspoints in place, so the notification keeps its own copy.
      this.crosspoint = new Crosspoint(crosspoint.getSource(), crosspoint.getDestination());
   }

   public Crosspoint getCrosspoint() {
      return crosspoint;
   }
}
