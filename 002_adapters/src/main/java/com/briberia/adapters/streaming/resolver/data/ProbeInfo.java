package com.briberia.adapters.streaming.resolver.data;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps one reference count per index. An index is active while its count is non-zero. There are
 * no indexes until addIndex creates them.
 */
public class ProbeInfo implements Cloneable{

  private final Log log = LogFactory.getLog(ProbeInfo.class);
  private final StreamingTypes.StreamingType entityType;
  private final String probeName;
  private final int inputCardNumber;
  private final int inputNumber;
  private int[] refCounts;
  private final int probeOffset;

  public ProbeInfo(StreamingTypes.StreamingType type, String probeName, int probeOffset,
    final int inputCardNumber, final int inputNumber) {
    this.entityType = type;
    this.probeName = probeName;
    this.probeOffset = probeOffset;
    this.inputCardNumber = inputCardNumber;
    this.inputNumber = inputNumber;
    refCounts = new int[0];
  }

  public StreamingTypes.StreamingType getEntityType() {
    return entityType;
  }

  public String getProbeName() {
    return probeName;
  }

  public int getProbeOffset() {
    return probeOffset;
  }

  /**
   * Increments the reference count at the given index.
   *
   * @param index position in the reference counts
   * @return {@code true} if the index was inactive before this call
   * @throws ArrayIndexOutOfBoundsException if the index is not below {@link #getMaxIndex()}
   */
  public boolean activate(int index) {
    if (index >= refCounts.length) {
      throw new ArrayIndexOutOfBoundsException();
    }
    boolean result = (refCounts[index] == 0);
    refCounts[index]++;
    if (log.isDebugEnabled()) {
      log.debug("activate - Index: " + index + " of ProbeInfo: " + toString());
    }
    return result;
  }

  /**
   * Decrements the reference count at the given index, never going below zero.
   *
   * @param index position in the reference counts
   * @return {@code true} if the index is still active afterwards
   * @throws ArrayIndexOutOfBoundsException if the index is not below {@link #getMaxIndex()}
   */
  public boolean deactivate(int index) {
    if (index >= refCounts.length) {
      throw new ArrayIndexOutOfBoundsException();
    }
    refCounts[index]--;
    if (log.isDebugEnabled()) {
      log.debug("deactivate - Index: " + index + " of ProbeInfo: " + toString());
    }
    // Deactivating an index that was already at zero leaves it at zero and reports it inactive.
    if (refCounts[index] <= 0) {
      refCounts[index] = 0;
      return false;
    } else {
      return true;
    }
  }

  /**
   * Any non-zero count counts as active.
   */
  public boolean isActive(int index) {
    if (index >= refCounts.length) {
      throw new ArrayIndexOutOfBoundsException();
    }
    return refCounts[index] != 0;
  }

  public int getMaxIndex() {
    return refCounts.length;
  }

  /**
   * Grows the reference counts so that the given index becomes valid.
   */
  public void addIndex(int index) {
    if (index >= refCounts.length) {
      int[] newRefCounts;
      newRefCounts = new int[index + 1];
      for(int i=0; i<newRefCounts.length; i++) {
          newRefCounts[i] = 0;
      }
      System.arraycopy(refCounts, 0, newRefCounts, 0, refCounts.length);
      refCounts = newRefCounts;
      newRefCounts = null;

    }
  }

  /**
   * Returns a copy of the current active states. Later activations do not change it.
   */
  public boolean[] getActiveArray() {
    boolean[] result = new boolean[refCounts.length];
    for (int j = 0; j < result.length; j++) {
      result[j] = isActive(j);
    }
    return result;
  }

  public int getInputCardNumber() {
    return inputCardNumber;
  }

  public int getInputNumber() {
    return inputNumber;
  }

  @Override
  public String toString() {
    return "entityType: [" + entityType + "] probeName: [" + probeName + "] probeOffset: [" + probeOffset + "] inputCardNumber: ["
      + inputCardNumber + "] inputNumber: [" + inputNumber + "] refCount: " + Arrays.toString(refCounts);
  }

  @Override
  public ProbeInfo clone() {
    try {
      ProbeInfo cloned = (ProbeInfo)super.clone();
      cloned.refCounts = refCounts.clone();
      return cloned;
    } catch (CloneNotSupportedException e) {
      log.error(e);
      return null;
    }
  }

}
