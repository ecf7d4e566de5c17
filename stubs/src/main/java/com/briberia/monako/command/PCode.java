// Stands in for the platform's pcode: one command for a card of the frame.
package com.briberia.monako.command;

public interface PCode {
}
