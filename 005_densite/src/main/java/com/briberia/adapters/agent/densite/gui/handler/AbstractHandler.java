package com.briberia.adapters.agent.densite.gui.handler;

import com.briberia.adapters.agent.densite.ServiceDefinitions;
import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.gui.DensiteScroller;
import com.briberia.adapters.agent.densite.gui.MenuManager;
import com.briberia.adapters.agent.densite.gui.parser.AbstractEntry;
import com.briberia.adapters.agent.densite.gui.parser.MenuEntry;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.adapters.agent.densite.service.MainDensiteThread;
import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.dsi.spi.DSIManager;
import com.briberia.monako.dsi.spi.DataServiceInterface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractHandler implements MenuHandler
{
	private final static Log log = LogFactory.getLog(AbstractHandler.class);

	protected final static String UNAVAILABLE = "unavailable";
	protected final static Charset charset = Charset.forName("ISO-8859-1");

	public static final byte LINE1 = (byte) 0;
	/**
	 * Position byte stored in params[0]; IPAddressChoser adds a column to LINE2 to place its
	 * cursor on the second row.
	 */
	public static final byte LINE2 = (byte) 64;
	
	/**
	 * Shared buffer holding a position byte, 16 text bytes and a trailing zero. Every format call
	 * overwrites it, so it must be sent before the next format.
	 */
	protected byte[] params=new byte[18];

	protected ByteBuffer b;

	protected AbstractEntry entry;
	protected DensiteSession session;
	protected boolean active;
	
	protected DataServiceInterface	dsi;

	public AbstractHandler(AbstractEntry entry)
	{
		this.entry=entry;
		dsi = DSIManager.getDSIFactory().getDataService();
	}
	
	protected final URINode buildDataUri(String uriString)
	{
		return URITreeNode.create(uriString);
	}

	public abstract String getTag();

	public abstract String getValue();

	public void handle(DensiteSession session, DensiteOpcode opcode)
	{
		this.session=session;

		String line1;
		MenuEntry upMenuEntry = MenuManager.getInstance().getUpMenu();
		if (upMenuEntry != null ) {
			line1 = upMenuEntry.getEntries().get(upMenuEntry.getSelectedIndex()).getLabel();
		} else {
			String cardLabel = MenuManager.getInstance().getCardLabel();
			if ( cardLabel == null) {
				line1 = ServiceDefinitions.getCardName() + " " + "SLOT " + MainDensiteThread.getOurDensiteCardId().getValue();
			} else {
				line1 = ServiceDefinitions.getCardName() + " " + cardLabel;
			}
		}
		String line2 = entry.getLabel();
		try {
			// Clearing the screen and hiding the cursor first removes what the previous handler
			// left, such as an editing cursor.
			session.sendMsg(0, DensiteOpcode.DISPLAY_CLR.getValue(), null);
			session.sendMsg(0, DensiteOpcode.DISPLAY_HIDE_CUR.getValue(), null);

			// first removes any previous scrolling
			DensiteScroller.getInstance().scrollRemove(session);
			
			int len;
			if ((len=format(line1, LINE1))>0) session.sendMsg(255, DensiteOpcode.DISPLAY_WRITE
					.getValue(), params,
					len);
			String value = getValue();
			if (value != null) line2 = value;
			if (line2.length()>16) DensiteScroller.getInstance().scrollAdd(session, line2, LINE2);
			else 
			{
				len=format(line2, LINE2);
				session.sendMsg(255, DensiteOpcode.DISPLAY_WRITE
					.getValue(), params, len);
			}
		} catch (IOException e)
		{
			log.error("Failed to update the display", e);
		}
	}

	/**
	 * Example: "ABC" on LINE1 gives [0, 'A', 'B', 'C', 13 spaces, 0]. Encoded bytes past the 16th
	 * are dropped. A blank label leaves params untouched and gives 0, so nothing is sent.
	 */
	protected int format(String label, byte line)
	{
		int len = 0;
		if (!StringUtils.isBlank(label))
		{
			b = charset.encode(label);
			this.params[0] = line;
			len = Math.min(this.params.length - 2, b.capacity());
			System.arraycopy(b.array(), 0, this.params, 1, len);
			int pads = this.params.length - 2 - len;
			while (pads > 0)
			{
				this.params[this.params.length - 1 - pads--] = ' ';
			}
			len += 2;
			this.params[this.params.length - 1] = 0;
		}
		// Non-blank text always returns 18, the whole buffer, so each write carries the position
		// byte, all padded slots and the zero; len only separates blank from non-blank.
		return len > 0 ? this.params.length : 0;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
		// Stops any scrolling this handler started; before the first handle call there is no
		// session.
		if (!active && session!=null) DensiteScroller.getInstance().scrollRemove(session);
	}

	public void display(String string, byte line) {
		int len = format(string, line);
		try {
			session.sendMsg(255, DensiteOpcode.DISPLAY_WRITE.getValue(), params, len);
		} catch (IOException e) {
			log.error("Failed to write to the display", e);
		}
	}
	
}
