// Stands in for the platform's thumbnail bean: the image of a layout (path "/" + the layout's UUID), in Base64.
package com.briberia.monako.data.bean.layout;

import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.BinaryHolder;

public class HeadThumbnailBean extends Bean {
  private static final long serialVersionUID = 1L;

  private BinaryHolder image;

  public BinaryHolder getImage() {
    return image;
  }

  public void setImage(BinaryHolder image) {
    this.image = image;
  }
}
