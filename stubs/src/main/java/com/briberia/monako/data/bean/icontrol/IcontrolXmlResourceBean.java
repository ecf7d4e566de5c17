// Stands in for the platform's bean that keeps an XML resource.
package com.briberia.monako.data.bean.icontrol;

import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.StringHolder;

public class IcontrolXmlResourceBean extends Bean {
  private static final long serialVersionUID = 1L;

  private StringHolder xmlResourceContent;

  public StringHolder getXmlResourceContent() {
    return xmlResourceContent;
  }

  public void setXmlResourceContent(StringHolder xmlResourceContent) {
    this.xmlResourceContent = xmlResourceContent;
  }
}
