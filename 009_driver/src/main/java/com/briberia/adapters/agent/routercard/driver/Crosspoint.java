/*
 * Pairs a destination with the source routed to it. The destination is fixed, but the source can
 * be replaced in place, which is why CrosspointChangeNotification copies the crosspoint it
 * reports.
 */
package com.briberia.adapters.agent.routercard.driver;

import java.io.Serializable;

/**
 * The source routed to a destination; a null source means none (Unknown).
 */
public class Crosspoint implements Serializable {
   private static final long serialVersionUID = 1L;

   private Source source;
   private final Destination destination;

   public Crosspoint(Source source, Destination destination) {
      this.source = source;
      this.destination = destination;
   }

   public Source getSource() {
      return source;
   }

   public void setSource(Source source) {
      this.source = source;
   }

   public Destination getDestination() {
      return destination;
   }

   public String toString() {
      return source + " -> " + destination;
   }
}
