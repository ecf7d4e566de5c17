// Stands in for the platform's bean of a router configuration: its XML text and the IDs of the internal router.
package com.briberia.monako.data.bean.router;

import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.StringHolder;

public class RouterConfigBean extends Bean {
  private static final long serialVersionUID = 1L;

  private StringHolder text = new StringHolder();
  private int internalRouterLogicalID = -1;
  private int internalRouterLogicalLevelID = -1;

  /** The UUID of the configuration of the router connected to the slot. */
  public static String getUID(String slot) {
    return "RouterConfig.slot" + slot;
  }

  public StringHolder getText() {
    return text;
  }

  public void setText(StringHolder text) {
    this.text = text;
  }

  /** The logical router ID of the internal router, -1 when unset. */
  public int getInternalRouterLogicalID() {
    return internalRouterLogicalID;
  }

  public void setInternalRouterLogicalID(int id) {
    internalRouterLogicalID = id;
  }

  public int getInternalRouterLogicalLevelID() {
    return internalRouterLogicalLevelID;
  }

  public void setInternalRouterLogicalLevelID(int id) {
    internalRouterLogicalLevelID = id;
  }
}
