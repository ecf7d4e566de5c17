// Stands in for the platform's card entity (the DAQ's Card is one); its parent is its slot.
package com.briberia.monako.data.entity;

import com.briberia.monako.data.Data;

public interface CardData extends Data {
}
