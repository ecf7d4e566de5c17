// Stands in for the platform's calibration bean: type 1 keeps a pcode, type 2 a control value and its unit.
package com.briberia.monako.data.bean.calibration;

import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.BinaryHolder;

public class CalibrationBean extends Bean {
  private static final long serialVersionUID = 1L;

  private int type;
  private BinaryHolder pcode;
  private String value;
  private String unit;

  /** The UUID of the calibration of the pcode key on the card model: the key, ".", the card id. */
  public static String getBeanUUID(String key, String cardId) {
    return key + "." + cardId;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public BinaryHolder getPcode() {
    return pcode;
  }

  public void setPcode(BinaryHolder pcode) {
    this.pcode = pcode;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getUnit() {
    return unit;
  }

  public void setUnit(String unit) {
    this.unit = unit;
  }
}
