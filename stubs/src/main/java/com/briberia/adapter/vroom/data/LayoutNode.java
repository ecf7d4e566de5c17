// Stands in for the display server's layout tree: a folder (the root, a room) or a layout.
package com.briberia.adapter.vroom.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LayoutNode implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String friendlyName;
  private final String uuid;
  private final String description;
  /** Null for a layout. */
  private final List<LayoutNode> children;
  private LayoutNode parent;

  /** A folder, with no children yet. */
  public LayoutNode(String friendlyName) {
    this.friendlyName = friendlyName;
    this.uuid = null;
    this.description = null;
    this.children = new ArrayList<LayoutNode>();
  }

  /** A layout: the bean of the UUID. */
  public LayoutNode(String friendlyName, String uuid, String description) {
    this.friendlyName = friendlyName;
    this.uuid = uuid;
    this.description = description;
    this.children = null;
  }

  public void addChild(LayoutNode child) {
    child.parent = this;
    children.add(child);
  }

  public void removeChild(LayoutNode child) {
    if (children != null && children.remove(child)) {
      child.parent = null;
    }
  }

  /** The children, null for a layout. */
  public LayoutNode[] getChildren() {
    return children == null ? null : children.toArray(new LayoutNode[0]);
  }

  public LayoutNode getParent() {
    return parent;
  }

  public String getFriendlyName() {
    return friendlyName;
  }

  public String getUUID() {
    return uuid;
  }

  public String getDescription() {
    return description;
  }
}
