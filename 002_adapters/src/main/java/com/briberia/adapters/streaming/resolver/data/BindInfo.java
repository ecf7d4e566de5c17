/*
 * Holds one binding of a URI to a DataListener, with a weakBind flag fixed at construction. The
 * daqEntity, daqUri and transport stream descriptor are mutable and filled in later through
 * setters, so they stay null until set.
 */
package com.briberia.adapters.streaming.resolver.data;

import com.briberia.commons.util.URINode;
import com.briberia.monako.data.DataListener;

public class BindInfo {
  private final URINode uri;
  private final DataListener listener;
  private DaqEntity daqEntity;
  private URINode daqUri;
  private final boolean weakBind;
  private StreamingSourceDescriptor transportStreamDescriptor;

  public BindInfo(URINode uri, DataListener listener) {
    // Binds with weakBind set to false.
    this(uri, listener, false);
  }

  public BindInfo(URINode uri, DataListener listener, boolean weakBind) {
    this.uri = uri;
    this.listener = listener;
    this.weakBind = weakBind;
  }

  public URINode getUri() {
    return uri;
  }

  public DataListener getListener() {
    return listener;
  }

  public DaqEntity getDaqEntity() {
    return daqEntity;
  }

  public void setDaqEntity(DaqEntity daqEntity) {
    this.daqEntity = daqEntity;
  }

  public void setDaqUri(URINode daqUri) {
    this.daqUri = daqUri;
  }

  public URINode getDaqUri() {
    return daqUri;
  }

  public boolean isWeakBind() {
    return weakBind;
  }

  public StreamingSourceDescriptor getTransportStreamDescriptor() {
    return transportStreamDescriptor;
  }

  public void setTransportStreamDescriptor(StreamingSourceDescriptor transportStreamDescriptor) {
    this.transportStreamDescriptor = transportStreamDescriptor;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("uri=[");
    // Only uri is guarded against null here; StringBuilder writes "null" for the other null
    // references, so an unfilled binding still prints.
    sb.append(uri != null ? uri.toString() : "");
    sb.append("] daqEntity=[");
    sb.append(daqEntity);
    sb.append("] listener=[");
    sb.append(listener);
    sb.append("] weakbind=[");
    sb.append(weakBind);
    sb.append("] transportStream=[");
    sb.append(transportStreamDescriptor);
    sb.append("]");
    return sb.toString();

  }
}
