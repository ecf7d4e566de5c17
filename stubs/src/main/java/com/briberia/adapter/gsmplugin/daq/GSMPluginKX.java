// Stands in for the platform's GSM plug-in of the DAQ: reports to the alarm server the alarms of a class of device, from the statuses of the frame's entities.
package com.briberia.adapter.gsmplugin.daq;

import java.util.List;

import com.briberia.commons.util.URINode;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.common.AlarmImpl;
import com.briberia.icontrol.gsm.server.core.GSMServer;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQException;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.DataListener;
import com.briberia.monako.data.Status;
import com.briberia.monako.data.entity.EntityData;

public class GSMPluginKX {
  private final String devClass;
  private final AlarmConfigHandler alarmConfigHandler = new AlarmConfigHandler();
  /** The factory of the plug-in's alarms: set by the factory made for it. */
  GSMAlarmFactoryKX alarmFactory;
  /** Tells the alarm server of each change of a status reported, as the factory's alarm of it: none without its URI. */
  private final DataListener statusListener = new DataListener() {
    public void handle(Data data, Object context) {
      Status status = (Status) data;
      URINode uri = alarmFactory.getAlarmURI(status);
      if (uri != null) {
        AlarmDescriptorImpl descriptor = new AlarmDescriptorImpl(uri.toURI(), status.getFriendlyName(), null, devClass,
            alarmFactory.getDevURI(status).toURI(), status.isTextual() ? 4 : 1);
        getGsm().dispatchAlarms(new Alarm[] {new AlarmImpl(descriptor, (byte) -3, status.getStateValue(), status.getTimestamp())},
            GSMPluginKX.this);
      }
    }

    public void handleDataLoss(Data data) {
    }
  };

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

  /** Adds the entity's statuses (its status data in the DAQ) to the list, and gives the list; each change of them is reported. */
  public List<Data> getStatusData(EntityData entity, List<Data> statuses) throws DAQException {
    try {
      DAQBridge daq = DAQManager.getDAQFactory().getDAQBridge();
      for (Data data : daq.getAllData(DataClassEnum.STATUS)) {
        if (data instanceof Status && data.getParent() != null && data.getParent().getURI().equals(entity.getURI())) {
          statuses.add(data);
          daq.bindListener(statusListener, data.getURI());
        }
      }
    } catch (com.briberia.monako.daq.spi.DAQFactoryException e) {
      throw new DAQException("No DAQ", e);
    }
    return statuses;
  }
}
