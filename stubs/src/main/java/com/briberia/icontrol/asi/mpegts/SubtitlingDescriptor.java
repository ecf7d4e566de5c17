// Stands in for the platform's DVB subtitling descriptor (tag 0x59): 8-byte entries of language (3), subtitling type (1), composition page id (2), ancillary page id (2).
package com.briberia.icontrol.asi.mpegts;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SubtitlingDescriptor extends Descriptor {
  /** One subtitling service of the descriptor. */
  public static class Subtitling {
    private final String languageCode;
    private final int pageId;
    private final int ancillaryPageId;

    Subtitling(String languageCode, int pageId, int ancillaryPageId) {
      this.languageCode = languageCode;
      this.pageId = pageId;
      this.ancillaryPageId = ancillaryPageId;
    }

    public String getLanguageCode() {
      return languageCode;
    }

    public int getPageId() {
      return pageId;
    }

    public int getAncillaryPageId() {
      return ancillaryPageId;
    }
  }

  private final List<Subtitling> subtitlings = new ArrayList<Subtitling>();

  public SubtitlingDescriptor(short tag, byte[] data) {
    super(tag, data);
    BitStreamReader reader = new BitStreamReader(data);
    for (int i = 0; i + 8 <= data.length; i += 8) {
      String language = new String(reader.readBytes(3), StandardCharsets.ISO_8859_1);
      reader.readBits(8);
      subtitlings.add(new Subtitling(language, reader.readBits(16), reader.readBits(16)));
    }
  }

  public List<Subtitling> getSubtitlings() {
    return subtitlings;
  }

  /** The composition page of the first entry; -1 without entries. */
  public int getFirstPageId() {
    return subtitlings.isEmpty() ? -1 : subtitlings.get(0).getPageId();
  }

  /** The ancillary page of the first entry; -1 without entries. */
  public int getFirstAncillaryPageId() {
    return subtitlings.isEmpty() ? -1 : subtitlings.get(0).getAncillaryPageId();
  }
}
