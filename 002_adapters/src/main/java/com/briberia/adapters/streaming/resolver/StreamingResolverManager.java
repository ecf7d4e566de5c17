/*
 * Resolves streaming URIs to stream source descriptors by walking database beans: the stream
 * source, its network config, the program and the elementary stream. It then binds data listeners
 * to the DAQ entity data that describes each stream. A bind first claims the transport stream,
 * which allocates an input id per slot and sends SET_STREAMING_SOURCE. It then resolves the
 * elementary stream descriptor and, in doPostBind, takes a DaqEntity, binds the listener in the
 * DAQ bridge, activates the stream and probes, and attaches waiting low-priority binds. Unbind
 * reverses these steps. DAO change notifications reach update, which re-resolves every recorded
 * bind and moves it when its descriptors change.
 */
package com.briberia.adapters.streaming.resolver;

import com.briberia.adapters.streaming.resolver.data.BindInfo;
import com.briberia.adapters.streaming.resolver.data.DaqEntity;
import com.briberia.adapters.streaming.resolver.data.ProbeInfo;
import com.briberia.adapters.streaming.resolver.data.StreamingSourceDescriptor;
import com.briberia.adapters.streaming.resolver.data.StreamingTypes;
import com.briberia.adapters.streaming.resolver.exceptions.StreamingResolverDoNotExist;
import com.briberia.adapters.streaming.resolver.exceptions.StreamingResolverException;
import com.briberia.adapters.streaming.resolver.exceptions.StreamingResolverUnsupported;
import com.briberia.adapters.streaming.resolver.registry.DaqEntityRegistry;
import com.briberia.adapters.streaming.resolver.registry.StreamsRegistry;
import com.briberia.adapters.streaming.resolver.uri.StreamingUriFactoryForGSM;
import com.briberia.adapters.streaming.resolver.uri.StreamingUriHelper;
import com.briberia.adapters.streaming.resolver.url.StreamingUrlFactory;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.commons.util.URINode;
import com.briberia.commons.util.collection.ReentrantIteratorArrayList;
import com.briberia.monako.command.dictionary.ActivateProbing;
import com.briberia.monako.command.dictionary.OpcodeEnum;
import com.briberia.monako.command.dictionary.SaveCardConfig;
import com.briberia.monako.command.dictionary.SetStreamingSource;
import com.briberia.monako.command.spi.CommandExecutorException;
import com.briberia.monako.command.spi.CommandProcessor;
import com.briberia.monako.command.spi.CommandProcessorFactory;
import com.briberia.monako.command.spi.PCodeFactory;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQException;
import com.briberia.monako.daq.spi.DAQFactoryException;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.DataListener;
import com.briberia.monako.data.LowPriorityDataListener;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.streaming.ElementaryStreamBean;
import com.briberia.monako.data.bean.streaming.ProgramBean;
import com.briberia.monako.data.bean.streaming.StreamSourceBean;
import com.briberia.monako.data.bean.streaming.configbean.NetworkStreamConfigBean;
import com.briberia.monako.data.entity.EntityData;
import com.briberia.monako.dsi.spi.DataServiceException;
import com.briberia.monako.dsi.spi.DataServiceInterface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.UnhandledException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Three roles in one singleton: the DataServiceInterface bind/unbind/getData entry points, the
 * Observer entry point for database changes, and the MBean that exposes bind and transport stream
 * snapshots.
 */
public class StreamingResolverManager implements DataServiceInterface, Observer, StreamingResolverManagerMBean {
	private final Log log = LogFactory.getLog(StreamingResolverManager.class);

	/**
	 * Created eagerly at class load, so the constructor's MBean registration, DAQ bridge lookup
	 * and DAO listener binding run then; a DAQFactoryException there surfaces as an
	 * UnhandledException that fails class initialisation.
	 */
	private static final StreamingResolverManager fINSTANCE = new StreamingResolverManager();

	/**
	 * Delay before SaveCardConfig is sent, read from the system property and defaulting to 100; it
	 * is passed to Timer.schedule, so it is in milliseconds.
	 */
	private static final long sendSaveCardConfigDelay = Integer.getInteger("com.briberia.adapters.streaming.resolver.SaveCardConfigDelay", 100);

	private PCodeFactory factory = PCodeFactory.getInstance();
	private CommandProcessor commandProcessor;

	/**
	 * DAOs are fetched once in the constructor and reused by every resolution.
	 */
	private BeanDAO<ElementaryStreamBean> elementaryDAO;

	private BeanDAO<StreamSourceBean> streamSourceDAO;

	private BeanDAO<NetworkStreamConfigBean> networkConfigDAO;
	private BeanDAO<ProgramBean> programDAO;

	private StreamsRegistry streamsRegistry = StreamsRegistry.getInstance();
	private DaqEntityRegistry daqEntityRegistry = DaqEntityRegistry.getInstance();
	/**
	 * Low-priority binds grouped by elementary stream descriptor; they wait here until a normal
	 * bind activates that stream, and are detached again when it deactivates. The inner ArrayLists
	 * are guarded by synchronizing on this map.
	 */
	private Map<StreamingSourceDescriptor, List<BindInfo>> lowPriorityListeners = Collections.synchronizedMap(new HashMap<StreamingSourceDescriptor, List<BindInfo>>());
	/**
	 * Normal (non-low-priority) binds grouped by transport stream descriptor; the first bind for a
	 * descriptor starts it on the card and removing the last one stops it.
	 */
	private Map<StreamingSourceDescriptor, List<BindInfo>> transportStreams = Collections.synchronizedMap(new HashMap<StreamingSourceDescriptor, List<BindInfo>>());
	/**
	 * Slot id to the input id taken by each active transport stream on that slot; only read or
	 * changed while holding the transportStreams lock.
	 */
	private Map<Integer, Map<StreamingSourceDescriptor, Short>> transportStreamInputIds = new HashMap<Integer, Map<StreamingSourceDescriptor, Short>>(4);

	private final DAQBridge daq;

	/**
	 * Every recorded bind, including weak binds created by getData(listener, uri); update iterates
	 * it under getIteratorLock and may remove and add entries during that iteration.
	 */
	private final ReentrantIteratorArrayList<BindInfo> boundStreamingURIs = new ReentrantIteratorArrayList<BindInfo>();

	/**
	 * One pending SaveCardConfig timer per slot, replaced on each schedule call.
	 */
	private final Map<Integer, Timer> saveCardConfigTimers = new HashMap<Integer, Timer>();
	/**
	 * Notified from setStream and resetStream while the list lock is held, so add and remove wait
	 * for a running notification to finish.
	 */
	private List<StreamActivationListener> streamActivationListeners = Collections.synchronizedList(new ArrayList<StreamActivationListener>());

	public static final StreamingResolverManager getInstance() {
		return fINSTANCE;
	}

	/**
	 * test
	 */
	public static void main(String[] args) {
		// Only forces class loading, which runs the constructor with all its side effects.
		getInstance();
	}

	/**
	 * The MBean is registered before the DAQ bridge is obtained. Listeners are bound on the
	 * elementary stream, stream source and program DAOs; the network config DAO is only read.
	 */
	private StreamingResolverManager() {
		registerMBean();
		try {
			daq = DAQManager.getDAQFactory().getDAQBridge();
		} catch (DAQFactoryException e) {
			throw new UnhandledException(e);
		}
		commandProcessor = CommandProcessorFactory.getCommandProcessor();
		elementaryDAO = DAOManager.getFactory().getBeanDAO(BeanClassEnum.ELEMENTARY_STREAM_BEAN);
		streamSourceDAO = DAOManager.getFactory().getBeanDAO(BeanClassEnum.STREAM_SOURCE_BEAN);
		networkConfigDAO = DAOManager.getFactory().getBeanDAO(BeanClassEnum.NETWORK_STREAM_CONFIG_BEAN);
		programDAO = DAOManager.getFactory().getBeanDAO(BeanClassEnum.PROGRAM_BEAN);
		elementaryDAO.bindDAOListener(this);
		streamSourceDAO.bindDAOListener(this);
		programDAO.bindDAOListener(this);
	}

	private void registerMBean() {
		try {
			// Any existing registration under the same name is removed first so the new
			// registration does not collide; failures are only logged and construction goes on
			// without the MBean.
			if (MBeanUtils.isRegistered(StreamingResolverManagerMBean.MBEAN_NAME)) {
				MBeanUtils.unregisterMBean(StreamingResolverManagerMBean.MBEAN_NAME);
			}
			MBeanUtils.registerMBean(this, StreamingResolverManagerMBean.MBEAN_NAME, StreamingResolverManagerMBean.class);
			log.debug("MBean registred: " + StreamingResolverManagerMBean.MBEAN_NAME);
		} catch (Exception e) {
			log.error("Unable to register StreamingResolverManager MBean.", e);
		}
	}

	public void addStreamActivationListener(StreamActivationListener listener) {
		streamActivationListeners.add(listener);
	}

	public void removeStreamActivationListener(StreamActivationListener listener) {
		streamActivationListeners.remove(listener);
	}

	/**
	 * Synchronized on the instance, the same monitor as unBindListener and update, so binds never
	 * interleave with a re-resolution pass. The transport stream is claimed before the elementary
	 * descriptor is resolved, and each failure path below releases it. A
	 * StreamingResolverDoNotExist still records the bind without a DaqEntity, so a later update
	 * can complete it once the database holds the missing beans.
	 */
	public synchronized void bindListener(URINode uri, DataListener listener, DataClassEnum klass) throws DataServiceException {
		if (log.isDebugEnabled()) {
			log.debug("bindListener - listener: [" + listener + "] uri: [" + uri.getURIString() + "]");
		}
		BindInfo bindInfo = new BindInfo(uri, listener);
		// Does nothing for low-priority listeners and silently leaves the bind without a transport
		// descriptor when the URI cannot be resolved.
		activateTransportStream(bindInfo);
		try {
			StreamingSourceDescriptor streamingSourceDescriptor = getStreamingSourceDescriptor(uri.getURIString());
			// Listed before doPostBind so that, if the stream is not active yet, the bind is
			// attached when a normal bind activates it.
			if (listener instanceof LowPriorityDataListener) {
				listLowPriorityBind(bindInfo, streamingSourceDescriptor);
			}
			doPostBind(bindInfo, streamingSourceDescriptor);
		} catch (StreamingResolverUnsupported e1) {
			// A failed bind is not recorded, so the transport stream it took is released here.
			deactivateTransportStream(bindInfo);
			throw new DataServiceException(e1);
		} catch (DataServiceException e1) {
			// doPostBind failed after the low-priority listing, so both the listing and the
			// transport stream are undone because the bind is not recorded.
			deactivateTransportStream(bindInfo);
			removeLowPriorityBind(bindInfo);
			throw e1;
		} catch (StreamingResolverDoNotExist e1) {
			// Do nothing here!
			// We just add the listener and when somehting changes wo will check again.
		}
		// Reached on success and on StreamingResolverDoNotExist.
		boundStreamingURIs.add(bindInfo);
	}

	/**
	 * Attaches one bind to the DAQ entity of its stream and, for the first normal bind that
	 * activates the stream, starts it on the card and attaches the waiting low-priority binds. A
	 * low-priority listener on an inactive stream returns at once and is handled later by that
	 * activation. When the URI's sub-entity or property matches no data, the entity is handed back
	 * to the registry and the bind keeps no entity.
	 */
	private void doPostBind(BindInfo bindInfo, StreamingSourceDescriptor streamingSourceDescriptor) throws DataServiceException {
		URINode uri = bindInfo.getUri();
		DataListener listener = bindInfo.getListener();
		if (log.isDebugEnabled()) {
			log.debug("doPostBind - binding listener: [" + listener + "] to uri: [" + uri.getURIString() + "]");
		}
		boolean lowPriorityListener = false;
		if (listener instanceof LowPriorityDataListener) {
			lowPriorityListener = true;
			if (!streamsRegistry.isStreamActive(streamingSourceDescriptor)) {
				log.debug("doPostBind - listener is low priority and the stream ["+streamingSourceDescriptor+"] is not yet active.");
				return;
			}
		}

		DaqEntity daqEntity;
		try {
			// Any failure to obtain an entity is reported as exhausted input resources.
			daqEntity = daqEntityRegistry.getDaqEntity(streamingSourceDescriptor);
		} catch (Exception e) {
			throw new DataServiceException("Exhausted all available input resources", e); // TODO don't use an exception!
		}

		// Fragment and sub-entity id may each be null; getBindData resolves all four combinations.
		String propertyId = StreamingUriHelper.getFragmentFromUri(uri.getURIString());
		String subEntityId = StreamingUriHelper.getSubEntityIdFromUri(uri.getURIString());

		EntityData data = daqEntity.getEntityData();
		Data bindData = getBindData(data, subEntityId, propertyId);
		if (bindData != null) {
			bindInfo.setDaqEntity(daqEntity);

			try {
				// The DAQ URI is recorded before the DAQ bind; if the bind fails, the entity is
				// cleared and freed but the recorded URI stays on the bind.
				bindInfo.setDaqUri(bindData.getURI());
				daq.bindListener(listener, bindData.getURI());
			} catch (DAQException e) {
				bindInfo.setDaqEntity(null);
				daqEntityRegistry.freeDaqEntity(daqEntity);
				throw new DataServiceException(e);
			}

			boolean startLowPriorityListeners = false;
			// Short-circuit keeps low-priority listeners from ever activating a stream. A failed
			// SET_STREAMING_SOURCE is only logged, so the stream still counts as active and the
			// low-priority binds are still attached.
			if (!lowPriorityListener && streamsRegistry.activateStream(streamingSourceDescriptor)) {
				try {
					setStream(streamingSourceDescriptor, daqEntity);
				} catch (CommandExecutorException e) {
					log.error("could not send set_streaming pcode", e);
				}
				startLowPriorityListeners = true;
			}

			// A bind on a whole entity (no property fragment) activates every measurement property
			// of that entity; a bind on one property activates only that property's probe index.
			if (bindData instanceof EntityData) {
				Map<ProbeInfo, List<String>> props = daqEntity.getMeasurementProperties();
				for (Map.Entry<ProbeInfo, List<String>> entry : props.entrySet()) {
					ProbeInfo probeInfo = entry.getKey();
					List<String> propertyIds = entry.getValue();
					if (setActivateProbe(probeInfo, subEntityId, propertyIds, true)) {
						sendActivateProbe(probeInfo);
					}
				}
			} else {
				// TODO in a status probe bindings mustn't be (de)activated
				//			if uri is absolute then we'll activate every input probe and status probes

				ProbeInfo probeInfo = daqEntity.getProbeInfo(subEntityId, propertyId);
				if (probeInfo != null) {
					String formatedProbeName;
					String formatedPropertyId;
					if (subEntityId != null) {
						// Registry keys are built by prefixing; for sub-entity "3", probe name "P"
						// and property "x" the lookup uses probe "3P" and property "3#x".
						formatedProbeName = subEntityId + probeInfo.getProbeName();
						formatedPropertyId = subEntityId + "#" + propertyId; // for the daqEntityRegistry
					} else {
						formatedProbeName = probeInfo.getProbeName();
						formatedPropertyId = propertyId;
					}
					// -1 means the pair is unknown and setActivateProbe then changes nothing.
					int index = daqEntityRegistry.getPropertyIndex(formatedProbeName, formatedPropertyId);
					if (setActivateProbe(probeInfo, index, true)) {
						sendActivateProbe(probeInfo);
					}
				}
			}

			// Status probes are activated on every successful bind, whatever its target.
			Map<ProbeInfo, List<String>> props = daqEntity.getDetectedStatusProbes();
			for (Map.Entry<ProbeInfo, List<String>> entry : props.entrySet()) {
				ProbeInfo probeInfo = entry.getKey();
				List<String> propertyIds = entry.getValue();
				if (setActivateProbe(probeInfo, subEntityId, propertyIds, true)) {
					sendActivateProbe(probeInfo);
				}
			}

			// The list is copied under the lock and walked without it; each recursive call is for
			// a low-priority listener, so it never reactivates the stream or recurses further.
			if (startLowPriorityListeners) {
				List<BindInfo> listenersCopy = Collections.emptyList();
				synchronized (lowPriorityListeners) {
					List<BindInfo> listeners = lowPriorityListeners.get(streamingSourceDescriptor);
					if (listeners != null) {
						listenersCopy = new ArrayList<BindInfo>(listeners);
					}
				}
				if (!listenersCopy.isEmpty()) {
					log.debug("doPostBind - we activated the stream ["+streamingSourceDescriptor+"] => activate the low priority listeners.");
				}
				for (BindInfo lowPriorityBindInfo : listenersCopy) {
					doPostBind(lowPriorityBindInfo, streamingSourceDescriptor);
				}
			}
		} else {
			// No matching data: the entity goes back to the registry and the bind remains without
			// one.
			daqEntityRegistry.freeDaqEntity(daqEntity);
		}
	}

	@SuppressWarnings("deprecation")
	private Data getBindData(EntityData data, String subEntityId, String propertyId) {
		if (subEntityId == null) {
			if (propertyId == null) {
				return data;
			} else {
				return data.getEntityPropertyData(propertyId);
			}
		} else {
			EntityData[] subEntities = data.getSubEntityDataArray();
			for (EntityData entityData : subEntities) {
				if (entityData.getId().equals(subEntityId)) {
					if (propertyId == null) {
						return entityData;
					} else {
						return entityData.getEntityPropertyData(propertyId);
					}
				}
			}
		}
		log.info("getBinddata - subentity not found: " + subEntityId);
		return null;
	}

	/**
	 * Matching uses the URI string and listener identity. A weak bind is only removed, since it
	 * never claimed a transport stream or DAQ entity. A bind without a DaqEntity skips the DAQ
	 * unbind but still releases its transport stream. No match at all is reported as a
	 * DataServiceException.
	 */
	public synchronized void unBindListener(URINode uriNode, DataListener listener) throws DataServiceException {
		String uri = uriNode.getURIString();
		if (log.isDebugEnabled()) {
			log.debug("unBindListener - listener: [" + listener + "] uri: [" + uri + "]");
		}
		BindInfo bindInfo = findAndDelete(uri, listener);

		if (bindInfo != null) {
			if (! bindInfo.isWeakBind()) {
				DaqEntity entity = bindInfo.getDaqEntity();
				if (entity != null) {
					StreamingSourceDescriptor streamingSourceDescriptor = entity.getStreamingSourceDescriptor();
					doPostUnBindListener(bindInfo, streamingSourceDescriptor, false);
				}
				deactivateTransportStream(bindInfo);
			}
		} else {
			throw new DataServiceException("no previous bind for uri: [" + uri + "] and listener: [" + listener + "]");
		}
	}

	/**
	 * Reverses doPostBind for one bind. dataLost is true only from update, so a listener moved
	 * between streams receives handleDataLoss with its old data. The entity is peeked, not
	 * allocated, so an unbound stream without an entity is a no-op. When a normal listener's
	 * unbind makes deactivateStream report true, the low-priority binds on that stream are
	 * detached too, leftover probe activations are forced off and the card input is reset.
	 */
	private void doPostUnBindListener(BindInfo bindInfo, StreamingSourceDescriptor streamingSourceDescriptor, boolean dataLost) throws DataServiceException {
		URINode uri = bindInfo.getUri();
		DataListener listener = bindInfo.getListener();
		if (log.isDebugEnabled()) {
			log.debug("doPostUnBindListener - unbinding for listener: [" + listener + "] uri: [" + uri.getURIString() + "]");
		}
		DaqEntity daqEntity = daqEntityRegistry.peekDaqEntity(streamingSourceDescriptor);
		if (log.isDebugEnabled()) {
			log.debug("doPostUnBindListener - daqEntity: " + daqEntity);
		}
		if (daqEntity != null) {
			EntityData data = daqEntity.getEntityData();
			String propertyId = StreamingUriHelper.getFragmentFromUri(uri.getURIString());
			String subEntityId = StreamingUriHelper.getSubEntityIdFromUri(uri.getURIString());

			Data bindData = getBindData(data, subEntityId, propertyId);
			if (log.isDebugEnabled()) {
				log.debug("doPostUnBindListener - bindData: " + bindData);
			}
			if (bindData != null) {
				try {
					// A DAQException aborts here, before any probe deactivation or entity release.
					daq.unbindListener(listener, bindData.getURI());

					if (dataLost) {
						listener.handleDataLoss(bindData);
					}
				} catch (DAQException e) {
					throw new DataServiceException(e);
				}
				// Mirrors the activation branch in doPostBind so each activate has a matching
				// deactivate on the same registry index.
				if (bindData instanceof EntityData) {
					Map<ProbeInfo, List<String>> props = daqEntity.getMeasurementProperties();
					for (Map.Entry<ProbeInfo, List<String>> entry : props.entrySet()) {
						ProbeInfo probeInfo = entry.getKey();
						List<String> propertyIds = entry.getValue();
						if (setActivateProbe(probeInfo, subEntityId, propertyIds, false)) {
							sendActivateProbe(probeInfo);
						}
					}
				} else {
					ProbeInfo probeInfo = daqEntity.getProbeInfo(subEntityId, propertyId);
					if (probeInfo != null) {
						String formatedProbeName;
						String formatedPropertyId;
						if (subEntityId != null) {
							formatedProbeName = subEntityId + probeInfo.getProbeName();
							formatedPropertyId = subEntityId + "#" + propertyId; // for the daqEntityRegistry
						} else {
							formatedProbeName = probeInfo.getProbeName();
							formatedPropertyId = propertyId;
						}
						int index = daqEntityRegistry.getPropertyIndex(formatedProbeName, formatedPropertyId);
						if (setActivateProbe(probeInfo, index, false)) {
							sendActivateProbe(probeInfo);
						}
					}
				}

				if (log.isDebugEnabled()) {
					log.debug("doPostUnbindListener - list of remaining listeners: " + Arrays.toString(bindData.getListeners()));
				}

				Map<ProbeInfo, List<String>> props = daqEntity.getDetectedStatusProbes();
				for (Map.Entry<ProbeInfo, List<String>> entry : props.entrySet()) {
					ProbeInfo probeInfo = entry.getKey();
					List<String> propertyIds = entry.getValue();
					if (setActivateProbe(probeInfo, subEntityId, propertyIds, false)) {
						sendActivateProbe(probeInfo);
					}
				}

				// Cleared before freeing so the bind no longer refers to an entity the registry
				// may hand out again.
				bindInfo.setDaqEntity(null);
				daqEntityRegistry.freeDaqEntity(daqEntity);

				if (!(listener instanceof LowPriorityDataListener) && streamsRegistry.deactivateStream(streamingSourceDescriptor)) {
					synchronized (lowPriorityListeners) {
						List<BindInfo> bindInfos = lowPriorityListeners.get(streamingSourceDescriptor);
						// The low-priority binds stay listed, so the next activation of this
						// stream attaches them again.
						if (bindInfos != null) {
							for (BindInfo lowPriorityBindInfo : bindInfos) {
								doPostUnBindListener(lowPriorityBindInfo, streamingSourceDescriptor, dataLost);
							}
						}
					}
					// Check for active probes
					Map<String, ProbeInfo> allProbes = daqEntity.getProbesByProperty();
					for (ProbeInfo probe : allProbes.values()) {
						boolean probeIsActive = false;
						for (int i = 0; i < probe.getMaxIndex(); i++) {
							if (probe.isActive(i)) {
								if (!probeIsActive) {
									log.warn("doPostUnBindListener - Probe " + probe + " is still active while we try to de-activate the stream. THIS SHOULD NOT HAPPEN!. We will fix this situation by de-activating the probe.");
									probeIsActive = true;
								}
								while (probe.deactivate(i)); // deactivate every reference of this probe
							}
						}
						if (probeIsActive) {
							sendActivateProbe(probe);
						}
					}
					try {
						resetStream(streamingSourceDescriptor, daqEntity);
					} catch (CommandExecutorException e) {
						log.error("could not send set_streaming pcode", e);
					}
					// TODO free stream
					// TODO free daqEntity
				}
			}
		}
	}

	/**
	 * Iterates a copy and removes only the first bind whose URI string matches and whose listener
	 * is the same object. For a low-priority listener it also drops the bind from every
	 * low-priority list.
	 */
	private BindInfo findAndDelete(String uri, DataListener listener) {
		BindInfo found = null;
		synchronized (boundStreamingURIs) {
			List<BindInfo> bindInfos = new ArrayList<BindInfo>(boundStreamingURIs);
			for (BindInfo bindInfo : bindInfos) {
				if (bindInfo.getUri().getURIString().equals(uri)) {
					if (bindInfo.getListener() == listener) {
						boundStreamingURIs.remove(bindInfo);
						found = bindInfo;
						break;
					}
				}
			}
		}
		if (listener instanceof LowPriorityDataListener) {
			removeLowPriorityBind(found);
		}
		return found;
	}

	/**
	 * Removes the bind from every descriptor's list and drops a list that this removal left empty,
	 * so descriptors with no waiting binds disappear.
	 */
	private void removeLowPriorityBind(BindInfo bindInfo) {
		synchronized (lowPriorityListeners) {
			Iterator<List<BindInfo>> itr = lowPriorityListeners.values().iterator();
			while (itr.hasNext()) {
				List<BindInfo> bindInfos = itr.next();
				if (bindInfos.remove(bindInfo) && bindInfos.isEmpty()) {
					itr.remove();
				}
			}
		}
	}

	/**
	 * Lists a low priority bind under the descriptor its URI resolves to now, so that activating
	 * that stream attaches it.
	 */
	private void relistLowPriorityBind(BindInfo bindInfo, StreamingSourceDescriptor streamingSourceDescriptor) {
		// Removal and re-listing run under one hold of the map lock (reentrant, as both helpers
		// lock it too), so nothing synchronizing on the map sees the bind missing or listed twice.
		if (bindInfo.getListener() instanceof LowPriorityDataListener) {
			synchronized (lowPriorityListeners) {
				removeLowPriorityBind(bindInfo);
				listLowPriorityBind(bindInfo, streamingSourceDescriptor);
			}
		}
	}

	/**
	 * Creates the list on first use and does not check for duplicates, so listing the same bind
	 * twice adds it twice.
	 */
	private void listLowPriorityBind(BindInfo bindInfo, StreamingSourceDescriptor streamingSourceDescriptor) {
		synchronized (lowPriorityListeners) {
			List<BindInfo> bindInfos = lowPriorityListeners.get(streamingSourceDescriptor);
			if (bindInfos == null) {
				bindInfos = new ArrayList<BindInfo>();
				lowPriorityListeners.put(streamingSourceDescriptor, bindInfos);
			}
			bindInfos.add(bindInfo);
		}
	}

	/**
	 * Only normal listeners claim a transport stream. The first bind for a descriptor picks the
	 * lowest input id not yet used on its slot and sends SET_STREAMING_SOURCE; later binds just
	 * join the list. Command failures are ignored, so the id stays taken either way. Resolution
	 * failures leave the bind's transport descriptor as it was.
	 */
	private void activateTransportStream(BindInfo bindInfo) {
		DataListener listener = bindInfo.getListener();
		if (!(listener instanceof LowPriorityDataListener)) {
			try {
				StreamingSourceDescriptor transportStream = getTransportStreamSourceDescriptor(bindInfo.getUri().getURIString());
				bindInfo.setTransportStreamDescriptor(transportStream);
				synchronized (transportStreams) {
					List<BindInfo> bindInfos = transportStreams.get(transportStream);
					if (bindInfos == null) {
						bindInfos = new ArrayList<BindInfo>();
						transportStreams.put(transportStream, bindInfos);

						// TODO use a TreeSet for smallest id first
						Map<StreamingSourceDescriptor, Short> inputIds = transportStreamInputIds.get(transportStream.getSlotId());
						if (inputIds == null) {
							inputIds = new HashMap<StreamingSourceDescriptor, Short>();
							transportStreamInputIds.put(transportStream.getSlotId(), inputIds);
						}
						// Walks the sorted taken ids from 0 and stops at the first gap: taken
						// 0,1,3 gives 2; taken 1,2 gives 0; taken 0,1 gives 2.
						List<Short> sortedInputIds = new ArrayList<Short>(inputIds.values());
						Collections.sort(sortedInputIds);
						short inputId = 0;
						for (Short takenInputId : sortedInputIds) {
							if (inputId != takenInputId.shortValue()) {
								break;
							}
							inputId++;
						}
						inputIds.put(transportStream, inputId);

						try {
							SetStreamingSource setStreaming = (SetStreamingSource) factory.newPCode(OpcodeEnum.SET_STREAMING_SOURCE.getPcodeInterface());
							setStreaming.setDestinationSlotId((byte) transportStream.getSlotId());
							setStreaming.setInputId(inputId);
							setStreaming.setStreamingURL(transportStream.getStreamingURL());
							setStreaming.setStreamingType(transportStream.getStreamingType().name());
							commandProcessor.execute(setStreaming);
						} catch (CommandExecutorException ex) {
						}
					}
					bindInfos.add(bindInfo);
				}
			} catch (StreamingResolverUnsupported e) {
			} catch (StreamingResolverDoNotExist e) {
			}
		}

	}

	/**
	 * Leaves the list; when it was the last bind, the input id is freed for reuse and the input is
	 * cleared by sending an empty URL. The descriptor stays set on the bind.
	 */
	private void deactivateTransportStream(BindInfo bindInfo) {
		StreamingSourceDescriptor transportStream = bindInfo.getTransportStreamDescriptor();
		if (transportStream != null) {
			synchronized (transportStreams) {
				List<BindInfo> bindInfos = transportStreams.get(transportStream);
				if (bindInfos != null) {
					bindInfos.remove(bindInfo);
					if (bindInfos.isEmpty()) {
						transportStreams.remove(transportStream);

						Map<StreamingSourceDescriptor, Short> inputIds = transportStreamInputIds.get(transportStream.getSlotId());
						if (inputIds != null && inputIds.containsKey(transportStream)) {
							short inputId = inputIds.remove(transportStream);
							try {
								SetStreamingSource setStreaming = (SetStreamingSource) factory.newPCode(OpcodeEnum.SET_STREAMING_SOURCE.getPcodeInterface());
								setStreaming.setDestinationSlotId((byte) transportStream.getSlotId());
								setStreaming.setInputId(inputId);
								setStreaming.setStreamingURL("");
								setStreaming.setStreamingType(transportStream.getStreamingType().name());
								commandProcessor.execute(setStreaming);
							} catch (CommandExecutorException ex) {
							}
						}

					}
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.briberia.monako.dsi.spi.DataServiceInterface#getCurrentData(com.briberia.commons.util.URINode)
	 */
	public Data getCurrentData(URINode uri) throws DataServiceException {
		return getData(uri);
	}

	/**
	 * Returns null when the URI does not resolve, when no entity is held for the stream or when
	 * the stream is not active; peeking means no entity is allocated just to answer a query.
	 */
	public Data getData(URINode uri) {
		StreamingSourceDescriptor streamingSourceDescriptor;
		try {
			streamingSourceDescriptor = getStreamingSourceDescriptor(uri.getURIString());
		} catch (StreamingResolverException e1) {
			return null;
		}
		DaqEntity daqEntity = daqEntityRegistry.peekDaqEntity(streamingSourceDescriptor);
		if (daqEntity == null) {
			return null;
		}
		if (streamsRegistry.isStreamActive(streamingSourceDescriptor)) {
			EntityData data = daqEntity.getEntityData();
			String propertyId = StreamingUriHelper.getFragmentFromUri(uri.getURIString());
			String subEntityId = StreamingUriHelper.getSubEntityIdFromUri(uri.getURIString());
			return getBindData(data, subEntityId, propertyId);
		} else {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.briberia.monako.dsi.spi.DataServiceInterface#getData(com.briberia.commons.util.URINode, com.briberia.monako.data.DataClassEnum)
	 */
	public Data getData(URINode uri, DataClassEnum dataClassEnum) {
		return getData(uri);
	}

	/**
	 * With no data yet, a weak bind is recorded so that update delivers data once the URI
	 * resolves; it claims no transport stream or entity.
	 */
	public Data getData(DataListener listener, URINode uri) {
		Data data = getData(uri);
		if (data == null) {
			BindInfo bindInfo = new BindInfo(uri, listener, true);
			boundStreamingURIs.add(bindInfo);
		}
		return data;
	}

	/**
	 * Supported exactly when an elementary stream type can be read from the URI.
	 */
	public boolean isUriSupported(URINode uri) {
		return StreamingUriHelper.getElementaryStreamTypeFromUri(uri.getURIString()) != null;
	}

	/**
	 * @param probeInfo
	 * @param subentity
	 * @param propertyIds
	 * @param active
	 * @return true if we really set the activeStatus i.e. if we have changed it
	 */
	private boolean setActivateProbe(ProbeInfo probeInfo, String subentity, List<String> propertyIds, boolean active) {
		boolean sendPcode = false;
		for (String propId : propertyIds) {
			String probeName = subentity == null ? probeInfo.getProbeName() : subentity + probeInfo.getProbeName();
			int index = daqEntityRegistry.getPropertyIndex(probeName, propId);
			sendPcode |= setActivateProbe(probeInfo, index, active);
		}
		return sendPcode;
	}

	/**
	 * Reports a change when activate returns true or when deactivate returns false; index -1 is
	 * skipped and reports no change.
	 */
	private boolean setActivateProbe(ProbeInfo probeInfo, int index, boolean active) {
		boolean sendPcode = false;
		if (index != -1) {
			if (active) {
				if (probeInfo.activate(index)) {
					sendPcode = true;
				}
			} else {
				if (!probeInfo.deactivate(index)) {
					sendPcode = true;
				}
			}
		}
		return sendPcode;
	}

	/**
	 * Sends the probe's whole active-state array, so one pcode reflects every index changed before
	 * it; failures are only logged.
	 */
	private void sendActivateProbe(ProbeInfo probeInfo) {
		ActivateProbing pcode = (ActivateProbing) factory.newPCode(OpcodeEnum.ACTIVATE_PROBING.getPcodeInterface());
		pcode.setEntityName(probeInfo.getEntityType().name());
		pcode.setProbeName(probeInfo.getProbeName());
		pcode.setEntityOffset(probeInfo.getProbeOffset());

		pcode.setDestinationSlotId((byte) probeInfo.getInputCardNumber());
		pcode.setInputId((short) probeInfo.getInputNumber());
		pcode.setPropertyStateList(probeInfo.getActiveArray());
		try {
			commandProcessor.execute(pcode);
		} catch (CommandExecutorException e) {
			log.error("cannot send activate probe!!!", e);
		}
	}

	private String buildStreamingURL(NetworkStreamConfigBean networkConfig, ElementaryStreamBean elementaryStreamBean, String uri) throws StreamingResolverUnsupported {
		return StreamingUrlFactory.getInstance().createUrl(networkConfig, elementaryStreamBean, uri);
	}

	/**
	 * Table-PID, descriptor and non-program URIs are rejected as unsupported; missing ids or
	 * database beans are reported as not existing, which bindListener treats as "retry on update".
	 * The chain is source UUID, stream source, network config, program, elementary stream, then
	 * the streaming URL, which together with type and adapter slot selects the registered
	 * descriptor. Failure to build the normalized URI is ignored and the descriptor is still
	 * returned.
	 */
	public StreamingSourceDescriptor getStreamingSourceDescriptor(String uri) throws StreamingResolverUnsupported, StreamingResolverDoNotExist {
		int tablePid = StreamingUriHelper.getTablePidFromUri(uri);
		if (tablePid != -1) {
			throw new StreamingResolverUnsupported("Unsupported program table uri. URI: " + uri);
		}
		int descriptorTag = StreamingUriHelper.getDescriptorTagFromUri(uri);
		if (descriptorTag != -1) {
			throw new StreamingResolverUnsupported("Unsupported descriptor uri. URI: " + uri);
		}
		if (!StreamingUriHelper.isProgramUri(uri)) {
			throw new StreamingResolverUnsupported("Unsupported uri. Must be program. URI: " + uri);
		}

		String sourceUUID = StreamingUriHelper.getSourceUuidFromUri(uri);
		if (sourceUUID == null) {
			throw new StreamingResolverDoNotExist("no SourceUuidFromUri. URI: " + uri);
		}
		StreamSourceBean streamSource;
		try {
			streamSource = streamSourceDAO.retrieve(sourceUUID);
		} catch (Exception e) {
			throw new StreamingResolverDoNotExist("no SourceUuid in database. URI: " + uri);
		}

		String networkConfigUUID = streamSource.getNetworkStreamConfig();
		if (networkConfigUUID == null) {
			throw new StreamingResolverDoNotExist("no networkConfigUUID. URI: " + uri);
		}
		NetworkStreamConfigBean networkConfig;
		try {
			networkConfig = networkConfigDAO.retrieve(networkConfigUUID);
		} catch (Exception e) {
			throw new StreamingResolverDoNotExist("no NetworkStreamConfigBean in database. URI: " + uri);
		}

		ProgramBean programBean = getProgramBean(streamSource, uri);
		ElementaryStreamBean elementaryStreamBean = getElementaryStreamBean(programBean, uri);
		String streamingURL = buildStreamingURL(networkConfig, elementaryStreamBean, uri);
		String type = elementaryStreamBean.getType();
		int slotId = networkConfig.getNetworkAdapterSlotNumber();
		StreamingSourceDescriptor streamingSourceDescriptor = streamsRegistry.getStreamingSourceDescriptor(streamingURL, type, slotId);
		if (streamingSourceDescriptor == null) {
			throw new StreamingResolverDoNotExist("streamingSourceDescriptor not found in registry");
		}
		try {
			String normalizedUri = StreamingUriFactoryForGSM.getInstance().createUri(elementaryStreamBean);
			streamingSourceDescriptor.setNormalizedUri(normalizedUri);
		} catch (Exception e) {
		}
		return streamingSourceDescriptor;
	}

	/**
	 * Same checks as above without the program requirement; the URL comes from the network config
	 * alone with argument 0 and the type is always ts, so every elementary stream on one network
	 * config maps to one transport descriptor.
	 */
	private StreamingSourceDescriptor getTransportStreamSourceDescriptor(String uri) throws StreamingResolverUnsupported, StreamingResolverDoNotExist {
		int tablePid = StreamingUriHelper.getTablePidFromUri(uri);
		if (tablePid != -1) {
			throw new StreamingResolverUnsupported("Unsupported program table uri. URI: " + uri);
		}
		int descriptorTag = StreamingUriHelper.getDescriptorTagFromUri(uri);
		if (descriptorTag != -1) {
			throw new StreamingResolverUnsupported("Unsupported descriptor uri. URI: " + uri);
		}

		String sourceUUID = StreamingUriHelper.getSourceUuidFromUri(uri);
		if (sourceUUID == null) {
			throw new StreamingResolverDoNotExist("no SourceUuidFromUri. URI: " + uri);
		}
		StreamSourceBean streamSource;
		try {
			streamSource = streamSourceDAO.retrieve(sourceUUID);
		} catch (Exception e) {
			throw new StreamingResolverDoNotExist("no SourceUuid in database. URI: " + uri);
		}

		String networkConfigUUID = streamSource.getNetworkStreamConfig();
		if (networkConfigUUID == null) {
			throw new StreamingResolverDoNotExist("no networkConfigUUID. URI: " + uri);
		}
		NetworkStreamConfigBean networkConfig;
		try {
			networkConfig = networkConfigDAO.retrieve(networkConfigUUID);
		} catch (Exception e) {
			throw new StreamingResolverDoNotExist("no NetworkStreamConfigBean in database. URI: " + uri);
		}

		String streamingURL = StreamingUrlFactory.getInstance().createUrl(networkConfig, 0);
		String type = StreamingTypes.StreamingType.ts.name();
		int slotId = networkConfig.getNetworkAdapterSlotNumber();
		StreamingSourceDescriptor streamingSourceDescriptor = streamsRegistry.getStreamingSourceDescriptor(streamingURL, type, slotId);
		if (streamingSourceDescriptor == null) {
			throw new StreamingResolverDoNotExist("streamingSourceDescriptor not found in registry");
		}
		return streamingSourceDescriptor;
	}

	private ProgramBean getProgramBean(StreamSourceBean streamSource, String uri) throws StreamingResolverDoNotExist {
		// Programs are filtered to the stream source by a query fragment on the path. The
		// relativity type names a ProgramBean getter: "foo" calls getFoo, and the first program
		// whose value equals the URI's value wins. A null getter value or a missing method ends up
		// as StreamingResolverDoNotExist.
		List<ProgramBean> programBeans = programDAO.getAllBeans("and path = '/" + streamSource.getUUID() + "'");
		String relativityType = StreamingUriHelper.getProgramRelativityTypeFromUri(uri);
		if (relativityType == null) {
			throw new StreamingResolverDoNotExist("the uri doesn't contain a program relativity setting.");
		}
		Object targetValue = StreamingUriHelper.getProgramRelativityValue(uri);
		String methodName = "get" + StringUtils.capitalize(relativityType);

		try {
			Method method = ProgramBean.class.getMethod(methodName);
			for (ProgramBean bean : programBeans) {
				Object value = method.invoke(bean);
				if (value.equals(targetValue)) {
					return bean;
				}
			}
		} catch (Exception e) {
			throw new StreamingResolverDoNotExist("method: " + methodName, e);
		}
		throw new StreamingResolverDoNotExist("Not found");
	}

	/**
	 * The elementary stream is found only through the UUID carried by the URI.
	 */
	private ElementaryStreamBean getElementaryStreamBean(ProgramBean programBean, String uri) throws StreamingResolverDoNotExist {
		String elementaryStreamUuid = StreamingUriHelper.getElementaryStreamUuidFromUri(uri);
		if (elementaryStreamUuid != null) {
			try {
				return elementaryDAO.retrieve(elementaryStreamUuid);
			} catch (Exception e) {
				throw new StreamingResolverDoNotExist("Could not retrieve the ElementaryStreamBean with UUID '" + elementaryStreamUuid + "'", e);
			}
		}
		throw new StreamingResolverDoNotExist("Could not find the ElementaryStreamBean for uri '" + uri + "'");
	}

	/**
	 * Card slot and input come from the DAQ entity. If execute throws, neither the SaveCardConfig
	 * nor the activation notification happens.
	 */
	private void setStream(StreamingSourceDescriptor streamingSourceDescriptor, DaqEntity daqEntity) throws CommandExecutorException {
		SetStreamingSource setStreaming = (SetStreamingSource) factory.newPCode(OpcodeEnum.SET_STREAMING_SOURCE.getPcodeInterface());
		setStreaming.setDestinationSlotId((byte) daqEntity.getInputCardNumber());
		setStreaming.setInputId((short) daqEntity.getInputNumber());
		setStreaming.setStreamingURL(streamingSourceDescriptor.getStreamingURL());
		setStreaming.setStreamingType(streamingSourceDescriptor.getStreamingType().name());
		commandProcessor.execute(setStreaming);

		scheduleSendSaveCardConfig(daqEntity.getInputCardNumber());
		synchronized (streamActivationListeners) {
			for (StreamActivationListener listener : streamActivationListeners) {
				listener.streamActivated(streamingSourceDescriptor);
			}
		}
	}

	/**
	 * An empty URL stops the input; same ordering and failure behaviour as setStream.
	 */
	private void resetStream(StreamingSourceDescriptor streamingSourceDescriptor, DaqEntity daqEntity) throws CommandExecutorException {
		SetStreamingSource setStreaming = (SetStreamingSource) factory.newPCode(OpcodeEnum.SET_STREAMING_SOURCE.getPcodeInterface());
		setStreaming.setDestinationSlotId((byte) daqEntity.getInputCardNumber());
		setStreaming.setInputId((short) daqEntity.getInputNumber());
		setStreaming.setStreamingURL("");
		setStreaming.setStreamingType(streamingSourceDescriptor.getStreamingType().name());
		commandProcessor.execute(setStreaming);

		scheduleSendSaveCardConfig(daqEntity.getInputCardNumber());
		synchronized (streamActivationListeners) {
			for (StreamActivationListener listener : streamActivationListeners) {
				listener.streamDeactivated(streamingSourceDescriptor);
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	public synchronized void update(Observable observable, Object arg) {
		log.debug("StreamingResolverManager - recieved update notification from DB");
		synchronized (boundStreamingURIs.getIteratorLock()) {
			if (log.isDebugEnabled()) {
				log.debug("update - " + boundStreamingURIs.size() + " BindInfo(s) to check.");
			}
			for (BindInfo bindInfo : boundStreamingURIs) {
				String uri = bindInfo.getUri().getURIString();
				DaqEntity daqEntity = bindInfo.getDaqEntity();

				StreamingSourceDescriptor oldStreamingSourceDescriptor = (daqEntity == null ? null : daqEntity.getStreamingSourceDescriptor());
				StreamingSourceDescriptor oldTransportStream = bindInfo.getTransportStreamDescriptor();

				StreamingSourceDescriptor newStreamingSourceDescriptor = null;
				StreamingSourceDescriptor newTransportStream = null;
				// A failure on the transport stream leaves both null, so the elementary stream
				// binding is dropped as well. A failure on the elementary stream alone keeps the
				// transport stream.
				try {
					newTransportStream = getTransportStreamSourceDescriptor(uri);
					newStreamingSourceDescriptor = getStreamingSourceDescriptor(uri);
				} catch (StreamingResolverException e2) {
					if (log.isDebugEnabled()) {
						log.debug("update - exception while getting newStreamingDescriptor for uri: " + uri, e2);
					}
				}

				if (log.isDebugEnabled()) {
					log.debug("update - bindInfo: " + bindInfo);
					log.debug("update - oldStreamingDescriptor - " + oldStreamingSourceDescriptor);
					log.debug("update - oldTransportStreamDescriptor - " + oldTransportStream);
					log.debug("update - newStreamingDescriptor - " + newStreamingSourceDescriptor);
					log.debug("update - newTransportStreamDescriptor - " + newTransportStream);
				}

				if (!bindInfo.isWeakBind()) {
					// Check transport streams
					if (oldTransportStream == null) {
						if (newTransportStream != null) {
							activateTransportStream(bindInfo);
						}
					} else {
						// equals(null) is false, so a transport stream that no longer resolves is
						// released and the activation attempt then finds nothing.
						if (!oldTransportStream.equals(newTransportStream)) {
							deactivateTransportStream(bindInfo);
							activateTransportStream(bindInfo);
						}
					}
				}

				if (oldStreamingSourceDescriptor == null) {
					if (newStreamingSourceDescriptor == null) {
						// do nothing
					} else {
						// getData re-adds a fresh weak bind if data is still unavailable, for
						// example while the stream is inactive; otherwise the data is delivered
						// once with handle(data, null).
						if (bindInfo.isWeakBind()) {
							log.debug("update - removing: " + bindInfo + " from the List");
							boundStreamingURIs.remove(bindInfo);
							DataListener listener = bindInfo.getListener();
							Data data = getData(listener, bindInfo.getUri());
							if (data != null) {
								listener.handle(data, null);
							}
						} else {
							relistLowPriorityBind(bindInfo, newStreamingSourceDescriptor);
							try {
								doPostBind(bindInfo, newStreamingSourceDescriptor);
							} catch (DataServiceException e) {
								log.error(e);
							}
						}
					}
				} else {
					if (oldStreamingSourceDescriptor.equals(newStreamingSourceDescriptor)) {
						log.debug("update - StreamingDescriptors are equal.");
					} else {
						try {
							// dataLost is true so the listener learns its old data is gone before
							// any rebind.
							doPostUnBindListener(bindInfo, oldStreamingSourceDescriptor, true);
						} catch (DataServiceException e1) {
							log.error(e1);
						}
						if (newStreamingSourceDescriptor != null) {
							relistLowPriorityBind(bindInfo, newStreamingSourceDescriptor);
							try {
								doPostBind(bindInfo, newStreamingSourceDescriptor);
							} catch (DataServiceException e) {
								log.error(e);
							}
						}
					}
				}
			}
		}
	}

	@SuppressWarnings("synthetic-access")
	private class SendSaveCardConfigTimerTask extends TimerTask {
		private final CommandProcessor commandProcessor;
		private byte slotNumber;
		private byte headNumber;

		public SendSaveCardConfigTimerTask(CommandProcessor commandProcessor, int slotNumber, int headNumber) {
			this.commandProcessor = commandProcessor;
			this.slotNumber = (byte) slotNumber;
			this.headNumber = (byte) headNumber;
		}

		@Override
		public void run() {
			SaveCardConfig saveCardConfig = (SaveCardConfig) factory.newPCode(OpcodeEnum.SAVE_CARD_CONFIG.getPcodeInterface());
			saveCardConfig.setDestinationSlotId(this.slotNumber);
			saveCardConfig.setHead_no(this.headNumber);
			try {
				this.commandProcessor.execute(saveCardConfig);
			} catch (CommandExecutorException e) {
				log.warn("could not send saveCardConfig PCode", e);
			}
		}
	}

	/**
	 * Each call cancels the pending save for the same slot and schedules a new one. A burst of
	 * set/reset pcodes within the delay therefore yields a single SaveCardConfig per slot, sent
	 * once the calls for that slot stop. The head is always 0 here.
	 */
	private synchronized void scheduleSendSaveCardConfig(int slotNumber) {
		Timer timer = saveCardConfigTimers.get(slotNumber);
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer("Timer-StreamingResolverManager-SaveCardConfig");
		saveCardConfigTimers.put(slotNumber, timer);
		timer.schedule(new SendSaveCardConfigTimerTask(this.commandProcessor, slotNumber, 0), sendSaveCardConfigDelay);
	}

	/* (non-Javadoc)
	 * @see com.briberia.adapters.streaming.resolver.StreamingResolverManagerMBean#getBindInfos()
	 */
	public String[] getBindInfos() {
		String[] result;
		synchronized (boundStreamingURIs.getIteratorLock()) {
			result = new String[boundStreamingURIs.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = boundStreamingURIs.get(i).toString();
			}
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.briberia.adapters.streaming.resolver.StreamingResolverManagerMBean#getActiveTransportStreams()
	 */
	public String[] getActiveTransportStreams() {
		String[] result;
		synchronized (transportStreams) {
			result = new String[transportStreams.size()];
			int i = 0;
			for (StreamingSourceDescriptor desc : transportStreams.keySet()) {
				result[i++] = desc.toString();
			}
		}
		return result;
	}
}
