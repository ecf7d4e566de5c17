// Stands in for the platform's system abstract model: the catalog of device models, read from the equipment file (catalog.ID=name).
package com.briberia.monako.sam.spi;

import com.briberia.monako.daq.spi.local.LocalDAQBridge;
import com.briberia.monako.sam.catalog.Catalog;
import com.briberia.monako.sam.catalog.Entry;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class SystemAbstractModelManager {
  private static final SystemAbstractModelManager instance = new SystemAbstractModelManager();

  private SystemAbstractModelManager() {
  }

  public static SystemAbstractModelManager getInstance() {
    return instance;
  }

  /** The catalog, as the equipment file holds it now. */
  public Catalog getCatalog() {
    Properties settings = new Properties();
    try (InputStream in = new FileInputStream(
        System.getProperty(LocalDAQBridge.EQUIPMENT_PROPERTY, "conf/equipment.properties"))) {
      settings.load(in);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read the equipment file", e);
    }
    Map<String, Entry> entries = new HashMap<String, Entry>();
    for (String key : settings.stringPropertyNames()) {
      if (key.startsWith("catalog.")) {
        String id = key.substring("catalog.".length());
        entries.put(id, new Entry(id, settings.getProperty(key)));
      }
    }
    return new Catalog(entries);
  }
}
