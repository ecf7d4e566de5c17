// Stands in for the platform's service library: the description of a service parameter.
package com.briberia.icontrol.service;

import java.io.Serializable;

public interface ParameterInfo extends Serializable {
}
