// Stands in for the platform's room bean: a room of displays, named by its UUID in the layouts it holds.
package com.briberia.monako.data.bean.room;

import com.briberia.monako.data.bean.Bean;

public class RoomBean extends Bean {
  private static final long serialVersionUID = 1L;
}
