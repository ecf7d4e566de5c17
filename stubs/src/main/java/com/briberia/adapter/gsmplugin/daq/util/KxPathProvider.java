// Stands in for the platform's path of a frame's data in the alarm tree: the names of its ancestors (a slot by its model's name, other data by the last part of their URI), then its own.
package com.briberia.adapter.gsmplugin.daq.util;

import com.briberia.monako.data.descriptor.DataDescriptor;
import com.briberia.monako.sam.Slot;

public class KxPathProvider implements PathProvider {
  public String getPath(DataDescriptor desc, DataDescriptor child) {
    String uri = desc.getURI().toString();
    String name = desc.getSamContext() instanceof Slot ? ((Slot) desc.getSamContext()).getName()
        : uri.substring(Math.max(uri.lastIndexOf('/'), uri.lastIndexOf('#')) + 1);
    return (desc.getParent() == null ? "" : getPath(desc.getParent(), desc)) + name + (child == null ? "" : "/");
  }
}
