package com.briberia.adapters.inputmanager;

/**
 * Priority of a destination's request. When every input wired to a router level is taken, a
 * destination takes the input of a destination of lower priority.
 */
public enum Priority {
    LOW, NORMAL, HIGH
}
