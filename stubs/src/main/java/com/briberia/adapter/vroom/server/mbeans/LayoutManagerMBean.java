// Stands in for the display server's layout manager MBean.
package com.briberia.adapter.vroom.server.mbeans;

import com.briberia.adapter.vroom.data.LayoutNode;

public interface LayoutManagerMBean {
  String MBEAN_NAME = "com.briberia.adapter.vroom:type=LayoutManager";

  /** The layout tree: the root, a folder per room (named by the room UUID), a node per layout. */
  LayoutNode getLayoutDescriptors();
}
