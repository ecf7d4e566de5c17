// Stands in for the platform's RoomBean (smallest form; its owner gives the properties).
package com.briberia.monako.data.bean.room;

import com.briberia.monako.data.bean.Bean;

public class RoomBean extends Bean {
  private static final long serialVersionUID = 1L;
}
