/*
 * Turns remote control panel key events into actions on a display head, a layout manager and an
 * audio output. process() hands digit, CR, space, ESC and ~ keys straight to the keypad processor
 * and queues all other events as Action objects. A worker thread started by start() drains the
 * queue in run() and dispatches on the event code: it loads or saves preset layouts, changes
 * volume or audio mode, and triggers head proxy operations. The layout manager comes either from a
 * class named by a system property or from a JMX connector whose callbacks fill it under
 * layoutManagerLock. setContext and setRoom must be called before preset or notification events
 * arrive, since those paths dereference context and room.
 */
package com.briberia.adapters.rcpagent;

import com.briberia.adapter.vroom.VroomException;
import com.briberia.adapter.vroom.proxy.mbeans.HeadProxyMBean;
import com.briberia.adapter.vroom.server.Vroom;
import com.briberia.adapter.vroom.server.connection.HeadConnection;
import com.briberia.adapter.vroom.server.mbeans.LayoutManagerMBean;
import com.briberia.adapters.agent.audioout.AudioOutManagerMBean;
import com.briberia.adapters.agent.audioout.VolumeControler;
import com.briberia.adapters.agent.audioout.util.AudioOutFactory;
import com.briberia.adapters.rcpagent.keyboard.EmitChar;
import com.briberia.adapters.rcpagent.keyboard.RCPKeyPadProcessor;
import com.briberia.adapters.rcpagent.usercontext.RcpUserRoomContext;
import com.briberia.commons.generic.MTQueueOverwriteLast;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.MBeanConnectorListener;
import com.briberia.commons.management.NotificationEmitterMBeanConnector;
import com.briberia.monako.data.Room;
import com.briberia.monako.data.bean.head.HeadBean;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Timer;
import java.util.TimerTask;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KeyEventsProcessor  implements Runnable, EmitChar, NotificationListener, MBeanConnectorListener<LayoutManagerMBean> {

	private static final Log log = LogFactory.getLog(KeyEventsProcessor.class);
	/**
	 * Delay after a preset save before RemindTask sets the button back from pending state 2 to
	 * state 1.
	 */
	private static final long PENDING_DURATION = 6000; // 6 seconds
	private static final String NOT_FUNCTIONAL = "Not available";

    private Vroom vroom;

    /**
     * start() checks this so it never launches a second worker, and run() loops only while it
     * stays true.
     */
    boolean running = false;
    
	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	private Thread thread;
	/**
	 * Carries Actions from the caller of process() to the worker thread; closing it in stop()
	 * makes get() throw Closed, which ends run().
	 */
	private MTQueueOverwriteLast queue = new MTQueueOverwriteLast();
	private RcpWriter rcpWriter;
	
	private RCPKeyPadProcessor keyPadProcessor;
	
	private String audioMonitoringSourceUri;

	private LayoutManagerMBean layoutManager;
    private NotificationEmitterMBeanConnector<LayoutManagerMBean> connector;
    /**
     * Pairs the timed wait in getLayoutManager with the notifyAll in mbeanFound.
     */
    private final Object layoutManagerLock = new Object();
    /**
     * Set once the layoutManager.class property yields a LayoutManagerMBean, so later calls return
     * the cached instance without touching the connector.
     */
    private boolean validClassSpecified = false;
    /**
     * Set by content-change notifications and cleared by name-change ones; decides whether a
     * preset save stores a user-specific layout URL.
     */
    private boolean currentLayoutModified = false;
    
    private RcpUserRoomContext context;
    private Room room;
    /**
     * Low byte of the last preset save event: save of preset 1 is 688 and 688 & 0xFF is 176, which
     * is also 432 & 0xFF, so the following preset-1 key press is swallowed once.
     */
    private int lastSavedEvent = -1;
    private Timer timer;
    
	private Session session;
	/**
	 * Last volume read back from the audio output; used only to feed updateVolumeDisplay.
	 */
	private int volume;
	
	
	/**
	 * The keypad processor gets this object as its EmitChar, so the characters and keys it
	 * produces come back through sendTypedChar and sendTypedKey.
	 */
	public KeyEventsProcessor(Vroom vroom, RcpWriter completion, Session session) {
		this.vroom = vroom;
		this.rcpWriter = completion;
		this.session = session;
		
		keyPadProcessor = new RCPKeyPadProcessor(this);
	}

	
	public void process(short event, HeadBean head, RcpUserRoomContext context, int userHash) {
		
		// The cursor is shown for every event, before it is either handled directly or queued.
		session.showCursor();
		
		// 48..57 are the ASCII digits; these and the four codes below fit in a byte and go to the
		// keypad processor on the caller's thread.
		if (event <= 57 && event >= 48) {
			processKey((byte)(event & 0xFF), head);
		} else {
			switch (event) {
				case 13:  //( 0x0d)   // ------> 13  CR
				case 32:  //( 0x20)   // ------> 32  SPACE
				case 27:  //( 0x1b)   // ------> 27  ESC
				case 126: //( 0x7e)   // ------> 126  ~
					processKey((byte)(event & 0xFF), head);
					break;
					
				default:
					// 432..441 are the ten preset keys, e.g. event 435 gives layoutIndex 4.
					if (event >= 432 && event <= 441) {
						int layoutIndex = event - 432 + 1;
						log.debug("KeyEventProcessor: queuing key: " + (layoutIndex));
						
						// If there are some PRESET_BUTTONs waiting in the queue overwrite them
						// with latest one
						queue.sendOverwrite(new Action(event, head, userHash));
					} else {
						// Any other code is queued and interpreted by run(); codes run() does not
						// know are dropped there.
						queue.send(new Action(event, head, userHash));
					}	
					break;
			}		
		}
	}
	
	
	private void processKey(byte key, HeadBean head) {
		keyPadProcessor.process(key, head);
	}

	public void start() {
		// Runs before the thread starts and can block up to about 5.1 seconds while the JMX
		// connector looks for the MBean.
		layoutManager = getLayoutManager();
		
		if (!isRunning()) {
			setRunning(true);
			thread = new Thread(this);
			thread.setName("RCP Modal dialog handler");
			thread.start();
		}
	}
	
	/**
	 * Closing the queue wakes a worker blocked in get(); layoutManager is cleared so a later
	 * start() has to look it up again.
	 */
	public void stop() {
		if (isRunning()) {
			setRunning(false);
			queue.close();
			if (connector != null) {
				try {
					connector.removeNotificationListener(this);
				}
				catch(ListenerNotFoundException ignored) {}
				finally {
					connector.abort();
					connector = null;
				}
			}
			layoutManager = null;
		}
	}
	
	
	/**
	 * Each iteration takes one Action and handles it; the outer catch keeps one failing action
	 * from ending the loop.
	 */
	public void run() {
		
		while(isRunning()) {
			try {
				Action action;
				try {
					action = (Action)queue.get();
				} catch(MTQueueOverwriteLast.Closed ignored) {
					return;
				} catch (InterruptedException e) {
					if (log.isErrorEnabled()) {
						log.error("KeyEventProcessor: unexpected interrupt", e); 
					}
					return;
				}
					
				HeadBean head = action.head;
				
				// The head is reached through its first layer head; with no connection or no proxy
				// the action is dropped without any reply.
				HeadConnection con = vroom.getHeadConnection(head.getLayerHead(0));
				if (con == null) {
					continue;
				}
				
				HeadProxyMBean headProxy = con.getHeadProxyMBean();
				if (headProxy == null) {
					continue;
				}
				
				short event = action.event;
				int userHash = action.userHash;
				
				// Preset key: loads the layout linked to the preset, skipping one press that
				// follows a save of the same preset.
				if (event <= 441 && event >= 432) {
					// preset keys
					if (lastSavedEvent == (event & 0xFF)) {
						// skip the preset key that follows a save of the same preset
						lastSavedEvent = -1;
						continue;
					}
					
					// layoutManagerMBean to load preset
					int layoutIndex = event - 432 + 1;
					log.debug("KeyEventProcessor: got key: " + layoutIndex);
					// A null URL means no layout is linked to this preset, so nothing is loaded
					// and no reply is sent.
					String layoutUrl = context.getPresetLayoutUrl(layoutIndex);
					if (layoutUrl != null) {
						// if layout is specified for preset:
						layoutManager = getLayoutManager();
						if (layoutManager != null) {
							try {
								layoutManager.loadLayout(layoutUrl, room.getUUID());
								log.debug("KeyEventProcessor: loading layout " + layoutUrl + " for preset key " + layoutIndex);
							} catch (VroomException e) {
								log.error("KeyEventProcessor: loading layout failed " + layoutUrl + " for preset key " + layoutIndex, e);
							}
						}
					}
				}
				else if (event <= 697 && event >= 688) {
					// PRESET
					// Update layout associated with preset
					
					// layoutManagerMBean: saveLayout
					lastSavedEvent = (event & 0xFF);
					
                    // Save events 688..697 map to presets 1..10, e.g. 690 gives preset 3, matching
                    // preset key 434.
                    int layoutIndex = event - 688 + 1;
					
                    layoutManager = getLayoutManager();
   					if (layoutManager != null) {
   						try {
    						// The room's current layout URL is saved as is unless the layout was
    						// changed since it was loaded, in which case a user-specific URL for
    						// this preset replaces it.
    						String layoutUrl = layoutManager.getCurrentLayoutUrl(room.getUUID());

    						if (currentLayoutModified) {
    							// Generate user specific preset
    							layoutUrl = context.generateUserSpecificLayoutUrl(layoutUrl, layoutIndex);
    						}
   							// mark the preset as pending, reset its state after PENDING_DURATION
   							updateButtonState(layoutIndex, 2);
   							// The timer must be assigned before RemindTask is built, because the
   							// task captures this field when constructed and cancels that timer
   							// after it fires.
   							timer = new Timer("KeyEventsProcessor Timer");
   							timer.schedule(new RemindTask(layoutIndex), PENDING_DURATION);
   		
    						// link the preset to the layout and save the layout
    						context.savePresetLink(layoutIndex, layoutUrl);
    						// The preset link is stored first and the layout is then saved under
    						// the same URL.
    						layoutManager.saveLayout(layoutUrl, room.getUUID());
   						} catch (VroomException e) {
   							log.error("KeyEventProcessor: cannot save layout", e);
   						}
   					}
				}
				
				else {
					switch (event) {
					// CRP2_VOLUME_UP
					case 128:
						// The system property is read on every event; when it is not true the
						// panel only shows "Not available".
						if (isVolumeSupported()) {
							try {
								AudioOutManagerMBean audioIn = AudioOutFactory.getInstance();
								// Each step is 3750 on a 0..120000 scale, so 32 presses cover the
								// full range; a ServiceException is taken as hitting a limit.
								volume = audioIn.changeVolume(true, context.getAudioOutUri(), VOLUME_INCREMENT);
								updateVolumeDisplay(volume);
							} catch (ServiceException e) {
								log.info("RCP2_VOLUME_UP cannot execute. probable out of range ");
							}
						} else {
							rcpWriter.sendMessage(false, NOT_FUNCTIONAL);
						}
						break;
						
					// CRP2_VOLUME_DOWN	
					case 129:
						if (isVolumeSupported()) {
							try {
								AudioOutManagerMBean audioIn = AudioOutFactory.getInstance();
								volume = audioIn.changeVolume(true, context.getAudioOutUri(), -VOLUME_INCREMENT);
								updateVolumeDisplay(volume);
							} catch (ServiceException e) {
								log.info("RCP2_VOLUME_DOWN cannot execute. Probably out of range ");
							}
						} else {
							rcpWriter.sendMessage(false, NOT_FUNCTIONAL);
						}
						break;
					case 130: {	// CRP2_MUTE
						if (isVolumeSupported()) {
							try {
								AudioOutManagerMBean audioIn = AudioOutFactory.getInstance();
								// Mute toggles: NORMAL or ATTENUATION becomes MUTE and MUTE
								// becomes NORMAL; a null mode leaves the case without any change
								// or reply.
								VolumeControler.Mode mode = audioIn.getMode(context.getAudioOutUri());
								if (mode == null) {
									break;
								}
								switch (mode) {
									case NORMAL:
										mode = VolumeControler.Mode.MUTE;
										break;
									case ATTENUATION:
										mode = VolumeControler.Mode.MUTE;
										break;
									case MUTE:
										mode = VolumeControler.Mode.NORMAL;
										break;
								}
								audioIn.setMode(mode, context.getAudioOutUri());
								// Muted shows a fixed text; otherwise the restored volume is read
								// back and shown as a bar.
								if (mode.equals(VolumeControler.Mode.MUTE)) {
									rcpWriter.sendMessage(false, "Audio Level           MUTE");
                                }
								else{
									volume = audioIn.getVolume(context.getAudioOutUri());
                                    updateVolumeDisplay(volume);
                                }
							} catch (ServiceException e) {
								log.warn("RCP2_MUTE cannot execute ", e);
							}
						} else {
							rcpWriter.sendMessage(false, NOT_FUNCTIONAL);
						}
						break;
					}
					case 131: {	// CRP2_VOLUME_20DB
						if (isVolumeSupported()) {
							try {
								AudioOutManagerMBean audioIn = AudioOutFactory.getInstance();
								// The 20 dB key toggles NORMAL and ATTENUATION; while muted the
								// mode becomes null, so nothing is set or shown.
								VolumeControler.Mode mode = audioIn.getMode(context.getAudioOutUri());
								if (mode == null) {
									break;
								}
								switch (mode) {
									case NORMAL:
										mode = VolumeControler.Mode.ATTENUATION;
										break;
									case ATTENUATION:
										mode = VolumeControler.Mode.NORMAL;
										break;
									case MUTE:
										mode = null;
										break;
								}
								if (mode != null) {
									audioIn.setMode(mode, context.getAudioOutUri());
									volume = audioIn.getVolume(context.getAudioOutUri());
									updateVolumeDisplay(volume);
								}
							} catch(Exception e) {
								log.warn("RCP2_VOLUME_20DB cannot execute ", e);
							}
						} else {
							rcpWriter.sendMessage(false, NOT_FUNCTIONAL);
						}
						break;
					}
						
					case 132: { // LSA
						// The head proxy picks the source to monitor; a blank URI or a failed
						// assignment shows "unavailable", and the command is always reported
						// completed.
						audioMonitoringSourceUri = headProxy.triggerAudioMonitoringSourceSelection();
						
						String message = "Audio           unavailable";
                        if(StringUtils.isNotBlank(audioMonitoringSourceUri)) {
                        	try {
	                        	AudioOutManagerMBean audioIn = AudioOutFactory.getInstance();
	                        	audioIn.assignAudioOut(audioMonitoringSourceUri, context.getAudioOutUri());
	                        	message = "Audio assigned";
                        	}
                        	catch(ServiceException e) {
                        		message = "Audio           unavailable";
                        		log.warn("cannot assignAudioOutForUser ");
                        	}
                        }
                        
						rcpWriter.sendMessage(false, message);
						rcpWriter.sendCommandCompleted(event);
						break;
					}
						
						// KEY_INC
					case 152:
						// Unlatch and underscan (149) send no command-completed reply, unlike the
						// other head proxy toggles.
						headProxy.unlatchStatus();
						break;

					case 150:
						headProxy.triggerLoadLayoutSelection();
						rcpWriter.sendCommandCompleted(event);
						break;
						
					case 151:
						headProxy.triggerSaveLayoutSelection();
						rcpWriter.sendCommandCompleted(event);
						break;
						
						// KEY_S
					case 144:
						headProxy.triggerSourceSelection(userHash);
						rcpWriter.sendCommandCompleted(event);
						break;
					
					// VIEW_FULLSCREEN_TOGGLE
					case 145:
						headProxy.toggleFullScreen(userHash);
						rcpWriter.sendCommandCompleted(event);
						break;
						
					// VIEW_SAFEAREA_TOGGLE
					case 148:
						headProxy.toggleSafeArea();
						rcpWriter.sendCommandCompleted(event);
						break;
						
						// VIEW_ASPECTRATIO_TOGGLE
					case 147:
						headProxy.toggleAspectRatio();
						rcpWriter.sendCommandCompleted(event);
						break;

					case 149:
						headProxy.toggleUnderScan();
						break;
						

					}
				}
			}catch (Exception e) {
				// Only the exception's string is logged, without its stack trace, and the loop
				// moves on to the next action.
				log.error("RCP session unexpected exception: " + e);
			}
		}
	}


	private boolean isVolumeSupported() {
		// Boolean.getBoolean is true only when the system property exists and equals "true",
		// ignoring case.
		return Boolean.getBoolean("com.briberia.adapters.rcpagent.volumesupported");
	}



	/**
	 * Width of the level bar in characters; bars holds 17 entries, from 0 to 16 marks.
	 */
	static final int RCP2_WINDOW_SIZE = 16;
	/**
	 * Top of the volume scale that updateVolumeDisplay maps onto the bar.
	 */
	static final double MAX_VOLUME = 120000;
	static final int VOLUME_INCREMENT = 3750;
	
	/**
	 * bars[i] holds exactly i '#' characters, so an index into it is the number of marks shown.
	 */
	static final String bars[] = new String[RCP2_WINDOW_SIZE + 1];
	static {
		for (int i = 0; i < bars.length; ++i) {
			StringBuilder buf = new StringBuilder();
			for (int j = 0; j < i; ++j) {
				buf.append('#');
			}
			bars[i] = buf.toString();
		}
	}
	
	/**
	 * Sixteen characters, so the bar text follows this label directly in the message.
	 */
	private static final String scale0 = "Audio Level     ";
	private static final String scale1 = "-55dB====0==15dB";

	/**
	 * @param volume volume on scale from 0 to MAX_VOLUME
	 */
	private void updateVolumeDisplay(int volume) {
		// The volume is clamped to 0..MAX_VOLUME and rounded to a bar index, e.g. 60000 / 120000 *
		// 16 + 0.5 = 8.5 gives 8 marks, and 3750 gives exactly 1.
		if (volume < 0) {
			volume = 0;
		} else if (volume > MAX_VOLUME) {
			volume = (int) MAX_VOLUME;
		}
		int index = (int) (volume / MAX_VOLUME * (bars.length - 1) + 0.5);
		// A short pause and a keep-alive come before the level message; an interrupt or
		// IOException here is ignored and the message is still sent.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		try {
			rcpWriter.sendKeepAlive();
		} catch (IOException e) {
		}
		rcpWriter.sendMessage(false, scale0 + bars[index]);
	}
	
	/**
	 * One-shot task that resets a saved preset's button to state 1 and then stops its own timer
	 * thread.
	 */
	class RemindTask extends TimerTask {
		int presetNo;
		private final Timer owner = timer;
		RemindTask(int presetNo) {
			this.presetNo = presetNo;
		}
		
		public void run() {
			updateButtonState(presetNo, 1);
			owner.cancel();
		}
	}

	/**
	 * Snapshot of a queued event with the head and user hash it came with, read by run() on the
	 * worker thread.
	 */
	public class Action {
		
		Action(short event, HeadBean head, int userHash) {
			this.event = event;
			this.head = head;
			this.userHash = userHash;
		}
		
		public RcpUserRoomContext context;
		public HeadBean head;
		public short event;
		private int userHash;
	}

	/**
	 * EmitChar callbacks from the keypad processor, forwarded to Vroom for the given head.
	 */
	public void sendTypedChar(char typed, HeadBean head) {
		vroom.sendCharEvent(typed, head);
	}
	
	public void sendTypedKey(int keyCode, byte modifiers, HeadBean head) {
		vroom.sendKeyEvent(keyCode, modifiers, head);
	}
	
	
    /**
     * Returns the cached manager, an instance built from the layoutManager.class property, or the
     * MBean from the JMX connector; it may return null after the wait times out.
     */
    private LayoutManagerMBean getLayoutManager() {
        
        if(layoutManager != null && validClassSpecified)
            return layoutManager;

        // direct binding to a layout manager class given by system property
        if (layoutManager == null) {
            // The property instance is returned without being stored here; callers assign the
            // result to the field themselves, and any reflection failure falls through to JMX.
            String className = System.getProperty("layoutManager.class");
            if (className != null) {
                try {
                    Class<?> clazz = Class.forName(className);
                    Object instance = clazz.newInstance();
                    if (instance instanceof LayoutManagerMBean) {
                        validClassSpecified = true;
                        return (LayoutManagerMBean)instance;
                    }
                }
                catch(ClassNotFoundException ignored) {}
                catch(InstantiationException ignored) {}
                catch(IllegalAccessException ignored) {}
            }
        }
        
        
        if (connector == null) {
            // The connector is always built for this fixed local RMI JMX address.
            String urls = "service:jmx:rmi:///jndi/rmi://localhost:8086/jmxrmi";
            JMXServiceURL url;
            try {
                url = new JMXServiceURL(urls);
            } catch(MalformedURLException e) {
                log.fatal("INVALID URL "+urls, e);
                return null;
            }
            // This object is registered both for MBean found and lost callbacks and for layout
            // notifications before the connector starts.
            connector = new NotificationEmitterMBeanConnector<LayoutManagerMBean>(url, LayoutManagerMBean.MBEAN_NAME, LayoutManagerMBean.class);
            connector.addMBeanConnectorListener(this);
            connector.addNotificationListener(this);
            connector.start();
        }
        
        synchronized(layoutManagerLock) {
            layoutManager = connector.getMBean();
            if (layoutManager == null) {
                try {
                    // Waits up to 5100 ms for mbeanFound to set the field and notify; wait
                    // releases the lock so that callback can get in.
                    layoutManagerLock.wait(5 * 1000 + 100);
                } catch(InterruptedException ignored) {
                    
                }
                if (layoutManager == null) {
                    log.error("KeyEventsProcessor cannot connect to LayoutManagerMBean");
                }
            }
        }
        
        return layoutManager;
    }

    public void handleNotification(Notification notification, Object arg1) {
        // The notification message carries the room UUID and its user data the layout URL;
        // notifications for other rooms are ignored.
        String roomUuid = notification.getMessage();
        String layoutUrl = (String)notification.getUserData();
        String type = notification.getType();
        if (!roomUuid.equals(room.getUUID())) {
            return;
        }
        if (type.equals("layoutNameChanged")) {
            currentLayoutModified = false;
            // preset button that's link to the active layout is updated
            updatePresetState(layoutUrl, 1);
        }
        else if (type.equals("layoutContentChanged")) {
            currentLayoutModified = true;
            // active layout is linked to preset and is modified
            updatePresetState(layoutUrl, 2);
        }
    }

    /**
     * Sends a state for all ten presets: those linked to the given URL get state, every other one
     * gets 0.
     */
    public synchronized void updatePresetState(String currentLayoutUrl, int state) {
        for (int presetNo=1; presetNo <= 10; ++presetNo) {
			String presetURL = context.getPresetLayoutUrl(presetNo);
			if (presetURL != null && presetURL.equals(currentLayoutUrl)) {
                log.debug("KeyEventProcessor: button " + presetNo + " state: " + state);
                updateButtonState(presetNo, state);
            } else {
            	log.debug("KeyEventProcessor: button " + presetNo + " state: " + 0);
                updateButtonState(presetNo, 0);
            }
        }
    }
    
    /**
     * 
     * @param presetNo range 1..10
     * @param state
     */
    public synchronized void updateButtonState(int presetNo, int state) {
    	// Preset n is reported with the same code as its preset key, e.g. preset 3 becomes 434.
    	rcpWriter.sendCommandCompleted((short)(432 + presetNo-1), state);
    	
    }

    public void setRoom(Room room) {
        this.room = room;
    }


	public void setContext(RcpUserRoomContext context) {
		this.context = context;
	}


	/**
	 * This implementation always returns false.
	 */
	public boolean sendKeyboardKeypadKey(int keyCode) {
		return false;
	}
	
    /**
     * Sets the MBean and wakes any thread waiting in getLayoutManager.
     */
    public void mbeanFound(LayoutManagerMBean mbean) {
        synchronized(layoutManagerLock) {
            layoutManager = mbean;
            layoutManagerLock.notifyAll();
        }
    }

    public void mbeanLost() {
        synchronized(layoutManagerLock) {
            // Clearing the field makes the next getLayoutManager call wait for the connector
            // again.
            layoutManager = null;
        }
    }
	
	
}
