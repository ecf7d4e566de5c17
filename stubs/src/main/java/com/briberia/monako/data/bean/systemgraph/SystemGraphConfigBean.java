// Stands in for the platform's bean of the system graph configuration: its XML text.
package com.briberia.monako.data.bean.systemgraph;

import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.StringHolder;

public class SystemGraphConfigBean extends Bean {
  private static final long serialVersionUID = 1L;

  private StringHolder text = new StringHolder();

  public StringHolder getText() {
    return text;
  }

  public void setText(StringHolder text) {
    this.text = text;
  }
}
