// Stands in for the platform's decoder of MPEG descriptors: a SubtitlingDescriptor for tag 0x59, else a plain Descriptor.
package com.briberia.icontrol.asi.mpegts;

public class DescriptorFactory {
  private static final short SUBTITLING_TAG = 0x59;

  public Descriptor getDescriptor(short tag, byte[] payload) {
    return getDescriptor(tag, payload.length, new BitStreamReader(payload));
  }

  /** The descriptor of the tag whose payload is the next length bytes of the reader. */
  public Descriptor getDescriptor(short tag, int length, BitStreamReader reader) {
    byte[] data = reader.readBytes(length);
    return tag == SUBTITLING_TAG ? new SubtitlingDescriptor(tag, data) : new Descriptor(tag, data);
  }
}
