// Stands in for the platform's one setting of how streaming URIs name a program, an elementary stream and a descriptor (stored under its class name as UUID).
package com.briberia.monako.data.bean.streaming;

import com.briberia.monako.data.bean.Bean;

public class StreamingUriRelativityConfigBean extends Bean {
  private static final long serialVersionUID = 1L;

  /** A program by its position, its number or its PMT pid. */
  public enum ProgramRelativity {
    PROGRAM_INDEX("index"), PROGRAM_NUMBER("number"), PMT_PID("pid");

    private final String uriType;

    ProgramRelativity(String uriType) {
      this.uriType = uriType;
    }

    public String getUriType() {
      return uriType;
    }

    /** The relativity of the URI key, or null. */
    public static ProgramRelativity getValue(String uriType) {
      for (ProgramRelativity relativity : values()) {
        if (relativity.uriType.equals(uriType)) {
          return relativity;
        }
      }
      return null;
    }
  }

  /** An elementary stream by its position in its kind, its language, its pid or its position by pid. */
  public enum ElementaryStreamRelativity {
    ES_INDEX("index"), ES_LANGUAGE("lang"), ES_PID("pid"), ES_PID_INDEX("pidIndex");

    private final String uriType;

    ElementaryStreamRelativity(String uriType) {
      this.uriType = uriType;
    }

    public String getUriType() {
      return uriType;
    }

    /** The relativity of the URI key, or null. */
    public static ElementaryStreamRelativity getValue(String uriType) {
      for (ElementaryStreamRelativity relativity : values()) {
        if (relativity.uriType.equals(uriType)) {
          return relativity;
        }
      }
      return null;
    }
  }

  /** A descriptor by its position among those of its tag. */
  public enum DescriptorRelativity {
    DESCRIPTOR_INDEX("index");

    private final String uriType;

    DescriptorRelativity(String uriType) {
      this.uriType = uriType;
    }

    public String getUriType() {
      return uriType;
    }
  }

  private ProgramRelativity programRelativity = ProgramRelativity.PROGRAM_NUMBER;
  private ElementaryStreamRelativity elementaryStreamRelativity = ElementaryStreamRelativity.ES_INDEX;
  private DescriptorRelativity descriptorRelativity = DescriptorRelativity.DESCRIPTOR_INDEX;

  /** The setting with the defaults: program by number, elementary stream and descriptor by position. */
  public StreamingUriRelativityConfigBean() {
    setUUID("StreamingUriRelativityConfigBean");
  }

  public ProgramRelativity getProgramRelativity() {
    return programRelativity;
  }

  public void setProgramRelativity(ProgramRelativity programRelativity) {
    this.programRelativity = programRelativity;
  }

  public ElementaryStreamRelativity getElementaryStreamRelativity() {
    return elementaryStreamRelativity;
  }

  public void setElementaryStreamRelativity(ElementaryStreamRelativity elementaryStreamRelativity) {
    this.elementaryStreamRelativity = elementaryStreamRelativity;
  }

  public DescriptorRelativity getDescriptorRelativity() {
    return descriptorRelativity;
  }

  public void setDescriptorRelativity(DescriptorRelativity descriptorRelativity) {
    this.descriptorRelativity = descriptorRelativity;
  }
}
