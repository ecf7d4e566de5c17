// Stands in for the platform's equipment layout bean: the frame model of this machine, stored under the UUID "EquipmentLayoutBeanSingleton".
package com.briberia.monako.data.bean.equipmentlayout;

import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.sam.catalog.Entry;
import com.briberia.monako.sam.spi.SystemAbstractModelManager;

public class EquipmentLayoutBean extends Bean {
  private static final long serialVersionUID = 1L;

  private String deviceModelId;

  /** The catalog id of the frame model. */
  public String getDeviceModelId() {
    return deviceModelId;
  }

  public void setDeviceModelId(String deviceModelId) {
    this.deviceModelId = deviceModelId;
  }

  /** The catalog entry of the frame model. */
  public Entry getDeviceModel() {
    return SystemAbstractModelManager.getInstance().getCatalog().getEntry(deviceModelId);
  }
}
