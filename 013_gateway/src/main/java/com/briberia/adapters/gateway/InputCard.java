package com.briberia.adapters.gateway;

/**
 * An input card: its logical and hard slot ids, and its place among the input cards (from 0).
 */
public class InputCard {

    private final int logicalSlotId;

    private final int hardSlot;

    private final int order;

    public InputCard(int logicalSlotId, int hardSlotId, int order) {
        this.logicalSlotId = logicalSlotId;
        this.hardSlot = hardSlotId;
        this.order = order;
    }

    public int getOrder() {
        return order;
    }

    public int getHardSlot() {
        return hardSlot;
    }

    public int getLogicalSlotId() {
        return logicalSlotId;
    }
}
