// Stands in for the platform's list of bean tables: one table a value, named as the value in lower case.
package com.briberia.monako.data.bean;

public enum BeanClassEnum {
  CALIBRATION("com.briberia.monako.data.bean.calibration.CalibrationBean"),
  CHANNEL("com.briberia.monako.data.bean.channel.ChannelBean"),
  DEVICE("com.briberia.monako.data.bean.device.DeviceBean"),
  ELEMENTARY_STREAM_BEAN("com.briberia.monako.data.bean.streaming.ElementaryStreamBean"),
  EQUIPMENT("com.briberia.monako.data.bean.equipmentlayout.EquipmentLayoutBean"),
  FULLSCREEN_ZONE("com.briberia.monako.data.bean.room.FullscreenZoneBean"),
  HEADLESS_LAYOUT("com.briberia.monako.data.bean.layout.HeadLessLayoutBean"),
  HEADTHUMBNAIL_BEAN("com.briberia.monako.data.bean.layout.HeadThumbnailBean"),
  ICONTROL_XML_RESOURCE_BEAN("com.briberia.monako.data.bean.icontrol.IcontrolXmlResourceBean"),
  IMAGES(null),
  KX_ROUTER_STATUS_TABLE_BEAN("com.briberia.monako.data.bean.router.KXRouterStatusTableBean"),
  LAYOUT("com.briberia.monako.data.bean.layout.MultiHeadLayoutBean"),
  LEVEL("com.briberia.monako.data.bean.channel.LevelBean"),
  MONITOR_WALL_ROUTER_STATUS_TABLE_BEAN("com.briberia.monako.data.bean.router.MonitorWallRouterStatusTableBean"),
  NETWORK_STREAM_CONFIG_BEAN("com.briberia.monako.data.bean.streaming.configbean.NetworkStreamConfigBean"),
  PROGRAM_BEAN("com.briberia.monako.data.bean.streaming.ProgramBean"),
  RESOLUTION("com.briberia.monako.data.bean.head.ResolutionSettingsBean"),
  ROOM("com.briberia.monako.data.bean.room.RoomBean"),
  ROUTER_CONFIG("com.briberia.monako.data.bean.router.RouterConfigBean"),
  ROUTER_UID_TABLE("com.briberia.monako.data.bean.router.RouterUIDTableBean"),
  SCRIPT(null),
  SNMP_CONFIG(null),
  SNMP_TRAPENABLED("com.briberia.monako.data.bean.snmp.SnmpTrapEnabledBean"),
  SNMP_TRAPTARGET("com.briberia.monako.data.bean.snmp.SnmpTrapTargetBean"),
  STREAMING_URI_RELATIVITY_CONFIG_BEAN("com.briberia.monako.data.bean.streaming.StreamingUriRelativityConfigBean"),
  STREAM_SOURCE_BEAN("com.briberia.monako.data.bean.streaming.StreamSourceBean"),
  SYSTEM_GRAPH_CONFIG("com.briberia.monako.data.bean.systemgraph.SystemGraphConfigBean"),
  USER_CONTEXT("com.briberia.monako.data.bean.user.UserContextBean"),
  VIRTUAL_ALARM("com.briberia.monako.data.bean.alarm.VirtualAlarmBean"),
  WIDGETS(null);

  /** Class of the beans of the table; a table without a bean class of its own keeps plain {@link Bean}s. */
  private final String beanClassName;

  BeanClassEnum(String beanClassName) {
    this.beanClassName = beanClassName;
  }

  public Class<? extends Bean> getBeanClass() {
    if (beanClassName == null) {
      return Bean.class;
    }
    try {
      return Class.forName(beanClassName).asSubclass(Bean.class);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException("No bean class " + beanClassName + " for " + name(), e);
    }
  }

  public String getTableName() {
    return name().toLowerCase();
  }
}
