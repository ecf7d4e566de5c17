// Stands in for the platform's GSM: a router as the GSM knows it.
package com.briberia.icontrol.gsm.common;

public interface RouterInterface {
}
