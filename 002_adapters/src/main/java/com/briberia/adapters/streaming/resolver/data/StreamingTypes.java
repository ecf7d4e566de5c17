/*
 * Maps StreamingType values to DataClassEnum and back through two static maps, filled once in the
 * static initializer. Only audio, video and dvb are mapped; ts has no entry, so lookups for it
 * return null.
 */
package com.briberia.adapters.streaming.resolver.data;

import com.briberia.monako.data.DataClassEnum;

import java.util.HashMap;
import java.util.Map;

public class StreamingTypes {
  public enum StreamingType {
    audio, video, dvb, ts
  }

  private static Map<StreamingTypes.StreamingType, DataClassEnum> entity2class = new HashMap<StreamingType, DataClassEnum>();
  private static Map<DataClassEnum, StreamingTypes.StreamingType> class2entity = new HashMap<DataClassEnum, StreamingType>();



  static {
    entity2class.put(StreamingTypes.StreamingType.audio, DataClassEnum.AUDIO);
    entity2class.put(StreamingTypes.StreamingType.video, DataClassEnum.VIDEO);
    entity2class.put(StreamingTypes.StreamingType.dvb, DataClassEnum.DVB);

    class2entity.put(DataClassEnum.AUDIO, StreamingTypes.StreamingType.audio);
    class2entity.put(DataClassEnum.VIDEO, StreamingTypes.StreamingType.video);
    class2entity.put(DataClassEnum.DVB, StreamingTypes.StreamingType.dvb);
  }

  public static DataClassEnum getDataClassEnum(String type) {
    // valueOf throws IllegalArgumentException for a name that is not a constant and
    // NullPointerException for null; "ts" parses but maps to null.
    return entity2class.get(StreamingTypes.StreamingType.valueOf(type));
  }

  public static DataClassEnum getDataClassEnum(StreamingType type) {
    return entity2class.get(type);
  }

  public static StreamingType getType(DataClassEnum dataClassEnum) {
    return class2entity.get(dataClassEnum);
  }

}
