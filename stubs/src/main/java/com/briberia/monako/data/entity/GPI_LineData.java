// Stands in for the platform's GPI line entity: its direction and its in and out levels; on a card, the device of its registers.
package com.briberia.monako.data.entity;

import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.command.dictionary.SetDeviceRegister;
import com.briberia.monako.command.spi.PCodeFactory;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.State;
import com.briberia.monako.data.StatusState;
import com.briberia.monako.data.exception.DataException;

public class GPI_LineData extends AbstractData {
  private static final long serialVersionUID = 1L;

  /** The register of a line's device that drives its out level. */
  public static final String OUT_CONTROL = "outControl";
  private static final short OUT_CONTROL_REGISTER = 2;

  private final StatePropertyData direction;
  private final StatusState inState;
  private final StatusState outState;
  private final int hardSlotId;
  private final int deviceId;

  /** A line of the card in the hard slot, its registers those of the card's device. */
  public GPI_LineData(String uri, State direction, StatusState inState, StatusState outState, int hardSlotId,
      int deviceId) {
    super(URITreeNode.create(uri), uri.substring(uri.lastIndexOf('/') + 1), DataClassEnum.PORT, null);
    this.direction = new StatePropertyData(direction);
    this.inState = inState;
    this.outState = outState;
    this.hardSlotId = hardSlotId;
    this.deviceId = deviceId;
  }

  public StatePropertyData getDirectionState() {
    return direction;
  }

  public StatusState getInState() {
    return inState;
  }

  public StatusState getOutState() {
    return outState;
  }

  /** The pcode that writes the value to the register of the line's device; DataException for another register or no card. */
  public SetDeviceRegister buildSetDeviceRegister(String register, int value) throws DataException {
    if (!OUT_CONTROL.equals(register)) {
      throw new DataException("No register " + register + " on the GPI line " + getURI());
    }
    if (hardSlotId < 0) {
      throw new DataException("The GPI line " + getURI() + " is on no card");
    }
    SetDeviceRegister pcode = (SetDeviceRegister) PCodeFactory.getInstance().newPCode(SetDeviceRegister.class);
    pcode.setDestinationSlotId((byte) hardSlotId);
    pcode.setDeviceId((short) deviceId);
    pcode.setRegisterId(OUT_CONTROL_REGISTER);
    pcode.setValue(value);
    return pcode;
  }
}
