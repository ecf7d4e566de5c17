// Stands in for the platform's description of an alarm: its URI.
package com.briberia.icontrol.gsm.common;

import java.net.URI;

public interface AlarmDescriptor {
  URI getURI();
}
