// Stands in for the platform's bean: a row of the database, stored as one XML element whose attributes are its properties.
package com.briberia.monako.data.bean;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class Bean implements Serializable {
  private static final long serialVersionUID = 1L;

  private String uuid;
  private String path;
  private String friendlyName;

  public String getUUID() {
    return uuid;
  }

  public void setUUID(String uuid) {
    this.uuid = uuid;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getFriendlyName() {
    return friendlyName;
  }

  public void setFriendlyName(String friendlyName) {
    this.friendlyName = friendlyName;
  }

  /** The table of the bean's class, or null when no table has it. */
  public BeanClassEnum getBeanType() {
    for (BeanClassEnum type : BeanClassEnum.values()) {
      try {
        if (type.getBeanClass() != Bean.class && type.getBeanClass().isInstance(this)) {
          return type;
        }
      } catch (IllegalStateException e) {
        // a table whose bean class is not in this program
      }
    }
    return null;
  }

  /** The XML text stored in the xmlstring column. */
  public String toXml() {
    Map<String, String> attributes = new LinkedHashMap<String, String>();
    writeAttributes(attributes);
    StringBuilder xml = new StringBuilder("<").append(getClass().getSimpleName());
    for (Map.Entry<String, String> e : attributes.entrySet()) {
      if (e.getValue() != null) {
        xml.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
      }
    }
    return xml.append("/>").toString();
  }

  /**
   * Builds a bean of the given class from its stored XML text; an element named after a subclass of
   * it in the same package (as a table of several kinds holds) gives a bean of that subclass.
   */
  public static <T extends Bean> T fromXml(Class<T> type, String xml) {
    try {
      Class<? extends T> kind = type;
      Map<String, String> attributes = new LinkedHashMap<String, String>();
      if (xml != null && xml.length() > 0) {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        NamedNodeMap map = root.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
          attributes.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
        }
        kind = kind(type, root.getTagName());
      }
      T bean = kind.getDeclaredConstructor().newInstance();
      bean.readAttributes(attributes);
      return bean;
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot read a " + type.getName() + " from " + xml, e);
    }
  }

  private static <T extends Bean> Class<? extends T> kind(Class<T> type, String element) {
    try {
      return element.equals(type.getSimpleName()) ? type
          : Class.forName(type.getPackage().getName() + "." + element).asSubclass(type);
    } catch (ClassNotFoundException | ClassCastException e) {
      return type;
    }
  }

  /**
   * Puts each property with a getter and a setter of a simple type under its name. A bean with
   * other properties overrides this and {@link #readAttributes(Map)}.
   */
  protected void writeAttributes(Map<String, String> attributes) {
    for (PropertyDescriptor p : properties()) {
      try {
        Object value = p.getReadMethod().invoke(this);
        if (value instanceof StringHolder) {
          value = ((StringHolder) value).getString();
        } else if (value instanceof BinaryHolder) {
          byte[] bytes = ((BinaryHolder) value).getBinaryData();
          value = bytes == null ? null : Base64.getEncoder().encodeToString(bytes);
        } else if (value instanceof Enum) {
          value = ((Enum<?>) value).name();
        }
        attributes.put(p.getName(), value == null ? null : value.toString());
      } catch (Exception e) {
        throw new IllegalStateException("Cannot read property " + p.getName(), e);
      }
    }
  }

  /** Sets each simple property from the attribute of its name. */
  protected void readAttributes(Map<String, String> attributes) {
    for (PropertyDescriptor p : properties()) {
      String text = attributes.get(p.getName());
      if (text == null) {
        continue;
      }
      try {
        p.getWriteMethod().invoke(this, parse(p.getPropertyType(), text));
      } catch (Exception e) {
        throw new IllegalStateException("Cannot set property " + p.getName(), e);
      }
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Object parse(Class<?> type, String text) {
    if (type == String.class) {
      return text;
    } else if (type == StringHolder.class) {
      StringHolder holder = new StringHolder();
      holder.setString(text);
      return holder;
    } else if (type == BinaryHolder.class) {
      BinaryHolder holder = new BinaryHolder();
      holder.setBinaryData(Base64.getDecoder().decode(text));
      return holder;
    } else if (type.isEnum()) {
      return Enum.valueOf((Class<Enum>) type, text);
    } else if (type == int.class || type == Integer.class) {
      return Integer.valueOf(text);
    } else if (type == long.class || type == Long.class) {
      return Long.valueOf(text);
    } else if (type == boolean.class || type == Boolean.class) {
      return Boolean.valueOf(text);
    } else if (type == double.class || type == Double.class) {
      return Double.valueOf(text);
    } else if (type == float.class || type == Float.class) {
      return Float.valueOf(text);
    } else if (type == short.class || type == Short.class) {
      return Short.valueOf(text);
    } else if (type == byte.class || type == Byte.class) {
      return Byte.valueOf(text);
    }
    throw new IllegalArgumentException("Not a simple type: " + type);
  }

  private static boolean isSimple(Class<?> type) {
    return type.isPrimitive() || type.isEnum() || type == String.class || type == StringHolder.class
        || type == BinaryHolder.class || Number.class.isAssignableFrom(type) || type == Boolean.class;
  }

  private PropertyDescriptor[] properties() {
    if (getClass() == Bean.class) {
      return new PropertyDescriptor[0];
    }
    try {
      BeanInfo info = Introspector.getBeanInfo(getClass(), Bean.class);
      java.util.List<PropertyDescriptor> simple = new java.util.ArrayList<PropertyDescriptor>();
      for (PropertyDescriptor p : info.getPropertyDescriptors()) {
        Method read = p.getReadMethod();
        if (read != null && p.getWriteMethod() != null && isSimple(p.getPropertyType())) {
          simple.add(p);
        }
      }
      return simple.toArray(new PropertyDescriptor[0]);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String escape(String text) {
    StringBuilder out = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\n': out.append("&#10;"); break;
        case '\r': out.append("&#13;"); break;
        case '\t': out.append("&#9;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  @Override
  public String toString() {
    return toXml();
  }
}
