package com.briberia.adapters.agent.calibration.queue;

import com.briberia.monako.command.PCode;

/**
 *  Since each sent PCode lives for its lifetime in the queue, this class encapsulates a PCode and its addressee.
 */
public class PCodeSinkItem
{
	/**
	 * These are public fields, read directly by PCodeComparator and PCodeDatabaseDataSink. cardID
	 * becomes part of the bean uid.
	 */
	public PCode pcode;
	public String cardID;

	public PCodeSinkItem(PCode pcode, String cardID)
	{
		this.pcode = pcode;
		this.cardID = cardID;
	}
}
