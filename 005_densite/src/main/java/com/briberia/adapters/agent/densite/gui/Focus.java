package com.briberia.adapters.agent.densite.gui;

/**
 * The Focus interface.java - Receives navigation events from the Densite GUI.
 */
public interface Focus {

    /**
     * In MenuManager minus moves to higher indexes, plus to lower.
     */
    void eventMinus(int inc);

    void eventPlus(int inc);

    void eventSelect();

    void eventEsc();

    void setActive(boolean active);

    boolean isActive();
}
