// Stands in for the platform's persistent state of a Jini service: its attribute entries, written as XML.
package com.briberia.icontrol.service;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.jini.core.entry.Entry;

public class PersistentData implements Serializable {
  private static final long serialVersionUID = 1L;

  public Entry[] attrs;

  /**
   * The attributes as the XML that {@link ServiceSAXHandler} reads: one "entry" element an entry,
   * with one "field" element for each public field that is set.
   */
  public String toXML() {
    StringBuilder xml = new StringBuilder("<service>");
    for (Entry entry : attrs == null ? new Entry[0] : attrs) {
      xml.append("<entry class=\"").append(entry.getClass().getName()).append("\">");
      for (Field field : entry.getClass().getFields()) {
        int mod = field.getModifiers();
        if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || Modifier.isTransient(mod)) {
          continue;
        }
        try {
          Object value = field.get(entry);
          if (value != null) {
            xml.append("<field name=\"").append(field.getName()).append("\" value=\"")
                .append(escape(value.toString())).append("\"/>");
          }
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
      xml.append("</entry>");
    }
    return xml.append("</service>").toString();
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
