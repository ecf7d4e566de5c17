/*
 * Keeps the mapping from audio sources to audio-out monitoring ports, one crosspoint per output
 * URI, and drives the hardware by sending SetAudioMonitoringSource PCodes through the calibration
 * MBean. start rebuilds crosspoints and volume controllers from stored calibration PCodes and then
 * registers the manager as an MBean, while stop tears the connector and the MBean down. A router
 * URI is handed to the input manager and resolved later through AudioOutDestination; any other URI
 * is resolved through the data service, and when either end is missing a listener is bound so that
 * handle() can retry once the data appears. A successful assignment sends an attribute-change
 * notification when the input changes and pushes RESET/SET events to other frames of a cascaded
 * display, whose own events come back through handleCascadeAudioEvent. Every method that writes
 * xpoints or volumeControl is synchronized on this object.
 */
package com.briberia.adapters.agent.audioout;

import com.briberia.adapters.agent.audioout.cascade.CascadeAudioEvent;
import com.briberia.adapters.agent.audioout.cascade.CascadeAudioEventDispatcher;
import com.briberia.adapters.agent.audioout.cascade.CascadeAudioHelper;
import com.briberia.adapters.agent.calibration.CalibrationMBean;
import com.briberia.adapters.cascade.CascadeConfiguration;
import com.briberia.adapters.inputmanager.KXDestination;
import com.briberia.adapters.inputmanager.Priority;
import com.briberia.adapters.inputmanager.RouterSource;
import com.briberia.adapters.inputmanager.remote.InputManagerClient;
import com.briberia.adapters.security.SecurityProviderFactory;
import com.briberia.adapters.security.SecurityProviderMBean;
import com.briberia.adapters.security.UserRoomContext;
import com.briberia.common.util.ThreadPool;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.MBeanConnector;
import com.briberia.commons.management.MBeanConnectorListener;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.commons.management.NotificationEmitterSupport;
import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.command.PCode;
import com.briberia.monako.command.dictionary.PCodeHelper;
import com.briberia.monako.command.dictionary.SetAudioMonitoringSource;
import com.briberia.monako.command.dictionary.SetDeviceRegister;
import com.briberia.monako.command.dictionary.UnknownOpcodeException;
import com.briberia.monako.command.dictionary.util.SlotIdUtilFactory;
import com.briberia.monako.command.spi.PCodeFactory;
import com.briberia.monako.command.spi.ParsingErrorException;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.DAOManagerException;
import com.briberia.monako.data.Audio;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.DataListener;
import com.briberia.monako.data.Port;
import com.briberia.monako.data.Video;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.calibration.CalibrationBean;
import com.briberia.monako.data.bean.head.HeadBean;
import com.briberia.monako.data.bean.user.UserContextBean;
import com.briberia.monako.data.entity.CardData;
import com.briberia.monako.data.entity.HeadData;
import com.briberia.monako.data.entity.PortData;
import com.briberia.monako.data.entity.SlotData;
import com.briberia.monako.dsi.spi.DSIManager;
import com.briberia.monako.dsi.spi.DataServiceException;
import com.briberia.monako.dsi.spi.DataServiceInterface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.AttributeChangeNotification;
import javax.management.Notification;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Manager class for the Audio Output Agent
 */

public class AudioOutManager extends NotificationEmitterSupport implements
		AudioOutManagerMBean, DataListener, CalibrationDispatcher, MBeanConnectorListener<CalibrationMBean> {

	private static final Log log = LogFactory.getLog(AudioOutManager.class);

	/**
	 * Read with Boolean.getBoolean, so the restriction is on only when this system property is
	 * "true"; it then rejects embedded sources other than the first audio signal of their video.
	 */
	private static final String RESTRICT_SOURCE_KEY = "com.briberia.adapters.agent.audioout.embedLevel1Only";

	private DataServiceInterface dsi;

	private BeanDAO<UserContextBean> userDao;

	/**
	 * Keyed by output URI. An entry is recorded or updated before the source is looked up, so it
	 * keeps the requested input even when resolution fails, and handle() retries from it;
	 * getCurrentAudioMonitoringMapping reads it.
	 */
	private Map<String, AudioXpoint> xpoints = new HashMap<String, AudioXpoint>();

	/**
	 * Keyed by output URI and filled lazily from three places: the stored-volume restore in start,
	 * a resolved PORT destination in assignAudioOutRouterResolved, and a PORT arriving in handle.
	 * changeVolume, getVolume, setMode and getMode act only on outputs present here.
	 */
	private Map<String, VolumeControler> volumeControl = new HashMap<String, VolumeControler>();

	/**
	 * Interface listeners by URI.
	 */
	private Map<String, String> listenerUris = new HashMap<String, String>();

	private SecurityProviderMBean sec;

	/**
	 * A sequence number, incremented for every notification sent.
	 */
	private long xpointSeq = 0;

	/**
	 * Created in start and set to null in stop; getCalibrationMBean returns null while it is null,
	 * which makes dispatchCalibration throw.
	 */
	private MBeanConnector<CalibrationMBean> calibrationConnector;

	/**
	 * Monitor used only for the handoff between getCalibrationMBean waiting and mbeanFound
	 * notifying. wait() releases only this monitor, so a caller that already holds the manager's
	 * monitor keeps it while it waits.
	 */
	private Object lock = new Object();
	
	/**
	 * Destinations which have a requested RouterSource URI.
	 */
	private final Map<String, KXDestination> destinations = Collections.synchronizedMap(new HashMap<String, KXDestination>());

	/**
	 * The manager is unusable until start has run, because dsi, userDao, sec and the connector
	 * stay null until then.
	 */
	protected AudioOutManager() {
	}

	/**
	 * Start all required services.
	 * 
	 * @throws ServiceException
	 */
	protected synchronized void start() throws ServiceException {
		// Connect to the local CalibrationAgent to auto-send out HW calibration PCodes 
		String frameIp = System.getProperty("com.briberia.executive.machine.inetaddress");
		// The connector targets the CalibrationMBean on the machine named by a system property, on
		// port "8084"; this manager is added as a listener before start so that mbeanFound can
		// wake threads blocked in getCalibrationMBean.
		calibrationConnector = new MBeanConnector<CalibrationMBean>(frameIp, "8084", CalibrationMBean.MBEAN_NAME, CalibrationMBean.class);
        calibrationConnector.addMBeanConnectorListener(this);
        calibrationConnector.start();

		// A failure here is rethrown as ServiceException; the connector started above remains in
		// place and the MBean registration at the end of start is not reached.
		try {
			// Getting the DAO of the UserContext and opening the Connection
			userDao = DAOManager.getFactory().getBeanDAO(
					BeanClassEnum.USER_CONTEXT);
			dsi = DSIManager.getDSIFactory().getDataService();
			// Getting the instance of the Security Provider
			sec = SecurityProviderFactory.getInstance();
		} catch (DAOException e) {
			throw new ServiceException(e);
		} catch (DAOManagerException e) {
			throw new ServiceException(e);
		}
		
		// Set the video wall audio out volume & monitoring based on the DB. 
		try {
			// Failure to obtain the calibration DAO is only logged, and start then continues with
			// whatever crosspoints and volumes it already holds.
			BeanDAO<CalibrationBean> calibrationDao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.CALIBRATION);
			if (!NativeInfo.isRainbow()) {
				List<CalibrationBean> audioMonBeans = calibrationDao.getAllBeans("AND UUID like 'SET_AUDIO_MONITORING_SOURCE%'");				
				for (CalibrationBean calibration : audioMonBeans) {
					byte[] pcodeBytes = calibration.getPcode().getBinaryData();
					try {
						// Each stored bean holds the binary form of one or more PCodes; a bean
						// that fails to parse is logged and skipped, and the loop goes on to the
						// next bean.
						PCode[] pcodes = PCodeHelper.reverseBinary(ByteBuffer
								.wrap(pcodeBytes));

						for (PCode pcode : pcodes) {
							SetAudioMonitoringSource audioSourcePCode = (SetAudioMonitoringSource) pcode;
							// Need to check that the UUID matches the destination Phisycal Slot ID
							int destinationSlotId = audioSourcePCode
									.getDestinationSlotId();
							int logicalSlotId = SlotIdUtilFactory
									.getSlotIdUtil().getLogicalSlotId(
											destinationSlotId);
							// The bean is kept only when its UUID carries the PCode's own logical
							// destination slot; for example, a PCode whose physical slot maps to
							// logical slot 5 needs a UUID starting with
							// "SET_AUDIO_MONITORING_SOURCE.5.".
							if (calibration.getUUID().startsWith(
									"SET_AUDIO_MONITORING_SOURCE." + logicalSlotId + ".")) {
								String outputURI = getOutputPortURI(logicalSlotId,audioSourcePCode.getHead_no());
								String inputURI = getAudioInputURI(audioSourcePCode.getSource_type(),
										SlotIdUtilFactory.getSlotIdUtil().getLogicalSlotId(audioSourcePCode.getSource_slot_id()),audioSourcePCode.getSource_video_id(),audioSourcePCode.getSource_aes_id());
								// Only the crosspoint is recorded here: no PCode is sent, no
								// AudioSource is attached and no volume controller is created, so
								// getAudioOutData returns null for such an output until a live
								// assignment resolves it.
								updateCurrentXpoint(inputURI, outputURI);
							}
						}
					} catch (UnknownOpcodeException e) {
						log.error(e);
					}catch (ParsingErrorException e) {
						log.error(e);
					}
				}
			}
			// In a LIKE pattern "%" matches any run of characters and "_" matches exactly one, so
			// this filter selects candidates that the checks below narrow further.
			List<CalibrationBean> audioVolumeBeans = calibrationDao.getAllBeans("AND UUID like 'SET_DEVICE_REGISTER.%.15_.4%'");			
			for (CalibrationBean calibration : audioVolumeBeans) {
				byte[] pcodeBytes = calibration.getPcode().getBinaryData();

				try {
					PCode[] pcodes = PCodeHelper.reverseBinary(ByteBuffer.wrap(pcodeBytes));

					for (PCode pcode : pcodes) {
						SetDeviceRegister audioVolumePCode = (SetDeviceRegister) pcode;
						// Need to check that the UUID matches the destination Phisycal Slot ID
						int destinationSlotId = audioVolumePCode.getDestinationSlotId();
						int logicalSlotId = SlotIdUtilFactory.getSlotIdUtil().getLogicalSlotId(destinationSlotId);
						// The head number is the register's device id minus 150. The query also admits
						// devices 152-159 and registers 40-49, which are not volumes: they are skipped.
						int destinationHeadId = audioVolumePCode.getDeviceId()-VolumeControlerImpl.DEVICE_ID_HEAD1;
						// Beans whose head offset is not 0 or 1, or whose register is not the
						// volume DAC register, are ignored, as are UUIDs naming a different
						// logical slot.
						if (calibration.getUUID().startsWith("SET_DEVICE_REGISTER." + logicalSlotId + ".")
								&& (destinationHeadId == 0 || destinationHeadId == 1)
								&& audioVolumePCode.getRegistryId() == VolumeControlerImpl.VOLUME_DAC_REGISTER_ID) {
							String outputURI = getOutputPortURI(logicalSlotId,destinationHeadId);
							int volume = audioVolumePCode.getValue();
							VolumeControler vol = volumeControl.get(outputURI);
							if (vol == null) {
								// The controller is built from the physical slot id and the
								// current output card id; when a controller for the same output
								// already exists, only its volume is updated.
								vol = new VolumeControlerImpl(destinationSlotId,destinationHeadId, NativeInfo.getCurrentOutputCardId(), this);
								volumeControl.put(outputURI, vol);
							}
							vol.setVolume(volume);
						}
					}
				} catch (UnknownOpcodeException e) {
					log.error(e);
				} catch (ParsingErrorException e) {
					log.error(e);
				}
			}
		} catch (DAOException e) {
			log.warn("Cannot get the CalibrationDAO - The AudioOutManager will not be synchronized with the HW.", e);
		} catch (DAOManagerException e) {
			log.warn("Cannot get the CalibrationDAO - The AudioOutManager will not be synchronized with the HW.", e);
		}

		try {
			// Registration comes last, after the stored state has been restored; a failure is only
			// logged, so start still returns normally.
			MBeanUtils.registerMBean(this, AudioOutManagerMBean.MBEAN_NAME,
					AudioOutManagerMBean.class);
		} catch (Exception e) {
			log.error("Cannot register the AudioOutManagerMBean", e);
		}
	}

	/**
	 * Builds the output URI from a 1-based logical slot: the path index is slot minus one, and the
	 * frame segment is "slave" when that index exceeds 16. For example slot 3, head 1 gives
	 * ".../master/2/card/head:1/port:Analog%20AES%20Audio%20Out", while slot 18 gives
	 * ".../slave/17/...".
	 */
	private String getOutputPortURI(int outputLogicalSlotId,int audioMonitoringPort){
		String frameId = (outputLogicalSlotId-1) > 16 ? "slave" : "master";
		String outputPort = "miranda.monako.daq://local/data/"+frameId+"/"+(outputLogicalSlotId-1)+
							"/card/head:"+audioMonitoringPort+"/port:Analog%20AES%20Audio%20Out";
		return outputPort;
	}

	/**
	 * Reverses the source fields of a stored PCode into an input URI, using the same slot-to-frame
	 * rule as getOutputPortURI. For type 0, an aes id below 128 names embedded audio, so video 0
	 * with aes 2 gives "av1/ea3", while aes 130 gives "au3", matching the +128 offset added for
	 * non-embedded sources when the PCode is built. Type 1 names a head's cascade input, and any
	 * other type leaves the URI ending at "/card/".
	 */
	private String getAudioInputURI(int type,int slot, int video, int aes){
		String frameId = (slot-1) > 16 ? "slave" : "master";
		String inputURI = "miranda.monako.daq://local/data/"+frameId+"/"+(slot-1)+"/card/";
		if(type == 0){
			if(aes < 128){
				inputURI+="av"+(video+1)+"/ea"+(aes+1);
			}else{
				inputURI+="au"+(aes+1-128);
			}
		}else if(type == 1){
			inputURI+="head:"+video+"/port:CascadeAudioIn";
		}
		return inputURI;
	}

	/**
	 * The maps are not cleared between stop and start, so entries restored from the database are
	 * merged into, or overwrite, the state already held.
	 */
	protected synchronized void reload() throws ServiceException {
		stop();
		start();
	}

	/**
	 * Must follow a start, because the connector is dereferenced unconditionally. If unregistering
	 * the MBean throws, clearListenerList is skipped; listeners bound in the data service are left
	 * bound.
	 */
	protected synchronized void stop() {
		calibrationConnector.removeMBeanConnectorListener(this);
		calibrationConnector.abort();
		calibrationConnector = null;

		try {
			// release all the MBean resources
			MBeanUtils.unregisterMBean(AudioOutManagerMBean.MBEAN_NAME);
			clearListenerList();
		} catch (Exception e) {
			log.error("Cannot unregister our AudioOutManager MBean", e);
		}
	}

	/**
	 * Assign audio out from a given source.
	 * 
	 * @param inputURI
	 *            Input URI either miranda.monako://... or agent.9000://..
	 * @param outputURI
	 *            Output URI
	 * @throws ServiceException
	 */
	public synchronized void assignAudioOut(String inputURI, String outputURI) throws ServiceException {
		
		if (StringUtils.isEmpty(outputURI)) {
			throw new ServiceException("outputURI is undefined");
		}
		if (StringUtils.isEmpty(inputURI)) {
			throw new ServiceException("inputURI is undefined");
		}

		// Lookup the delayed assignment destination.

		KXDestination destination = destinations.get(outputURI);

		if (destination == null) {
			destination = new AudioOutDestination(outputURI);
			destinations.put(outputURI, destination);
		} 
		
		InputManagerClient.getInstance().removeDestination(destination);
		

		// Check if the URL is a router URL
		boolean isRouterUri = inputURI != null && inputURI.matches("agent.9000://(?:local|\\d+\\.\\d+\\.\\d+\\.\\d+)/(.*?)/level(\\d+)/source(\\d+)/video(.*)");
		
		if (isRouterUri) {
			try {
				// An invalid router URI is only logged, and the destination is then not re-added;
				// a valid one is resolved later and delivered through
				// AudioOutDestination.onInputAssigned.
				destination.setRequestedRouterUri(inputURI);

				InputManagerClient.getInstance().addDestination(destination);
			} catch (RouterSource.InvalidRouterURIException e) {
				log.error("Invalid router uri.", e);
			}
		} else { 
			// A direct assignment asks the cascade to reset earlier frames and forward to the next
			// frame.
			assignAudioOutRouterResolved(inputURI, outputURI, true, true);
		}
	}

	/**
	 * Returns early, without a PCode or a notification, after binding a listener when the source
	 * or the destination cannot be found; handle() later runs it again from the recorded
	 * crosspoint. reset and forward are used only by the final routeSignalInCascade call.
	 */
	private synchronized void assignAudioOutRouterResolved(String inputURI, String outputURI, boolean reset, boolean forward) throws ServiceException {
		if (StringUtils.isEmpty(outputURI)) {
			throw new ServiceException("outputURI is undefined");
		}
		if (StringUtils.isEmpty(inputURI)) {
			throw new ServiceException("inputURI is undefined");
		}

		// Read before updateCurrentXpoint overwrites the entry, so the notification below can
		// report the previous input.
		String oldInputURI = xpoints.get(outputURI) == null ? null : xpoints.get(outputURI).getInputUri();
		if (log.isDebugEnabled()) {
			log.debug("assignAudioOut( " + inputURI + " , " + outputURI + " ) - Old InputUri = " + oldInputURI);
		}
		
		// Recorded before the source lookup so that a retry from handle() can find the requested
		// input URI.
		AudioXpoint currentXpoint = updateCurrentXpoint(inputURI, outputURI);

		URINode sourceUri = URITreeNode.create(inputURI);
		Data sourceData = null;
		try {
			// A data-service error is treated the same as a missing source.
			sourceData = dsi.getData(sourceUri);
		} catch (DataServiceException e) {
		}

		if (sourceData == null) {
			if (log.isDebugEnabled()) {
				log.debug("Source data not found: " + inputURI);
			}
			// listenerUris makes sure each URI is bound once; if binding fails, the
			// ServiceException is thrown after the crosspoint has already been updated.
			synchronized (listenerUris) {
				if (listenerUris.get(inputURI) == null) {
					try {
						dsi.bindListener(sourceUri, this, DataClassEnum.AUDIO);
					} catch (DataServiceException e) {
						throw new ServiceException("Data not found for uri '"
								+ sourceUri + "'");
					}
					listenerUris.put(inputURI, inputURI);
				}
			}
			return;
		}

		// These defaults stay in place when no value is derived: an audio source without a VIDEO
		// parent keeps the video default, and a PORT source keeps the audio default.
		int videoSignal = 0xff;
		boolean embedded = false;
		int audioSignal = 0xff;
		byte audioSourceType = 0x00;
		String newInputURI = inputURI;
		int sourceHardSlotId;
		int audioType = sourceData.getDataClassEnum().getValue();
		// Dispatches on the numeric value of the data class. The inner default cannot be reached,
		// because only values 10 and 20 enter the outer case.
		switch (audioType) {
		case 10:// AUDIO 
		case 20:// VIDEO 
			Audio audio;
			switch (audioType) {
			case 10:// AUDIO 
				audio = (Audio) sourceData;
				Data parent = sourceData.getParent();
				if(parent.getDataClassEnum().equals(DataClassEnum.VIDEO)){
					Video video = (Video) parent;
					videoSignal = video.getSignalNumber() - 1;
				}
				break;
			case 20:// VIDEO
				Video video = (Video) sourceData;
				videoSignal = video.getSignalNumber() - 1;
				// A VIDEO source is replaced by its first audio, whose URI becomes newInputURI, so
				// the crosspoint ends up recording the audio URI rather than the requested video
				// URI.
				audio = (Audio) video.getAudioData(1);
				break;
			default:
				throw new ServiceException("Invalid source type: "
						+ sourceData.getDataClassEnum().getName());
			}
			newInputURI = audio.getURI().toString();
			// Signal numbers are 1-based while the PCode takes 0-based ids, so signal 1 becomes 0.
			audioSignal = audio.getSignalNumber() - 1;
			if(audio.getParent().getDataClassEnum().equals(DataClassEnum.VIDEO)){
				embedded = true;
				// When the restriction property is on, an embedded source whose 0-based audio
				// signal is not 0 is rejected after its crosspoint has already been recorded.
				if ((audioSignal != 0) && Boolean.getBoolean(RESTRICT_SOURCE_KEY)) {
					throw new ServiceException("Invalid audio level selected. Only level 1 permitted");
				}
			}
			sourceHardSlotId = audio.getHardSlotId();
			break;
		// A PORT source is sent as source type 1 with its parent head's 0-based number as the
		// video id; embedded is false and the audio id keeps its default.
		case 110:// PORT
			audioSourceType = 0x01;
			Port port = (Port) sourceData;
			sourceHardSlotId = port.getHardSlotId();
			Data headData = port.getParent();
			if (headData.getDataClassEnum().equals(DataClassEnum.HEAD)) {
				HeadData head = (HeadData) headData;
				videoSignal = head.getSignalNumber() - 1;					
			} else {
				throw new ServiceException(
						"PORT's parent is not a HEAD. '" + inputURI + "'");
			}
			embedded = false;
			break;
		default:
			throw new ServiceException("Invalid source type: "
					+ sourceData.getDataClassEnum().getName());
		}

		// The existing AudioSource is reused so that getAudioOutData sees the new values on the
		// same object.
		AudioSource audioSource = currentXpoint.getAudioSource();
		if(audioSource == null){
			audioSource = new AudioSourceImpl();
		}
		audioSource.setEmbedded(embedded);
		audioSource.setAudioSignal(audioSignal);
		audioSource.setVideoSignal(videoSignal);
		audioSource.setSourceHardSlotId(sourceHardSlotId);

		currentXpoint.setAudioSource(audioSource);

		URINode destinationUri = URITreeNode.create(outputURI);
		Data destinationData;
		try {
			destinationData = dsi.getData(destinationUri);
		} catch (DataServiceException e) {
			destinationData = null;
		}

		// Re-records the crosspoint with the resolved audio URI before the destination lookup, so
		// a retry after a missing destination uses that URI.
		currentXpoint = updateCurrentXpoint(newInputURI, outputURI);

		if (destinationData == null) {
			if (log.isDebugEnabled()) {
				log.debug("Destination data not found: " + outputURI);
			}
			synchronized (listenerUris) {
				if (listenerUris.get(outputURI) == null) {
					try {
						dsi.bindListener(destinationUri, this,
								DataClassEnum.PORT);
					} catch (DataServiceException e) {
						throw new ServiceException("Data not found for uri '"
								+ destinationUri + "'");
					}
					listenerUris.put(outputURI, outputURI);
				}
			}
			return;
		}
		int destinationSlotId;
		int destinationHeadNumber;
		String destinationCardId;
		int destinationSlotNumber;

		// The destination must be a PORT under a HEAD under a CARD under a SLOT; any other shape
		// throws. The hard slot id goes into the PCode, the card id selects where the calibration
		// is dispatched, and the slot's logical id is used for the cascade lookup.
		if (destinationData.getDataClassEnum().equals(DataClassEnum.PORT)) {
			PortData port = (PortData) destinationData;
			destinationSlotId = port.getHardSlotId();
			Data headData = port.getParent();
			if (headData.getDataClassEnum().equals(DataClassEnum.HEAD)) {
				HeadData head = (HeadData) headData;
				destinationHeadNumber = head.getSignalNumber() - 1;
				destinationCardId = head.getParent().getId();
				Data cardData = head.getParent();
				if (cardData.getDataClassEnum().equals(DataClassEnum.CARD)) {
					CardData card = (CardData) cardData;
					Data slotData = card.getParent();
					if (slotData.getDataClassEnum().equals(DataClassEnum.SLOT)) {
						SlotData slot = (SlotData) slotData;
						destinationSlotNumber = slot.getLogicalId();
						// enable it
						VolumeControler volume = volumeControl.get(outputURI);
						if (volume == null) {
							volumeControl.put(
								outputURI,
								new VolumeControlerImpl(destinationSlotId, destinationHeadNumber, destinationCardId, this));
						}
					} else {
						throw new ServiceException(
							"CARD'S parent is not a SLOT. '" + destinationUri
							+ "' type=" + slotData.getDataClassEnum());
					}
				} else {
					throw new ServiceException(
						"HEAD's parent is not a CARD. '" + destinationUri + "' type="
							+ cardData.getDataClassEnum());
				}
			} else {
				throw new ServiceException(
					"PORT's parent is not a HEAD. '" + destinationUri + "' type="
						+ headData.getDataClassEnum());
			}
		} else {
			throw new ServiceException("Destination is not a PORT. '" + destinationUri + "' type="
					+ destinationData.getDataClassEnum());
		}

		SetAudioMonitoringSource pcode = (SetAudioMonitoringSource) PCodeFactory
				.getInstance()
				.newPCode(SetAudioMonitoringSource.class);

		// Narrowing casts keep only the low byte, so a default of 0xff becomes the byte -1. The
		// aes id is cast to a short because the non-embedded offset can take it above a byte's
		// positive range.
		pcode.setDestinationSlotId((byte) destinationSlotId);
		pcode.setHead_no((byte) destinationHeadNumber);
		pcode.setSource_slot_id((byte) sourceHardSlotId);
		pcode.setSource_type(audioSourceType);
		int aesId = audioSignal; 
		// For example, audio signal 2 gives aes id 2 when it is embedded and 130 when it is not; a
		// PORT source (type 1) keeps its unchanged value.
		if(audioSourceType == 0x00 && !embedded){
			aesId += 128;
		}
		pcode.setSource_video_id((byte) videoSignal);
		pcode.setSource_aes_id((short) aesId);
		pcode.setKXO_to_router1_enabled((byte) 0x00);
		pcode.setKXO_to_router2_enabled((byte) 0x00);
		pcode.setKXO_tone_pulsed((byte) 0);

		if (log.isDebugEnabled()) {
			String type = audioSourceType == 1 ? "External" : embedded ? "embedded" : "SDTI"; 
			log.debug("Sending SetAudioMonitoringSource. KXO slot " + destinationSlotId + " head " + destinationHeadNumber 
					 + " source slot " + sourceHardSlotId + " type " + type + " video " + videoSignal + " aes " + audioSignal);
		}
		
		// Compares the resolved input with the one held before this call, so reassigning the same
		// source resends the PCode but sends no notification; each notification takes the next
		// sequence number.
		if (!StringUtils.equals(newInputURI, oldInputURI)) {
			// send JMX notification
			if (log.isDebugEnabled()) {
				log.debug("Sending Audio Monitoring JMX Notification for output '" + outputURI+"' old input '"+oldInputURI+"' new input '"+newInputURI+"'");
			}
			Notification notif = new AttributeChangeNotification(
					AudioOutManagerMBean.MBEAN_NAME, xpointSeq++,
					System.currentTimeMillis(),
					"Audio Output Monitoring change", "OutputMapping",
					outputURI,
					oldInputURI, newInputURI);
			sendNotification(notif);
		}

		// May block inside getCalibrationMBean until the calibration MBean is found, and throws
		// ServiceException if there is no connector.
		dispatchCalibration(pcode.getBinary().array(), destinationCardId);
		
		routeSignalInCascade(destinationSlotNumber, destinationHeadNumber, reset, forward);
	}

	/**
	 * Verify if the head is in a wall display, and if so send a RESET and SET.
	 * @param slotNumber 
	 * @param headNumber The SDTI head number.
	 * @param reset If true, a RESET will be sent to all wall display machines.
	 * @param forward If true, a SET will be sent to the next machine containing 
	 * the destination.
	 */
	public void routeSignalInCascade(int slotNumber, int headNumber, 
									 boolean reset, boolean forward) {
		// Walks the display's layer heads in reverse order, skipping unassigned ones. Before the
		// local head matching headId is reached, each frame gets a RESET when reset is true; the
		// first assigned head after it gets a SET when forward is true, and the walk then stops.
		// For example, a reversed list [A, local, B, C] gives RESET to A and SET to B, and leaves
		// C untouched; if the local head is never found, every assigned entry gets a RESET.
		int headId = HeadBean.getHeadID(slotNumber, headNumber);
		HeadBean display = CascadeConfiguration.getInstance().getHeadBean(headId);

		// Do nothing if the display doesn't exist or is't in a multi-pc display
		if ((display == null) || !display.isCascade()) {
			return; 
		}
	
		boolean foundCurrentHead = false;
		List<HeadBean.LayerHead> layerHeads = new ArrayList<HeadBean.LayerHead>(display.listLayerHeads());
		Collections.reverse(layerHeads);
		for (HeadBean.LayerHead layerHead : layerHeads) {
			if (!layerHead.isAssigned()) {
				continue;
			}
			if (layerHead.isLocalFrame() && (layerHead.getHeadId() == headId))  {
				foundCurrentHead = true;
				continue;
			}
			// The current head was not found yet, RESET all the previous frames 
			if (!foundCurrentHead) {
				if (reset) {
					String frameIp = CascadeConfiguration.getInstance().getFrameIp(layerHead.getFrameName());
					// Frames with no known IP address are skipped without any log entry.
					if (frameIp != null) {
						CascadeAudioEventDispatcher.getCascadeAudioEventDispatcher(frameIp).add(
							new CascadeAudioEvent(CascadeAudioEvent.EventType.RESET, 
											      slotNumber, headNumber));
					}
				}
				continue;
			}
			// The current head has been found, the first remote display is the
			// next destination for the incoming audio. 
			if (forward) {
				String frameIp = CascadeConfiguration.getInstance().getFrameIp(layerHead.getFrameName());
				if (frameIp != null) {
					CascadeAudioEventDispatcher.getCascadeAudioEventDispatcher(frameIp).add(
						new CascadeAudioEvent(CascadeAudioEvent.EventType.SET,
											  slotNumber, headNumber));
					
				}
			}
			break;
		}
	}
	
	/**
	 * Process audio mapping requests received from remote machines.
	 * @param event Contains information to route an audio signal from one
	 * head stream in the current rack to another. 
	 */
	public void handleCascadeAudioEvent(final CascadeAudioEvent event) {
	    // The work runs on a pool thread, so the caller returns at once. SET forwards onward,
	    // while RESET does not; neither one resets other frames, because assignCascadeAudioInput
	    // always passes reset as false.
	    ThreadPool.start(new Runnable() {
            public void run() {
                if (log.isDebugEnabled()) {
                    log.debug("Processing cascade event: " + event);
                }
                switch (event.getEventType()) {
                case SET: assignCascadeAudioInput(event.getSlotNumber(), event.getHeadNumber(), true); break;
                case RESET:  assignCascadeAudioInput(event.getSlotNumber(), event.getHeadNumber(), false); break;
                default: log.error("Unknown event type: " + event.getEventType()); break;
                }
            }
        }, "AssignCascadeAudio");
	}

	/**
	 * Set or reset the audio input.
	 * @param slotNumber The destination video wall audio card. 
	 * @param headNumber The video wall head which will receive the audio signal.
	 * @param isSetEvent if true, set the input, otherwise reset it.
	 */
	private void assignCascadeAudioInput(int slotNumber, int headNumber, boolean isSetEvent){
		// Both URIs come from the cascade helper for this slot and head; if either is null the
		// event is logged and dropped.
		String outputUri = CascadeAudioHelper.getOutputUri(slotNumber, headNumber);
		if (outputUri == null) {
			log.error("The output URI is not defined.");
			return;
		}

		String inputUri = CascadeAudioHelper.getInputUri(slotNumber, headNumber);
		if (inputUri == null) {
			log.error("The input URI is not defined.");
			return;
		}

		try {
			boolean reset = false;
			boolean forward = isSetEvent;
			assignAudioOutRouterResolved(inputUri, outputUri, reset, forward);
		} catch (ServiceException e) {
			log.error("Unable to set cascade audio: slot=" + slotNumber + ", headNumber="
					+ headNumber, e);
		}
	}
	
	/**
	 * change volume level of audio out port.
	 * 
	 * @param relative
	 *            whether the value is applied relative to the current volume.
	 * @param outputURI
	 *            Output monitoring URI
	 * @param value
	 *            Volume value or amount
	 * @return the resulting volume, or 0 if the output is unknown.
	 * @throws ServiceException
	 */
	public int changeVolume(boolean relative, String outputURI, int value) throws ServiceException {
		// Unlike getVolume, an unknown or null output returns 0 instead of throwing. The result is
		// read back from the controller after the change, so it reports the controller's state
		// rather than the requested value.
		int volume = 0;
		if (outputURI == null) {
			return volume;
		}
		VolumeControler vc = volumeControl.get(outputURI);
		if (vc == null) {
			return volume;
		}
		vc.setVolume(relative, value);
		volume = vc.getVolume();
		return volume;
	}
	
	/**
	 * Returns the current value for this output port volume.
	 * 
	 * @param outputURI Output monitoring URI
	 * @return value of this output URI.
	 * @throws ServiceException if outputURI is not registered.
	 */
	public int getVolume(String outputURI) throws ServiceException {
		if (outputURI == null) {
			throw new ServiceException("invalid argument: null outputURI");
		}
		VolumeControler vc = volumeControl.get(outputURI);
		if (vc == null) {
			throw new ServiceException("unknown state");
		}
		return vc.getVolume();
	}

	/**
	 * Gets the outputURI for a given user. <br>
	 * The room context is used first, then the user context.
	 * 
	 * @param userUid
	 * @param roomUUID
	 * @return the output URI, or null if none is found.
	 */
	public String getOutputUriForUserInRoom(String userUid, String roomUUID) {
		// Looks first at the room context's "audioOut" preference and then at the user context.
		// Any exception on the room path, including one from the user-context lookup there, leads
		// to a second user-context attempt whose failure is swallowed, giving null.
		String outputUri = null;

		try {
			// use the room-context in priority if possible.
			UserRoomContext urc = sec.getUserRoomContext(userUid, roomUUID);

			outputUri = urc.lookupPreference("audioOut");
			
			if (outputUri != null) {
				return outputUri;
			} else { //Look into the User_Context now.
				String userUuid = userDao.getUUID("/", userUid);
				UserContextBean uc = userDao.retrieve(userUuid);
				return uc.getAudioOut();					
			}
		} catch (Exception e) {
			try {
				String userUuid = userDao.getUUID("/", userUid);
				UserContextBean uc = userDao.retrieve(userUuid);
				return uc.getAudioOut();
			} catch (Exception e1) {
			}
		}

		return outputUri;
	}

	private AudioXpoint updateCurrentXpoint(String inputURI, String outputURI) {
		
		// Updates an existing crosspoint in place rather than replacing it, so any AudioSource
		// attached to it stays attached.
		AudioXpoint current = xpoints.get(outputURI);
		if (current == null) {
			current = new AudioXpointImpl(inputURI, outputURI);
			xpoints.put(outputURI, current);
		} else {
			current.setInputUri(inputURI);
			current.setOutputUri(outputURI);
		}
		return current;
	}

	/**
	 * Receive the Data object bound by the DSI then send PCode to assign audio.
	 * 
	 * @param data
	 *            Incoming data
	 * @param context
	 */
	public synchronized void handle(Data data, Object context) {

		// Disabled data is ignored, and its listener remains bound.
		if (data.isDisabled()) {
			return;
		}

		String uri = data.getURI().toString();

		switch (data.getDataClassEnum().getValue()) {
			case 10://AUDIO
			case 20: //VIDEO
				// Any arriving AUDIO or VIDEO retries every known xpoint with its recorded input,
				// leaving any router destination in place.
				for (Map.Entry<String, AudioXpoint> entry : xpoints.entrySet()) {
					AudioXpoint xpoint = entry.getValue();
					// With no crosspoints nothing is retried and the arriving URI stays bound;
					// otherwise the URI is unbound once for each crosspoint.
					assignAudioOut(xpoint, data.getURI());
				}
				break;
			case 110: {//PORT
				// The port's URI is the output URI, so the crosspoint for that output is retried;
				// a port whose parent is not a HEAD is only warned about and stays bound.
				AudioXpoint xpoint = xpoints.get(uri);
				VolumeControler volume = volumeControl.get(uri);
				if (volume == null) {
					PortData port = (PortData) data;
					int destinationSlotId = port.getHardSlotId();
					Data headData = port.getParent();
					if (!headData.getDataClassEnum().equals(DataClassEnum.HEAD)) {
						log.warn("invalid data port");
						return;
					}
					HeadData head = (HeadData) headData;
					int destinationHeadId = head.getSignalNumber() - 1;
					String destinationCardId = head.getParent().getId();
					volumeControl.put(
						uri,
						new VolumeControlerImpl(
								destinationSlotId, destinationHeadId, destinationCardId, this));
				}
				assignAudioOut(xpoint, data.getURI());
				break;
			}
			default:
				return;
		}
	}

	/**
	 * perform a connect on requested URI.
	 * 
	 * @param xpoint
	 * @param uri
	 */
	private synchronized void assignAudioOut(AudioXpoint xpoint, URINode uri) {
		// Retries with reset and forward set, logging any failure. The unbind runs afterwards
		// whether or not the retry succeeded, and it removes the URI from listenerUris so that a
		// later unresolved assignment can bind it again.
		if (xpoint != null) {
			try {
				assignAudioOutRouterResolved(xpoint.getInputUri(), xpoint.getOutputUri(), true, true);
			} catch (ServiceException e) {
				log.error("cannot assign audioOut", e);
			}
		}
		synchronized (listenerUris) {
			try {
				dsi.unBindListener(uri, this);
				listenerUris.remove(uri.toString());
			} catch (DataServiceException e) {
				log.warn("could not unregister URI " + uri, e);
			}
		}
	}

	/**
	 * handle Data lost.
	 * 
	 * @param data
	 */
	public void handleDataLoss(Data data) {
	}

	/**
	 * sending a Calibration pCode through the CalibrationAgent MBean.
	 * 
	 * @param pcode
	 * @param cardId
	 * @throws ServiceException
	 */
	public void dispatchCalibration(byte[] pcode, String cardId)
			throws ServiceException {
		// Fails instead of blocking only when there is no connector; otherwise it can wait until
		// the MBean appears.
		CalibrationMBean mbean = getCalibrationMBean();
		if (mbean == null) {
			throw new ServiceException("CalibrationMBean is not available");
		}
		mbean.dispatchCalibration(pcode, cardId);
	}
	
	/**
	 * If the MBean is not yet available, the caller waits on lock with no timeout until mbeanFound
	 * wakes it or the thread is interrupted, then reads the MBean once more. That second read can
	 * still be null, and an interrupt is re-asserted on the thread.
	 */
	private CalibrationMBean getCalibrationMBean() throws ServiceException {
		if(calibrationConnector != null){
			synchronized (lock) {
				CalibrationMBean mbean = calibrationConnector.getMBean();
				if(mbean == null){
					try {
						lock.wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					mbean = calibrationConnector.getMBean();
				}
				return mbean;
			}
		} else {
			log.error("getCalibrationMBean - calibrationConnector is null! Cannot return a calibrationMBean.");
			return null;
		}
	}

	// START OF AudioOutManagerMBean Interface Method Implementations

	/*
	 * Gets the AudioData for a given UserId
	 */
	@Override
	public AudioSource getAudioOutData(String userUid, String roomUUID) throws ServiceException {

		String outputUri = getOutputUriForUserInRoom(userUid, roomUUID);

		// A blank output URI throws. An output with no crosspoint gives null, and so can a
		// crosspoint restored at start or whose source never resolved, since no AudioSource is
		// attached to it.
		if(StringUtils.isBlank(outputUri)){
			throw new ServiceException("outputUri not found for user " + userUid);
		}

		AudioXpoint xpoint = xpoints.get(outputUri);
		if(xpoint == null){
			return null;
		}
		
		return xpoint.getAudioSource();
	}

	/**
	 * Outputs without a volume controller are ignored here, and getMode returns null for them.
	 */
	public void setMode(VolumeControler.Mode mode, String outputUri) {
		VolumeControler volume = volumeControl.get(outputUri);
		if (volume != null) {
			volume.setMode(mode);
		}
	}

	public VolumeControler.Mode getMode(String outputUri) {
		VolumeControler.Mode mode = null;
		VolumeControler volume = volumeControl.get(outputUri);
		if (volume != null) {
			mode = volume.getMode();
		}
		return mode;
	}

	@Override
	public synchronized Map<String, String> getCurrentAudioMonitoringMapping() {
		// Returns a copy, so later assignments do not change a mapping already handed out.
		Map<String, String> mapping = new HashMap<String, String>();
		for (String output : xpoints.keySet()) {
			mapping.put(output, xpoints.get(output).getInputUri());
		}
		return mapping;
	}

	@Override
	public void poke() {
	}

	// END OF AudioOutManagerMBean Interface Method Implementations

	public class AudioOutDestination extends KXDestination {
		/**
		 * Bound to a single output; when the input manager resolves the router request,
		 * onInputAssigned assigns the resolved URI with reset and forward set. Unassignment and
		 * errors cause no action.
		 */
		private final String outputURI;

		public AudioOutDestination(String outputURI) {
			this.outputURI = outputURI;
		}
		@Override
		public void onInputAssigned(String requestedURI, String resolvedURI) {
			try {
				assignAudioOutRouterResolved(resolvedURI, outputURI, true, true);
			} catch (ServiceException e) {
				log.error("Unable to assign source to audio out: outputURI=" + outputURI +
					" requestedUri=" + requestedURI + " resolvedURI=" + resolvedURI, e);
			}
		}
		@Override
		public void onInputUnassigned(String requestedURI) {
		}
		@Override
		public void onError(ErrorStatus errorStatus) {
		}
		@Override
		public Priority getPriority() {
			return Priority.LOW;
		}
	}

	/**
	 * Gets notification that the CalibrationAgent MBean is present and wakes up
	 * any thread waiting for it.
	 */
	@Override
	public void mbeanFound(CalibrationMBean mbean) {
		// notifyAll wakes every thread waiting in getCalibrationMBean; a null MBean is only
		// logged, so those waiters keep waiting.
		if (mbean != null) {
			synchronized (lock) {
				lock.notifyAll();
			}
		} else {
			log.warn("mbeanFound - Found a null CalibrationMBean ?!");
		}
	}

	public void mbeanLost() {
	}
}
