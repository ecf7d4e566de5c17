package com.briberia.adapters.agent.calibration.queue;

/**
 * Since each sent param lives for its lifetime in the queue, this class encapsulates a param with its addressee (uid).
 */
public class ParamQueueItem
{
	/**
	 * Exposed as getKey. It orders queue items and is also the CalibrationBean UUID. All fields
	 * are set once and never changed.
	 */
	private String uid;
	private double value;
	private String unit;

	public ParamQueueItem(String key, double value, String unit)
	{
		this.uid = key;
		this.value = value;
		this.unit = unit;
	}

	public String getKey()
	{
		return uid;
	}

	public double getValue()
	{
		return value;
	}

	public String getUnit()
	{
		return unit;
	}
}
