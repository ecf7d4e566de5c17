// Stands in for the platform's settings of a stream sent to the network adapter card's own address.
package com.briberia.monako.data.bean.streaming.configbean;

public class UnicastConfigBean extends NetworkStreamConfigBean {
  private static final long serialVersionUID = 1L;
}
