// Stands in for the platform's naming of virtual alarms: the alarm of the virtual alarm bean <uuid> is "virtualAlarm:<uuid>".
package com.briberia.adapter.gsmservice.core;

import java.net.URI;

import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.BeanURIEncoder;
import com.briberia.monako.data.bean.BeanURIEncoderException;
import com.briberia.monako.data.bean.BeanURIEncoderManager;

public final class KxVirtualAlarmURIMapping {
  static final String PREFIX = "virtualAlarm:";
  private static final KxVirtualAlarmURIMapping INSTANCE = new KxVirtualAlarmURIMapping();

  private final BeanURIEncoder encoder = BeanURIEncoderManager.getURIEncoder();

  public static KxVirtualAlarmURIMapping getInstance() {
    return INSTANCE;
  }

  /** The alarm URI of a virtual alarm bean URI, or null when the URI names no virtual alarm bean. */
  public String getMapping(URI beanUri) {
    return encoder.getBeanClass(beanUri) == BeanClassEnum.VIRTUAL_ALARM ? PREFIX + encoder.getBeanUUID(beanUri) : null;
  }

  /** The bean URI of a virtual alarm URI, or null when it is none. */
  public String getReverseMapping(URI alarmUri) throws BeanURIEncoderException {
    String text = alarmUri.toString();
    return text.startsWith(PREFIX)
        ? encoder.getBeanURI(BeanClassEnum.VIRTUAL_ALARM, text.substring(PREFIX.length())).toString() : null;
  }
}
