// Stands in for the platform's router library: a category keeping its members by name, in order.
package com.briberia.icontrol.routers.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CategoryImpl implements Category {
  private static final long serialVersionUID = 1L;

  private final String name;
  private final Map<String, Object> members = new LinkedHashMap<String, Object>();

  public CategoryImpl(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public synchronized Iterator getMembers() {
    return new ArrayList<Object>(members.values()).iterator();
  }

  public synchronized Object getMember(String memberName) {
    return members.get(memberName);
  }

  public synchronized void addMember(String memberName, Object member) {
    members.put(memberName, member);
  }

  public synchronized void removeMember(String memberName) {
    members.remove(memberName);
  }
}
