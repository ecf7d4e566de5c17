/*
 * Pushes stored calibrations to hardware cards when they are inserted into frame slots. init binds
 * one CardPresentListener per slot of the DAQ equipment tree, plus a ReferenceInfoListener on a
 * property node, and records each binding in slotListeners. On a presence event, the listener
 * starts a low-priority thread that loads the slot's calibration beans from the DAO. The thread
 * turns each bean, or the defaults of a resetable control, into PCodes through the
 * BackwardCompatibilityManager, sorts them by key and sends them, then may send a frame-rate
 * command and SAVE_CARD_CONFIG. Cards whose id equals ROUTER_CARD_ID are served by
 * RouterCardCommandProcessor, which queues PCodes and sends SetXPoint codes to a processor
 * reported by an MBeanConnector and all other codes to the shared processor. A store UPDATE_ALL
 * event stops the agent and starts it again with the saved start arguments.
 */
package com.briberia.adapters.agent.calibration;

import com.briberia.adapters.agent.spi.AbstractAgent;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.MBeanConnector;
import com.briberia.commons.management.MBeanConnectorListener;
import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.command.PCode;
import com.briberia.monako.command.PCodeScript;
import com.briberia.monako.command.dictionary.PCodeHelper;
import com.briberia.monako.command.dictionary.SaveCardConfig;
import com.briberia.monako.command.dictionary.SetSystemFrameRate;
import com.briberia.monako.command.dictionary.SetXPoint;
import com.briberia.monako.command.dictionary.UnknownOpcodeException;
import com.briberia.monako.command.dictionary.util.SlotIdUtilFactory;
import com.briberia.monako.command.spi.CommandExecutorException;
import com.briberia.monako.command.spi.CommandProcessor;
import com.briberia.monako.command.spi.CommandProcessorFactory;
import com.briberia.monako.command.spi.PCodeFactory;
import com.briberia.monako.command.spi.ParsingErrorException;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQException;
import com.briberia.monako.daq.spi.DAQFactoryException;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.Cluster;
import com.briberia.monako.data.Control;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.DataListener;
import com.briberia.monako.data.Equipment;
import com.briberia.monako.data.Frame;
import com.briberia.monako.data.Head;
import com.briberia.monako.data.Slot;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.calibration.CalibrationBean;
import com.briberia.monako.data.exception.DataException;
import com.briberia.monako.dsi.spi.DSIManager;
import com.briberia.monako.dsi.spi.DataServiceException;
import com.briberia.monako.dsi.spi.DataServiceInterface;
import com.briberia.store.StoreFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Agent sends card calibrations stored in the datastore back to the cards. <p>
 * When a card is inserted into a slot, all calibrations made will be read from 
 * the datastore and sent to the card.<p>
 * Requires:
 *		cardPresent events from the DAQ for each slot: a lost card event when a card is removed
 *		and a presence event when a card is inserted.
 */
public class CardsCalibrationAgent extends AbstractAgent {
	private static final Log log = LogFactory.getLog(CardsCalibrationAgent.class);
	
	/**
	 * Shared processor used for every card except those whose id equals ROUTER_CARD_ID; the router
	 * processor also uses it for its non-SetXPoint codes.
	 */
	private CommandProcessor commandProcessor;
	/**
	 * Created in init and closed in stop, which ends its consumer thread and aborts its connector.
	 */
	private RouterCardCommandProcessor routerCardProcessor;
		
	private DAQBridge daq;
	private BeanDAO dao;
	private BackwardCompatibilityManager bcm;
	
	/**
	 * Every listener bound in init, keyed by the node it was bound on, so stop unbinds exactly
	 * those; it holds the per-slot listeners and the reference-info listener.
	 */
	private Map<URINode, DataListener> slotListeners = new HashMap<URINode, DataListener>();
	private DataServiceInterface dsi;
	
	private ReferenceInfoListener refInfoListner;
 
	/**
	 * Arguments of the last start call, reused when an UPDATE_ALL store event restarts the agent;
	 * null until start has run once.
	 */
	private String[] startParams;
	
	/**
	 * The observer is registered once per instance and stays for the agent's lifetime, because
	 * stop removes only the data listeners, not this observer.
	 */
	public CardsCalibrationAgent() {
		// listen to changes in the store
		StoreFactory.getStoreInstance().addObserver(new Observer() {

			@SuppressWarnings("unchecked")
			public void update(Observable o, Object arg) {
				// The store passes a map of event names; only the presence of the UPDATE_ALL key
				// is tested, and its value is ignored.
				Map<String, Object> events = (Map<String, Object>) arg;
				if (events.containsKey("UPDATE_ALL")) {
					// restart the calibration agent
					log.info("Resending hardware calibrations");
					// stop runs first so every listener is unbound and the router processor is
					// closed; init then binds new listeners whose calibrationSent flags start
					// false, so the next presence event in each slot sends calibrations again.
					stop();
					try {
						start(startParams);
					} catch (ServiceException e) {
						log.error("Error reloading CardsCalibrationAgent", e);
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
		// Saved before delegating, so the arguments are kept even when super.start throws.
		startParams = args;
		super.start(args);
	}

	@SuppressWarnings("unchecked")
	public void init(Map arg0) throws ServiceException {
		commandProcessor = CommandProcessorFactory.getCommandProcessor();
		// Built around the same shared processor, which it uses for every PCode that is not a
		// SetXPoint.
		routerCardProcessor = new RouterCardCommandProcessor(commandProcessor);
		refInfoListner = new ReferenceInfoListener(); 
		try {
			// Any failure while fetching the DAO, checked or unchecked, is rethrown as a
			// ServiceException with its cause.
			dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.CALIBRATION);
		} catch (Exception e) {
			throw new ServiceException("Cannot get Calibration DAO", e);
		}
		bcm = BackwardCompatibilityManager.getInstance();
		
		try {
			daq = DAQManager.getDAQFactory().getDAQBridge();
			dsi = DSIManager.getDSIFactory().getDataService();
			
			Equipment equipment = daq.getEquipmentData();
			Cluster cluster = equipment.getCluster();
			Frame[] frames = cluster.getFrameArray();
			// One new CardPresentListener per slot, each with its own calibrationSent flag, so
			// every slot is tracked on its own.
			for (Frame frame: frames) {
				Slot[] slots = frame.getSlotArray();
				for(Slot slot: slots) {
					URINode uri = slot.getURI();
					if (log.isDebugEnabled()) log.debug("Binding on slot " + slot.getURI() + " hardID: " + slot.getHardSlotId());
					DataListener listener = new CardPresentListener(); 
					slotListeners.put(uri, listener);
					dsi.bindListener(uri, listener, DataClassEnum.SLOT);
				}
			}
			// The reference-info listener is bound on a fixed property node rather than a slot; it
			// is recorded in slotListeners so that stop unbinds it too.
			URINode uri = URITreeNode.create("miranda.monako.daq://local/data/master/0/card#ref_info");
			slotListeners.put(uri, refInfoListner);
			dsi.bindListener(uri, refInfoListner, DataClassEnum.PROPERTY);
		} catch (DAQFactoryException e) {
			throw new ServiceException("Cannot get DAQ", e);
		} catch (DAQException e) {
			throw new ServiceException("Cannot start the DAQ", e);
		} catch (DataServiceException e) {
			throw new ServiceException("Cannot bind listener on card present", e);
		}
	}
	
	/** 
	 * ************************************************************************************
	 * CARD PRESENT MANAGER
	 * ************************************************************************************
	 */
	
	private class CardPresentListener implements DataListener {
		// Set once the calibrations have been sent for the current card presence
		boolean calibrationSent = false;

		
		/**
		 * Card ids compared against slot.getCard().getId(): the first four get a
		 * SetSystemFrameRate after their calibrations, and ROUTER_CARD_ID selects the router
		 * processor.
		 */
		private static final String GPI_CARD_ID = "48";
		private static final String GPI_ECHO_CARD_ID = "49";
		private static final String KXO_CARD_ID = "1";
		private static final String EXP_CARD_ID = "64";
		private static final String ROUTER_CARD_ID = "32";

		/**
		 * synchronized per listener, so events for one slot are handled one at a time; the
		 * calibration work itself runs on a separate thread after this method returns.
		 */
		public synchronized void handle(Data theData, Object theArgument) {
			// The data corresponds to the slot node of the card
			Slot slot = (Slot) theData;
			if (log.isInfoEnabled()) log.info("Card present event on slot " + slot.getSlotId() + " value " + slot.isCardPresent());
			if (slot.isCardPresent()) {
				
				// When a GPI, GPI Echo, KXO or Exporter card is plugged, we set its SystemFrameRate
				String fileName = System.getProperty("com.briberia.executive.KXSYSTEM_PROPERTIES_FILE");
				// Stays "false" unless the property file path is set, the card is one of the four
				// frame-rate types and the file can be read; Boolean.parseBoolean then yields true
				// only for a case-insensitive "true".
				String systemFrameRate = "false";

				String cardId = slot.getCard().getId();
				
				if(fileName!=null && (cardId.equals(GPI_CARD_ID)||cardId.equals(GPI_ECHO_CARD_ID)||cardId.equals(KXO_CARD_ID)||cardId.equals(EXP_CARD_ID))) {

					// try-with-resources closes the stream even when load throws.
					try (FileInputStream is = new FileInputStream(fileName)) {
						Properties prop = new Properties();
						prop.load(is);
						systemFrameRate = prop.getProperty("com.briberia.executive.systemFrameRateIs50Hz", "false");
					} catch(FileNotFoundException e) {
						log.warn("kxsystem.propertis file cannot be found - The system frame rate will be the default 59.94Hz", e);
					} catch(IOException e) {
						log.warn("Exception while reading the kxsystem.propertis file - The system frame rate will be the default 59.94Hz", e);
					}
				} 

				boolean systemFrameRateIs50 = Boolean.parseBoolean(systemFrameRate);

				CommandProcessor localCommandProcessor;

				if(cardId.equals(ROUTER_CARD_ID)) {
					// Router cards are registered with the reference-info listener on every
					// presence event, even when calibrations were already sent for this presence.
					refInfoListner.addRouter(slot);
					localCommandProcessor = routerCardProcessor;
				}
				else {
					localCommandProcessor = commandProcessor;
				}
				
				
				// The flag is set before the thread starts, so repeated presence events for the
				// same card send nothing until a loss event clears it.
				if (!calibrationSent) {
					calibrationSent = true;
					if (log.isDebugEnabled()) log.debug("CardsCalibrationAgent detected card presence in slot " + slot.getHardSlotId());
					
					new Thread("Slot " +  slot.getSlotId() + " calibration thread") {
						public void run() {
							try {
								// Notify the backward compatibility manager of the inserted card
								Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
								bcm.cardInserted(slot);
								
								// Get from the persistent storage all the calibrations of the card 
								int logicalSlotId = SlotIdUtilFactory.getSlotIdUtil().getLogicalSlotId(slot.getHardSlotId());
								// Filters on UUID with a regular-expression match built from the
								// logical slot id, not from the hardware slot id.
								String sqlWhereClause = "AND UUID ~ '^[A-Z|a-z|_]+\\\\." + logicalSlotId + "\\\\.'";
								List<CalibrationBean> beans = dao.getAllBeans(sqlWhereClause);
								if (log.isDebugEnabled()) log.debug("Retrieving all card calibrations using query : " + sqlWhereClause);
								
								// Keyed by UUID so each control can look up its stored bean
								// directly; if two beans share a UUID, the one later in the list
								// wins.
								Map<String, CalibrationBean> calibrationNodeMap = new HashMap<String, CalibrationBean>();
								
								// Convert the list in a map (based on uuid)
								for (Iterator<CalibrationBean> iter = beans.iterator(); iter.hasNext();) {
									CalibrationBean bean = iter.next();
									calibrationNodeMap.put(bean.getUUID(), bean);
								}
								
								// get all controls of the card that just got inserted
								Control[] controls =  daq.getControls(slot.getHardSlotId());
								List<PCode> pcodeList = new ArrayList<PCode>();
								// Each control yields zero or more PCodes: the stored binary if a
								// bean exists, the control's defaults if it is resetable, and none
								// otherwise.
								for(Control control: controls) {
									// Build the bean UUID from the PseudoCode template key  
									String key = "";
									try {
										// The same UUID derivation, from a PCode key and the card
										// id, is used in the error log below to name a PCode that
										// failed to send.
										key = CalibrationBean.getBeanUUID(control.getPseudoCodeTemplate().getKey(), slot.getCardId());
										CalibrationBean calibrationBean = calibrationNodeMap.get(key); 
										PCode[] pcodes;
										
										if (calibrationBean == null) 
											/** If there is no reference into the store, check the control: 
											 *  if it is resetable, convert it to its default pcodes.
											 *  If it is not resetable, do nothing. 
											 */
											if (control.isResetable()) pcodes = bcm.convertControl(control, false, cardId);
											else {
												pcodes = new PCode[0];
												log.info("Calibration ignored: Not in DB and no default defined for '" + key + "'");
											}
										else {
											// we expect only HoldBinary type in the persistence storage
											assert(calibrationBean.getType() == 1);
											
											// Convert the "holdbinary" into pcodes
											pcodes = bcm.convertBinaryHolder	(calibrationBean.getPcode() 
																				, true
																				, cardId
																				);
										}
										for (PCode element: pcodes) pcodeList.add(element);
									} catch (DataException e) {
										log.error("Error sending calibration", e);
									}
								}
								
								// Sorting by PCode key fixes the send order, whatever order the
								// DAQ returned the controls in.
								Collections.sort(pcodeList, new Comparator<PCode>() {

									public int compare(PCode first, PCode second) {
										return (first.getKey().compareTo(second.getKey()));
									}
									
								});
								
								// Each PCode is sent on its own; a failure is logged and the
								// remaining PCodes still go out.
								for (PCode element: pcodeList) {
									try {
										CalibrationUtil.setCalibration(localCommandProcessor, element);
									} catch (CommandExecutorException e) {
										log.error("Error sending hardware calibration '" 
													+ ArrayUtils.toString(element.getBinary().array()) 
													+ " key: "
													+ CalibrationBean.getBeanUUID(element.getKey(), slot.getCardId()));
									}
								}

								// Re-read from the slot here, and it shadows the cardId taken in
								// handle for the rest of this run method.
								String cardId = slot.getCard().getId();
								if(cardId.equals(GPI_CARD_ID)||cardId.equals(GPI_ECHO_CARD_ID)||cardId.equals(KXO_CARD_ID)||cardId.equals(EXP_CARD_ID)) {
									// Sent after all calibrations; the rate byte is 1 when the
									// properties file asked for 50Hz and 0 otherwise.
									SetSystemFrameRate pcode = (SetSystemFrameRate)PCodeFactory.getInstance().newPCode(SetSystemFrameRate.class);
									// Only the slotId is set as destination
									pcode.setDestinationSlotId(slot.getHardId().byteValue());
									pcode.setRate(systemFrameRateIs50?(byte)1:(byte)0);
									try 
									{
										CalibrationUtil.setCalibration(localCommandProcessor, pcode);
									} catch (CommandExecutorException e) {
										log.error("Error sending hardware calibration '" + ArrayUtils.toString(pcode) + "'");
									}
								}

								// Send SAVE_CARD_CONFIG only if
								//    1) there are control for that card
								//    or
								//    2) it is a GPI or a GPI Echo card 
								      
								if(controls.length>0||(cardId.equals(GPI_CARD_ID)||cardId.equals(GPI_ECHO_CARD_ID))) {
									try
									{
										// One SaveCardConfig instance is reused for every head,
										// and only its head number changes between sends.
										SaveCardConfig saveCardConfig = (SaveCardConfig)PCodeFactory.getInstance().newPCode(SaveCardConfig.class);
										saveCardConfig.setDestinationSlotId(slot.getHardSlotId().byteValue());

										Head[] heads=slot.getCard().getHeads();

										//Send SAVE_CARD_CONFIG to all the heads
										if (heads!=null && heads.length>0)
										{
											for(Head head: heads)
											{
												try
												{
													// A head whose id is not an integer is skipped
													// silently, and the remaining heads still get the
													// command.
													int headNo = Integer.parseInt(head.getId());
													saveCardConfig.setHead_no((byte)headNo);
													// A CommandExecutorException for any head leaves the
													// loop, so later heads receive nothing.
													localCommandProcessor.execute(saveCardConfig);
												}
												catch(NumberFormatException nfe)
												{
												}
											}
										}
										else
										{
											// Send command without setting a head number.
											localCommandProcessor.execute(saveCardConfig);
										}
									} catch (CommandExecutorException e) {
										log.error("Error sending SAVE_CARD_CONFIG");
									}									
								}

								
							} catch (DAOException e) {
								// A DAO failure abandons the whole send for this card;
								// calibrationSent stays true, so nothing is retried until a loss
								// event and a new presence event.
								log.error("Cannot send hardware calibration", e);
							}
						}
					}.start();
				}
			} else {
				// A loss event re-arms the listener and tells both the reference-info listener and
				// the backward-compatibility manager that the card is gone.
				calibrationSent = false;
				if (log.isDebugEnabled()) log.debug("CardsCalibrationAgent detected card lost in slot " + slot.getHardSlotId());
				refInfoListner.removeRouter(slot);
				bcm.cardRemoved(slot);
			}
		}

		public void handleDataLoss(Data data) {
			
		}
		
	}

	/**
	 * Queues PCodes and sends them from one consumer thread, so execute does not wait for the
	 * hardware. SetXPoint codes wait until the connector has reported a router CommandProcessor;
	 * every other code goes to the wrapped processor.
	 */
	public class RouterCardCommandProcessor implements CommandProcessor, Runnable, MBeanConnectorListener<CommandProcessor>
	{

		private final CommandProcessor                         delegateProcessor;
		private final MBeanConnector<CommandProcessor>         internalRouterConnector;
		private final LinkedBlockingQueue<PCode>               pcodeQueue;

		private Thread                                         queueConsumer;
		private CommandProcessor internalRouterCommandProcessor;
		
		public RouterCardCommandProcessor(CommandProcessor processor)
		{
			pcodeQueue = new LinkedBlockingQueue<PCode>();
			delegateProcessor = processor;
			internalRouterConnector = new MBeanConnector<CommandProcessor>("127.0.0.1", "8084", "com.briberia.adapters.agent.routercard.driver:name=InternalRouterManager", CommandProcessor.class);
			internalRouterConnector.start();
			// This listener lets mbeanFound and mbeanLost publish or clear the router processor
			// that run reads.
			internalRouterConnector.addMBeanConnectorListener(this);
			
			// The consumer starts in the constructor, which init calls, and runs until close
			// clears queueConsumer and interrupts it.
			queueConsumer = new Thread(this, "Router Card Calibration PCode consumer");
			queueConsumer.start();
		}
		
		/**
		 * queueConsumer is set to null before the interrupt, which makes run's loop condition
		 * false even if the interrupt arrives outside take or wait.
		 */
		public void close() {
			internalRouterConnector.abort();
			Thread consumer = queueConsumer;
			queueConsumer = null;
			if (consumer != null) consumer.interrupt();
		}

		public void execute(PCode pcode) throws CommandExecutorException {
			log.debug("RouterCardCommandProcessor received PCode " + pcode);
			// offer on this unbounded LinkedBlockingQueue succeeds for any non-null PCode, so
			// queuing never raises a CommandExecutorException.
			pcodeQueue.offer(pcode);
		}

		public void execute(ByteBuffer pcodeBuffer) throws CommandExecutorException {
			try
			{
				// The buffer is decoded first, so a decode failure queues none of its PCodes.
				PCode[] pcodes = PCodeHelper.reverseBinary(pcodeBuffer);
				for(PCode pcode: pcodes)
				{
					execute(pcode);
				}
			}
			catch (UnknownOpcodeException e)
			{
				throw new CommandExecutorException("execute - Could not convert Binary to PCode", e);
			}
			catch (ParsingErrorException e)
			{
				throw new CommandExecutorException("execute - Could not convert Binary to PCode", e);
			}
		}

		public void execute(PCodeScript pcodeScript) throws CommandExecutorException {
			List<PCode> pcodes = pcodeScript.getPcodeList();
			for(PCode pcode: pcodes)
			{
				execute(pcode);
			}
		}

		public void run() {
			// Identity check against the field: once close has cleared it, the thread leaves at
			// its next pass.
			while(Thread.currentThread() == queueConsumer)
			{
				PCode pcode = null;
				try {
					pcode = pcodeQueue.take();
					
					if(pcode instanceof SetXPoint)
					{
						// Read once into a local so a concurrent mbeanLost cannot null it between
						// the check and the call.
						CommandProcessor router = internalRouterCommandProcessor;
						if (router == null)
						{
							// Waits until mbeanFound sets a processor; mbeanLost also wakes the
							// thread, but it waits again because the field is still null, and an
							// interrupt from close ends the wait.
							synchronized (this) {
								while((router = internalRouterCommandProcessor) == null) this.wait();
							}
						}
						router.execute(pcode);
					}
					else
					{
						delegateProcessor.execute(pcode);
					}
				} catch (InterruptedException e) {
					// An interrupt in take or wait ends the consumer, and PCodes still queued are
					// not sent.
					break;
				} catch (CommandExecutorException e) {
					// An execution error drops only this PCode, and the loop goes on with the next
					// one.
					log.error("run - Could not execute the following PCode " + pcode, e);
				}
			}
		}

		/**
		 * Called by the connector; notifyAll under the same monitor as run's wait releases a
		 * consumer blocked on a SetXPoint.
		 */
		public void mbeanFound(CommandProcessor bean) {
			synchronized (this) {
				internalRouterCommandProcessor = bean;
				this.notifyAll();
			}
		}

		public void mbeanLost() {
			synchronized (this) {
				internalRouterCommandProcessor = null;
				this.notifyAll();
			}
		}
		
	}

	@Override
	public synchronized void stop() {
		// Every recorded listener is unbound; a failure for one is logged and the rest are still
		// tried.
		for (Map.Entry<URINode, DataListener> entry: slotListeners.entrySet()) 
			try {
				dsi.unBindListener(entry.getKey(), entry.getValue());
			} catch (DataServiceException e) {
				log.warn("Cannot unbind slot listener", e);
			} 
		slotListeners.clear();
		// Null when init has not run; close stops the consumer thread and aborts the connector.
		if (routerCardProcessor != null) routerCardProcessor.close();
		super.stop();
	}
	
	
}
