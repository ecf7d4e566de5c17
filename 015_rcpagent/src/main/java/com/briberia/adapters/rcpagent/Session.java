/*
 * Connects one remote-control client to the heads of a room, turning RCP mouse, auxiliary-keyboard
 * and key packets into mouse, key and character events sent through vroom. A virtual mouse
 * position moves across the combined area of all the room's heads, and each move is passed to
 * whichever head contains it. init must run first: it builds the user context, timer UI, aux key
 * processor and room data, then registers a listener that re-runs resetRoomInfo whenever head
 * connections change. initialisePreLogin starts the UDP thread and initialisePostLogin starts key
 * handling, while finalise tears both down and saves the mouse position. headsInfo is filled by
 * background threads, and a head cannot receive mouse events until its bounds arrive there.
 */
package com.briberia.adapters.rcpagent;

import com.briberia.adapter.vroom.proxy.HeadInfo;
import com.briberia.adapter.vroom.proxy.mbeans.HeadProxyMBean;
import com.briberia.adapter.vroom.server.Vroom;
import com.briberia.adapter.vroom.server.connection.HeadConnection;
import com.briberia.adapter.vroom.server.connection.HeadConnectionListener;
import com.briberia.adapters.rcpagent.keyboard.AuxKeyProcessor;
import com.briberia.adapters.rcpagent.keyboard.EmitChar;
import com.briberia.adapters.rcpagent.keyboard.LedUpdater;
import com.briberia.adapters.rcpagent.packets.RcpPacket;
import com.briberia.adapters.rcpagent.packets.RcpPacketTcp;
import com.briberia.adapters.rcpagent.packets.SetLedPacket;
import com.briberia.adapters.rcpagent.timer.RcpTimerUI;
import com.briberia.adapters.rcpagent.usercontext.RcpUserRoomContext;
import com.briberia.adapters.rcpagent.usercontext.RcpUserRoomContextImpl;
import com.briberia.adapters.security.UserRoomContext;
import com.briberia.commons.generic.RealCoordinates;
import com.briberia.commons.keyboard.KLCLoader;
import com.briberia.commons.observer.Observer;
import com.briberia.commons.observer.Subject;
import com.briberia.monako.data.Room;
import com.briberia.monako.data.bean.head.HeadBean;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Session extends AbstractSession implements EmitChar, SessionMBean, LedUpdater, Observer
{
	private static final Log log = LogFactory.getLog(Session.class);

	/**
	 * Default passed to CursorAutohideTimer when the system property is absent or not an integer.
	 */
	private static final int CURSOR_TIMEOUT = 5000;

	/**
	 * Sent as the mouse position to hide the cursor on a head; getHidePoint returns it for every
	 * head.
	 */
	private static final Point HIDE_POINT = new Point(-1, -1);
	private KeyEventsProcessor keyEventProcessor;
	private RcpUserRoomContext context;
	private HeadBean currentHead;
	private List<HeadBean> heads;
	/**
	 * Synchronized because the per-head threads started in resetRoomInfo write it while packet
	 * handling reads it through getHeadBound.
	 */
	private Map<String, HeadInfo> headsInfo = Collections.synchronizedMap(new HashMap<String, HeadInfo>());
	/**
	 * Position in room coordinates, kept between minCoordinates and maxCoordinates by
	 * processMouseEvent.
	 */
	private RealCoordinates mousePosition;
	private RealCoordinates maxCoordinates;
	private RealCoordinates minCoordinates;
	private AuxKeyProcessor auxKeyProcessor;
	private UdpSessionThread udpSessionThread;

	/**
	 * Hash of the user uid, passed with mouse and popup events and to the key events processor.
	 */
	private int userHash;
	/**
	 * Last head that accepted a mouse event; when another head accepts one, the cursor is first
	 * hidden here.
	 */
	private HeadBean previousHead = null;
	/**
	 * Last head that got an event with buttons pressed; a click on a different head hides this
	 * head's popup first.
	 */
	private HeadBean lastClickedHead = null;
	
	/**
	 * One packet holds both LED states, so sending it after either setter also resends the other
	 * state.
	 */
	private SetLedPacket setLedPacket;
	private CursorAutohideTimer cursorAutohideTimer;
	private Room room;
	
	private RcpTimerUI timerUI;
	private String timerURI;

	public void init(com.briberia.adapter.vroom.server.Vroom vroom, String roomName, Socket socket, UserRoomContext uc,
			RcpWriter rcpWriter, DatagramSocket udpRxSocket) 
	{
		// The base class sets vroom, roomName, socket, uc and rcpWriter, which the rest of init
		// and resetRoomInfo use.
		super.init(vroom, roomName, socket, uc, rcpWriter, udpRxSocket);
		this.context = new RcpUserRoomContextImpl(uc);

		timerUI = new RcpTimerUI();
		timerURI = uc.lookupPreference("timer");
		timerUI.setTimerURI(timerURI);
		
		uc.attach(this);
		
		this.userHash = context.getUserUid().hashCode();
		this.setLedPacket = new SetLedPacket();		
		int timeout;
		try
		{
			timeout = Integer.parseInt(System.getProperty("com.briberia.adapters.rcpagent.cursortimeout", "" + CURSOR_TIMEOUT));
		}
		catch (Exception e)
		{
			timeout = CURSOR_TIMEOUT;
		}
		this.cursorAutohideTimer = new CursorAutohideTimer(this, timeout);
		// Key mapping comes from the user's keyboard-mapping preference, loaded by KLCLoader; this
		// session handles the emitted characters and the LED updates.
		this.auxKeyProcessor = new AuxKeyProcessor(this, new KLCLoader().load(context.getKeyboardMapping()), this);

		resetRoomInfo();
		// When the room is gone or has no heads, resetRoomInfo has already called stop() here, so
		// the mouse position and the head listener are left unset.
		if (this.room == null)
		{
			return;
		}
		
		// A position saved by finalise is reused; otherwise the mouse starts at the centre of the
		// room bounds, e.g. min (0,0) and max (3839,1079) give (1919,539), or (1869,489) when the
		// head count is even.
		this.mousePosition = context.getLastMousePosition();
		if (this.mousePosition == null)
		{
			this.mousePosition = new RealCoordinates(
					this.minCoordinates.getX() + (this.maxCoordinates.getX() - this.minCoordinates.getX()) / 2,
					this.minCoordinates.getY() + (this.maxCoordinates.getY() - this.minCoordinates.getY()) / 2);

			if ((this.heads.size() % 2) == 0)
			{
				this.mousePosition.setX(this.mousePosition.getX() - 50);
				this.mousePosition.setY(this.mousePosition.getY() - 50);
			}
		}
		// Registered only once setup has succeeded, so the early return above never leaves a
		// listener behind.
		vroom.addHeadConnectionListener(headConnectionListener);
	}

	final private HeadConnectionListener headConnectionListener = new HeadConnectionListener()
	{
		@Override
		public void changed()
		{
			log.debug("Detected head connection changed.");
			resetRoomInfo();
		}
	};

	/**
	 * Reloads the room by short name, stops the session if it is gone or empty, starts fetching
	 * each head's bounds, keeps the current head where possible and recomputes the room bounds.
	 */
	public void resetRoomInfo()
	{
		room = vroom.lookupRoomByShortName(roomName);
		if (room == null)
		{
			log.warn("Rcp session closed: Room no longer valid");
			stop();
			return;
		}
		heads = room.getHeads();
		if (heads.isEmpty())
		{
			log.error("room has no head !. closing connection");
			room = null;
			stop();
			return;
		}
		for (final HeadBean head : heads)
		{
			// These threads are not joined, so this method returns before the bounds are known; a
			// failed fetch removes any older entry so a stale rectangle is not used.
			Thread t = new Thread("Get bounds for Head " + head.getHeadID())
			{
				public void run()
				{
					HeadConnection hc = vroom.getHeadConnection(head.getHeadID(), head.getFrameName());
					if (hc != null)
					{
						HeadProxyMBean proxy = hc.getHeadProxyMBean();
						if (proxy != null)
						{
							try
							{
								HeadInfo info = proxy.getHeadInfo();
								headsInfo.put(head.getId(), info);
								if (log.isDebugEnabled())
								{
									log.debug("Put HeadInfo in map: " + info);
								}
							}
							catch (Exception ex)
							{
								if (log.isDebugEnabled())
								{
									log.debug("Could not get the Head info for head " + head.getHeadID(), ex);
								}
								headsInfo.remove(head.getId());
							}
						}
					}
				}
			};
			t.start();
		}

		// Matching is by head id and frame name, not by reference, so currentHead becomes the bean
		// from the reloaded list, which the reference checks in dispatch and validateCurrentHead
		// compare against.
		if (currentHead != null)
		{
			int headId = currentHead.getHeadID();
			HeadBean match = null;
			for (HeadBean head : heads)
			{
				if (head != null 
						&& head.getHeadID() == headId
						&& currentHead.getFrameName().equals(head.getFrameName()))
				{
					match = head;
					break;
				}
			}
			currentHead = (match != null) ? match : heads.get(0);
		}
		if (currentHead == null)
		{
			currentHead = heads.get(0);
		}
		this.maxCoordinates = findMaxCoordinates();
		this.minCoordinates = findMinCoordinates();

		// Null until initialisePostLogin, so changes before login reach the key processor only
		// when it is created.
		if (keyEventProcessor != null)
		{
			keyEventProcessor.setRoom(room);
			keyEventProcessor.updatePresetState(room.getCurrentLayoutUrl(), 1);
		}
	}

	/**
	 * Sends command codes 432 to 441 for presets 1 to 10, first with a second argument of 1 going
	 * upwards, then without it going downwards.
	 */
	private void initializePresetButtons()
	{
		int presetNo;

		/* We ask for all ten, from bottom to top */
		for (presetNo = 1; presetNo <= 10; presetNo++)
		{
			rcpWriter.sendCommandCompleted((short) (432 + presetNo - 1), 1);
		}

		/* Now count back from the top to the bottom */
		for (presetNo = 10; presetNo >= 1; presetNo--)
		{
			rcpWriter.sendCommandCompleted((short) (432 + presetNo - 1));
		}
	}
	
	/**
	 * Tries the current head first, then every other head that has a connection; the first one
	 * that accepts becomes current. If none accepts, nothing is sent and currentHead stays the
	 * same.
	 */
	public void dispatch(RealCoordinates wc, int buttons)
	{
		if (currentHead == null)
		{
			return;
		}

		// Reset the timer
		cursorAutohideTimer.reset();

		if (dispatch(wc, buttons, currentHead))
		{
			return;
		}
		for (int i = 0; i < heads.size(); i++)
		{
			HeadBean head = heads.get(i);
			// Do not dispatch to itself since this is the head that failed to
			// dispatch
			if (head == currentHead)
			{
				continue;
			}
			HeadConnection c = vroom.getHeadConnection(head.getLayerHead(0));
			if (c == null)
			{
				continue;
			}
			if (dispatch(wc, buttons, head))
			{
				currentHead = head;
				return;
			}
		}
	}

	/**
	 * Gives the inclusive far corner: a head at (1920,0) sized (1920,1080) makes max (3839,1079).
	 * Heads without position or rotated dimension are skipped, and if every head is skipped the
	 * result stays at Integer.MIN_VALUE.
	 */
	private RealCoordinates findMaxCoordinates()
	{
		List<HeadBean> heads = this.room.getHeads();
		RealCoordinates max = new RealCoordinates(Integer.MIN_VALUE, Integer.MIN_VALUE);
		Iterator<HeadBean> it = heads.iterator();
		RealCoordinates hp = new RealCoordinates();
		RealCoordinates dim = new RealCoordinates();
		while (it.hasNext())
		{
			HeadBean head = it.next();
			hp = head.getPosition();
			dim = head.getRotDimension();

			if ((hp == null) || (dim == null))
			{
				continue;
			}
			if ((hp.getX() + dim.getX()) > max.getX())
			{
				max.setX(hp.getX() + dim.getX() - 1);
			}
			if ((hp.getY() + dim.getY()) > max.getY())
			{
				max.setY(hp.getY() + dim.getY() - 1);
			}
		}
		return max;
	}

	/**
	 * Smallest head position on each axis; heads without a position are skipped, and with none
	 * left the result stays at Integer.MAX_VALUE.
	 */
	private RealCoordinates findMinCoordinates()
	{
		List<HeadBean> heads = this.room.getHeads();
		RealCoordinates min = new RealCoordinates(Integer.MAX_VALUE, Integer.MAX_VALUE);
		Iterator<HeadBean> it = heads.iterator();
		RealCoordinates hp = new RealCoordinates();
		while (it.hasNext())
		{
			HeadBean head = it.next();
			hp = head.getPosition();
			if (hp == null)
			{
				continue;
			}
			if (hp.getX() < min.getX())
			{
				min.setX(hp.getX());
			}
			if (hp.getY() < min.getY())
			{
				min.setY(hp.getY());
			}
		}
		return min;
	}

	void processAuxKeyboardEvent(RcpPacket packet)
	{
		byte keyCode = packet.getValueAsByte(4);

		byte modifier = packet.getValueAsByte(2);

		// Folds the modifier bits: bits 2 and 6 become bit 3, bits 0 and 4 become bit 1, bits 1
		// and 5 become bit 0, and bits 3 and 7 are dropped; e.g. 0x42 becomes 0x09.
		modifier = (byte) ((modifier & 4) << 1 | (modifier & 1) << 1 | (modifier & 2) >> 1 | (modifier & 0x40) >> 3
				| (modifier & 0x10) >> 3 | (modifier & 0x20) >> 5);

		if (validateCurrentHead(true))
		{
			if (log.isDebugEnabled())
			{
				log.debug("processAuxKeyboardEvent KeyCode: " + Integer.toHexString(keyCode) + " modifier: "
						+ Integer.toHexString(modifier));
			}
			this.auxKeyProcessor.process((short) keyCode, modifier, this.currentHead);
		}
		else
		{
			log.info("no valid head found for processAuxKeyboardEvent");
		}
	}

	/**
	 * Falls back from the current head to the previous head, then to the first other valid head in
	 * list order. It clears currentHead when none is valid, and on a switch it can re-centre the
	 * mouse on the new head.
	 */
	private boolean validateCurrentHead(boolean resetMousePosition)
	{
		// get the first available head if required

		if (isHeadValid(currentHead))
		{
			return true;
		}

		// fall back to the previous head
		if (isHeadValid(previousHead))
		{
			currentHead = previousHead;
			if (resetMousePosition)
			{
				resetMousePosition();
			}
			return true;
		}

		// at this point, try to find a valid head in the list.
		for (int i = 0; i < heads.size(); i++)
		{
			HeadBean head = heads.get(i);
			if (head == currentHead)
			{
				continue;
			}

			if (head == previousHead)
			{
				continue;
			}

			if (isHeadValid(head))
			{
				currentHead = head;
				if (resetMousePosition)
				{
					resetMousePosition();
				}
				return true;
			}
		}

		currentHead = null;
		return false;
	}

	/**
	 * Centres the mouse on the current head: position (1920,0) with rotated dimension (1920,1080)
	 * gives (2880,540).
	 */
	private void resetMousePosition()
	{
		RealCoordinates pos = currentHead.getPosition();
		RealCoordinates dim = currentHead.getRotDimension();
		mousePosition.setX(pos.getX());
		mousePosition.setY(pos.getY());
		mousePosition.update((short) (dim.getX() / 2), (short) (dim.getY() / 2));
	}

	/**
	 * A head counts as valid only when vroom has a connection for its first layer head.
	 */
	private boolean isHeadValid(HeadBean head)
	{
		if ((head != null) && (vroom.getHeadConnection(head.getLayerHead(0)) != null))
		{
			return true;
		}
		return false;
	}

	/**
	 * Re-sends the current position with no buttons, which also resets the autohide timer.
	 */
	public void showCursor()
	{
		dispatch(mousePosition, 0);
	}

	void processKeyEvent(RcpPacket packet)
	{
		short event = packet.getValueAsShort(0);

		if (validateCurrentHead(true))
		{
			keyEventProcessor.process(event, currentHead, context, userHash);
		}
	}

	void processMouseEvent(RcpPacket packet)
	{
		// dx and dy are signed bytes, so one packet moves the mouse by -128 to 127 on each axis.
		int dx = packet.getValueAsByte(1);
		int dy = packet.getValueAsByte(2);
		byte buttons = packet.getValueAsByte(0);

		mousePosition.update((short) (dx), (short) (dy));
		// Clamped to the room bounds: at x 3830 with dx 20 and max x 3839, x becomes 3839.
		if (mousePosition.getX() > maxCoordinates.getX())
		{
			mousePosition.setX(maxCoordinates.getX());
		}
		if (mousePosition.getY() > maxCoordinates.getY())
		{
			mousePosition.setY(maxCoordinates.getY());
		}
		if (mousePosition.getX() < minCoordinates.getX())
		{
			mousePosition.setX(minCoordinates.getX());
		}
		if (mousePosition.getY() < minCoordinates.getY())
		{
			mousePosition.setY(minCoordinates.getY());
		}

		dispatch(mousePosition, buttons);
	}

	/**
	 * The offset inside the head's rotated dimension is scaled to the head's pixel bounds, e.g.
	 * offset (100,50) on dimension (1920,1080) with 3840x2160 bounds gives (200,100). It fails
	 * when the point is outside the head or its bounds are not yet in headsInfo.
	 */
	private boolean dispatch(RealCoordinates mouseWCoordinates, int buttons, HeadBean head)
	{
		RealCoordinates position = head.getPosition();
		RealCoordinates dimension = head.getRotDimension();
		Rectangle headBounds = getHeadBound(head);
		
		RealCoordinates offset = mouseWCoordinates.substract(position);
		
		if (! offset.isInside(dimension) || headBounds == null)
		{
			return false;
		}
		
		if (head != previousHead)
		{
			hideCursor(previousHead);
			previousHead = head;
		}
		if (buttons != 0 && head != lastClickedHead)
		{
			hidePopup(lastClickedHead);
			lastClickedHead = head;
		}
		
		// Multiplying before dividing keeps the integer scaling exact to the pixel.
		int x = (offset.getX() * headBounds.width / dimension.getX());
		int y = (offset.getY() * headBounds.height / dimension.getY());
		
		vroom.sendMouseEvent(x, y, buttons, userHash, head);

		return true;
	}

	public void sendTypedChar(char typedChar, HeadBean head)
	{
		// Typed input counts as activity, so it restarts the cursor autohide countdown just as
		// mouse moves do.
		cursorAutohideTimer.reset();
		vroom.sendCharEvent(typedChar, head);
	}

	public void sendTypedKey(int keyCode, byte modifiers, HeadBean head)
	{
		cursorAutohideTimer.reset();
		vroom.sendKeyEvent(keyCode, modifiers, head);
	}

	public int getXposition()
	{
		return mousePosition.getX();
	}

	public int getYposition()
	{
		return mousePosition.getY();
	}

	/**
	 * These getters read currentHead directly, so they need a current head to be set.
	 */
	public Integer getCurrentHeadId()
	{
		return currentHead.getHeadID();
	}

	public int getCurrentSlotNumber()
	{
		return currentHead.getSlotNumber();
	}

	public int getCurrentHeadNumber()
	{
		return currentHead.getHeadNumber();
	}

	/**
	 * Returns null until the head's background fetch in resetRoomInfo has stored its HeadInfo.
	 */
	public Rectangle getHeadBound(HeadBean head)
	{
		if (head != null)
		{
			HeadInfo info = headsInfo.get(head.getId());
			if (info != null)
			{
				return info.getBounds();
			}
		}
		return null;
	}

	public Point getHidePoint(HeadBean head)
	{
		return HIDE_POINT;
	}

	public Rectangle getCurrentHeadBound()
	{
		return getHeadBound(currentHead);
	}

	public void setCapLock(boolean capLock)
	{
		setLedPacket.setCapLock(capLock);
		try
		{
			setLedPacket.send(this.socket.getOutputStream());
		}
		catch (IOException e)
		{
			// Do nothing
		}
	}

	public void setNumLock(boolean numLock)
	{
		setLedPacket.setNumLock(numLock);
		try
		{
			setLedPacket.send(this.socket.getOutputStream());
		}
		catch (IOException e)
		{
			// Do nothing
		}
	}

	public void hideCursor()
	{
		hideCursor(currentHead);
	}

	private void hideCursor(HeadBean head)
	{
		if (head != null)
		{
			Point hidePoint = getHidePoint(head);
			vroom.sendMouseEvent(hidePoint.x, hidePoint.y, 0, userHash, head);
		}
	}

	private void hidePopup(HeadBean head)
	{
		if (head != null)
		{
			vroom.hidePopup(userHash, head);
		}
	}

	/**
	 * Closes the socket once; later calls return early because the field is cleared. A failed
	 * close leaves the field set.
	 */
	public void stop()
	{
		log.warn("STOP");
		if (socket == null)
		{
			return;
		}
		try
		{
			socket.close();
			socket = null;
		}
		catch (IOException ex)
		{
		}
	}

	/**
	 * Starts the UDP session thread and returns the local port of the UDP socket.
	 */
	public int initialisePreLogin(DatagramSocket udpRxSocket) throws SocketException
	{
		udpSessionThread = new UdpSessionThread(this, udpRxSocket);
		udpSessionThread.start();
		return udpRxSocket.getLocalPort();
	}

	/**
	 * Initialise the socket session after a LOGIN
	 */
	public void initialisePostLogin() throws SocketException
	{
		// Initialise the preset buttons
		initializePresetButtons();
		// Needs room to be set, which holds only when init got past the room checks.
		keyEventProcessor = new KeyEventsProcessor(vroom, rcpWriter, this);
		keyEventProcessor.start();
		keyEventProcessor.setRoom(room);
		keyEventProcessor.setContext(context);
		keyEventProcessor.updatePresetState(room.getCurrentLayoutUrl(), 1);
		setNumLock(true);
		setCapLock(false);

		if (log.isDebugEnabled())
		{
			log.debug("opening rcp session");
		}
		// Sends the first mouse event so the cursor appears at the starting position.
		dispatch(mousePosition, 0);
	}

	/**
	 * The listener is removed first so that no resetRoomInfo runs during teardown; the saved mouse
	 * position is the one init restores in the next session.
	 */
	public void finalise()
	{
		if (this.vroom != null)
		{
			this.vroom.removeHeadConnectionListener(headConnectionListener);
		}

		if (udpSessionThread != null)
		{
			udpSessionThread.stop();
			udpSessionThread = null;
		}

		if (keyEventProcessor != null)
		{
			keyEventProcessor.stop();
			keyEventProcessor = null;
		}
		context.saveLastMousePosition(mousePosition);
		cursorAutohideTimer.destroy();
		if (log.isDebugEnabled())
		{
			log.debug("closing rcp session");
		}
	}

	/**
	 * Opcode 8195 goes to mouse handling, 8197 to the aux keyboard and 8198 to key events; any
	 * other opcode is logged and reported back as false.
	 */
	public boolean processPacket(RcpPacketTcp packet, Socket socket)
	{
		switch (packet.getOpcode())
		{
		case 8195:
			processMouseEvent(packet);
			break;

		case 8197:
			processAuxKeyboardEvent(packet);
			break;

		case 8198:
			processKeyEvent(packet);
			break;

		default:
			log.error("unexpected data received: RCP opcode (decimal) " + packet.getOpcode());
			return false;
		}

		return true;
	}
	
	public boolean sendKeyboardKeypadKey(int keyCode)
	{
		log.info("RCP2 got keyboard's keypad character. Keycode: 0x" + Integer.toHexString(keyCode) + "   char: " + (char)keyCode);
		// The result from the timer UI is passed back to the caller unchanged.
		return timerUI.sendKeyboardKeypadKey(keyCode);
	}

	/**
	 * Runs when the user context attached in init notifies; the timer UI is updated only when the
	 * timer preference has changed, and StringUtils.equals treats two nulls as equal.
	 */
	@Override
	public void update(Subject subject)
	{
		String timerURI = uc.lookupPreference("timer");
		if (!StringUtils.equals(timerURI, this.timerURI))
		{
			this.timerURI = timerURI;
			timerUI.setTimerURI(timerURI);
		}
	}
}
