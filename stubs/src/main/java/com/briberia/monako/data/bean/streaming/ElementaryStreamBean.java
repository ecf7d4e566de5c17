// Stands in for the platform's elementary stream of a program (stored with the path "/" + the program's UUID): kind, pid, position, languages, descriptors.
package com.briberia.monako.data.bean.streaming;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.briberia.monako.data.bean.Bean;

public class ElementaryStreamBean extends Bean implements DescriptorHolder {
  private static final long serialVersionUID = 1L;

  private String program;
  private ElementaryStreamType elementaryStreamType;
  private int pid;
  private int index;
  private String lang;
  private List<DescriptorBean> descriptors = new ArrayList<DescriptorBean>();

  public String getProgram() {
    return program;
  }

  public void setProgram(String program) {
    this.program = program;
  }

  public ElementaryStreamType getElementaryStreamType() {
    return elementaryStreamType;
  }

  public void setElementaryStreamType(ElementaryStreamType elementaryStreamType) {
    this.elementaryStreamType = elementaryStreamType;
  }

  /** The short name of the kind: video, audio or dvb. */
  public String getType() {
    return elementaryStreamType == null ? null : elementaryStreamType.getShortName();
  }

  public int getPid() {
    return pid;
  }

  public void setPid(int pid) {
    this.pid = pid;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  /** The ISO 639 languages, comma-separated (eng,fra). */
  public String getLang() {
    return lang;
  }

  public void setLang(String lang) {
    this.lang = lang;
  }

  public List<DescriptorBean> getDescriptors() {
    return descriptors;
  }

  /** The descriptors are stored as one attribute: tag:hex payload, comma-separated. */
  @Override
  protected void writeAttributes(Map<String, String> attributes) {
    super.writeAttributes(attributes);
    StringBuilder text = new StringBuilder();
    for (DescriptorBean descriptor : descriptors) {
      text.append(text.length() == 0 ? "" : ",").append(descriptor.getTag()).append(':');
      for (byte b : descriptor.getData()) {
        text.append(String.format("%02x", b));
      }
    }
    attributes.put("descriptors", text.toString());
  }

  @Override
  protected void readAttributes(Map<String, String> attributes) {
    super.readAttributes(attributes);
    descriptors = new ArrayList<DescriptorBean>();
    for (String item : attributes.getOrDefault("descriptors", "").split(",")) {
      String[] f = item.split(":", -1);
      if (f.length == 2) {
        byte[] data = new byte[f[1].length() / 2];
        for (int i = 0; i < data.length; i++) {
          data[i] = (byte) Integer.parseInt(f[1].substring(2 * i, 2 * i + 2), 16);
        }
        descriptors.add(new DescriptorBean(Short.parseShort(f[0]), data));
      }
    }
  }
}
