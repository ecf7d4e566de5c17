// Stands in for the platform's categories of live data (USER: data made by the agents, not read from the hardware).
package com.briberia.monako.data;

public enum DataCategories {
  USER
}
