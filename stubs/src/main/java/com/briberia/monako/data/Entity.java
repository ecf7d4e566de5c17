// Stands in for the platform's entity of a card: a signal of the card (an input's video, audio, ...), with its properties.
package com.briberia.monako.data;

public interface Entity extends Data {
}
