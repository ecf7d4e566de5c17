/*
 * Maps one-based input numbers to source URIs and back, using a table of input cards keyed by hard
 * slot id. The static block fills that table once from the slots reported by ServicesManager. It
 * gives each input-card slot an order from zero, in the order the slots are listed, and setSlots
 * can replace the whole table. getURI picks a card by order from the input number and builds the
 * URI from that card's frame and logical slot. inputNumberGenerator turns a hard slot and a signal
 * back into an input number.
 */
package com.briberia.adapters.gateway;

import com.briberia.adapter.vroom.ServicesManager;
import com.briberia.monako.map.bundle.UriBundleUtil;
import com.briberia.monako.sam.Slot;

import java.util.HashMap;
import java.util.Map;

public class SourceUriGenerator {

    /**
     * Card size: the embedded form counts 16 inputs per card and the other form 64.
     */
    private static final int VIDEO_INPUTS_PER_CARD = 16;
    private static final int ABT_INPUTS_PER_CARD = 64;

    private static final int BASE_VIDEO = 1;
    private static final int BASE_AUDIO = 1;
    private static final int BASE_INPUT = 1;
    private static final String baseURI = "miranda.monako.daq://local/data/";

    private static Slot[] samSlots;
    private static Map<Integer, InputCard> slots = new HashMap<>();

    public static void setSlots(Map<Integer, InputCard> slots) {
        SourceUriGenerator.slots = slots;
    }

    static {
        // only input card slots, ordered from zero
        int order = 0;
        // Any failure, including an error thrown by the services lookup, is dropped and leaves the
        // table as filled so far. If it is empty, every lookup throws GatewayException unless
        // setSlots supplies a table.
        try {
            samSlots = ServicesManager.getInstance().getSamSlots();
            for (Slot slot : samSlots) {
                if (slot.getCardwareId().equals("input-card-models")) {
                    InputCard inputCard = new InputCard(slot.getLogicalId(), slot.getHardId(), order);
                    slots.put(slot.getHardId(), inputCard);
                    order++;
                }

            }
        } catch (Throwable ignore) {
        }
    }

    private SourceUriGenerator() {
    }

    /**
     * Example: input "20", embedded, group "2", aes "1". inp is 19, the card order is 19/16 = 1,
     * inp becomes 3, and the signal is ((1<<1)|0)+1 = 3, giving .../card/av4/ea3. Only the low bit
     * of the aes index is used. Non-numeric strings throw NumberFormatException.
     */
    public static String getURI(String input, String group, String aes, boolean embedded) throws GatewayException {
        StringBuffer buf = new StringBuffer();
        int inp = Integer.parseInt(input) - BASE_INPUT;

        int inputsPerCard;
        if (embedded) {
            inputsPerCard = VIDEO_INPUTS_PER_CARD;
        } else {
            inputsPerCard = ABT_INPUTS_PER_CARD;
        }
        InputCard card = getInputCard(inp, inputsPerCard);
        String frameId = UriBundleUtil.getInstance().getFrameId(card.getHardSlot());
        inp = inp % inputsPerCard;

        buf.append(baseURI).append(frameId).append("/");
        buf.append(card.getLogicalSlotId() - 1).append("/card");

        if (embedded) {
            int groupIndex = Integer.parseInt(group) - BASE_INPUT;
            int aesIndex = Integer.parseInt(aes) - BASE_INPUT;
            int signal = ((groupIndex << 1) | (aesIndex & 1)) + BASE_INPUT;
            buf.append("/av").append(inp + BASE_VIDEO);
            buf.append("/ea").append(signal);
        } else {
            buf.append("/au").append(inp + BASE_AUDIO);
        }
        return buf.toString();
    }

    /**
     * Input 0 arrives as -1 and throws. Otherwise the method searches linearly for the card whose
     * order equals inp / inputsPerCard.
     */
    private static InputCard getInputCard(int inp, int inputsPerCard) throws GatewayException {
        if (inp < 0) {
            throw new GatewayException("out of range input: " + inp);
        }
        int cardIndex = inp / inputsPerCard;
        for (InputCard inputCard : slots.values()) {
            if (inputCard.getOrder() == cardIndex) {
                return inputCard;
            }
        }
        throw new GatewayException("out of range input: " + inp);
    }

    public static int inputNumberGenerator(int hardSlotId, int videoSignal, int audioSignal, boolean embeeded) throws GatewayException {
        int inputsPerCard = embeeded ? VIDEO_INPUTS_PER_CARD : ABT_INPUTS_PER_CARD;
        int signal = embeeded ? videoSignal : audioSignal;

        InputCard inputCard = slots.get(hardSlotId);
        if (inputCard == null) {
            throw new GatewayException("out of range hardSlot: " + hardSlotId);
        }

        // Example: card order 1, embedded, video signal 3 gives 1*16+3+1 = 20.
        return inputCard.getOrder() * inputsPerCard + signal + 1;
    }
}
