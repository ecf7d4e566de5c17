// Stands in for the platform's video format of a signal.
package com.briberia.monako.data;

public interface VideoFormat extends Data {
  /** The name of the format now received, e.g. "1080i59.94". */
  String getCurrentFormatName();
}
