// Stands in for the platform's live device value, kept by the DAQ under its URI.
package com.briberia.monako.data;

import com.briberia.commons.util.URINode;

public interface Data {
  URINode getURI();

  String getId();

  DataClassEnum getDataClassEnum();

  /** The same as getDataClassEnum(). */
  default DataClassEnum getDataClass() {
    return getDataClassEnum();
  }

  Data getParent();

  boolean isDisabled();

  void disable();

  void enable();

  boolean isProbingData();

  boolean isEntity();

  boolean isEntityProperty();

  boolean isProbingProperty();

  /** The listeners bound to the data in the DAQ. */
  default DataListener[] getListeners() {
    try {
      return ((com.briberia.monako.daq.spi.local.LocalDAQBridge) com.briberia.monako.daq.spi.DAQManager.getDAQFactory()
          .getDAQBridge()).getListeners(getURI());
    } catch (Exception e) {
      return new DataListener[0];
    }
  }
}
