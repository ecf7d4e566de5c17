/*
 * Keeps the panel agent's counters in atomic integers and the last login reply in a volatile
 * field, so handler threads can update them while JMX reads them without locks. The session and
 * TCP handler counts rise and fall through paired methods. The two query counts only rise.
 */
package com.briberia.adapters.rcpagent;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the counters of the panel agent for JMX.
 */
public class RcpManagement implements RcpManagementMBean {

	private final AtomicInteger sessions = new AtomicInteger();
	private final AtomicInteger tcpHandlers = new AtomicInteger();
	private final AtomicInteger roomsQueries = new AtomicInteger();
	private final AtomicInteger positionsQueries = new AtomicInteger();
	/**
	 * Null until the first login reply is set; volatile, so a JMX read sees the latest reply
	 * written by any handler thread.
	 */
	private volatile String lastLoginReply;

	/**
	 * @param agent the agent whose counters these are; it is still being built, so not used here
	 */
	public RcpManagement(RcpAgentImpl agent) {
	}

	public void incrementSessionCount() {
		sessions.incrementAndGet();
	}

	public void decrementSessionCount() {
		sessions.decrementAndGet();
	}

	public void incrementQueryRoomsCount() {
		roomsQueries.incrementAndGet();
	}

	public void incrementQueryPositionsCount() {
		positionsQueries.incrementAndGet();
	}

	public void setLastLoginReply(String reply) {
		lastLoginReply = reply;
	}

	public void incrementTcpHandlerCount() {
		tcpHandlers.incrementAndGet();
	}

	public void decrementTcpHandlerCount() {
		tcpHandlers.decrementAndGet();
	}

	public int getSessionCount() {
		return sessions.get();
	}

	public int getTcpHandlerCount() {
		return tcpHandlers.get();
	}

	public int getQueryRoomsCount() {
		return roomsQueries.get();
	}

	public int getQueryPositionsCount() {
		return positionsQueries.get();
	}

	public String getLastLoginReply() {
		return lastLoginReply;
	}
}
