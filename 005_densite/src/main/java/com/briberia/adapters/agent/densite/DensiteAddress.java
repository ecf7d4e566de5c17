package com.briberia.adapters.agent.densite;

import java.util.HashMap;
import java.util.Map;

/**
 * Addresses on the Densite frame bus: the frame controller, the 24 slots (slot n is bit n-1 of a
 * frame status word), the raw card address and the reply address.
 */
public enum DensiteAddress {
    CTRL(0),
    SLOT1(1), SLOT2(2), SLOT3(3), SLOT4(4), SLOT5(5), SLOT6(6), SLOT7(7), SLOT8(8),
    SLOT9(9), SLOT10(10), SLOT11(11), SLOT12(12), SLOT13(13), SLOT14(14), SLOT15(15), SLOT16(16),
    SLOT17(17), SLOT18(18), SLOT19(19), SLOT20(20), SLOT21(21), SLOT22(22), SLOT23(23), SLOT24(24),
    RAW(32),
    REPLY(0xFF);

    private static final Map<Integer, DensiteAddress> mappings = new HashMap<Integer, DensiteAddress>();
    static {
        for (DensiteAddress address : values()) {
            mappings.put(address.value, address);
        }
    }

    private final int value;

    DensiteAddress(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @param value the address, as a byte read signed or unsigned
     * @return the address, or null for an unknown value
     */
    public static DensiteAddress getDensiteAddress(int value) {
        return mappings.get(value & 0xFF);
    }
}
