/*
 * Builds, when the class is initialized, one registry of the probing entities found on the first
 * frame's slots through the DAQ bridge, and hands them out to streaming sources. The constructor
 * walks each slot, waits for input cards to be plugged, and, for slots whose card has the adapter
 * id, turns each probing entity's own and sub-entity properties into ProbeInfo objects, then into
 * DaqEntityImpl objects. These are filed into sorted per-slot free lists by type, a URI index,
 * per-slot prototypes and a shared probe/property index table. getDaqEntity hands an entity to a
 * descriptor with reference counting, and freeDaqEntity undoes it, returning the entity to its
 * free list once no client holds it. Both of these, which change the free lists and the descriptor
 * map, are synchronized on the single instance.
 */
package com.briberia.adapters.streaming.resolver.registry;

import com.briberia.adapters.streaming.resolver.data.DaqEntity;
import com.briberia.adapters.streaming.resolver.data.DaqEntityImpl;
import com.briberia.adapters.streaming.resolver.data.ProbeInfo;
import com.briberia.adapters.streaming.resolver.data.StreamingSourceDescriptor;
import com.briberia.adapters.streaming.resolver.data.StreamingTypes;
import com.briberia.adapters.streaming.resolver.data.StreamingTypes.StreamingType;
import com.briberia.adapters.streaming.resolver.exceptions.StreamingResolverOutOfResourceException;
import com.briberia.adapters.streaming.resolver.exceptions.StreamingResolverUnknownType;
import com.briberia.commons.util.URINode;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQException;
import com.briberia.monako.daq.spi.DAQFactoryException;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.Card;
import com.briberia.monako.data.Cluster;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.Equipment;
import com.briberia.monako.data.Frame;
import com.briberia.monako.data.Slot;
import com.briberia.monako.data.descriptor.DataDescriptor;
import com.briberia.monako.data.entity.EntityData;
import com.briberia.monako.data.entity.ProbingData;
import com.briberia.monako.sam.DetectedStatusProperty;
import com.briberia.monako.sam.Entity;
import com.briberia.monako.sam.MeasurementProperty;
import com.briberia.monako.sam.ProbingProperty;
import com.briberia.monako.sam.Property;
import com.briberia.monako.sam.SubEntity;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  A singleton that holds the complete list of DaqEntity objects.
 */
public class DaqEntityRegistry implements DaqEntityAllocator {

    /**
     * Shared logger; debug messages below are guarded by isDebugEnabled so their strings are only
     * built when debug logging is on.
     */
    private static Log log = LogFactory.getLog(DaqEntityRegistry.class);
    
    /**
     * Compared with each slot's card id; only a slot whose card reports this id gets entities
     * registered and a prototype map, while every other slot still gets its three empty free
     * lists.
     */
    private static final String RAINBOW_NETWORK_ADAPTER_CARD_ID = "75";
    /**
     * Created during class initialization, so the constructor's DAQ scan, including any wait for
     * cards, runs on first use of the class; an exception thrown there reaches callers as
     * ExceptionInInitializerError.
     */
    private final static DaqEntityRegistry instance = new DaqEntityRegistry();


    /**
     * Free lists are keyed by slot hard id as a decimal string, the slot of the entities and of the
     * stream descriptors. Every slot of the first frame gets a list, so a slot without matching
     * entities yields an empty list rather than null.
     */
    private final Map<String, List<DaqEntity>> freeAudios = new HashMap<String, List<DaqEntity>>();
    private final Map<String, List<DaqEntity>> freeVideos = new HashMap<String, List<DaqEntity>>();
    private final Map<String, List<DaqEntity>> freeDVBs = new HashMap<String, List<DaqEntity>>();
    /**
     * Descriptor to the entity currently allocated to it; as HashMap keys, equal descriptors share
     * one entity. An entry is added on first allocation and removed when the entity's reference
     * count reports release.
     */
    private final Map<StreamingSourceDescriptor, DaqEntity> mappedDaqEntities = new HashMap<StreamingSourceDescriptor, DaqEntity>();
    /**
     * Every registered entity by its DAQ URI, free or allocated, filled only by the constructor.
     */
    private final Map<URINode, DaqEntity> daqEntitiesMap = new HashMap<URINode, DaqEntity>();
    /**
     * Per slot hard id string, the first audio, video and dvb entity met while scanning that
     * slot's card, chosen in scan order before the free lists are sorted.
     */
    private final Map<String, Map<StreamingType, DaqEntity>> daqEntityPrototypes = new HashMap<String, Map<StreamingType, DaqEntity>>();
    /**
     * Global table keyed "probeName#propertyId" giving the probe attribute index, e.g. probe "lvl"
     * and property "x" with index 3 store "lvl#x" to 3; shared across all slots and entities, so a
     * repeated key keeps the last index written.
     */
    private final Map<String, Integer> propertyIds = new HashMap<String, Integer>();

    /**
     * Obtained once in the constructor and used for every descriptor and plug query during the
     * scan.
     */
    private final DAQBridge daq;


    /**
     * Returns the one instance built at class initialization; there is no other way to construct
     * the registry.
     */
    public static DaqEntityRegistry getInstance() {
        return instance;
    }

    /**
     * Does all discovery up front; after it finishes, the URI index, prototypes and property index
     * table are only read.
     */
    private DaqEntityRegistry(){
        try {
            // The factory lookup can throw DAQFactoryException, which is caught at the end and
            // wrapped.
            daq = DAQManager.getDAQFactory().getDAQBridge();

            Equipment equipment = daq.getEquipmentData();

            Cluster cluster = equipment.getCluster();

            // Only element 0 is used below, so entities on any other frame are never registered.
            Frame frames[] = cluster.getFrameArray();

            //only the first frame is scanned.
            Frame frame = frames[0];

            // Each slot of that frame is processed independently; state from one slot does not
            // carry into the next.
            Slot slots[] = frame.getSlotArray();

            for (Slot slot : slots) {
                List<DaqEntity> videoMap = new ArrayList<DaqEntity>();
                List<DaqEntity> audioMap = new ArrayList<DaqEntity>();
                List<DaqEntity> dvbMap = new ArrayList<DaqEntity>();

                // Key is the hard slot id as text, e.g. hard id 4 gives "4", the same string
                // getDaqEntity builds from a descriptor's slot id.
                freeVideos.put(slot.getHardSlotId() + "", videoMap);
                freeAudios.put(slot.getHardSlotId() + "", audioMap);
                freeDVBs.put(slot.getHardSlotId() + "", dvbMap);

                // The slot's SAM context decides both whether to wait for a card and, later, the
                // card offset.
                DataDescriptor slotDescriptor = daq.getDataDescriptor(slot.getURI());
                Object slotSam = slotDescriptor.getSamContext();
                if (slotSam instanceof com.briberia.monako.sam.Slot &&
                        ((com.briberia.monako.sam.Slot) slotSam).getCardwareId().equals("input-card-models")) {
                    // Polls every 100 ms with no timeout, so construction blocks while an input
                    // card is absent; an interrupt is swallowed and the loop keeps polling,
                    // leaving the thread's interrupt status cleared by sleep.
                    while (!daq.isPlugged(slot.getLogicalId())) {
                        try {
                            Thread.sleep(100);
                            log.debug("waiting for card plugged");
                        }
                        catch (InterruptedException e) {
                            //do nothing
                        }
                    }
                }

                // The null check below lets slots that report no card id fall through to the sort
                // with empty lists.
                String cardId = slot.getCardId();

                if ((cardId != null) && cardId.equals(RAINBOW_NETWORK_ADAPTER_CARD_ID)) {
                    Map<StreamingType, DaqEntity> entityPrototype = new HashMap<StreamingType, DaqEntity>();
                    // Registered before any entity is scanned, so an adapter slot without matching
                    // entities still has an empty prototype map rather than none.
                    daqEntityPrototypes.put(slot.getHardSlotId() + "", entityPrototype);

                    Card card = slot.getCard();


                    // Base offset for every probe on this card: slot card offset plus card offset,
                    // e.g. 1000 plus 200 gives 1200, which is then added to entity and sub-entity
                    // offsets.
                    Object cardSam = daq.getDataDescriptor(card.getURI()).getSamContext();
                    int cardOffset = ((com.briberia.monako.sam.Slot) slotSam).getCardOffset().intValue()
                            + ((com.briberia.monako.sam.Card) cardSam).getOffset();

                    EntityData entities[] = card.getEntityDataArray();

                    for (EntityData entity : entities) {
                        // Entity data that is not ProbingData is skipped entirely and appears in
                        // no map.
                        if (entity instanceof ProbingData) {
                            ProbingData entityData = (ProbingData) entity;

                            // Being a local false, the condition below passes for every probing
                            // entity, so all of them are registered.
                            boolean populateOnlyOneVideoAndAudioForDebuggingONLY = false;
                            //when set, only the au1 and av1 entities are registered.
                            if (!populateOnlyOneVideoAndAudioForDebuggingONLY ||
                                    entityData.getId().equals("au1") || entityData.getId().equals("av1")) {

                                DataClassEnum dataClassEnum = entityData.getDataClassEnum();
                                // The streaming type derived from the data class labels every
                                // ProbeInfo built for this entity.
                                StreamingType entityName = StreamingTypes.getType(dataClassEnum);

                                // Per-entity tables: probesByName merges properties sharing a
                                // probe name into one ProbeInfo, probesByProperty maps property id
                                // to its probe, and the other two list property ids per probe by
                                // property kind.
                                Map<String, ProbeInfo> probesByName = new HashMap<String, ProbeInfo>();
                                Map<String, ProbeInfo> probesByProperty = new HashMap<String, ProbeInfo>();
                                Map<ProbeInfo, List<String>> measurementProperties = new HashMap<ProbeInfo, List<String>>();
                                Map<ProbeInfo, List<String>> detectedStatusProbes = new HashMap<ProbeInfo, List<String>>();

                                DataDescriptor descriptor = daq.getDataDescriptor(entityData.getURI());
                                // Cast without a check; the descriptor's SAM context is expected
                                // to be an Entity for probing data.
                                Entity samContext = (Entity) descriptor.getSamContext();
                                List<Property> probingProperties = samContext.getAllProbingProperties();

                                // Entity offset within the card; added to cardOffset for
                                // entity-level probes.
                                int entityOffset = samContext.getOffset();

                                //first loop through the probing properties adding them to the
                                //entity.
                                //test and install valid probing properties
                                for (Property property : probingProperties) {
                                    // Properties of another class are ignored even though they are
                                    // returned by getAllProbingProperties.
                                    if (property instanceof ProbingProperty) {
                                        ProbingProperty probingProperty = (ProbingProperty) property;
                                        String probeName = probingProperty.getProbeName();
                                        //properties without a probe name or index are skipped
                                        int index = probingProperty.getProbeAttributeIndex();
                                        // A null probe name or index -1 marks a property with no
                                        // probe, the same -1 that getPropertyIndex returns for an
                                        // unknown key.
                                        if ((probeName != null) && (index != -1)) {
                                            // The first property with a given name creates the
                                            // ProbeInfo at cardOffset plus entityOffset, e.g. 1200
                                            // plus 30 gives 1230; later properties with that name
                                            // only add their index to it.
                                            ProbeInfo probeInfo = probesByName.get(probeName);
                                            if (probeInfo == null) {
                                                int probeOffset = cardOffset + entityOffset;
                                                probeInfo = new ProbeInfo(
                                                        entityName,
                                                        probeName,
                                                        probeOffset,
                                                        entityData.getHardSlotId(),
                                                        entityData.getSignalNumber());
                                                probesByName.put(probeName, probeInfo);
                                            }
                                            // Each index is stored twice: on the ProbeInfo and in
                                            // the global table that getPropertyIndex reads.
                                            probeInfo.addIndex(index);
                                            addIndex(probeName, property.getId(), index);
                                            probesByProperty.put(property.getId(), probeInfo);

                                            // A property that is neither measurement nor detected
                                            // status still gets its probe and index but is listed
                                            // under neither kind; the contains checks keep a
                                            // repeated property id from being listed twice.
                                            if (property instanceof MeasurementProperty) {
                                                List<String> attributes = measurementProperties.get(probeInfo);
                                                if (attributes == null) {
                                                    attributes = new ArrayList<String>();
                                                    measurementProperties.put(probeInfo, attributes);
                                                }
                                                if (!attributes.contains(property.getId())) {
                                                    attributes.add(property.getId());
                                                }
                                            } else if (property instanceof DetectedStatusProperty) {
                                                List<String> attributes = detectedStatusProbes.get(probeInfo);
                                                if (attributes == null) {
                                                    attributes = new ArrayList<String>();
                                                    detectedStatusProbes.put(probeInfo, attributes);
                                                }
                                                if (!attributes.contains(property.getId())) {
                                                    attributes.add(property.getId());
                                                }
                                            }
                                        }
                                    }
                                }

                                // Sub-entity properties become separate probes, keyed apart from
                                // the entity's own ones.
                                List<SubEntity> subEntities = samContext.getSubEntities();
                                //sort them by offset first.
                                Collections.sort(subEntities, new Comparator<SubEntity>() {
                                    public int compare(SubEntity one, SubEntity two) {
                                        if (one.getOffset() == two.getOffset()) {
                                            return 0;
                                        }
                                        if (one.getOffset() < two.getOffset()) {
                                            return -1;
                                        }
                                        return 1;
                                    }
                                });


                                //now loop through the sub-entity probing properties adding them
                                for (SubEntity subEntity : subEntities) {
                                    // Added on top of cardOffset and entityOffset for this
                                    // sub-entity's probes.
                                    int subEntityOffset = subEntity.getOffset();
                                    List<Property> subEntityProbingProperties = subEntity.getAllProbingProperties();
                                    for (Property property : subEntityProbingProperties) {
                                        if (property instanceof ProbingProperty) {
                                            ProbingProperty probingProperty = (ProbingProperty) property;
                                            // Prefixing the sub-entity id keeps names distinct,
                                            // e.g. sub-entity "s1" with probe "lvl" gives "s1lvl",
                                            // separate from an entity-level "lvl"; the ProbeInfo
                                            // itself keeps the bare probe name.
                                            String probeName = subEntity.getId() + probingProperty.getProbeName();
                                            //properties without a probe name or index are skipped
                                            int index = probingProperty.getProbeAttributeIndex();
                                            // Tests the bare probe name because the prefixed one
                                            // is never null: concatenating a null name yields text
                                            // such as "s1null".
                                            if ((probingProperty.getProbeName() != null) && (index != -1)) {
                                                ProbeInfo probeInfo = probesByName.get(probeName);
                                                if (probeInfo == null) {
                                                    // E.g. card 1200, entity 30 and sub-entity 8 give a
                                                    // probe offset of 1238.
                                                    int probeOffset = cardOffset + entityOffset + subEntityOffset;
                                                    probeInfo = new ProbeInfo(
                                                            entityName,
                                                            probingProperty.getProbeName(),
                                                            probeOffset,
                                                            entityData.getHardSlotId(),
                                                            entityData.getSignalNumber());
                                                    probesByName.put(probeName, probeInfo);
                                                }
                                                // Property ids are qualified the same way, e.g.
                                                // "s1#gain", and the global index key then becomes
                                                // "s1lvl#s1#gain".
                                                String subEntityPropertyId = subEntity.getId() + "#" + property.getId();
                                                probeInfo.addIndex(index);
                                                addIndex(probeName, subEntityPropertyId, index);
                                                probesByProperty.put(subEntityPropertyId, probeInfo);

                                                // Same kind split and duplicate guard as for
                                                // entity-level properties, using the qualified id.
                                                if (property instanceof MeasurementProperty) {
                                                    List<String> attributes = measurementProperties.get(probeInfo);
                                                    if (attributes == null) {
                                                        attributes = new ArrayList<String>();
                                                        measurementProperties.put(probeInfo, attributes);
                                                    }
                                                    if (!attributes.contains(subEntityPropertyId)) {
                                                        attributes.add(subEntityPropertyId);
                                                    }
                                                } else if (property instanceof DetectedStatusProperty) {
                                                    List<String> attributes = detectedStatusProbes.get(probeInfo);
                                                    if (attributes == null) {
                                                        attributes = new ArrayList<String>();
                                                        detectedStatusProbes.put(probeInfo, attributes);
                                                    }
                                                    if (!attributes.contains(subEntityPropertyId)) {
                                                        attributes.add(subEntityPropertyId);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // The entity carries the tables just built; they are created fresh
                                // for each entity and not shared.
                                DaqEntityImpl daqEntity = new DaqEntityImpl(entityData, probesByProperty, measurementProperties, detectedStatusProbes);
                                // Other data classes still produce an entity that is indexed by
                                // URI below, but it joins no free list and no prototype map.
                                switch (dataClassEnum.getValue()) {
                                    case 10 : //audio
                                        if (!entityPrototype.containsKey(StreamingType.audio)) {
                                            entityPrototype.put(StreamingType.audio, daqEntity);
                                        }
                                        audioMap.add(daqEntity);
                                        break;
                                    case 20 : //video
                                        if (!entityPrototype.containsKey(StreamingType.video)) {
                                            entityPrototype.put(StreamingType.video, daqEntity);
                                        }
                                        videoMap.add(daqEntity);
                                        break;
                                    case 88 : //dvb
                                        if (!entityPrototype.containsKey(StreamingType.dvb)) {
                                            entityPrototype.put(StreamingType.dvb, daqEntity);
                                        }
                                        dvbMap.add(daqEntity);
                                        break;
                                    default:
                                        break; 
                                }
                                // Indexed by URI whatever its type, so retrieveDaqEntity can find
                                // any registered entity.
                                daqEntitiesMap.put(daqEntity.getDaqUri(), daqEntity);
                            }
                        }
                    }
                }
                // Sorting by DaqEntity's natural order once per slot lets getDaqEntity take the
                // least entity with remove(0); removing the head keeps the list sorted.
                Collections.sort(videoMap);
                Collections.sort(audioMap);
                Collections.sort(dvbMap);
            }
        }
        catch (DAQException e) {
            // DAQ checked exceptions are rethrown unchecked because the constructor runs from a
            // static initializer and cannot declare them.
            throw new UndeclaredThrowableException(e);
        }
        catch (DAQFactoryException e) {
            throw new UndeclaredThrowableException(e);
        }
    }


    /**
     * The first call for a descriptor takes the least free entity of its type on its slot; later
     * calls with an equal descriptor return that same entity, and every call adds one reference
     * that freeDaqEntity must release.
     */
    public synchronized DaqEntity getDaqEntity(StreamingSourceDescriptor descriptor)
            throws StreamingResolverOutOfResourceException, StreamingResolverUnknownType {
        int slotId = descriptor.getSlotId();

        // An entity already mapped to this descriptor is reused with no check of type or slot.
        DaqEntity entity = mappedDaqEntities.get(descriptor);


        if (log.isDebugEnabled()) {
            log.debug("getEntity - found daqEntity: "+entity);
        }
        if (entity == null) {
            //types are audio, video and dvb.
            StreamingType type = descriptor.getStreamingType();

            List<DaqEntity> freeEntities = null;
            // Only video, audio and dvb have free lists; any other type fails before any state is
            // changed.
            switch (type) {
                case video:
                    // "" plus slotId must match the hard slot id keys; a slot not on the first
                    // frame gives null, reported below as out of resources.
                    freeEntities = freeVideos.get("" + slotId);
                    break;
                case audio:
                    freeEntities = freeAudios.get("" + slotId);
                    break;
                case dvb:
                    freeEntities = freeDVBs.get("" + slotId);
                    break;
                default:
                    throw new StreamingResolverUnknownType("type [" + type + "] is unknown. Must be audio, video or dvb");
            }


            //freeEntities list is kept sorted.
            if ((freeEntities == null) || freeEntities.isEmpty()) {
                throw new StreamingResolverOutOfResourceException("Out of [" + type + "] DaqEntities.");
            }

            // Taking index 0 gives the least entity under the sort order, e.g. from [e1, e4] it
            // returns e1 and leaves [e4].
            entity = freeEntities.remove(0);

            // The descriptor is kept on the entity so freeDaqEntity can later remove the right map
            // key.
            entity.setStreamingSourceDescriptor(descriptor);
            if (log.isDebugEnabled()) {
                log.debug("getDaqEntity - adding desc: "+descriptor+" with entity: "+entity+" to the map.");
            }
            mappedDaqEntities.put(descriptor, entity);
        }

        //increment the reference count so that we know how many clients
        //have this entity allocated to them.
        entity.incrementRefCount();

        if (log.isDebugEnabled()) {
            log.debug("getEntity - returning: "+entity);
        }
        return entity;
    }



    /**
     * True when the entity is in any of the three free lists for its input card number, the same
     * key freeDaqEntity uses; membership is by equals.
     */
    public synchronized boolean isFree(DaqEntity entity) {
        boolean free = false;
        List<DaqEntity> videos = freeVideos.get(""+entity.getInputCardNumber());
        List<DaqEntity> audios = freeAudios.get(""+entity.getInputCardNumber());
        List<DaqEntity> dvbs = freeDVBs.get(""+entity.getInputCardNumber());
        	 
        if (videos.contains(entity) || audios.contains(entity) || dvbs.contains(entity)) {
            free=true;
        }

        return free;
    }


	/**
	 * Returns any registered entity, allocated or not, or null for an unknown URI; it does not
	 * allocate or count a reference.
	 */
	public synchronized DaqEntity retrieveDaqEntity(URINode daqEntityUri) {
    	return daqEntitiesMap.get(daqEntityUri);
    }
   
	/**
	 * Null when the slot has no adapter card or no entity of that type was found; not
	 * synchronized, and the map it reads is filled only in the constructor.
	 */
	public DaqEntity getDaqEntityPrototype(int slotId, StreamingType streamType) {
		DaqEntity result = null;
		
		
        Map<StreamingType, DaqEntity> protoMap = daqEntityPrototypes.get(slotId + "");
        if (protoMap != null) {
        	result = protoMap.get(streamType);
        }
		
		return result;
	}

    /**
     * Frees up the passed in DaqEntity.
     *
     * @param daqEntity the DaqEntity to free
     */
    public synchronized void freeDaqEntity(DaqEntity daqEntity) {

        // All three free lists are checked first, so freeing an entity that is already free logs
        // an error and returns without touching its reference count.
        List<DaqEntity> v = freeVideos.get(""+daqEntity.getInputCardNumber());

        if (v.contains(daqEntity)) {
            log.error("Trying to free already free DaqEntity!!!");
            return;
        }

        List<DaqEntity> a = freeAudios.get(""+daqEntity.getInputCardNumber());

        if (a.contains(daqEntity)) {
            log.error("Trying to free already free DaqEntity!!!");
            return;
        }

        List<DaqEntity> d = freeDVBs.get(""+daqEntity.getInputCardNumber());

        if (d.contains(daqEntity)) {
            log.error("Trying to free already free DaqEntity!!!");
            return;
        }        
        
        
        // Only when the count reports no remaining holders is the entity unmapped and made
        // available again; otherwise the other clients keep it.
        if (daqEntity.decrementRefCount()) {
            //when true is returned, this daq is no longer allocated to anyone.
            //remove from the allocation map
            if (log.isDebugEnabled()) {
                log.debug("freeDaqEntity - removing desc: "+daqEntity.getStreamingSourceDescriptor()+" with entity: "+daqEntity+" from the map.");
            }
            // Uses the descriptor stored on the entity at allocation, so equal descriptors map
            // back to this key.
            mappedDaqEntities.remove(daqEntity.getStreamingSourceDescriptor());
            //and return the daq to the free map in the correct type list
            List<DaqEntity> addList = null;
            // The free list is chosen by the entity's data class; a class other than these three
            // leaves the entity unmapped and in no list.
            if (daqEntity.getEntityData().getDataClassEnum().equals(DataClassEnum.VIDEO)) {
                addList = freeVideos.get(""+daqEntity.getInputCardNumber());
            } else if (daqEntity.getEntityData().getDataClassEnum().equals(DataClassEnum.AUDIO)) {
                addList = freeAudios.get(""+daqEntity.getInputCardNumber());
            } else if (daqEntity.getEntityData().getDataClassEnum().equals(DataClassEnum.DVB)) {
                addList = freeDVBs.get(""+daqEntity.getInputCardNumber());
            }
            if (addList != null) {
                addList.add(daqEntity);
                // Resorting keeps the next allocation on the least entity, e.g. freeing e1 into
                // [e2, e5] gives [e1, e2, e5] when e1 sorts first, and getDaqEntity then returns
                // e1.
                Collections.sort(addList);
            }
        }
    }

    /**
     * Builds the same "probeName#propertyId" key as addIndex; for a sub-entity property the caller
     * must pass the prefixed probe name and qualified id, e.g. "s1lvl" and "s1#gain".
     */
    public int getPropertyIndex(String probeName, String propertyId) {
        Integer index = propertyIds.get(probeName + "#" + propertyId);
        // A missing key yields -1, the same value the constructor treats as no index.
        if (index == null) {
            if (log.isDebugEnabled()) {
                log.debug("getPropertyIndex - Couldn't find index of property: "+probeName+"#"+propertyId);
            }
            index = -1;
        }
        return index;
    }

    /**
     * Called only during construction; a repeated key overwrites the earlier index.
     */
    private void addIndex(String probeName, String propertyId, int index) {
        propertyIds.put(probeName + "#" + propertyId, index);
    }


    /**
     * Counts what getDaqEntity could still hand out for this type and slot; allocated entities are
     * not counted.
     */
    public synchronized int getFreeCount(StreamingType type, int slotId) throws StreamingResolverUnknownType {

        List<DaqEntity> entities = null;
        switch (type) {
            case video:
                entities = freeVideos.get("" + slotId);
                break;
            case audio:
                entities = freeAudios.get("" + slotId);
                break;
            case dvb:
                entities = freeDVBs.get("" + slotId);
                break;            
            default:
                // Same rule as getDaqEntity: only video, audio and dvb are accepted.
                throw new StreamingResolverUnknownType("type [" + type + "] is unknown. Must be audio, video or dvb");
        }

        return entities.size();
    }
    
    
    /**
     * Looks up the entity mapped to the descriptor without allocating or changing its reference
     * count; null when none is mapped.
     */
    public synchronized DaqEntity peekDaqEntity(StreamingSourceDescriptor streamingSourceDescriptor) {
        DaqEntity entity = mappedDaqEntities.get(streamingSourceDescriptor);

        if (log.isDebugEnabled()) {
            log.debug("peekDaqEntity - returning for desc: " + streamingSourceDescriptor + " entity: " + entity);
        }

        return entity;
    }
}
