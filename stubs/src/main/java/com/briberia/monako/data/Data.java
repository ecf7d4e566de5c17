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
}
