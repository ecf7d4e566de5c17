// Stands in for the platform's head bean: a display head, with the layer heads that show it on the frames of a cascaded wall,
// and its place in its room.
package com.briberia.monako.data.bean.head;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.briberia.commons.generic.RealCoordinates;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.monako.data.bean.Bean;

public class HeadBean extends Bean {
  private static final long serialVersionUID = 1L;

  private final List<LayerHead> layerHeads = new ArrayList<LayerHead>();
  private String frameName;
  private int headId;
  private RealCoordinates position;
  private RealCoordinates dimension;

  public HeadBean() {
  }

  /** The head of the frame at the position of its room, of the dimension (room units); its own first layer. */
  public HeadBean(String frameName, int headId, RealCoordinates position, RealCoordinates dimension) {
    this.frameName = frameName;
    this.headId = headId;
    this.position = position;
    this.dimension = dimension;
    layerHeads.add(new LayerHead(frameName, headId));
  }

  public String getFrameName() {
    return frameName;
  }

  public int getHeadID() {
    return headId;
  }

  /** "frame:headId". */
  public String getId() {
    return frameName + ":" + headId;
  }

  public int getSlotNumber() {
    return headId / 100;
  }

  public int getHeadNumber() {
    return headId % 100;
  }

  public RealCoordinates getPosition() {
    return position;
  }

  /** The dimension as the head is turned in the room. */
  public RealCoordinates getRotDimension() {
    return dimension;
  }

  /** The layer head of the index, or null. */
  public LayerHead getLayerHead(int index) {
    return index < layerHeads.size() ? layerHeads.get(index) : null;
  }

  /** The id of the head of the card in the logical slot: slot * 100 + head (0-based). */
  public static int getHeadID(int slotNumber, int headNumber) {
    return slotNumber * 100 + headNumber;
  }

  /** Whether the head is shown by more than one layer head (a wall over several frames). */
  public boolean isCascade() {
    return layerHeads.size() > 1;
  }

  public Collection<LayerHead> listLayerHeads() {
    return new ArrayList<LayerHead>(layerHeads);
  }

  public void addLayerHead(LayerHead layerHead) {
    layerHeads.add(layerHead);
  }

  /** One layer of a head: a head of a frame, or an unassigned place (no frame). */
  public static class LayerHead implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String frameName;
    private final int headId;

    public LayerHead(String frameName, int headId) {
      this.frameName = frameName;
      this.headId = headId;
    }

    public boolean isAssigned() {
      return frameName != null;
    }

    /** Whether the layer head is on this machine's frame (NativeInfo.getFrameName()). */
    public boolean isLocalFrame() {
      return NativeInfo.getFrameName().equals(frameName);
    }

    public int getHeadId() {
      return headId;
    }

    public String getFrameName() {
      return frameName;
    }
  }
}
