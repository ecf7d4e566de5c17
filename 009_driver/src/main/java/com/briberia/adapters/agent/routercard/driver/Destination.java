/*
 * Identifies an output by two ints and compares them by value, so a Destination works as a map key
 * and in contains checks.
 */
package com.briberia.adapters.agent.routercard.driver;

import java.io.Serializable;

/**
 * An output of a router card: the router card's slot and its output number.
 */
public class Destination implements Serializable {
   private static final long serialVersionUID = 1L;

   private final int routerCardDeviceNo;
   private final int outputNo;

   public Destination(int routerCardDeviceNo, int outputNo) {
      this.routerCardDeviceNo = routerCardDeviceNo;
      this.outputNo = outputNo;
   }

   public int getRouterCardDeviceNo() {
      return routerCardDeviceNo;
   }

   public int getOutputNo() {
      return outputNo;
   }

   public boolean equals(Object o) {
      return o instanceof Destination && ((Destination) o).routerCardDeviceNo == routerCardDeviceNo
         && ((Destination) o).outputNo == outputNo;
   }

   public int hashCode() {
      // Combines both numbers: router card 4, output 6 gives 4 * 31 + 6 = 130, and equal
      // destinations always get equal hashes.
      return routerCardDeviceNo * 31 + outputNo;
   }

   public String toString() {
      return "router card " + routerCardDeviceNo + " output " + outputNo;
   }
}
