/*
 * Creates GSM alarms for the statuses of dynamic DAQ entities once those entities are bound to
 * streaming sources. init scans the equipment for dynamic entities and records their status
 * prototypes in two maps, both guarded by the statusDynamicEntity lock. When an elementary stream
 * bean is added, the stream's entity prototype supplies the status prototypes; alarm descriptors
 * and alarms are built, sent to GSM, and recorded per bean UUID so beanRemoved can withdraw them
 * later. Stream activation and deactivation re-dispatch the current state of alarms that are
 * already registered. Each alarm URI is the stream's normalized URI plus the part of the status
 * URI that follows its entity URI.
 */
package com.briberia.adapters.streaming.resolver.gsm;

import com.briberia.adapter.gsmplugin.daq.GSMAlarmFactoryKX;
import com.briberia.adapter.gsmplugin.daq.util.AlarmPathProvider;
import com.briberia.adapter.gsmplugin.daq.util.PathProvider;
import com.briberia.adapters.generic.UriResolver;
import com.briberia.adapters.streaming.resolver.StreamActivationListener;
import com.briberia.adapters.streaming.resolver.StreamingResolverManager;
import com.briberia.adapters.streaming.resolver.data.DaqEntity;
import com.briberia.adapters.streaming.resolver.data.StreamingSourceDescriptor;
import com.briberia.adapters.streaming.resolver.data.StreamingTypes;
import com.briberia.adapters.streaming.resolver.registry.DaqEntityRegistry;
import com.briberia.adapters.streaming.resolver.uri.StreamingPathHelper;
import com.briberia.adapters.streaming.resolver.uri.StreamingUriFactoryForGSM;
import com.briberia.adapters.streaming.resolver.uri.StreamingUriHelper;
import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.common.AlarmImpl;
import com.briberia.icontrol.gsm.server.core.GSMServer;
import com.briberia.monako.dao.DAOListener;
import com.briberia.monako.dao.DAOListenerMediator;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQException;
import com.briberia.monako.data.Card;
import com.briberia.monako.data.Cluster;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.Equipment;
import com.briberia.monako.data.Frame;
import com.briberia.monako.data.Slot;
import com.briberia.monako.data.Status;
import com.briberia.monako.data.TextStatus;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.streaming.ElementaryStreamBean;
import com.briberia.monako.data.descriptor.DataDescriptor;
import com.briberia.monako.data.entity.EntityData;
import com.briberia.monako.sam.Entity;
import com.briberia.monako.sam.StatusProperty;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Also acts as DAO listener for elementary stream beans and as stream activation listener; the
 * inherited alarmDescriptors cache, keyed by alarm URI, is shared by every path below.
 */
public class StreamingAlarmFactory extends GSMAlarmFactoryKX implements DAOListener<ElementaryStreamBean>, StreamActivationListener {

	private static final Log log = LogFactory.getLog(StreamingAlarmFactory.class);

	/**
	 * Maps URINode of status (of dynamic entity) to URINode of it's dynamic entity
	 */
	private final Map<URINode, URINode> statusDynamicEntity = new HashMap<URINode, URINode>();
	
	/**
	 * Maps URINode of dynamic entity to list of Status prototypes 
	 */
	private final Map<URINode, List<Status>> dynamicEntityStatuses = new HashMap<URINode, List<Status>>();
	
	/**
	 * Keyed by elementary stream bean UUID; holds both the descriptors created for that bean and
	 * those it reused, so that beanRemoved withdraws all of them. Guarded by its own lock.
	 */
	private final Map<String, List<AlarmDescriptor>> elementaryStreamAlarmDescriptors = new HashMap<String, List<AlarmDescriptor>>();
	
	/**
	 * Resolves the composed alarm and device URIs; both private builders fall back to the
	 * unresolved URI on URISyntaxException.
	 */
	private final UriResolver uriResolver = new UriResolver(new String[]{"miranda.streaming"});
	
	public StreamingAlarmFactory(EmbeddedStreamingProvider embeddedStreamingProvider, DAQBridge daq) {
		super(embeddedStreamingProvider, daq);
	}

	/**
	 * The status maps are filled before the factory registers as a listener, because beanAdded and
	 * validateStreamStatuses find no status prototypes while dynamicEntityStatuses is empty.
	 */
	public void init(){
		initHandledStatuses();
		DAOListenerMediator<ElementaryStreamBean> daoMediator = new DAOListenerMediator<ElementaryStreamBean>(BeanClassEnum.ELEMENTARY_STREAM_BEAN);
		daoMediator.addDAOListener(this, true);
		StreamingResolverManager.getInstance().addStreamActivationListener(this);
	}
	
	/**
	 * Walks equipment, cluster, frames, slots and cards down to each entity. Only entities whose
	 * SAM context is a dynamic Entity get their statuses recorded; all others are skipped.
	 */
	private void initHandledStatuses(){
		try {
			Equipment equipment = daq.getEquipmentData();
			Cluster cluster = equipment.getCluster();
			Frame[] frames = cluster.getFrameArray();
			
			for(Frame frame : frames){
				Slot[] slots = frame.getSlotArray();
				for(Slot slot : slots){
					Card card = slot.getCard();
					EntityData[] entities = card.getEntityDataArray();
					for(EntityData entity : entities){
						DataDescriptor descriptor = daq.getDataDescriptor(entity.getURI());
						Object samModel = descriptor.getSamContext();
						if(samModel instanceof Entity){
							if(((Entity) samModel).isDynamic()){
								List<Data> statuses = new ArrayList<Data>();
								// The plugin is given an empty list, and its return value is what
								// gets stored.
								statuses = getPlugin().getStatusData(entity, statuses);
								setDynamicEntityStatuses(entity, statuses);
							}
						}
					}
				}
			}
		} catch (DAQException e) {
			// Rethrown unchecked, so a DAQ failure aborts init before any listener is registered.
			throw new UndeclaredThrowableException(e);
		}
	}
    
	/**
	 * Returns null when no alarm URI can be built, for example when the registry has no entity for
	 * the prototype's dynamic entity. The descriptor is built only once per alarm URI and cached
	 * in alarmDescriptors; later calls reuse it and only read the current state again.
	 */
	public Alarm createAlarm(StreamingSourceDescriptor stream, Status statusPrototype) {
		AlarmImpl al = null;
		URINode dataURI = statusPrototype.getURI();
        URINode alarmURI = getAlarmURI(stream, statusPrototype);
        if (alarmURI != null) {
            try {
                long currentTime = System.currentTimeMillis();
                URI uri = alarmURI.toURI();
                AlarmDescriptorImpl desc = (AlarmDescriptorImpl) alarmDescriptors.get(alarmURI);
                if (desc == null) {
                    DataDescriptor dataDesc = daq.getDataDescriptor(dataURI);
                    if (dataDesc == null) {
                        throw new RuntimeException("Null DataDescriptor for uri '" + dataURI + "'");
                    }
                    
                    String[] pathArray = null;
                    String[] sortedPathArray = null;
            		String name = statusPrototype.getFriendlyName();
                    AlarmPathProvider.PathObject pathObj = null;
                    Object context = dataDesc.getSamContext();
					if(context == null)
						log.error("Context is null " + statusPrototype);
                    // Path and name come from AlarmPathProvider only for a visible status
                    // property; otherwise the name stays the friendly name and the path stays
                    // null.
                    StatusProperty statusProperty = (StatusProperty) context;                    
					if(statusProperty != null){
						if (statusProperty.isVisible() && statusProperty.isStatus()) {
             				PathProvider provider = new StreamingPrototypePathProvider(this, stream);
            				pathObj = AlarmPathProvider.getInstance().getPathArray(provider, dataDesc);
    						String[] pathAndName = (String[])pathObj.getPathList().toArray(new String[pathObj.getPathList().size()]);
    						name = pathAndName[pathAndName.length-1];
    						pathArray = (String[])ArrayUtils.subarray(pathAndName, 0, pathAndName.length - 1);						
    					    sortedPathArray = (String[])ArrayUtils.subarray(pathObj.getSortKeyList().toArray(new String[0]), 0, pathObj.getSortKeyList().size() - 1);						
    					}
					} else
						log.error("StatusProperty is null " + statusPrototype);
                    // 4 = textual, 1 = binary, 0x10 = not logged
                    int type = (statusPrototype.isTextual()) ? 4 : 1;
                    // Type bits combine. For example, a textual status with logging disabled gets
                    // 4 | 0x10 = 0x14.
                    if (!getPlugin().getAlarmConfigHandler().isLogEnabled(uri)) {
                        type |= 0x10;
                    }
                    // The device URI is derived from the stream, not from the status, so every
                    // alarm of one stream shares a device.
                    desc = new AlarmDescriptorImpl(uri, name, pathArray, getDevClass(), getDevURI(stream).toURI(), type);
					if(pathObj != null){
						desc.setSortKey((String)pathObj.getSortKeyList().get(pathObj.getSortKeyList().size()-1));
					    desc.setSortPath(sortedPathArray);
					}

                    alarmDescriptors.put(alarmURI, desc);
                } else {
                    log.debug("createAlarm-Descriptor is already present.");
                }
    			// Reads the live status of the entity bound to this stream. The alarm timestamp is
    			// never earlier than the time the call began: a status stamped 1000 read at 1500
    			// yields 1500.
    			Status currentStatus = getAlarmStatus(stream, statusPrototype);
    			if (currentStatus != null) {
    				al = new AlarmImpl(desc, (byte) -3, currentStatus.getStateValue(), Math.max(currentStatus.getTimestamp(), currentTime));
    				if (currentStatus.isTextual()) {
                        al.setText(((TextStatus)currentStatus).getText());                        
                    }
                }
                else {
                    // With no live status found, a fixed fallback state and the current time are
                    // used.
                    al = new AlarmImpl(desc, (byte) -3, (byte) -4, currentTime);
                }
            } catch (DAQException dex) {
    			log.error(dex);
                // DAQ failures are logged and rethrown unchecked with the data URI added.
                throw new RuntimeException("Exception while creating alarm for data uri '" + dataURI + "'", dex);
            }
        }
        return al;
	}
	
	/**
	 * Resolves the bean to its stream, then the stream to its entity prototype by slot and stream
	 * type, then the prototype to its recorded status prototypes. Each missing link only logs at
	 * debug level and returns.
	 */
	public void beanAdded(ElementaryStreamBean bean) {
		if(log.isDebugEnabled())
			log.debug("beanAdded-called for UUID: "+bean.getUUID()+" type: "+bean.getElementaryStreamType()+" PID: "+bean.getPid());
		StreamingSourceDescriptor stream = getStreamingSourceDescriptor(bean);
		if(stream != null){
			try {
				StreamingTypes.StreamingType streamType = stream.getStreamingType();
				DaqEntity entityPrototype = DaqEntityRegistry.getInstance().getDaqEntityPrototype(stream.getSlotId(), streamType);
				if(entityPrototype != null){
					List<Status> statusesPrototypes = null;
					// This lock guards both status maps, not only the one it names.
					synchronized(statusDynamicEntity){
						statusesPrototypes = dynamicEntityStatuses.get(entityPrototype.getDaqUri());
					}
					if(statusesPrototypes != null){
		                List<AlarmDescriptor> descriptorToAdd = new ArrayList<AlarmDescriptor>();
		                List<AlarmDescriptor> descriptorAlreadyAdded = new ArrayList<AlarmDescriptor>();
		                ArrayList<Alarm> alList = new ArrayList<Alarm>();

		                for(Status statusPrototype : statusesPrototypes){
		                	URINode statusURI = getAlarmURI(stream, statusPrototype);
		                	// URIs already in alarmDescriptors are neither re-created nor
		                	// re-dispatched, but they are still recorded for this bean.
		                	if (!isRegistered(statusURI)){
				                Alarm alm = createAlarm(stream, statusPrototype);
				                if(alm!= null){
									if(log.isDebugEnabled())
										log.debug("beanAdded-created alarm with URI: "+alm.getDescriptor().getURI());
				                	descriptorToAdd.add(alm.getDescriptor());
				                	alList.add(alm);
				                }
								else
									log.debug("beanAdded-Alarm is null.");
		                	} else	// Alarm has already been added to gsm and stored in alarmDescriptors. So we only have to add it to elementary stream list 
		                	{
								if(log.isDebugEnabled())
									log.debug("beanAdded-Descriptor is already present for: "+statusURI);
		                		descriptorAlreadyAdded.add(alarmDescriptors.get(statusURI));
		                	}
						}
						if(log.isDebugEnabled())
			                for(AlarmDescriptor descriptor : descriptorToAdd)
							log.debug("beanAdded-adding Descriptors to GSM for URI: "+descriptor.getURI());
		                // New descriptors are sent to GSM before their alarms are dispatched, so
		                // that every dispatched alarm has a known descriptor.
		                getPlugin().getGsm().addAlarmDescriptors(descriptorToAdd.toArray(new AlarmDescriptor[descriptorToAdd.size()]), getPlugin(),
		                        System.currentTimeMillis());
		                if(log.isDebugEnabled())
			                for(Alarm alarm : alList)
			                	log.debug("beanAdded-dispatching alarms for URI: "+alarm.getDescriptor().getURI()+" with status "+alarm.getState());
						getPlugin().getGsm().dispatchAlarms(alList.toArray(new Alarm[alList.size()]), getPlugin());
						
		                // remember the descriptors of this elementary stream
		                synchronized(elementaryStreamAlarmDescriptors){
		                	// The list is created on the first add for a UUID; later adds for the
		                	// same UUID append to it.
		                	List<AlarmDescriptor> descriptors = elementaryStreamAlarmDescriptors.get(bean.getUUID());
		                	if(descriptors == null){
		                		descriptors = new ArrayList<AlarmDescriptor>();
		                		elementaryStreamAlarmDescriptors.put(bean.getUUID(), descriptors);
		                	}
		                	descriptors.addAll(descriptorToAdd);
		                	descriptors.addAll(descriptorAlreadyAdded);
		                }
					} else
						log.debug("beanAdded-No status prototype for: "+entityPrototype.getDaqUri());
				} else
					log.debug("beanAdded-No DaqEntity for slot: "+stream.getSlotId()+" and stream type: "+streamType);
			} catch (GSMServer.PluginNotOwnerException e) {
				// This exception skips the bookkeeping below, so nothing is recorded for this bean
				// UUID.
				log.info("Problem dispatching streaming alarms to gsm." , e);
			}
		} else
			log.debug("beanAdded-No StreamingSourceDescriptor");
	}

	/**
	 * Updates are ignored; only additions and removals change the alarms.
	 */
	public void beanUpdated(ElementaryStreamBean bean) {
		// nothing to do here
	}
	
	/**
	 * The entry is removed from the per-bean map first, then its descriptors are withdrawn from
	 * GSM and dropped from alarmDescriptors. An unknown UUID does nothing. Locks are taken in the
	 * order elementaryStreamAlarmDescriptors, then alarmDescriptors.
	 */
	public void beanRemoved(String uuid) {
		//Removes descriptors from gsm
		synchronized(elementaryStreamAlarmDescriptors){
			if(log.isDebugEnabled())
				log.debug("beanRemoved called for UUID: "+uuid);			
			List<AlarmDescriptor> esAlarmDescriptors = elementaryStreamAlarmDescriptors.remove(uuid);
			if(esAlarmDescriptors != null){
				if(log.isDebugEnabled())
					log.debug("beanRemoved-Removing descriptors: "+Arrays.toString(esAlarmDescriptors.toArray()));
				getPlugin().getGsm().removeAlarmDescriptors(esAlarmDescriptors.toArray(new AlarmDescriptor[esAlarmDescriptors.size()]), getPlugin(), System.currentTimeMillis());
				//Has to be removed from alarmDescriptors too
				synchronized(alarmDescriptors){
					for(AlarmDescriptor desc : esAlarmDescriptors){
		            	// The cache key is rebuilt from the descriptor's URI, because the map is
		            	// keyed by URINode.
		            	alarmDescriptors.remove(URITreeNode.create(desc.getURI()));
		            }
				}
			}
		}
	}

	/**
	 * The keys are copied under the lock before the loop, because beanRemoved removes entries and
	 * would otherwise change the key set while it is being iterated.
	 */
	public void daoContentChanged() {
		String[] uuids;
		
		synchronized(elementaryStreamAlarmDescriptors){
			uuids = elementaryStreamAlarmDescriptors.keySet().toArray(new String[elementaryStreamAlarmDescriptors.size()]);
		}
		
		for(String uuid : uuids)
			beanRemoved(uuid);
	}

	/**
	 * Activation and deactivation are handled the same way: the live state of the stream's alarms
	 * is pushed again.
	 */
	public void streamActivated(StreamingSourceDescriptor stream) {
		validateStreamStatuses(stream);
	}

	public void streamDeactivated(StreamingSourceDescriptor stream) {
		validateStreamStatuses(stream);
	}
	
	/**
	 * Only alarm URIs that are already registered are re-dispatched; createAlarm reuses their
	 * descriptors and reads their current state. Unregistered ones are left to beanAdded.
	 */
	private void validateStreamStatuses(StreamingSourceDescriptor stream){
		if(stream != null){
			try {
				StreamingTypes.StreamingType streamType = stream.getStreamingType();
				DaqEntity entityPrototype = DaqEntityRegistry.getInstance().getDaqEntityPrototype(stream.getSlotId(), streamType);
				if(entityPrototype != null){
					List<Status> statusesPrototypes = null;
					synchronized(statusDynamicEntity){
						statusesPrototypes = dynamicEntityStatuses.get(entityPrototype.getDaqUri());
					}
					if(statusesPrototypes != null){
		                ArrayList<Alarm> alList = new ArrayList<Alarm>();
						for(Status statusPrototype : statusesPrototypes){
		                	URINode statusURI = getAlarmURI(stream, statusPrototype);
		                	if (isRegistered(statusURI)){	// An alarm has already been added to gsm.
				                Alarm alm = createAlarm(stream, statusPrototype);
				                if(alm!= null){
				                	alList.add(alm);
				                }
		                	}
						}
						
						if(log.isDebugEnabled())
			                for(Alarm alarm : alList)
			                	log.debug("validateStreamStatuses - dispatching alarms for URI: "+alarm.getDescriptor().getURI()+" with status "+alarm.getState()
			                			+ (StringUtils.isEmpty(alarm.getText()) ? "" : " and text '"+alarm.getText()+"'"));
						getPlugin().getGsm().dispatchAlarms(alList.toArray(new Alarm[alList.size()]), getPlugin());
					} else
						log.debug("validateStreamStatuses - No status prototype for: "+entityPrototype.getDaqUri());
				} else
					log.debug("validateStreamStatuses - No DaqEntity for slot: "+stream.getSlotId()+" and stream type: "+streamType);
			} catch (GSMServer.PluginNotOwnerException e) {
				log.info("validateStreamStatuses - Problem dispatching streaming alarms to gsm." , e);
			}
		}
	}

	/**
	 * Any failure while building or resolving the URI is logged and returns null, which makes
	 * beanAdded skip the bean.
	 */
	private StreamingSourceDescriptor getStreamingSourceDescriptor(ElementaryStreamBean elementaryStreamBean){
		try{
			String streamNormalizedUri = StreamingUriFactoryForGSM.getInstance().createUri(elementaryStreamBean);
			return StreamingResolverManager.getInstance().getStreamingSourceDescriptor(streamNormalizedUri);
		} catch(Exception e){
			log.info("Could not get stream source descriptor for elementary stream bean ["+ (elementaryStreamBean!=null ? elementaryStreamBean.getUUID() : "") +"]", e);
		}
		return null;
	}
	
	/**
	 * Only Status instances are recorded. Each one maps back to its entity URI, and the entity's
	 * list replaces any earlier list for that URI.
	 */
	private void setDynamicEntityStatuses(com.briberia.monako.data.Entity daqDynamicEntity, List<Data> dataList){
		synchronized(statusDynamicEntity){
			URINode daqDynamicEntityUri = daqDynamicEntity.getURI();
			List<Status> statuses = new ArrayList<Status>();
			for(Data data : dataList){
				if(data instanceof Status){
					statusDynamicEntity.put(data.getURI(), daqDynamicEntityUri);
					statuses.add((Status) data);
				}
			}
			dynamicEntityStatuses.put(daqDynamicEntityUri, statuses);
		}
	}

	/**
	 * A status counts as handled when init recorded it under a dynamic entity.
	 */
	private boolean isHandled(Data status){
		synchronized(statusDynamicEntity){
			return statusDynamicEntity.containsKey(status.getURI());
		}
	}

	/**
	 * Mapped means the registry holds an entity for the status's dynamic entity and that entity is
	 * not free. If no entity is found, the result is false.
	 */
	private boolean isDataMapped(Data status){
		URINode dynamicEntityURI = null;
		synchronized(statusDynamicEntity){
			dynamicEntityURI = statusDynamicEntity.get(status.getURI());
		}
		DaqEntity entity = DaqEntityRegistry.getInstance().retrieveDaqEntity(dynamicEntityURI);
		if(entity == null){
			log.warn("isDataMapped - The DaqEntity associated to Status ["+status.getURI()+"] cannot be found. Did you checked that this status is handled by the StreamingAlarmFactory?");
		    return false;	
		}		
		return !DaqEntityRegistry.getInstance().isFree(entity);
	}
	

	/**
	 * There are three cases. Unhandled statuses use the inherited URI. Handled statuses whose
	 * entity is unmapped get null. Mapped statuses are built from the stream their entity is bound
	 * to.
	 */
	@Override
	protected URINode getAlarmURI(Status status) {
		if(!isHandled(status)){
			if(log.isDebugEnabled())
			   log.debug("getAlarmURI - status isn't handled "+status);
			return super.getAlarmURI(status);
		} else if(!isDataMapped(status)){
			if(log.isDebugEnabled())
				log.debug("getAlarmURI - status data isn't mapped for "+status);
			return null;
		}
		URINode daqStatusURI = status.getURI();
		URINode dynamicEntityUri = null;
		synchronized(statusDynamicEntity){
			dynamicEntityUri = statusDynamicEntity.get(daqStatusURI);
		}
		DaqEntity entity = DaqEntityRegistry.getInstance().retrieveDaqEntity(dynamicEntityUri);
		if(entity != null){
			return getAlarmURI(entity.getStreamingSourceDescriptor(), status);
		} else{
			log.warn("getAlarmURI - daqEntity isn't found for "+dynamicEntityUri);
			return null;
		}
	}

	/**
	 * The suffix is what follows the entity URI within the status URI. For example, with entity
	 * "e/d", status "e/d/x/y" and stream "s/1", the suffix is "/x/y" and the result is "s/1/x/y"
	 * before resolution.
	 */
	private URINode getAlarmURI(StreamingSourceDescriptor streamSource, Status statusPrototype){
		URINode daqStatusURI = statusPrototype.getURI();
		URINode dynamicEntityUri = null;
		synchronized(statusDynamicEntity){
			dynamicEntityUri = statusDynamicEntity.get(daqStatusURI);
		}
		
		DaqEntity entity = DaqEntityRegistry.getInstance().retrieveDaqEntity(dynamicEntityUri);
		if(entity != null){
			String streamUri = streamSource.getNormalizedUri();
			String alarmUriEnd = StringUtils.difference(dynamicEntityUri.getURIString(), daqStatusURI.getURIString());
			URINode uriNode = URITreeNode.create(streamUri + alarmUriEnd);
			URINode uri;
			try {
				uri = uriResolver.getResolvedURI(uriNode.toURI());
			} catch (URISyntaxException e) {
				log.warn("Could not resolve the alarm uri '"+uriNode+"'. Return the unresolved one.", e);
				uri = uriNode;
			}
			return uri;
		} else{
			log.warn("getAlarmURI - daqEntity isn't found for "+dynamicEntityUri);
			return null;
		}
	}

	/**
	 * Uses the entity currently bound to the stream (peekDaqEntity), not the prototype. It appends
	 * the same suffix to that entity's DAQ URI and reads the current data. A Status is returned
	 * only when the data is probing data; otherwise the result is null.
	 */
	private Status getAlarmStatus(StreamingSourceDescriptor streamSource, Status statusPrototype){
		URINode daqStatusURI = statusPrototype.getURI();
		URINode dynamicEntityUri = null;
		synchronized(statusDynamicEntity){
			dynamicEntityUri = statusDynamicEntity.get(daqStatusURI);
		}
		
		if(dynamicEntityUri != null){
			String daqUri = dynamicEntityUri.getURIString();
			String alarmUriEnd = StringUtils.difference(daqUri, daqStatusURI.getURIString());
			DaqEntity statusEntity = DaqEntityRegistry.getInstance().peekDaqEntity(streamSource);
			if(statusEntity != null){
				
				URINode uriNode = URITreeNode.create(statusEntity.getDaqUri().toString() + alarmUriEnd);
				Data daqData = daq.getCurrentData(uriNode);
				if(daqData.isProbingData()){
					log.debug("getAlarmStatus-Found status: "+daqData);
					return (Status) daqData;
				}
					log.debug("getAlarmStatus-DaqData is not probing data: "+daqData);
			}
			else
					log.debug("getAlarmStatus-No DAQ Entity for "+streamSource);
		}
		return null;
	}
	
	/**
	 * Registered means a descriptor is cached for the alarm URI, whether it came from this factory
	 * or from the superclass.
	 */
	private boolean isRegistered(URINode alarmURI){
		return (alarmDescriptors.get(alarmURI) != null);
	}	

	/**
	 * Returns an empty string when the registry has no entity for the URI.
	 */
	public String getStreamPath(URINode daqDynamicEntityURI) {
		DaqEntity entity = DaqEntityRegistry.getInstance().retrieveDaqEntity(daqDynamicEntityURI);

		if(entity != null) {
			String streamUri = entity.getStreamingSourceDescriptor().getNormalizedUri();
			return StreamingPathHelper.getInstance().getStreamPath(streamUri);
		}
		return "";
	}

	/**
	 * Called by StreamingPrototypePathProvider while it builds alarm paths. Returns an empty
	 * string for a null stream.
	 */
	public String getStreamPath(StreamingSourceDescriptor stream) {
		if(stream != null){
			String streamUri = stream.getNormalizedUri();
			return StreamingPathHelper.getInstance().getStreamPath(streamUri);
		}
		return "";
	}

	/**
	 * Mirrors getAlarmURI: a status that is handled and mapped gets the device URI of its bound
	 * stream, and every other case uses the inherited rule.
	 */
	@Override
	protected URINode getDevURI(Status data) {
		if(isHandled(data) && isDataMapped(data)){
			URINode daqStatusURI = data.getURI();
			URINode dynamicEntityUri = null;
			synchronized(statusDynamicEntity){
				dynamicEntityUri = statusDynamicEntity.get(daqStatusURI);
			}
			
			DaqEntity entity = DaqEntityRegistry.getInstance().retrieveDaqEntity(dynamicEntityUri);
			if(entity != null){
				return getDevURI(entity.getStreamingSourceDescriptor());
			}
		}
		return super.getDevURI(data);
	}
	
	/**
	 * Reduces the stream's normalized URI to its source URI and then resolves it, so elementary
	 * streams of one source share a device URI.
	 */
	private URINode getDevURI(StreamingSourceDescriptor stream){
		String streamUri = stream.getNormalizedUri();
		streamUri = StreamingUriHelper.getStreamSourceUri(streamUri);
		URINode uriNode = URITreeNode.create(streamUri);
		URINode uri;
		try {
			uri = uriResolver.getResolvedURI(uriNode.toURI());
		} catch (URISyntaxException e) {
			log.warn("Could not resolve the stream source uri '"+uriNode+"'. Return the unresolved one.", e);
			uri = uriNode;
		}
		return uri;		
	}
}
