/*
 * Resends stored memory calibrations through the DAQ when a card whose firmware device model
 * differs from the last one seen appears in a slot. init binds one CardPresentListener per slot of
 * the equipment tree and records each one in slotListeners, so stop can unbind them. On a
 * qualifying presence event, the listener starts a thread that loads the calibration beans whose
 * UUID contains the slot id. That thread keeps only the beans of type 2 and passes each numeric
 * value with its unit to CalibrationUtil. A store UPDATE_ALL event stops the agent and starts it
 * again with the arguments saved by start.
 */
package com.briberia.adapters.agent.calibration;

import com.briberia.adapters.agent.spi.AbstractAgent;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.util.URINode;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.DAOManagerException;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQException;
import com.briberia.monako.daq.spi.DAQFactoryException;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.Cluster;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.DataListener;
import com.briberia.monako.data.Equipment;
import com.briberia.monako.data.Frame;
import com.briberia.monako.data.Slot;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.calibration.CalibrationBean;
import com.briberia.monako.dsi.spi.DSIManager;
import com.briberia.monako.dsi.spi.DataServiceException;
import com.briberia.monako.dsi.spi.DataServiceInterface;
import com.briberia.store.StoreFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HeadCalibrationAgent extends AbstractAgent {
	private static final Log log = LogFactory.getLog(HeadCalibrationAgent.class);

	private DAQBridge daq;

	private BeanDAO dao;
		
	/**
	 * Listeners bound in init, keyed by slot node, so stop unbinds exactly those and then clears
	 * the map.
	 */
	private Map<URINode, DataListener> slotListeners = new HashMap<URINode, DataListener>();
	private DataServiceInterface dsi;
	/**
	 * Arguments of the last start call, reused on an UPDATE_ALL restart; null until start has run
	 * once.
	 */
	private String[] startParams;

	public HeadCalibrationAgent() {
		// listen to changes in the store
		StoreFactory.getStoreInstance().addObserver(new Observer() {

			@SuppressWarnings("unchecked")
			public void update(Observable o, Object arg) {
				Map<String, Object> events = (Map<String, Object>) arg;
				if (events.containsKey("UPDATE_ALL")) {
					// restart the calibration agent
					log.info("Resending memory calibrations");
					// A restart creates new listeners whose lastModelDetected is empty, so the
					// next presence event in each slot sends calibrations again.
					stop();
					try {
						start(startParams);
					} catch (ServiceException e) {
						log.error("Error reloading HeadCalibrationAgent", e);
					}
				}
			}
			
		});
	}

	/**
	 * This method has been overridden in order to store the parameters
	 * which will be used to restart the Agent.
	 */
	@Override
	public synchronized void start(String[] args) throws ServiceException {
		startParams = args;
		super.start(args);
	}

	@SuppressWarnings("unchecked")
	public void init(Map arg0) throws ServiceException {
		try {
			// Each lookup can fail with its own checked exception; all of them are rethrown below
			// as ServiceException with the cause kept.
			dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.CALIBRATION);
			daq = DAQManager.getDAQFactory().getDAQBridge();
			dsi = DSIManager.getDSIFactory().getDataService();
			
			Equipment equipment = daq.getEquipmentData();
			Cluster cluster = equipment.getCluster();
			Frame[] frames = cluster.getFrameArray();
			for (Frame frame: frames) {
				Slot[] slots = frame.getSlotArray();
				for(Slot slot: slots) {
					URINode uri = slot.getURI();
					if (log.isDebugEnabled()) log.debug("Binding on slot " + slot.getURI() + " hardID: " + slot.getHardSlotId());
					// One listener per slot, so each slot remembers its own last model.
					DataListener listener = new CardPresentListener(); 
					slotListeners.put(uri, listener);
					dsi.bindListener(uri, listener, DataClassEnum.SLOT);
				}
			}
		} catch (DAQException e) {
			throw new ServiceException("Cannot start the DAQ", e);
		} catch (DataServiceException e) {
			throw new ServiceException("Cannot bind listener on card present", e);
		} catch (DAQFactoryException e) {
			throw new ServiceException("Cannot get DAQ", e);
		} catch (DAOException e) {
			throw new ServiceException("Cannot get Calibration DAO", e);
		} catch (DAOManagerException e) {
			throw new ServiceException("Cannot get DAO Manager", e);
		}
	}
	
	/** 
	 * ************************************************************************************
	 * CARD PRESENT MANAGER
	 * ************************************************************************************
	 */
	
	private class CardPresentListener implements DataListener {
		// Model of the last card detected; calibrations are sent only when it changes
		private String lastModelDetected = "";
		
		/**
		 * A loss event does not reset lastModelDetected, so reinserting a card of the same model
		 * sends nothing; only a different model or an agent restart triggers a resend.
		 */
		public synchronized void handle(Data theData, Object theArgument) {
			// The data corresponds to the slot node of the card
			Slot slot = (Slot) theData;
			if (log.isInfoEnabled()) log.info("Card present event on slot " + slot.getSlotId() + " value " + slot.isCardPresent());
			if (slot.isCardPresent()) {
				String cardModel = slot.getCard().getFwDeviceModel().toString(); 
				if (!cardModel.equals(lastModelDetected)) {
					lastModelDetected = cardModel;
					if (log.isDebugEnabled()) log.debug("HeadCalibrationAgent detected card presence in slot " + slot.getHardSlotId() + " - " + lastModelDetected);
					
					new Thread("Slot " +  slot.getSlotId() + " - " + lastModelDetected + " memory calibration thread") {
						public void run() {
							try {
								// Get from the persistent storage all the calibrations for this slot 
								String sqlWhereClause = "AND UUID LIKE '%." + slot.getSlotId() + ".%'";
								List<CalibrationBean> beans = dao.<CalibrationBean>getAllBeans(sqlWhereClause);
								
								for (CalibrationBean calibrationBean : beans) {
									// only memory calibrations are sent
									if (calibrationBean.getType() != 2) continue;
									try {
										// A non-numeric value is logged and skipped; the remaining
										// beans are still sent.
										CalibrationUtil.setCalibration(daq, calibrationBean.getUUID(), Double.parseDouble(calibrationBean.getValue()), calibrationBean.getUnit());
									} catch (DAQException | NumberFormatException e) {
										log.warn("Cannot set memory calibration for '" + calibrationBean.getUUID() + "' value '" + calibrationBean.getValue() + "");
									}
								}
							} catch (DAOException e) {
								log.error("Cannot send memory calibration", e);
							}
						}
					}.start();
				}
			} else {
				if (log.isDebugEnabled()) log.debug("HeadCalibrationAgent detected card lost in slot " + slot.getHardSlotId());
			}
		}

		public void handleDataLoss(Data data) {	
		}	
	}

	@Override
	public synchronized void stop() {
		// Each unbind failure is logged and skipped, so the remaining listeners are still
		// released.
		for (Map.Entry<URINode, DataListener> entry: slotListeners.entrySet()) 
			try {
				dsi.unBindListener(entry.getKey(), entry.getValue());
			} catch (DataServiceException e) {
				log.warn("Cannot unbind slot listener", e);
			} 
		slotListeners.clear();
		super.stop();
	}
}
