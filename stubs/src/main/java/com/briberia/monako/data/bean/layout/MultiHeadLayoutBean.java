// Stands in for the platform's MultiHeadLayoutBean (smallest form; its owner gives the properties).
package com.briberia.monako.data.bean.layout;

import com.briberia.monako.data.bean.Bean;

public class MultiHeadLayoutBean extends Bean {
  private static final long serialVersionUID = 1L;
}
