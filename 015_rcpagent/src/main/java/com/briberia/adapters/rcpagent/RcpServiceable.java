package com.briberia.adapters.rcpagent;

import com.briberia.commons.lang.ServiceException;

import java.util.Map;

/**
 * The panel agent as its servers see it: its life cycle and the counters they keep.
 */
public interface RcpServiceable {

	void start(String[] args) throws ServiceException;

	void init(Map params) throws ServiceException;

	void stop();

	void reload(String[] args) throws ServiceException;

	void incrementSessionCount();

	void decrementSessionCount();

	void incrementQueryRoomsCount();

	void incrementQueryPositionsCount();

	void setLastLoginReply(String reply);

	void incrementTcpHandlerCount();

	void decrementTcpHandlerCount();
}
