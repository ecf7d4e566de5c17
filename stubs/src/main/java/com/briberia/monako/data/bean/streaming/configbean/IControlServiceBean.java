// Stands in for the platform's settings of a stream served by a monitoring service.
package com.briberia.monako.data.bean.streaming.configbean;

public class IControlServiceBean extends NetworkStreamConfigBean {
  private static final long serialVersionUID = 1L;
}
