package com.briberia.adapters.agent.routercard.equipment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.briberia.adapters.agent.router.InternalRouterManagerMediator;
import com.briberia.adapters.agent.router.LogicalRouterImpl;
import com.briberia.adapters.agent.router.monitorwall.ChannelResolver;
import com.briberia.icontrol.system.Equipment;
import com.briberia.icontrol.system.Input;
import com.briberia.icontrol.system.Output;
import com.briberia.icontrol.system.config.EquipmentData;
import com.briberia.icontrol.system.impl.AbstractEquipment;
import com.briberia.icontrol.system.impl.AbstractOutput;

/**
 * The router card of the frame in the system graph: its outputs OUT.0 to OUT.n-1 each show one input
 * of an input card (KXIRuntimeEquipment) of the graph, routed by the internal router manager (009).
 */
public class KXORouterRuntimeEquipment extends AbstractEquipment {

    public static final String TYPE = "KXORouter";

    private final int slot;

    private final Map<String, Output> outputs = new LinkedHashMap<String, Output>();

    /** Properties: slot (the card's hard slot), outputs (their number). */
    public KXORouterRuntimeEquipment(EquipmentData data) {
        super(data.getUUID());
        slot = data.getIntProperty("slot", -1);
        for (int no = 0; no < data.getIntProperty("outputs", 0); no++) {
            Output output = new AbstractOutput(this, "OUT." + no) {
                @Override
                public boolean isAutoUpdateOutput() {
                    return false;
                }
            };
            outputs.put(output.getID(), output);
        }
        setEnabled(true);
    }

    /** The card's hard slot. */
    public int getSlot() {
        return slot;
    }

    public String getFriendlyName() {
        return "Router card " + slot;
    }

    public EquipmentData getEquipmentData() {
        EquipmentData data = new EquipmentData(getUUID(), TYPE);
        data.setProperty("slot", slot);
        data.setProperty("outputs", outputs.size());
        return data;
    }

    /**
     * Routes the input card's input to the output; a channel's input (of the channel table or the monitor
     * wall) is routed through the input card input that its video names (none of the graph, or null: none).
     */
    public void connect(Input input, Output output) {
        if (input != null && !(input.getEquipment() instanceof KXIRuntimeEquipment)) {
            input = LogicalRouterImpl.getKXInputFromURI(ChannelResolver.getInstance().getVideoUri(input.getID()));
        }
        if (input == null) {
            InternalRouterManagerMediator.getInstance().setDestinationFree(this, output.getOutputNo());
        } else {
            KXIRuntimeEquipment card = (KXIRuntimeEquipment) input.getEquipment();
            InternalRouterManagerMediator.getInstance().connect(card.getSlot(), card.getInputNo(input), slot, output.getOutputNo());
        }
    }

    /** The input the internal router manager reports at the output, null for none or one of no input card of the graph. */
    public Input getInputAtOutput(Output output) {
        int[] source = InternalRouterManagerMediator.getInstance().getSource(slot, output.getOutputNo());
        for (Equipment card : getInputCards()) {
            if (source != null && ((KXIRuntimeEquipment) card).getSlot() == source[0]) {
                return card.getInput("port:v" + source[1]);
            }
        }
        return null;
    }

    private List<Equipment> getInputCards() {
        List<Equipment> cards = new ArrayList<Equipment>();
        for (Equipment equipment : getSystemGraph() == null ? new ArrayList<Equipment>() : getSystemGraph().getEquipments()) {
            if (equipment instanceof KXIRuntimeEquipment) {
                cards.add(equipment);
            }
        }
        return cards;
    }

    public Output[] getOutputsUsingInput(Input input) {
        List<Output> using = new ArrayList<Output>();
        for (Output output : outputs.values()) {
            if (input.equals(getInputAtOutput(output))) {
                using.add(output);
            }
        }
        return using.toArray(new Output[0]);
    }

    public Input[] getInputsAssignableToOutput(Output output) {
        List<Input> inputs = new ArrayList<Input>();
        for (Equipment card : getInputCards()) {
            for (Input input : card.getInputs()) {
                inputs.add(input);
            }
        }
        return inputs.toArray(new Input[0]);
    }

    public Output[] getOutputsAcceptingInput(Input input) {
        return getOutputs();
    }

    public Input getInput(String id) {
        return null;
    }

    public Input[] getInputs() {
        return new Input[0];
    }

    public Output getOutput(String id) {
        return outputs.get(id);
    }

    public Output[] getOutputs() {
        return outputs.values().toArray(new Output[0]);
    }
}
