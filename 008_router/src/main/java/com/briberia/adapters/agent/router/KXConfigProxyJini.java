package com.briberia.adapters.agent.router;

import java.io.Serializable;

/**
 * The type the configurator looks the router manager's proxy up by in the Jini lookup service.
 */
public interface KXConfigProxyJini extends Serializable {
}
