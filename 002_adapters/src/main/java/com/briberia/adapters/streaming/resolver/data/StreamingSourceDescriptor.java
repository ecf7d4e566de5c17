/*
 * Value object that names a streaming source by URL, streaming type and slot id. The equals and
 * hashCode methods use exactly these three fields, so descriptors work as map keys and set
 * elements. The normalized URI is a separate mutable field that is left out of equality and
 * hashing, and it stays null until set.
 */
package com.briberia.adapters.streaming.resolver.data;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class StreamingSourceDescriptor {

  private final String streamingURL;
  private final StreamingTypes.StreamingType streamingType;
  private int slotId;
  private String normalizedUri;

  public StreamingSourceDescriptor(String streamingURL, StreamingTypes.StreamingType streamingType, int slotId) {
    // These checks run only when JVM assertions are enabled. The equals method dereferences the
    // other object's type and URL, so both must be non-null.
    assert(streamingURL != null);
    assert(streamingType != null);
    this.streamingURL = streamingURL;
    this.streamingType = streamingType;
    this.slotId = slotId;

  }

  public String getStreamingURL() {
    return streamingURL;
  }

  public StreamingTypes.StreamingType getStreamingType() {
    return streamingType;
  }

  public int getSlotId() {
    return slotId;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object)
      return true;
    if (object == null)
      return false;
    if (!(object instanceof StreamingSourceDescriptor))
      return false;

    StreamingSourceDescriptor s = (StreamingSourceDescriptor) object;
    return s.getStreamingType().equals(streamingType)
                   && s.getStreamingURL().equals(streamingURL)
                   && s.getSlotId() == slotId;
  }

  @Override
  public int hashCode() {
    // Combines the same three fields that equals compares, so equal descriptors always get equal
    // hash codes.
    return new HashCodeBuilder(17, 37).
                                        // two prime numbers
                                        append(streamingType).
                                        append(streamingURL).
                                        append(slotId).
                                        toHashCode();
  }

  @Override
  public String toString () {
    return "[Url: " + getStreamingURL() + ", Type: " + getStreamingType() + "], Slot: " + slotId;
  }

  public void setNormalizedUri(String normalizedUri) {
    this.normalizedUri = normalizedUri;
  }

  public String getNormalizedUri() {
    return normalizedUri;
  }
}
