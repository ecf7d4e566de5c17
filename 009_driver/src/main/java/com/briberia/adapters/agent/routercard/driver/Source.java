package com.briberia.adapters.agent.routercard.driver;

import java.io.Serializable;

/**
 * An input of the frame that a router card can route: the input card's slot and its input number.
 */
public class Source implements Serializable {
   private static final long serialVersionUID = 1L;

   private final int inputCardDeviceNo;
   private final int inputNo;

   public Source(int inputCardDeviceNo, int inputNo) {
      this.inputCardDeviceNo = inputCardDeviceNo;
      this.inputNo = inputNo;
   }

   public int getInputCardDeviceNo() {
      return inputCardDeviceNo;
   }

   public int getInputNo() {
      return inputNo;
   }

   public boolean equals(Object o) {
      return o instanceof Source && ((Source) o).inputCardDeviceNo == inputCardDeviceNo
         && ((Source) o).inputNo == inputNo;
   }

   public int hashCode() {
      return inputCardDeviceNo * 31 + inputNo;
   }

   public String toString() {
      return "input card " + inputCardDeviceNo + " input " + inputNo;
   }
}
