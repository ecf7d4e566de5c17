// Stands in for the platform's reader of a Jini service's attribute XML (see PersistentData.toXML).
package com.briberia.icontrol.service;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import net.jini.core.entry.Entry;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ServiceSAXHandler extends DefaultHandler {
  private final List<Entry> entries = new ArrayList<Entry>();
  private Entry current;

  public PersistentData parse(InputSource source) throws Exception {
    entries.clear();
    SAXParserFactory.newInstance().newSAXParser().parse(source, this);
    PersistentData data = new PersistentData();
    data.attrs = entries.toArray(new Entry[0]);
    return data;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    try {
      if ("entry".equals(qName)) {
        current = (Entry) Class.forName(attributes.getValue("class")).getDeclaredConstructor().newInstance();
        entries.add(current);
      } else if ("field".equals(qName) && current != null) {
        Field field = current.getClass().getField(attributes.getValue("name"));
        field.set(current, value(field.getType(), attributes.getValue("value")));
      }
    } catch (Exception e) {
      throw new SAXException("Bad service attribute " + qName, e);
    }
  }

  private static Object value(Class<?> type, String text) {
    if (type == Integer.class) {
      return Integer.valueOf(text);
    } else if (type == Long.class) {
      return Long.valueOf(text);
    } else if (type == Boolean.class) {
      return Boolean.valueOf(text);
    } else if (type == Short.class) {
      return Short.valueOf(text);
    } else if (type == Float.class) {
      return Float.valueOf(text);
    } else if (type == Double.class) {
      return Double.valueOf(text);
    } else if (type == Character.class) {
      return text.charAt(0);
    }
    return text;
  }
}
