// Stands in for the platform's video format of a signal; its parent is the signal's VideoData.
package com.briberia.monako.data;

import com.briberia.monako.data.types.VideoFormats;

public interface VideoFormat extends Data {
  /** The name of the format now received, e.g. "1080i59.94". */
  String getCurrentFormatName();

  VideoFormats getCurrentFormat();

  /** The hard slot id of the card that receives the signal. */
  int getHardSlotId();
}
