// Stands in for the platform's router library: reading and writing the configuration XML.
package com.briberia.icontrol.routers.configurator;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class ConfigXml {
  private ConfigXml() {
  }

  public static Element parse(Reader in) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(in)).getDocumentElement();
  }

  /** The child elements of the given name, in order. */
  public static List<Element> children(Element parent, String name) {
    List<Element> found = new ArrayList<Element>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
        found.add((Element) n);
      }
    }
    return found;
  }

  /** The attribute, or null when absent. */
  public static String attr(Element e, String name) {
    return e.hasAttribute(name) ? e.getAttribute(name) : null;
  }

  public static int intAttr(Element e, String name, int fallback) {
    String v = attr(e, name);
    return v == null ? fallback : Integer.parseInt(v);
  }

  /** name="value" with the value escaped; nothing for a null value. */
  public static String a(String name, Object value) {
    if (value == null) {
      return "";
    }
    StringBuilder out = new StringBuilder(" ").append(name).append("=\"");
    for (char c : value.toString().toCharArray()) {
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '"': out.append("&quot;"); break;
        case '\n': out.append("&#10;"); break;
        default: out.append(c);
      }
    }
    return out.append('"').toString();
  }
}
