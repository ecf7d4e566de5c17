package com.briberia.adapters.agent.calibration.queue;

import java.util.Comparator;

/**
 * This comparator is used to compare ParamQueueItems by their keys.
 */
public class ControlQueueItemComparator implements Comparator
{
	// ---------- Comparator interface
	public int compare(Object o1, Object o2)
	{
		// Orders by natural String order of the keys; a non-ParamQueueItem argument throws
		// ClassCastException.
		return ((ParamQueueItem) o1).getKey().compareTo(((ParamQueueItem) o2).getKey());
    }
}
