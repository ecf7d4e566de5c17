// Stands in for the platform's equipment tree: the cluster of frames of this machine.
package com.briberia.monako.data;

public class Equipment {
  private final Cluster cluster;

  public Equipment(Cluster cluster) {
    this.cluster = cluster;
  }

  public Cluster getCluster() {
    return cluster;
  }
}
