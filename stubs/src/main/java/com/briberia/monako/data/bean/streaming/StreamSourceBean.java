// Stands in for the platform's stream source: a received transport stream, by the UUID of its network config (stored as the attribute streamConfigBean).
package com.briberia.monako.data.bean.streaming;

import com.briberia.monako.data.bean.Bean;

public class StreamSourceBean extends Bean {
  private static final long serialVersionUID = 1L;

  private String streamConfigBean;

  public String getStreamConfigBean() {
    return streamConfigBean;
  }

  public void setStreamConfigBean(String streamConfigBean) {
    this.streamConfigBean = streamConfigBean;
  }

  /** The UUID of the source's NetworkStreamConfigBean. */
  public String getNetworkStreamConfig() {
    return streamConfigBean;
  }
}
