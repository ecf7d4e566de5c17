package com.briberia.adapters.rcpagent;

/**
 * The counters of the panel agent.
 */
public interface RcpManagementMBean {

	String MBEAN_NAME = "com.briberia.adapters.rcpagent:type=RcpManagement";

	/**
	 * Panel sessions logged in now.
	 */
	int getSessionCount();

	/**
	 * TCP connections being served now.
	 */
	int getTcpHandlerCount();

	int getQueryRoomsCount();

	int getQueryPositionsCount();

	/**
	 * The reply to the last login, e.g. "OK user@SYSTEM\room".
	 */
	String getLastLoginReply();
}
