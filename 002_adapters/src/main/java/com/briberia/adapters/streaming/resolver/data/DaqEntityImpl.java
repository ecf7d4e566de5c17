/*
 * Implements DaqEntity over a ProbingData record. The URI, input number and input card number are
 * read from that record (signal number and hard slot id). Probe lookups use the three maps passed
 * to the constructor, which are stored and returned as given. The reference count starts at zero
 * and changes only through increment and decrement, and the descriptor stays null until set.
 */
package com.briberia.adapters.streaming.resolver.data;

import com.briberia.commons.util.URINode;
import com.briberia.monako.data.entity.EntityData;
import com.briberia.monako.data.entity.ProbingData;

import java.util.List;
import java.util.Map;

public class DaqEntityImpl implements DaqEntity {
  private StreamingSourceDescriptor descriptor = null;
  private final ProbingData entityData;
  private int refCount;
  private final Map<String, ProbeInfo> probesByProperty;
  private final Map<ProbeInfo, List<String>> measurementProperties;
  private final Map<ProbeInfo, List<String>> detectedStatusProbes;

  public DaqEntityImpl(ProbingData entityData,
    Map<String, ProbeInfo> probesByProperty,
    Map<ProbeInfo, List<String>> measurementProperties,
    Map<ProbeInfo, List<String>> detectedStatusProbes) {
    this.entityData = entityData;
    this.probesByProperty = probesByProperty;
    this.measurementProperties = measurementProperties;
    this.detectedStatusProbes = detectedStatusProbes;
    this.refCount = 0;
  }

  @Override
  public URINode getDaqUri() {
    return entityData.getURI();
  }

  @Override
  public StreamingSourceDescriptor getStreamingSourceDescriptor() {
    return this.descriptor;
  }

  @Override
  public int getInputNumber() {
    return entityData.getSignalNumber();
  }

  @Override
  public void incrementRefCount() {
    refCount++;
  }

  /**
   * Clamps the count at zero so extra decrements cannot drive it negative, and returns true when
   * no references remain: 2 goes to 1 and returns false, 1 goes to 0 and returns true, and 0 goes
   * to -1, is reset to 0 and returns true.
   */
  @Override
  public boolean decrementRefCount() {
    refCount--;
    if (refCount <= 0) {
      refCount = 0;
      return true;
    } else {
      return false;
    }
  }

  public StreamingSourceDescriptor getDescriptor() {
    return descriptor;
  }

  public void setStreamingSourceDescriptor(StreamingSourceDescriptor descriptor) {
    this.descriptor = descriptor;
  }

  @Override
  public EntityData getEntityData() {
    return entityData;
  }

  @Override
  public int getInputCardNumber() {
    return entityData.getHardSlotId();
  }

  @Override
  public ProbeInfo getProbeInfo(String propertyId) {
    return probesByProperty.get(propertyId);
  }

  @Override
  public ProbeInfo getProbeInfo(String subEntityId, String propertyId) {
    // A null propertyId returns null without any lookup. With a subEntityId the key becomes
    // subEntityId#propertyId, so "s1" and "p" look up "s1#p", and probesByProperty keys for
    // sub-entities must use that form.
    if (propertyId == null)
      return null;
    if (subEntityId == null) {
      return getProbeInfo(propertyId);
    } else {
      return getProbeInfo(subEntityId + "#" + propertyId);
    }
  }

  @Override
  public Map<String, ProbeInfo> getProbesByProperty() {
    return probesByProperty;
  }

  @Override
  public Map<ProbeInfo, List<String>> getMeasurementProperties() {
    return measurementProperties;
  }

  @Override
  public String toString() {
    // Starts from Object's identity string, then adds URI, refCount, descriptor and the probe
    // values.
    StringBuffer buff = new StringBuffer(super.toString());
    buff.append(" [ DaqEntity");
    buff.append(": URI='");
    buff.append(getEntityData().getURI());
    buff.append("' refCount='");
    buff.append(refCount);
    buff.append("' descriptor='");
    buff.append(getDescriptor());
    buff.append("' probeInfos='");

    buff.append(getProbesByProperty().values());
    buff.append("']");
    return buff.toString();
  }


  /**
   * Orders by input number through subtraction, so smaller input numbers sort first; 3 against 5
   * gives -2.
   */
  @Override
  public int compareTo(DaqEntity other) {
      return this.getInputNumber() - other.getInputNumber();
  }

  @Override
  public Map<ProbeInfo, List<String>> getDetectedStatusProbes() {
    return detectedStatusProbes;
  }
}
