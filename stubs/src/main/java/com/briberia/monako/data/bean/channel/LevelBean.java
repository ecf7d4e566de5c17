// Stands in for the platform's level bean: a level of the channels (its data type: video, audio, ...).
package com.briberia.monako.data.bean.channel;

import com.briberia.monako.data.bean.Bean;

public class LevelBean extends Bean {
  private static final long serialVersionUID = 1L;

  private String dataType;

  public String getDataType() {
    return dataType;
  }

  public void setDataType(String dataType) {
    this.dataType = dataType;
  }

  /** The ID channel items name the level by: its UUID. */
  public String retrieveLevelId() {
    return getUUID();
  }
}
