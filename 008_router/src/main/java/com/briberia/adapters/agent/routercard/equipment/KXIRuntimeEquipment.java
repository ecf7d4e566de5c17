package com.briberia.adapters.agent.routercard.equipment;

import java.util.LinkedHashMap;
import java.util.Map;

import com.briberia.icontrol.system.Input;
import com.briberia.icontrol.system.config.EquipmentData;
import com.briberia.icontrol.system.impl.AbstractEquipment;
import com.briberia.icontrol.system.impl.AbstractInput;

/**
 * An input card of the frame in the system graph: its UUID is the card's URI, its inputs port:v1 to
 * port:vN are the card's videos (av1 to avN), which the router card can route. It has no outputs.
 */
public class KXIRuntimeEquipment extends AbstractEquipment {

    public static final String TYPE = "KXI";

    private final int slot;

    private final Map<String, Input> inputs = new LinkedHashMap<String, Input>();

    /** Properties: slot (the card's hard slot), inputs (the number of videos). */
    public KXIRuntimeEquipment(EquipmentData data) {
        super(data.getUUID());
        slot = data.getIntProperty("slot", -1);
        for (int no = 1; no <= data.getIntProperty("inputs", 0); no++) {
            Input input = new AbstractInput(this, "port:v" + no) {
            };
            inputs.put(input.getID(), input);
        }
        setEnabled(true);
    }

    /** The card's hard slot. */
    public int getSlot() {
        return slot;
    }

    /** The video number of the input (port:v3 gives 3). */
    public int getInputNo(Input input) {
        return Integer.parseInt(input.getID().substring("port:v".length()));
    }

    public String getFriendlyName() {
        return "Input card " + slot;
    }

    public EquipmentData getEquipmentData() {
        EquipmentData data = new EquipmentData(getUUID(), TYPE);
        data.setProperty("slot", slot);
        data.setProperty("inputs", inputs.size());
        return data;
    }

    public Input getInput(String id) {
        return inputs.get(id);
    }

    public Input[] getInputs() {
        return inputs.values().toArray(new Input[0]);
    }
}
