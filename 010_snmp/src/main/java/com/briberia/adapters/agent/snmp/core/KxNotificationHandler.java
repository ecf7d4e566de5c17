package com.briberia.adapters.agent.snmp.core;

import com.briberia.adapters.agent.snmp.oidmapper.OidToMonakoMapping;

/**
 * Handler of a trap object that answers for the mapping that raised the trap, set by
 * {@link #setSource(OidToMonakoMapping)} just before the value is asked on the same thread.
 */
public interface KxNotificationHandler extends KxOidRequestHandler {

    void setSource(OidToMonakoMapping source);
}
