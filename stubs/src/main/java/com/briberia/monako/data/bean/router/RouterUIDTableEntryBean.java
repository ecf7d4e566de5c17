// Stands in for the platform's router table entry: the UID (URI) of a router by name.
package com.briberia.monako.data.bean.router;

import java.io.Serializable;

public class RouterUIDTableEntryBean implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String routerName;
  private final String uid;

  public RouterUIDTableEntryBean(String routerName, String uid) {
    this.routerName = routerName;
    this.uid = uid;
  }

  public String getRouterName() {
    return routerName;
  }

  public String getUID() {
    return uid;
  }
}
