// Stands in for the platform's ResolutionSettingsBean (smallest form; its owner gives the properties).
package com.briberia.monako.data.bean.head;

import com.briberia.monako.data.bean.Bean;

public class ResolutionSettingsBean extends Bean {
  private static final long serialVersionUID = 1L;
}
