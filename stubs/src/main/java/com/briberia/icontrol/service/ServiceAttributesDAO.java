// Stands in for the platform's store of a Jini service's attributes.
package com.briberia.icontrol.service;

import org.xml.sax.InputSource;

public interface ServiceAttributesDAO {
  InputSource getInputSource();

  String getProxyToken();

  boolean writeData(String xml);

  PersistentData readServiceAttributes();

  boolean writeServiceAttributes(PersistentData state);
}
