// Stands in for the platform's full-screen zone bean: a zone of a room (path "/" + the room's UUID) that shows full-screen layouts.
package com.briberia.monako.data.bean.room;

import com.briberia.monako.data.bean.Bean;

public class FullscreenZoneBean extends Bean {
  private static final long serialVersionUID = 1L;
}
