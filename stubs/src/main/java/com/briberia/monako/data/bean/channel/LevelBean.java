// Stands in for the platform's level bean: a level of the channels (video, audio, text…), keyed by its level id.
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

  /** The id that channel items give for this level: the bean's UUID. */
  public String retrieveLevelId() {
    return getUUID();
  }
}
