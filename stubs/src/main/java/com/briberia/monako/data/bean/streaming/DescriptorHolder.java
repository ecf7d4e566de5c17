// Stands in for the platform's bean that holds MPEG descriptors.
package com.briberia.monako.data.bean.streaming;

import java.util.List;

public interface DescriptorHolder {
  List<DescriptorBean> getDescriptors();
}
