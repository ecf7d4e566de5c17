// Stands in for the display server's rooms manager: the rooms of the database (ROOM table), by short name (friendly name);
// at start it stores the beans of conf/rooms.xml that the database does not hold yet.
package com.briberia.adapter.vroom.server.mbeans;

import com.briberia.commons.management.MBeanUtils;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.room.RoomBean;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RoomsManager implements RoomsManagerMBean {
  /** The file of the beans to store at start (conf/system.properties); see conf/rooms.xml. */
  public static final String ROOMS_PROPERTY = "com.briberia.adapter.vroom.rooms";
  private static RoomsManager instance;

  public static synchronized RoomsManager getInstance() {
    if (instance == null) {
      instance = new RoomsManager();
    }
    return instance;
  }

  /** Registers the MBean on the platform MBean server (the start serves it over JMX). */
  public void start() throws Exception {
    load(new File(System.getProperty(ROOMS_PROPERTY, "conf/rooms.xml")));
    MBeanUtils.registerMBean(this, MBEAN_NAME, RoomsManagerMBean.class);
  }

  public void stop() throws Exception {
    MBeanUtils.unregisterMBean(MBEAN_NAME);
  }

  public String lookupRoomUuidByShortName(String shortName) {
    try {
      return DAOManager.getFactory().getBeanDAO(BeanClassEnum.ROOM).getUUIDForFriendlyName(shortName);
    } catch (NotFoundException e) {
      return null;
    }
  }

  public Collection<String> getShortNames() {
    List<String> names = new ArrayList<String>();
    for (Object room : DAOManager.getFactory().getBeanDAO(BeanClassEnum.ROOM).getAllBeans()) {
      names.add(((RoomBean) room).getFriendlyName());
    }
    return names;
  }

  /**
   * Stores each bean of the file that the database does not hold yet. One element a bean, named by its
   * table (BeanClassEnum in lower case), with the attributes uuid, path, friendlyname and its properties.
   */
  static void load(File file) throws Exception {
    if (!file.exists()) {
      return;
    }
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
    Transformer writer = TransformerFactory.newInstance().newTransformer();
    writer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element) {
        Element element = (Element) node;
        BeanClassEnum type = BeanClassEnum.valueOf(element.getTagName().toUpperCase());
        BeanDAO<Bean> dao = DAOManager.getFactory().getBeanDAO(type);
        String uuid = element.getAttribute("uuid");
        if (!dao.exists(uuid)) {
          StringWriter xml = new StringWriter();
          writer.transform(new DOMSource(element), new StreamResult(xml));
          Bean bean = Bean.fromXml(type.getBeanClass(), xml.toString());
          bean.setUUID(uuid);
          bean.setPath(element.hasAttribute("path") ? element.getAttribute("path") : null);
          bean.setFriendlyName(element.getAttribute("friendlyname"));
          try {
            dao.create(bean);
          } catch (RuntimeException e) {
            // stored meanwhile by another program on the same database, else a fault
            if (!dao.exists(uuid)) {
              throw e;
            }
          }
        }
      }
    }
  }
}
