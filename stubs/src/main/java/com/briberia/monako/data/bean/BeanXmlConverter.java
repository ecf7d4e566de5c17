// Stands in for the platform's bean XML converters: a bean as the XML element it is stored as.
package com.briberia.monako.data.bean;

public class BeanXmlConverter<T extends Bean> {
  /** The bean's XML element, after an XML declaration when withHeader. */
  public String toXmlString(T bean, boolean withHeader) {
    return (withHeader ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" : "") + bean.toXml();
  }
}
