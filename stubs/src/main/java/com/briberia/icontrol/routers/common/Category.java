// Stands in for the platform's router library: a named category of salvos or groups.
package com.briberia.icontrol.routers.common;

import java.io.Serializable;
import java.util.Iterator;

public interface Category extends Serializable {
  String getName();

  Iterator getMembers();

  Object getMember(String name);

  void addMember(String name, Object member);

  void removeMember(String name);
}
