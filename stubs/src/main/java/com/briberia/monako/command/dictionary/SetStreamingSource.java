// Stands in for the platform's pcode that points an input of a streaming card at a stream ("" URL: none).
package com.briberia.monako.command.dictionary;

public interface SetStreamingSource extends SlotPCode {
  void setInputId(short input);

  void setStreamingURL(String url);

  void setStreamingType(String type);
}
