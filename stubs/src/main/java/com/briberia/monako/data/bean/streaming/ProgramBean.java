// Stands in for the platform's program of a stream source (stored with the path "/" + the source's UUID): its position, number, PMT pid and name.
package com.briberia.monako.data.bean.streaming;

import com.briberia.monako.data.bean.Bean;

public class ProgramBean extends Bean {
  private static final long serialVersionUID = 1L;

  private String streamSource;
  private int index;
  private int number;
  private int pid;
  private String name;

  public String getStreamSource() {
    return streamSource;
  }

  public void setStreamSource(String streamSource) {
    this.streamSource = streamSource;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public int getNumber() {
    return number;
  }

  public void setNumber(int number) {
    this.number = number;
  }

  public int getPid() {
    return pid;
  }

  public void setPid(int pid) {
    this.pid = pid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
