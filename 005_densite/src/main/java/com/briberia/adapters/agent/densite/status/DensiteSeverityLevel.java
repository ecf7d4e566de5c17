package com.briberia.adapters.agent.densite.status;

/**
 * Severity levels of the Densite alarms, least severe first; the index is the position.
 */
public enum DensiteSeverityLevel {
    normal, minor, major, critical;

    public int getIndex() {
        return ordinal();
    }

    /**
     * @return the level of the index
     * @throws IllegalArgumentException for an index out of range
     */
    public static DensiteSeverityLevel getEnum(int index) {
        if (index < 0 || index >= values().length) {
            throw new IllegalArgumentException("no severity level " + index);
        }
        return values()[index];
    }
}
