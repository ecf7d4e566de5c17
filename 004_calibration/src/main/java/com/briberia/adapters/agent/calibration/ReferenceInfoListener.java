/*
 * Forwards an integer reference value, received as a primitive data property, to each registered
 * router slot. It writes the value into a SetDeviceRegister pcode and executes it through the
 * command processor. addRouter builds one pcode per slot and sends it at once, while handle stores
 * each new value and resends every stored pcode. Before the first handle call there is no value,
 * so sendPcode only logs a warning and that router waits for the next update.
 */
package com.briberia.adapters.agent.calibration;

import com.briberia.monako.command.PCode;
import com.briberia.monako.command.dictionary.SetDeviceRegister;
import com.briberia.monako.command.spi.CommandExecutorException;
import com.briberia.monako.command.spi.CommandProcessor;
import com.briberia.monako.command.spi.CommandProcessorFactory;
import com.briberia.monako.command.spi.PCodeFactory;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataListener;
import com.briberia.monako.data.PrimitiveProperty;
import com.briberia.monako.data.Slot;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Listener which waits for an incoming RCC reference info.
 * As soon as the info arrives, a pcode will be sent to all routers in the frame.
 */
public class ReferenceInfoListener implements DataListener
{
	// ---------- Private data
	private static final Log log = LogFactory.getLog(ReferenceInfoListener.class);

	/**
	 * Keyed by slot; each pcode is created once in addRouter and its value is overwritten on every
	 * send.
	 */
	private Map<Slot, PCode> routers = new HashMap<Slot, PCode>();
	private CommandProcessor commandProcessor;
	private volatile int referenceInfo;
	private volatile boolean referenceValid = false;

	public ReferenceInfoListener()
	{
		super();
		this.commandProcessor = CommandProcessorFactory.getCommandProcessor();
	}

	// ---------- DataListener implementation
	public synchronized void handle(final Data theData, final Object theArgument)
	{
		PrimitiveProperty prop = (PrimitiveProperty) theData;
		// Assumes the incoming data is a PrimitiveProperty; its value is taken through intValue.
		this.referenceInfo = (prop.getValue()).intValue();
		// The logged validity is the state before this update, so the first arrival logs false.
		log.info("new frame reference format. valid: " + this.referenceValid + " Value: 0x"
				+ Integer.toHexString(this.referenceInfo));
		this.referenceValid = true;
		// all routers need to be updated
		for (Object element: this.routers.values())
		{
			final SetDeviceRegister pcode = (SetDeviceRegister) element;
			sendPcode(pcode);
		}
	}

	public void handleDataLoss(final Data data)
	{
		// don't care
	}

	// ---------- Private implementation
	private synchronized void sendPcode(final SetDeviceRegister pcode)
	{
		// Routers added before any reference arrived end here; handle sends to them later.
		if (!this.referenceValid)
		{
			log.warn("reference is invalid");
			return;
		}
		pcode.setValue(this.referenceInfo);
		try
		{
			if (log.isInfoEnabled())
			{
				log.info("sending reference info pcode to router. SlotId: "
						+ pcode.getDestinationSlotId() + " Value: 0x"
						+ Integer.toHexString(this.referenceInfo));
			}
			this.commandProcessor.execute(pcode);
		}
		catch (CommandExecutorException e)
		{
			if (log.isWarnEnabled())
			{
				log.warn("cannot send reference info pcode to router", e);
			}
		}
	}

	public void removeRouter(final Slot slot)
	{
		this.routers.remove(slot);
	}

	public void addRouter(final Slot slot)
	{
		// Adding a slot that is already registered does nothing, so its pcode is not resent.
		Object s = this.routers.get(slot);
		if (s == null)
		{
			final SetDeviceRegister pcode = (SetDeviceRegister) PCodeFactory.getInstance()
					.newPCode(SetDeviceRegister.class);
			pcode.setDeviceId((short) 1);
			pcode.setRegisterId((short) 2);
			pcode.setDestinationSlotId(slot.getHardSlotId().byteValue());
			this.routers.put(slot, pcode);
			sendPcode(pcode);
		}
	}
}
