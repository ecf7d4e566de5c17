// Stands in for the platform's full-screen layout bean: a layout of a full-screen zone (path "/" + the zone's UUID).
package com.briberia.monako.data.bean.layout;

import com.briberia.monako.data.bean.Bean;

public class HeadLessLayoutBean extends Bean {
  private static final long serialVersionUID = 1L;
}
