// Stands in for the platform's maker of the path of a data in the alarm tree.
package com.briberia.adapter.gsmplugin.daq.util;

import com.briberia.monako.data.descriptor.DataDescriptor;

public interface PathProvider {
  /** The path of desc, '/'-separated, ending with '/' when desc is the parent of child (null: desc is the leaf). */
  String getPath(DataDescriptor desc, DataDescriptor child);
}
