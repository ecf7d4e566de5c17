/*
 * Executes queued pcodes in list order through a command processor. For each pcode addressed to a
 * slot, it also schedules a SaveCardConfig for that slot through a per-slot DebouncingTimer. Each
 * slot's timer is created on first use and kept in a map across batches, and every executed slot
 * pcode calls delayExecution on it. The timer's task sends the save pcode for head 0 and, for
 * slots in the head ranges, also for head 1.
 */
package com.briberia.adapters.agent.calibration.queue;

import com.briberia.commons.timer.DebouncingTimer;
import com.briberia.commons.util.queue.TickQueueDataSink;
import com.briberia.monako.command.PCode;
import com.briberia.monako.command.dictionary.SaveCardConfig;
import com.briberia.monako.command.dictionary.SlotPCode;
import com.briberia.monako.command.spi.CommandExecutorException;
import com.briberia.monako.command.spi.CommandProcessor;
import com.briberia.monako.command.spi.PCodeFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommandProcessorDataSink implements TickQueueDataSink
{
	// ---------- Private static attributes
	private static final Log log = LogFactory.getLog(CommandProcessorDataSink.class);

	// ---------- Private attributes

	private CommandProcessor commandProcessor;
	/**
	 * Passed unchanged to every DebouncingTimer this sink creates.
	 */
	private int saveCardConfigDelay;
	/**
	 * Maps the decimal string of a hard slot id to that slot's DebouncingTimer; for example, byte
	 * 12 becomes "12".
	 */
	private Map timers = new HashMap();

	// ---------- Public implementation
	public CommandProcessorDataSink(CommandProcessor commandProcessor, int saveCardConfigDelay)
	{
		this.commandProcessor = commandProcessor;
		this.saveCardConfigDelay = saveCardConfigDelay;
	}

	public void unqueue(List items)
	{
		for (Iterator itemsIterator = items.iterator(); itemsIterator.hasNext();)
		{
			final PCode pcode = (PCode) itemsIterator.next();
			if (log.isDebugEnabled())
			{
				log.debug("Executing pcode " + pcode.getKey());
			}
			try
			{
				// If execution throws, the catch below skips the timer step, so a failed pcode
				// schedules no save; later items in the list still run.
				commandProcessor.execute(pcode);

				if (pcode instanceof SlotPCode)
				{
					byte hardSlotID = ((SlotPCode)(pcode)).getDestinationSlotId();
					String slot = "" + hardSlotID;
					DebouncingTimer timer = (DebouncingTimer) timers.get(slot);
					if (timer == null)
					{
						timer = new DebouncingTimer(new SaveCardConfigTask(hardSlotID), saveCardConfigDelay);
						timers.put(slot, timer);
					}
					timer.delayExecution();
				}
			}
			catch (CommandExecutorException e)
			{
				this.log.error("Error executing PCode '" + pcode + "'", e);
			}
		}
	}


	// ---------- Nested

	/**
	 * Sends SaveCardConfig pcodes to a slot (and to the second head, if the
	 * slot holds one) when the debouncing timer fires.
	 */
	private class SaveCardConfigTask extends TimerTask
	{

		private SaveCardConfig saveCardConfig;
		private SaveCardConfig saveCardConfig2ndHead = null;

		private SaveCardConfigTask(byte hardSlotID)
		{
			// The save pcodes are built once per slot and reused each time the task runs.
			saveCardConfig = (SaveCardConfig)PCodeFactory.getInstance().newPCode(SaveCardConfig.class);
			saveCardConfig.setDestinationSlotId(hardSlotID);
			saveCardConfig.setHead_no((byte)0);
			if (isHead(hardSlotID))
			{
				saveCardConfig2ndHead = (SaveCardConfig)PCodeFactory.getInstance().newPCode(SaveCardConfig.class);
				saveCardConfig2ndHead.setDestinationSlotId(hardSlotID);
				saveCardConfig2ndHead.setHead_no((byte)1);
			}
		}

		public void run()
		{
			try
			{
				commandProcessor.execute(saveCardConfig);
				if (saveCardConfig2ndHead != null)
				{
					commandProcessor.execute(saveCardConfig2ndHead);
				}
			}
			catch (CommandExecutorException e)
			{
				log.error("Error executing SaveCardConfig.", e);
			}
		}

		/**
		 * True for slot ids 10 to 13 and 26 to 28 inclusive. For example, slot 11 gets saves for
		 * heads 0 and 1, while slot 14 gets one for head 0 only.
		 */
		private boolean isHead(byte destinationSlotId)
		{
			return
			(
				(destinationSlotId >= 10 && destinationSlotId <= 13) ||
				(destinationSlotId >= 26 && destinationSlotId <= 28)
			);
		}
	}

}
