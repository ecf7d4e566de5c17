package com.briberia.adapters.streaming.resolver.registry;

import com.briberia.adapters.streaming.resolver.data.DaqEntity;
import com.briberia.adapters.streaming.resolver.data.StreamingSourceDescriptor;
import com.briberia.adapters.streaming.resolver.data.StreamingTypes;
import com.briberia.adapters.streaming.resolver.exceptions.StreamingResolverOutOfResourceException;
import com.briberia.adapters.streaming.resolver.exceptions.StreamingResolverUnknownType;

/**
 * Purpose :   A singleton that holds usage info for all DaqEntity
 *             objects held by the DaqEntityRegistry.  Allows for
 *             for tracking DaqEntity objects to single clients.
 */
public interface DaqEntityAllocator {
    /**
     * Frees up the passed in DaqEntity.
     *
     * @param daqEntity the DaqEntity to free
     */
    void freeDaqEntity(DaqEntity daqEntity);

    /**
     * Returns first free DaqEntity of passed in type.
     *
     * @param streamingSourceDescriptor the source descriptor to use.
     * @return the DaqEntity.
     * @throws com.briberia.adapters.streaming.resolver.exceptions.StreamingResolverOutOfResourceException
     *          if we are out of resources.
     */
    DaqEntity getDaqEntity(StreamingSourceDescriptor streamingSourceDescriptor)
            throws StreamingResolverOutOfResourceException, StreamingResolverUnknownType;
    
    /**
     * Pick a DaqEntity if one exists stream-source.
     *
     * @param streamingSourceDescriptor the source descriptor to use.
     * @return the DaqEntityImpl associated with the stream-source or null.
     */
    DaqEntity peekDaqEntity(StreamingSourceDescriptor streamingSourceDescriptor);


    /**
     * Gets the free count for a particular type.
     *
     * @param type the StreamingType
     * @param slotId the slot id of card
     * @return the count of free.
     * @throws StreamingResolverUnknownType when type is rubbish.
     */
    int getFreeCount(StreamingTypes.StreamingType type, int slotId) throws StreamingResolverUnknownType;

}
