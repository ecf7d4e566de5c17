// Stands in for the platform's room bean: a room of displays, named by its UUID in the layouts it holds; its heads
// as "FRAME:HEADID@X,Y,WxH ..." (head id = slot * 100 + head; place and size in room units).
package com.briberia.monako.data.bean.room;

import com.briberia.commons.generic.RealCoordinates;
import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.head.HeadBean;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RoomBean extends Bean {
  private static final long serialVersionUID = 1L;
  private static final Pattern HEAD = Pattern.compile("(.+):(\\d+)@(-?\\d+),(-?\\d+),(\\d+)x(\\d+)");

  private String heads;

  public String getHeads() {
    return heads;
  }

  public void setHeads(String heads) {
    this.heads = heads;
  }

  /** The heads; IllegalArgumentException for one not written as above. */
  public List<HeadBean> listHeads() {
    List<HeadBean> list = new ArrayList<HeadBean>();
    for (String head : heads == null ? new String[0] : heads.trim().split("\\s+")) {
      Matcher m = HEAD.matcher(head);
      if (head.isEmpty()) {
        continue;
      } else if (!m.matches()) {
        throw new IllegalArgumentException("Room " + getFriendlyName() + ": not a head: " + head);
      }
      list.add(new HeadBean(m.group(1), Integer.parseInt(m.group(2)),
          new RealCoordinates(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))),
          new RealCoordinates(Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)))));
    }
    return list;
  }
}
