// Stands in for the platform's property of an entity (a card, a head), at "<entity URI>#<name>".
package com.briberia.monako.data;

public interface EntityProperty extends Data {
}
