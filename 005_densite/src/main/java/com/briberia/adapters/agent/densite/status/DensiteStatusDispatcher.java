/*
 * Listens for data on each active URI in DensiteStatusMapperRegistry and relays changes to the
 * controller session and to DensiteAlarmAndReportManager. init() must run first: it registers each
 * URI as a normal alarm, binds this object to the data service, and hooks listeners on the
 * resolution, room and layout DAOs and on ResolutionManager. handle() drops values equal to the
 * last one cached for the same Data, then packs the status ID and value into a STATUS message for
 * enabled URIs. It then stores the URI's StatusState and hands it to the alarm manager. DAO and
 * resolution changes send their own unsolicited messages through the same controller session,
 * skipping silently when no session exists.
 */
package com.briberia.adapters.agent.densite.status;

import com.briberia.adapter.vroom.resolution.ResolutionManager;
import com.briberia.adapters.agent.densite.DensiteAddress;
import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.messages.AbstractStatusMessage;
import com.briberia.adapters.agent.densite.messages.ResolutionMessageUtil;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.adapters.agent.densite.packets.DensitePDU;
import com.briberia.adapters.agent.densite.service.MainDensiteThread;
import com.briberia.commons.observer.Observer;
import com.briberia.commons.observer.Subject;
import com.briberia.commons.util.URINode;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmConsumer;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataListener;
import com.briberia.monako.data.LowPriorityDataListener;
import com.briberia.monako.data.Status;
import com.briberia.monako.data.StatusState;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.head.ResolutionSettingsBean;
import com.briberia.monako.data.bean.layout.MultiHeadLayoutBean;
import com.briberia.monako.data.bean.room.RoomBean;
import com.briberia.monako.data.entity.GPI_LineData;
import com.briberia.monako.data.entity.ProbingPrimitivePropertyData;
import com.briberia.monako.data.entity.VideoFormatData;
import com.briberia.monako.data.exception.DataException;
import com.briberia.monako.dsi.spi.DSIManager;
import com.briberia.monako.dsi.spi.DataServiceException;
import com.briberia.monako.dsi.spi.DataServiceInterface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Observable;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

public class DensiteStatusDispatcher extends Thread implements DataListener, AlarmConsumer, LowPriorityDataListener {
  /**
   * Eager singleton with an empty constructor, so nothing is bound until init() runs.
   */
  private static DensiteStatusDispatcher fINSTANCE = new DensiteStatusDispatcher();
  private Log log = LogFactory.getLog(DensiteStatusDispatcher.class);

  private Set<URINode> uris;
  private DensiteStatusMapperRegistry registry;
  private DataServiceInterface dsi;
  /**
   * Last value seen per Data object, keyed by its equals/hashCode, so handle() can drop repeats.
   */
  private final HashMap<Data, Integer> dataCache = new HashMap<Data, Integer>();

  public static DensiteStatusDispatcher getInstance() {
    return fINSTANCE;
  }

  private DensiteAlarmAndReportManager ledManager = DensiteAlarmAndReportManager.getInstance();

  /**
   * Last StatusState per URI, read back by DensiteAlarmAndReportManager.updateManagedAlarm(uri);
   * guarded by locking the map itself.
   */
  private HashMap<URINode, StatusState> states = new HashMap<URINode, StatusState>();

  private DensiteStatusDispatcher() {
  }

  // DAO listeners
  private ResolutionDAOListener resolutionDAOListener = new ResolutionDAOListener();
  /**
   * One instance serves both the room and the layout DAOs.
   */
  private LayoutDAOListener layoutDAOListener = new LayoutDAOListener();
  private ResolutionListener resolutionListener = new ResolutionListener();
  /**
   * Assigned only in init(), and ResolutionListener.update reads it, so resolution updates must
   * not run before init().
   */
  private ResolutionManager resolutionManager;

  protected static final Charset charset = Charset.forName("UTF-8");

  public void init() {
    registry = DensiteStatusMapperRegistry.getInstance();
    uris = DensiteStatusMapperRegistry.getInstance().getURIs();
    dsi = DSIManager.getDSIFactory().getDataService();

    for (URINode uri : uris) {
      if (registry.isActive(uri) && uri != null) {
        try {
          // Registered as normal before binding so every bound URI already has a bin; if binding
          // fails, the entry is removed again so LED and GPI ignore that URI.
          ledManager.addManagedAlarm(uri, StatusState.LEVEL_NORMAL);
          dsi.bindListener(uri, DensiteStatusDispatcher.this, null);
        } catch (DataServiceException e) {
          ledManager.removeManagedAlarm(uri);
          log.error("could not bind uri " + uri.getURIString(), e);
        }
      }
    }

    // Listen to the resolution settings DAO
    BeanDAO<ResolutionSettingsBean> resDao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.RESOLUTION);
    resDao.bindDAOListener(resolutionDAOListener);

    // Listen to the room DAO
    BeanDAO<RoomBean> roomDao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.ROOM);
    roomDao.bindDAOListener(layoutDAOListener);

    // Listen to the multi-head layout DAO
    BeanDAO<MultiHeadLayoutBean> layoutDao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.LAYOUT);
    layoutDao.bindDAOListener(layoutDAOListener);

    resolutionManager = ResolutionManager.getInstance();
    resolutionManager.attach(resolutionListener);

    // Boolean.getBoolean is true only when the system property exists and equals "true" ignoring
    // case; only then does run() start.
    if (Boolean.getBoolean("com.briberia.adapters.densite.status.BLAST_DENSITE_ALARMS")) {
      start();
    }

  }

  // test thread repeatedly sending a fixed unsolicited status.
  public void run() {
    // Never ends; an interrupt is swallowed, and the loop keeps sending the same status every 50
    // ms.
    while (true) {
      sendUnsolicited(0x1234);
      try {
        sleep(50);
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * Steps run in order: dedupe, send, record state, update alarm. A redundant value returns before
   * the state is recorded, so states keeps the StatusState of the last non-redundant value.
   */
  public void handle(Data theData, Object theArgument) {
    boolean redundant = false;

    URINode uri = theData.getURI();
    Integer oldValue;
    Integer newValue = getValue(theData);

    // find out if this is redundant information
    synchronized (dataCache) {
      // The first data for an object has no cached value and always passes; e.g. values 3, 3, 4
      // send 3, drop the second 3, then send 4.
      oldValue = dataCache.get(theData);
      if ((oldValue != null) && (newValue.equals(oldValue))) {
        redundant = true;

      }
      dataCache.put(theData, newValue);
    }

    if (redundant) {
      return;
    }

    DensiteStatusID statusID = registry.getDensiteStatusID(uri);

    int resp = AbstractStatusMessage.buildStatusIdAndValue(statusID, newValue);

    // dispatch on to the master
    if (registry.isEnable(uri)) {
      // Disabled URIs still update the cache, the states map and the alarm below; only the
      // controller message is skipped.
      sendUnsolicited(resp);
    }

    StatusState statusState = getStatusState(theData);
    synchronized (states) {
      // A null state is stored too, so getStatusState(uri) then returns null and
      // updateManagedAlarm(uri) falls back to normal; the alarm itself is left unchanged here.
      states.put(uri, statusState);
    }
    if (statusState != null) {
      ledManager.updateManagedAlarm(uri, statusState);
    }
  }

  /**
   * Data loss is not acted on; the cached value and stored state keep their last contents.
   */
  public void handleDataLoss(Data arg0) {
  }

  // If something has changed concerning the HeadResolution or resolutionSettings, we update the CrestHedgeControler status with a null parameter.
  public void sendResolutionUpdate() {

    // Bypass the resolutionDAOListener and directly call the listener.
    resolutionListener.update(null);
  }

  /**
   * Builds five bytes: a leading 1, then resp in big-endian order (ByteBuffer's default); e.g.
   * 0x1234 gives 01 00 00 12 34. Absolute puts leave the position at 0, and array() returns the
   * whole backing array.
   */
  private void sendUnsolicited(int resp) {
    ByteBuffer parameters = ByteBuffer.allocate(5);
    parameters.put(0, (byte) 1);
    parameters.putInt(1, resp);

    DensiteSession session = MainDensiteThread.getSession(DensiteAddress.CTRL);
    if (session != null) {
      try {
        session.sendMsg(DensitePDU.NON_SOLICITATED, DensiteOpcode.STATUS.getValue(), parameters.array());
      } catch (IOException e) {
        log.warn("could not update densite controler");
      }
    }
  }

  /**
   * Reduces each supported data type to one int. Probing data uses its numeric value, other Status
   * data its state value, video format data the state of its "videoFormat" status, and GPI lines
   * the in or out state chosen by their current direction. Unknown types, unknown directions and a
   * DataException all leave 0.
   */
  public int getValue(Data theData) {
    URINode uri = theData.getURI();
    int value = 0;

    if (theData instanceof Status) {
      Status sd = (Status) theData;
      if (theData instanceof ProbingPrimitivePropertyData) {
        ProbingPrimitivePropertyData pd = (ProbingPrimitivePropertyData) theData;
        value = pd.getValue().intValue();
      } else {
        value = sd.getStateValue();
      }
    } else if (theData instanceof VideoFormatData) {
      VideoFormatData vd = (VideoFormatData) theData;
      value = vd.getStatus("videoFormat").getStateValue();
    } else if (theData instanceof GPI_LineData) {
      GPI_LineData line = (GPI_LineData) theData;
      try {
        com.briberia.monako.data.State state = line.getDirectionState().getCurrentState();

        if (state.getName().equals("input")) {
          value = line.getInState().getValue();
        } else if (state.getName().equals("output")) {
          value = line.getOutState().getValue();
        } else {
          log.error("invalid GPI direction state");
        }
      } catch (DataException e) {
        log.error("cannot getDirectionControl", e);
      }
    } else {
      log.error("unprocessed data type " + theData.getClass() + "  " + uri.getURIString());
    }
    return value;
  }

  /**
   * Returns null for probing data and for anything that is neither Status nor GPI_LineData, so
   * such data can still reach the controller through handle() but never changes the alarm manager.
   */
  public StatusState getStatusState(Data theData) {
    URINode uri = theData.getURI();
    StatusState result = null;

    if (theData instanceof Status) {
      Status sd = (Status) theData;
      if (!(theData instanceof ProbingPrimitivePropertyData)) {
        result = sd.getStatusState();
      }
    } else if (theData instanceof GPI_LineData) {
      GPI_LineData line = (GPI_LineData) theData;
      try {
        com.briberia.monako.data.State state = line.getDirectionState().getCurrentState();

        if (state.getName().equals("input")) {
          result = line.getInState();
        } else if (state.getName().equals("output")) {
          result = line.getOutState();
        } else {
          log.error("invalid GPI direction state");
        }
      } catch (DataException e) {
        log.error("cannot getDirectionControl", e);
      }
    } else {
      log.debug("unprocessed data type " + theData.getClass() + "  " + uri.getURIString());
    }

    return result;
  }

  /**
   * Null if no data has been handled for the URI or the last handled data gave no StatusState.
   */
  public StatusState getStatusState(URINode uri) {
    synchronized (states) {
      return states.get(uri);
    }
  }

  /**
   * Alarm dispatch is not acted on.
   */
  public void dispatchAlarms(Alarm[] arg0) throws RemoteException {
  }

  // DAO listeners
  private class ResolutionDAOListener implements java.util.Observer {
    private final Logger log = Logger.getLogger(ResolutionDAOListener.class);

    /**
     * Any resolution DAO change sends status ID 0x16 with value 0; a failure to build the ID or to
     * send is logged. synchronized serializes notifications on this listener.
     */
    public synchronized void update(Observable source, Object arg) {
      try {
        DensiteStatusID statusID = new DensiteStatusIDImpl(0x16);
        int resp = AbstractStatusMessage.buildStatusIdAndValue(statusID, 0);
        sendUnsolicited(resp);
      } catch (Exception e) {
        log.error("unknown statusID", e);
      }
    }
  }

  private class LayoutDAOListener implements java.util.Observer {
    private final Logger log = Logger.getLogger(LayoutDAOListener.class);

    /**
     * Any room or layout DAO change sends status ID 0x17 with value 0, handled like the resolution
     * DAO listener.
     */
    public synchronized void update(Observable source, Object arg) {
      try {
        DensiteStatusID statusID = new DensiteStatusIDImpl(0x17);
        int resp = AbstractStatusMessage.buildStatusIdAndValue(statusID, 0);
        sendUnsolicited(resp);
      } catch (Exception e) {
        log.error("unknown statusID", e);
      }
    }
  }

  private class ResolutionListener implements Observer {
    private final Logger log = Logger.getLogger(ResolutionListener.class);

    /**
     * Sends, in order, the configured resolution for heads 0 and 1, the automatic-detection flag
     * for each head as a [head, flag] pair, then the detected resolution for each head. An
     * IOException from a RESOLUTION or DETECTED_RESOLUTION send aborts the remaining messages. A
     * failed USE_DETECTED_RESOLUTION send is ignored, and the sequence continues. The Subject
     * argument is not read, so sendResolutionUpdate can pass null.
     */
    public synchronized void update(Subject arg0) {
      log.debug("ResolutionListener update invoked");
      DensiteSession session = MainDensiteThread.getSession(DensiteAddress.CTRL);

      if (session == null) {
        log.debug("ResolutionListener update : no session to controller");
        return;
      }
      try {
        int headNumber = 0;
        String resolution = ResolutionManager.getInstance().getResolutionFriendlyName(headNumber);
        byte[] parameters = ResolutionMessageUtil.getParams(headNumber, resolution);
        session.sendMsg(DensitePDU.NON_SOLICITATED, DensiteOpcode.RESOLUTION.getValue(), parameters);

        headNumber = 1;
        resolution = ResolutionManager.getInstance().getResolutionFriendlyName(headNumber);
        parameters = ResolutionMessageUtil.getParams(headNumber, resolution);
        session.sendMsg(DensitePDU.NON_SOLICITATED, DensiteOpcode.RESOLUTION.getValue(), parameters);

        // Get the automatic resolution detection settings
        boolean automaticResolutionDetection = resolutionManager.isAutomaticResolutionDetection(0);
        parameters = new byte[2];
        parameters[0] = (byte) 0;
        parameters[1] = (byte) (automaticResolutionDetection ? 1 : 0);
        try {
          session.sendMsg(DensitePDU.NON_SOLICITATED, DensiteOpcode.USE_DETECTED_RESOLUTION.getValue(), parameters);
        } catch (IOException e) {
        }

        automaticResolutionDetection = resolutionManager.isAutomaticResolutionDetection(1);
        parameters = new byte[2];
        parameters[0] = (byte) 1;
        parameters[1] = (byte) (automaticResolutionDetection ? 1 : 0);
        try {
          session.sendMsg(DensitePDU.NON_SOLICITATED, DensiteOpcode.USE_DETECTED_RESOLUTION.getValue(), parameters);
        } catch (IOException e) {
        }

        headNumber = 0;
        resolution = resolutionManager.getDetectedResolutionFriendly(headNumber);
        parameters = ResolutionMessageUtil.getParams(headNumber, resolution);
        session.sendMsg(DensitePDU.NON_SOLICITATED, DensiteOpcode.DETECTED_RESOLUTION.getValue(), parameters);

        headNumber = 1;
        resolution = resolutionManager.getDetectedResolutionFriendly(headNumber);
        parameters = ResolutionMessageUtil.getParams(headNumber, resolution);
        session.sendMsg(DensitePDU.NON_SOLICITATED, DensiteOpcode.DETECTED_RESOLUTION.getValue(), parameters);

      } catch (IOException e) {
        log.warn("could not send resolution update to densite controler", e);
      }
    }
  }
}
