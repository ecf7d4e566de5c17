/*
 * Prepares the start parameters and alarm access for an agent bound to one device.
 * addInternalParam requires a device uid and, outside simulation, copies every property of the
 * stored device bean into the parameter map. init requires a base URI and picks the alarm
 * dispatcher name. The dispatcher is looked up by that name on first use and cached; stop
 * unregisters it for the base URI and drops it.
 */
package com.briberia.adapters.agent.spi;

import com.briberia.commons.lang.ServiceException;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.DAOManagerException;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.device.DeviceBean;
import com.briberia.monako.data.bean.device.Property;
import com.briberia.monako.generic.alarms.AlarmDispatcherMBean;
import com.briberia.monako.generic.alarms.QueuedAlarmDispatcher;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base agent for a device. It adds the property values of the device to the start parameters and
 * gives access to the alarm dispatcher.
 * 
 */
public abstract class DeviceAgent extends AbstractAgent {
  private String deviceUID;

  private String baseURI;

  /**
   * Falls back to AlarmDispatcherMBean.MBEAN_NAME in init when the 'alarmDispatcherMBeanName'
   * parameter is absent.
   */
  private String alarmDispatcherMBeanName;

  /**
   * Null until getAlarmDispatcher is first called, and null again after stop.
   */
  private QueuedAlarmDispatcher alarmDispatcher;

  /**
   * {@inheritDoc}
   * 
   * @see com.briberia.adapters.agent.spi.AbstractAgent#addInternalParam(java.util.Map)
   */
  public void addInternalParam(final Map params) throws ServiceException {
    this.deviceUID = (String) params.get("deviceUid");
    if (this.deviceUID == null) {
      throw new ServiceException("DeviceAgent must get a 'deviceUid' parameter at start.");
    }

    /* In simulation mode the device properties are not loaded. */
    if (params.get("simulation") != null) {
      // Any value under 'simulation', even "false", skips the lookup, so only the device uid is
      // set.
      return;
    }

    try {
      BeanDAO dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.DEVICE);
      DeviceBean bean = (DeviceBean) dao.retrieve(this.deviceUID);
      List properties = bean.getProperties().getProperties();
      Iterator iter = properties.iterator();
      while (iter.hasNext()) {
        Property property = (Property) iter.next();
        String propName = property.getModelId();
        String propValue = property.getValue();
        // Writes into the caller's map, so the map must be mutable. A property whose model id
        // matches an existing key overwrites it: a param 'port'='1000' and a property 'port' with
        // value '2000' leave 'port'='2000'.
        params.put(propName, propValue);
      }
    } catch (DAOException e) {
      // All three lookup failures, including a missing device, are reported with the same message
      // and the cause attached.
      throw new ServiceException("Cannot get device bean for device uid " + this.deviceUID, e);
    } catch (DAOManagerException e) {
      throw new ServiceException("Cannot get device bean for device uid " + this.deviceUID, e);
    } catch (NotFoundException e) {
      throw new ServiceException("Cannot get device bean for device uid " + this.deviceUID, e);
    }

  }

  /**
   * {@inheritDoc}
   * 
   * @see com.briberia.adapters.agent.spi.AbstractAgent#init(java.util.Map)
   */
  public void init(final Map params) throws ServiceException {
    this.baseURI = (String) params.get("baseURI");
    this.alarmDispatcherMBeanName = (String) params.get("alarmDispatcherMBeanName");

    if (this.baseURI == null) {
      throw new ServiceException("DeviceAgent must get a 'baseURI' parameter at start.");
    }

    if (this.alarmDispatcherMBeanName == null) {
      this.alarmDispatcherMBeanName = AlarmDispatcherMBean.MBEAN_NAME;
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.briberia.adapters.agent.spi.AbstractAgent#stop()
   */
  public void stop() {
    if (this.alarmDispatcher != null) {
      // Unregisters under the base URI set in init before clearing the cache, so a later
      // getAlarmDispatcher looks the dispatcher up again.
      this.alarmDispatcher.unregister(this.baseURI);
      this.alarmDispatcher = null;
    }
    super.stop();
  }

  /**
   * Retrieves the baseURI.
   * 
   * @return Returns the baseURI.
   */
  public String getBaseURI() {
    return this.baseURI;
  }

  /**
   * @return the alarm dispatcher mbean.
   */
  public QueuedAlarmDispatcher getAlarmDispatcher() throws ServiceException {
    if (this.alarmDispatcher == null) {
      this.alarmDispatcher = this.getAlarmDispatcher(this.alarmDispatcherMBeanName);
    }
    return this.alarmDispatcher;
  }
}
