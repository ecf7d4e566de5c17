/*
 * Contract for an entity that carries a streaming source descriptor, a reference count and probe
 * lookups by property id. It is Comparable so entities can be sorted.
 */
package com.briberia.adapters.streaming.resolver.data;

import com.briberia.commons.util.URINode;
import com.briberia.monako.data.entity.EntityData;

import java.util.List;
import java.util.Map;

public interface DaqEntity extends Comparable<DaqEntity>{

  public URINode getDaqUri();

  public StreamingSourceDescriptor getStreamingSourceDescriptor();

  public void setStreamingSourceDescriptor(StreamingSourceDescriptor descriptor);

  public int getInputNumber();

  public void incrementRefCount();

  /**
   * DaqEntityImpl returns true once no references remain.
   */
  public boolean decrementRefCount();

  public EntityData getEntityData();

  public int getInputCardNumber();

  ProbeInfo getProbeInfo(String propertyId);

  Map<ProbeInfo, List<String>> getMeasurementProperties();

  Map<ProbeInfo, List<String>> getDetectedStatusProbes();

  Map<String, ProbeInfo> getProbesByProperty();

  ProbeInfo getProbeInfo(String subEntityId, String propertyId);
}
