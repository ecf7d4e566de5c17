/*
 * Edits an IPv4 address, kept in a flash property named by the entry tag, one decimal digit at a
 * time on the LCD. The four octets live in ip, and charIndex, from 0 to 11, selects a digit that
 * three parallel tables turn into a screen column, a place value and an octet index. Select moves
 * right and, past the last digit, writes a changed address and asks for a reboot. Esc moves left
 * and, before the first digit, leaves without storing.
 */
package com.briberia.adapters.agent.densite.gui.handler;

import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.gui.Focus;
import com.briberia.adapters.agent.densite.gui.MenuManager;
import com.briberia.adapters.agent.densite.gui.parser.AbstractEntry;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.adapters.vroom.config.ConfigurationFacade;
import com.briberia.executive.service.util.FlashEnvUtil;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IPAddressChoser extends AbstractFocusHandler implements MenuHandler, Focus
{
	private final static Log log = LogFactory.getLog(IPAddressChoser.class);

	private int[] ip = new int[] { 0, 0, 0, 0 };

	/**
	 * Screen columns of the twelve digits in 'ddd.ddd.ddd.ddd'; columns 3, 7 and 11 hold the dots
	 * and are skipped.
	 */
	private int[] cursorIndexTable = new int[] { 0, 1, 2, 4, 5, 6, 8, 9, 10, 12, 13, 14 };

	private int[] incrementTable = new int[] { 100, 10, 1, 100, 10, 1, 100, 10, 1, 100,
			10, 1 };

	/**
	 * Octet touched by each digit position. Example: charIndex 4 is column 5, place value 10 and
	 * octet 1; with ip[1] at 250, plus 1 would give 260, so it stays 250.
	 */
	private int[] digitIdTable = new int[] { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3 };

	private int charIndex = 0;

	protected String initialValue;

	private final static String TAG = "IPAddressChoser";

	private final static int MAX_CHAR_POSITION = 11; // twelve digits

	public IPAddressChoser(AbstractEntry entry)
	{
		super(entry);
	}

	public void handle(DensiteSession session, DensiteOpcode opcode)
	{
		// Only the first call after deactivation loads the stored address and takes focus; later
		// calls during editing just redraw.
		if (!isActive())
		{
			this.session = session;
			try
			{
				initialValue = retreiveValue();
			} catch (Exception e)
			{
				initialValue = getDefaultValue();
			}
			setValue(initialValue);
			MenuManager.getInstance().setFocus(this);
		}

		try
		{
			session.sendMsg(0, DensiteOpcode.DISPLAY_CLR
					.getValue(), null);

			int len;
			if ((len = format(entry.getLabel(), LINE1)) > 0)
				session.sendMsg(255, DensiteOpcode.DISPLAY_WRITE
						.getValue(), params, len);
			
			if ((len = format(getValue(), LINE2)) > 0)
				session.sendMsg(255, DensiteOpcode.DISPLAY_WRITE
					.getValue(), params, len);

			// After the two writes, params is reused for a one-byte cursor position: the digit's
			// column offset from the second row's base.
			params[0] = (byte) (cursorIndexTable[charIndex] + LINE2);
			session.sendMsg(0, DensiteOpcode.DISPLAY_SHOW_CUR
					.getValue(), params, 1);
		}
		catch (IOException e)
		{
			log.error("cannot redraw display for tag " + entry.getTag(), e);
		}
	}

	public String getValue()
	{
		StringBuffer sb = new StringBuffer();
		int i=0;
		sb.append(getDigits(ip[i++]));
		sb.append('.');
		sb.append(getDigits(ip[i++]));
		sb.append('.');
		sb.append(getDigits(ip[i++]));
		sb.append('.');
		sb.append(getDigits(ip[i++]));
		return sb.toString();

	}

	private void setValue(String string)
	{
		try
		{
			InetAddress addr = Inet4Address.getByName(string);
			byte [] addrA = addr.getAddress();
			for (int i=0; i<ip.length; i++)
			{
				int v = addrA[i];
				// getAddress bytes are signed, so for example -64 becomes 192.
				if (v<0) v+=256;
				ip[i]=v;
			}
		} catch (UnknownHostException e)
		{
			for (int i=0; i<ip.length; i++)
			{
				ip[i]=0;
			}
		}
	}

	private String getDigits(int b)
	{
		if (b<0) b+=256;
		if (b<10) return "00"+b;
		if (b<100) return "0"+b;
		if (b<256) return ""+b;
		return "255";
	}

	public void eventEsc()
	{
		charIndex--;
		if (charIndex < 0)
		{
			charIndex = 0;
			exitEsc();
			return;
		}

	}

	public void eventSelect()
	{
		charIndex++;
		if (charIndex > MAX_CHAR_POSITION)
		{
			charIndex = 0;

			// last digit passed: store the value and leave
			storeValue(getValue());
			exitEsc();
			return;
		}
	}

	public void eventPlus(int inc)
	{
		int initial=ip[digitIdTable[charIndex]];
		int newV=initial + inc * incrementTable[charIndex];
		// A result above 255 is rejected by keeping the old octet, not by clamping.
		if (newV > 255) newV=initial;
		ip[digitIdTable[charIndex]] = newV;
	}

	public void eventMinus(int inc)
	{
		int initial=ip[digitIdTable[charIndex]];
		int newV=initial - inc * incrementTable[charIndex];
		if (newV < 0) newV=initial;
		ip[digitIdTable[charIndex]] = newV;
	}

	public String getTag()
	{
		return null;
	}

	public void setActive(boolean active)
	{
		// Deactivation hides the editing cursor and ignores a send failure; the base setActive is
		// not called, so no scroll removal happens here.
		if (this.active && !active)
		{
			try
			{
				if (session != null)
					session.sendMsg(0, DensiteOpcode.DISPLAY_HIDE_CUR.getValue(), null);
			} catch (IOException e)
			{
			}
		}
		else if (active && !this.active)
		{
			// Activation repeats the first-call setup of handle: it loads the stored value, falls
			// back to zeros and takes focus.
			try
			{
				initialValue = retreiveValue();
			} catch (Exception e)
			{
				initialValue = getDefaultValue();
			}
			setValue(initialValue);
			MenuManager.getInstance().setFocus(this);
		}
		this.active = active;
	}

	private void storeValue(String value)
	{
		try
		{
			InetAddress addr = Inet4Address.getByName(value);
			value=addr.getHostAddress();
			if (!value.equals(initialValue)) {
				// do not allow to change the address to 0.0.0.0
				if (!StringUtils.equals(value, "0.0.0.0")) { 
					if (log.isDebugEnabled()) 
						log.debug("changing IP value from [" + initialValue + "] to [" + value + ']');
					FlashEnvUtil.setFlashProperty(entry.getTag(), value);
					MenuManager.getInstance().setNeedReboot(true);
				} else {
					log.warn("storeValue - A request has been made to change '" + entry.getTag() + "' to " + value + ". This is not permitted, so we skip it.");
				}
			}
		} catch (Exception e)
		{
			log.error("cannot store value " + value + " for tag " + entry.getTag(), e);
		}

	}
	
	private String getDefaultValue() {
		return "000.000.000.000";
	}

	private String retreiveValue()
	{
		try
		{
			return FlashEnvUtil.getFlashProperty(entry.getTag(), getDefaultValue());
		} catch (Exception e)
		{
			log.warn("cannot get value for Tag " + entry.getTag(), e);
			return getDefaultValue();
		}
	}

	public ConfigurationFacade getConfig()
	{
		return MenuManager.getInstance().getConfig();
	}
}
