package com.briberia.adapters.rcpagent;

/**
 * A panel session: where its pointer is and on which head.
 */
public interface SessionMBean {

	int getXposition();

	int getYposition();

	Integer getCurrentHeadId();

	int getCurrentSlotNumber();

	int getCurrentHeadNumber();
}
