// Stands in for the platform's router library: the configuration of a level of a logical router.
package com.briberia.icontrol.routers.configurator;

import java.io.Serializable;

/** Mappings, labels and aliases are indexed by logical source or destination; empty mappings: a level of its own. */
public class LogicalLevelData implements Serializable {
  private static final long serialVersionUID = 1L;

  private final int levelId;
  private String label;
  private boolean enabled = true;
  private String[] equipmentUUIDs = new String[0];
  private PhysicalPortData[] sourceMappings = new PhysicalPortData[0];
  private PhysicalPortData[] destMappings = new PhysicalPortData[0];
  private String[] sourceLabels;
  private String[] destLabels;
  private String[][] sourceAliases;
  private String[][] destAliases;

  public LogicalLevelData(int levelId, int sources, int destinations) {
    this.levelId = levelId;
    sourceLabels = new String[sources];
    destLabels = new String[destinations];
    sourceAliases = new String[sources][0];
    destAliases = new String[destinations][0];
  }

  public int getLevelId() {
    return levelId;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String[] getEquipmentUUIDs() {
    return equipmentUUIDs;
  }

  public void setEquipmentUUIDs(String[] equipmentUUIDs) {
    this.equipmentUUIDs = equipmentUUIDs;
  }

  public PhysicalPortData[] getSourceMappings() {
    return sourceMappings;
  }

  public void setSourceMappings(PhysicalPortData[] sourceMappings) {
    this.sourceMappings = sourceMappings;
  }

  public PhysicalPortData[] getDestMappings() {
    return destMappings;
  }

  public void setDestMappings(PhysicalPortData[] destMappings) {
    this.destMappings = destMappings;
  }

  public String[] getSourceLabels() {
    return sourceLabels;
  }

  public String[] getDestLabels() {
    return destLabels;
  }

  public String[][] getSourceAliases() {
    return sourceAliases;
  }

  public String[][] getDestAliases() {
    return destAliases;
  }
}
