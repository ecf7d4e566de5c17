// Stands in for the platform's entity of a card (a video, its format, the crosspoints of a router card), with its sub-entities.
package com.briberia.monako.data.entity;

import com.briberia.monako.data.Data;

public interface EntityData extends Data {
  EntityData[] getSubEntityDataArray();
}
