// Stands in for the platform's marker of a listener that does not keep a data source active by itself.
package com.briberia.monako.data;

public interface LowPriorityDataListener extends DataListener {
}
