package com.briberia.adapters.streaming.resolver;

import org.apache.commons.lang.ClassUtils;

public interface StreamingResolverManagerMBean {

  /**
   * Resolves to "com.briberia.adapters.streaming.resolver:name=StreamingResolverManager", which is
   * the name the bean is registered under.
   */
  String MBEAN_NAME = ClassUtils.getPackageName(StreamingResolverManagerMBean.class)
                      + ":name=StreamingResolverManager";

  String[] getBindInfos();

  String[] getActiveTransportStreams();

}
