/*
 * Five plain constants, with no fields or methods of their own.
 */
package com.briberia.adapters.agent.densite.gui;

/**
 * Events handled by MenuManager.processEvent.
 */
public enum MenuManagerEventEnum {
    attentionEvent, closemenuEvent, cardSelectEvent, guiTimeout, guiNavigateEvent
}
