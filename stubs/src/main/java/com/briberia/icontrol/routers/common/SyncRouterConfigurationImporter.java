// Stands in for the platform's router library: imports a router described by properties (name, sources, destinations, levels, level.<id>.label).
package com.briberia.icontrol.routers.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import com.briberia.icontrol.routers.configurator.LogicalLevelData;
import com.briberia.icontrol.routers.configurator.LogicalRouterData;
import com.briberia.icontrol.routers.configurator.RouterManagerData;
import com.briberia.icontrol.routers.configurator.proxy.RouterImportPreviewData;

public class SyncRouterConfigurationImporter {
  private final Properties properties;

  public SyncRouterConfigurationImporter(Properties properties) {
    this.properties = properties;
  }

  /** One entry a level of the described router. */
  public Collection<RouterImportPreviewData> getRouterConfigImportPreview() {
    Collection<RouterImportPreviewData> preview = new ArrayList<RouterImportPreviewData>();
    String levels = properties.getProperty("levels", "");
    for (String id : levels.split(",")) {
      if (!id.trim().isEmpty()) {
        int levelId = Integer.parseInt(id.trim());
        preview.add(new RouterImportPreviewData(properties.getProperty("name"), levelId,
            properties.getProperty("level." + levelId + ".label")));
      }
    }
    return preview;
  }

  /** A configuration holding the described router with the chosen levels. */
  public RouterManagerData getRouterConfigImportData(Collection<RouterImportPreviewData> levels) {
    int sources = Integer.parseInt(properties.getProperty("sources", "0"));
    int destinations = Integer.parseInt(properties.getProperty("destinations", "0"));
    LogicalRouterData router = new LogicalRouterData(-1, properties.getProperty("name"), null, sources, destinations);
    for (RouterImportPreviewData item : levels) {
      LogicalLevelData level = new LogicalLevelData(item.getLevelId(), sources, destinations);
      level.setLabel(item.getLabel());
      router.getLevels().add(level);
    }
    RouterManagerData data = new RouterManagerData("Import");
    data.getLogicalRouters().add(router);
    return data;
  }
}
