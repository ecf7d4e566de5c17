// Stands in for the platform's GSM plug-in of the DAQ: reports to the alarm server the alarms of a class of device, from the statuses of the frame's entities.
package com.briberia.adapter.gsmplugin.daq;

import java.util.List;

import com.briberia.icontrol.gsm.server.core.GSMServer;
import com.briberia.monako.daq.spi.DAQException;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.Status;
import com.briberia.monako.data.entity.EntityData;

public class GSMPluginKX {
  private final String devClass;
  private final AlarmConfigHandler alarmConfigHandler = new AlarmConfigHandler();

  protected GSMPluginKX(String devClass) {
    this.devClass = devClass;
  }

  /** The class of device of the plug-in's alarms. */
  public String getDevClass() {
    return devClass;
  }

  public GSMServer getGsm() {
    return GSMServer.getInstance();
  }

  public AlarmConfigHandler getAlarmConfigHandler() {
    return alarmConfigHandler;
  }

  /** Adds the entity's statuses (its status data in the DAQ) to the list, and gives the list. */
  public List<Data> getStatusData(EntityData entity, List<Data> statuses) throws DAQException {
    try {
      for (Data data : DAQManager.getDAQFactory().getDAQBridge().getAllData(DataClassEnum.STATUS)) {
        if (data instanceof Status && data.getParent() != null && data.getParent().getURI().equals(entity.getURI())) {
          statuses.add(data);
        }
      }
    } catch (com.briberia.monako.daq.spi.DAQFactoryException e) {
      throw new DAQException("No DAQ", e);
    }
    return statuses;
  }
}
