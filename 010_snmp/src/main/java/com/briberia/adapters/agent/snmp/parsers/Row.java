/*
 * Defines a row with no state and only a public no-argument constructor.
 */
package com.briberia.adapters.agent.snmp.parsers;

public class Row {
   
   public Row() {
   }
   
}
