/*
 * Callback pair that receives a streaming source's descriptor when it is activated or deactivated.
 */
package com.briberia.adapters.streaming.resolver;

import com.briberia.adapters.streaming.resolver.data.StreamingSourceDescriptor;

public interface StreamActivationListener {
  void streamActivated(StreamingSourceDescriptor descriptor);

  void streamDeactivated(StreamingSourceDescriptor descriptor);
}
