// Stands in for the platform's settings of a stream received on an ASI input.
package com.briberia.monako.data.bean.streaming.configbean;

public class ASIConfigBean extends NetworkStreamConfigBean {
  private static final long serialVersionUID = 1L;
}
