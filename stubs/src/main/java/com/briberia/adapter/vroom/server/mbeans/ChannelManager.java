// Stands in for the display server's channel manager: keeps the channel shown by each widget of each room of the database.
package com.briberia.adapter.vroom.server.mbeans;

import com.briberia.adapter.vroom.VroomException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChannelManager implements ChannelManagerMBean {
  private static final Log log = LogFactory.getLog(ChannelManager.class);
  private static ChannelManager instance;

  /** Room UUID, then widget, then channel. */
  private final Map<String, Map<String, URI>> channels = new ConcurrentHashMap<String, Map<String, URI>>();

  public static synchronized ChannelManager getInstance() {
    if (instance == null) {
      instance = new ChannelManager();
    }
    return instance;
  }

  /** Nothing to start: the program's start registers it under MBEAN_NAME and serves it over JMX. */
  public void start() throws Exception {
  }

  public void stop() throws Exception {
  }

  public void assignChannel(URI channel, String widget, String roomUuid) throws VroomException {
    if (!DAOManager.getFactory().getBeanDAO(BeanClassEnum.ROOM).exists(roomUuid)) {
      throw new VroomException(VroomException.UNKNOWN, "Unknown room " + roomUuid);
    }
    channels.computeIfAbsent(roomUuid, k -> new ConcurrentHashMap<String, URI>()).put(widget, channel);
    log.info("Room " + roomUuid + ": widget " + widget + " shows " + channel);
  }

  public URI getAssignedChannel(String widget, String roomUuid) {
    return channels.getOrDefault(roomUuid, Map.of()).get(widget);
  }
}
