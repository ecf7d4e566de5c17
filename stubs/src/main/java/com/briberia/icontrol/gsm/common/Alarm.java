// Stands in for the platform's alarm of the status manager (smallest form; its owner gives the members).
package com.briberia.icontrol.gsm.common;

public interface Alarm extends java.io.Serializable {
}
