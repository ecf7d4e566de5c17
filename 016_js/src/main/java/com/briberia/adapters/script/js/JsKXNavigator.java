package com.briberia.adapters.script.js;

import com.briberia.adapter.vroom.VroomException;
import com.briberia.adapter.vroom.proxy.VroomProxyFactory;
import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.agent.audioout.AudioOutManagerMBean;
import com.briberia.adapters.agent.audioout.VolumeControler;
import com.briberia.adapters.agent.audioout.util.AudioOutFactory;
import com.briberia.adapters.agent.audioout.util.VolumeConverterUtil;
import com.briberia.adapters.agent.router.RemoteRouterManagerMBean;
import com.briberia.adapters.agent.router.locator.RouterLocator;
import com.briberia.adapters.agent.router.locator.RouterLocatorListener;
import com.briberia.adapters.agent.router.locator.RouterLocatorManager;
import com.briberia.adapters.inputmanager.remote.InputManagerClient;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.JmxConnectionManager;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.icontrol.routers.common.client.RouterClient;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.DAOManagerException;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.BeanURIEncoderManager;
import com.briberia.monako.data.bean.channel.ChannelBean;
import com.briberia.monako.data.bean.channel.ChannelItemBean;

import java.net.URI;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.ScriptableObject;

/**
 * Object to manage the KX Navigator.
 */
public class JsKXNavigator extends ScriptableObject {

	/**
	 * Property that can be set to override the default timeout for the "connect
	 * crosspoint" JavaScript function
	 */
	public static final String CONNECT_CROSSPOINT_TIMEOUT_KEY = "JsKXNavigator.jsFunction_connectCrosspoint.TIMEOUT";

	/**
	 * Used when the timeout property is unset or not an integer, as Integer.getInteger falls back
	 * to this default.
	 */
	private static final int CONNECT_CROSSPOINT_DEFAULT_TIMEOUT = 1000;

	private static Log log = LogFactory.getLog(JsKXNavigator.class);

	/**
	 * Messages logged by scripts go to this separate "ScriptLog" logger, not to the class logger.
	 */
	private static final Log scriptingLog = LogFactory.getLog("ScriptLog");

	/**
	 * Must be set before assignChannel, showFullscreen, hideFullscreen or either
	 * setVideoBorderColor is called.
	 */
	protected VroomConnector vroomConnector;

	public JsKXNavigator() {
		super();
	}

	/**
	 * @see org.mozilla.javascript.ScriptableObject#getClassName()
	 */
	public String getClassName() {
		return "KXNavigator";
	}

	/**
	 * @param vroomConnector
	 *            The vroomConnector to set.
	 */
	public void setVroomConnector(VroomConnector vroomConnector) {
		this.vroomConnector = vroomConnector;
	}

	/**
	 * This function allow to load an entire Layout.
	 * 
	 * @param roomUUID
	 *            The UUID of the room to work on.
	 * @param layoutURL
	 *            A string of the URL pointing to the layout to load.
	 * @throws Exception
	 */
	public void jsFunction_loadDocument(String roomUUID, String layoutURL)
		throws Exception {
		VroomProxyFactory.getInstance().dispatchLoadLayout(roomUUID,
			layoutURL);
	}

	/**
	 * Connect a crosspoint. This method is asynchronous, we need to log in case of error.
	 * 
	 * @param uri
	 *            Uri of the router
	 * @param level
	 *            The level
	 * @param source
	 *            The source point
	 * @param destination
	 *            The destination point
	 */
	public void jsFunction_connectCrosspoint(String uri, final int level, final int source,
		final int destination){
		try {
			// The property is read on every call, so a change takes effect on the next crosspoint.
			int timeout = Integer.getInteger(CONNECT_CROSSPOINT_TIMEOUT_KEY, CONNECT_CROSSPOINT_DEFAULT_TIMEOUT);
			// Proxy to the router manager on port 8086 of the host given by the
			// com.briberia.executive.machine.inetaddress property.
			RemoteRouterManagerMBean routerManager = (RemoteRouterManagerMBean) JmxConnectionManager.getInstance()
				.getMBeanProxy(MBeanUtils.getURL(System.getProperty("com.briberia.executive.machine.inetaddress"), "8086"),
					RemoteRouterManagerMBean.MBEAN_NAME, RemoteRouterManagerMBean.class, timeout);
			// Only spaces are percent-encoded before the router lookup. For example, "a b" becomes
			// "a%20b".
			String routerName = routerManager.getRouterName(uri.replaceAll(" ", "%20"));
			if (routerName == null) {
				log.error("Connect Crosspoint JS function aborted: No router was found for uri " + uri);
				return;
			}
			// A destination assigned through the input manager counts as locked. The crosspoint is
			// skipped and logged at info, not as an error.
			boolean locked = InputManagerClient.getInstance().isRouterOutputAssigned(routerName, level, destination);
			if (locked) {
				log
					.info("Connect Crosspoint JS function aborted: The destination is locked by the input manager.");
			} else {
				// Asynchronous: this method returns before the router is found, so the crosspoint
				// result only shows up in the log.
				RouterLocator finder = RouterLocatorManager.getRouterLocatorFactory().createRouterLocator(routerName,
					false);
				finder.addListener(new RouterLocatorListener() {

					public void routerFound(RouterClient client) {
						try {
							// Exactly one level is switched per call.
							int[] levels = {level};
							client.getRouter().setCrosspoints(source, destination, levels);
							if (log.isInfoEnabled()) {
								log.info("connectCrossPoint - connectCrossPoint(" + level + ", " + source + ", "
									+ destination + ") done.");
							}
						} catch (Throwable e) {
							String message = "Could not connect level " + level + ", source " + source
								+ ", destination " + destination + ".";
							log.error(message, e);
						}
						// The client is stopped after each attempt, whether the crosspoint
						// succeeded or failed.
						client.stop();
					}
				});
			}
		} catch (ServiceException e) {
			// Only ServiceException is caught here. Other exceptions reach the script.
			log.error("Could not connect crosspoint since the router manager is not available", e);
		}
	}

    /**
     * Assign a channel to the router matrix
     * 
     * @param widget:
     *            The widget name
     * @param channelUri:
     *            The channel uri
     * @param roomUUID:
     *            The UUID of the room
     * @throws Exception
     */
    public void jsFunction_assignChannel(String widget, String channelUri, String roomUUID)
        throws Exception {

        try {

            this.vroomConnector
                .getChannelManager()
                .assignChannel(URI.create(channelUri), widget, roomUUID);

        } catch (VroomException e) {

            // Error code 1 is only logged
            if (e.getErrorCode() == 1) {
                // Error code 1 is only logged; any other VroomException reaches the script.
                log.warn(e.getMessage());
            } else {
                // all other errors get rethrown
                throw e;
            }
        }
    }

    /**
	 * Show/Hide a zone in fullscreen mode
	 * 
	 * @param roomUUID
	 *            UUID of the room
	 * @param fullscreenZoneUUID
	 *            UUID of the fullscreen zone
	 * @param fullscreenLayoutUrlString
	 * @param channelURIString
	 *            Channel to show in fullscreen. null value to remove the
	 *            fullscreen
	 * @throws Exception
	 */
	public void jsFunction_showFullscreen(String roomUUID,
		String fullscreenZoneUUID, String fullscreenLayoutUrlString,
		String channelURIString) throws Exception {

		URI channelURI = null;
		// A script null arrives as the string "null". Both forms leave channelURI null, which
		// removes the fullscreen.
		if (channelURIString != null && channelURIString.equals("null") == false) {
			channelURI = URI.create(channelURIString);
		}
		// A malformed layout URL throws MalformedURLException to the script before the layout
		// manager is called.
		URL fullscreenLayoutUrl = new URL(fullscreenLayoutUrlString);

		this.vroomConnector.getLayoutManager().showFullscreen(
			fullscreenLayoutUrl, fullscreenZoneUUID, channelURI, roomUUID);
	}

	/**
	 * Hide a fullscreen
	 * 
	 * @param roomUUID:
	 *            UUID of the room
	 * @param fullscreenZoneUUID:
	 *            UUID of the fullscreen zone
	 * @throws Exception
	 */
	public void jsFunction_hideFullscreen(String roomUUID,
		String fullscreenZoneUUID) throws Exception {
		this.vroomConnector.getLayoutManager().hideFullscreen(
			fullscreenZoneUUID, roomUUID);
	}

	/**
	 * Allow to get the current volume in the range -20dB to +20dB
	 * 
	 * @param audioOutURI :
	 *            The uri or friendly named of an audio out location
	 * @return The volume read
	 */
	public double jsFunction_getAudioVolume(String audioOutURI) {

		// On failure NaN is returned, so the script can tell a failed read from an internal 0.
		int audioVolume = 0;

		try {

			AudioOutManagerMBean manager = AudioOutFactory.getInstance();
			audioVolume = manager.getVolume(audioOutURI);

		} catch (Throwable e) {
			log.warn("Error retrieving audio volume of audio out '"
					+ audioOutURI + "'.", e);
			return Double.NaN;
		}
		return VolumeConverterUtil.toNormalizedVolume(audioVolume);
	}

    /**
     * Allow to modify regarding to a relative variation or an absolute value
     * desired the volume of an audio out location.
     * 
     * @param relative: A boolean which define if the change is relative or not
     *            (absolute)
     * @param value: The value to set in dB between -20dB to +20dB
     * @param audioOutURI: The uri or friendly named of an audio out location
     * @return The volume read
     */
    public double jsFunction_setAudioVolume(boolean relative, double value,
            String audioOutURI) {

        int internalVolume = 0;

        try {

            AudioOutManagerMBean manager = AudioOutFactory.getInstance();
            
            int internalIncrement;
            // The same value is converted as a step when relative and as a target level when
            // absolute. The relative flag is then passed on to changeVolume.
            if (relative)
            {
            	internalIncrement = VolumeConverterUtil.toInternalIncrement(value);
            }
            else
            {
            	internalIncrement = VolumeConverterUtil.toInternalVolume(value);
            }
            internalVolume = manager.changeVolume(relative, audioOutURI,
            		internalIncrement);
        } catch (Throwable e) {
            log.warn("Error changing audio volume "
                    + ((relative) ? "by " : "to ") + value
                    + " for audio out '" + audioOutURI + "'.", e);
            return Double.NaN;
        }
        // Returns the volume reported by the manager after the change, or NaN on failure.
        return VolumeConverterUtil.toNormalizedVolume(internalVolume);
    }
    
    /**
     * Allow to get the Current Mode of an audio out location
     * 
     * @param audioOutURI: The uri or friendly named of an audio out location
     * 
     * @return The mode read : NORMAL | MUTE | -20dB or unknown 
     */
    public String jsFunction_getAudioMode(String audioOutURI) {

        // "unknown" is returned both on failure and for a mode not matched below.
        String audioMode = "unknown";

        try {

            AudioOutManagerMBean manager = AudioOutFactory.getInstance();
            VolumeControler.Mode mode = manager.getMode(audioOutURI);

            // Affect the correct string
            if (mode == VolumeControler.Mode.NORMAL) {
                audioMode = "NORMAL";
            } else if (mode == VolumeControler.Mode.MUTE) {
                audioMode = "MUTE";
            } else if (mode == VolumeControler.Mode.ATTENUATION) {
                audioMode = "-20dB";
            }

        } catch (Throwable e) {
            log.warn("Error retrieving audio mode of audio out '"
                    + audioOutURI + "'.");
        }
        return audioMode;
    }
    
    /**
     * Allow to set the Audio Mode of an audio out location
     * 
     * @param audioMode:
     *            The mode to set : NORMAL | MUTE | -20dB
     * @param audioOutURI:
     *            The uri or friendly named of an audio out location
     */
    public void jsFunction_setAudioMode(String audioMode, String audioOutURI) {

        VolumeControler.Mode mode = null;

        try {

            AudioOutManagerMBean manager = AudioOutFactory.getInstance();

            // Affect the mode to apply
            if (audioMode.equalsIgnoreCase("NORMAL")) {
                mode = VolumeControler.Mode.NORMAL;
            } else if (audioMode
                    .equalsIgnoreCase("MUTE")) {
                mode = VolumeControler.Mode.MUTE;
            }
            if (audioMode
                    .equalsIgnoreCase("-20dB")) {
                mode = VolumeControler.Mode.ATTENUATION;
            }

            // If mode != null set the mode
            if (mode != null) {
                manager.setMode(mode, audioOutURI);
            } else {
                log.warn("Invalid audio mode '" + audioMode
                        + "' for audio out '" + audioOutURI + "'.");
            }

        } catch (Throwable e) {
            log.warn("Error setting audio mode to '" + audioMode
                    + "' for audio out '" + audioOutURI + "'.");
        }
    }
    
	/**
	 * Connect an audio source from a specified level for a given channel to an audio out location.
	 * 
	 * @param channelURIString
	 *            the channel URI
	 * @param levelName
	 *            the level name from which to grab the audio source
	 * @param audioOutURI
	 *            The audio out location URI to connect to the audio source
	 */
	public void jsFunction_connectAudioOut(String channelURIString, String levelName,
			String audioOutURI) {
		String audioSourceUri = null;
		ChannelBean channel = null;
		// Lookup failures are logged here and then leave channel null. The check below stops the
		// method in that case.
		try {
			@SuppressWarnings("unchecked")
			BeanDAO<ChannelBean> dao = DAOManager.getFactory().getBeanDAO(
					BeanClassEnum.CHANNEL);
			String channelUUID = BeanURIEncoderManager.getURIEncoder()
					.getBeanUUID(URI.create(channelURIString));
			channel = dao.retrieve(channelUUID);
		} catch (NotFoundException e) {
			log.error("Channel " + channelURIString + " could not be retreived.", e);
		} catch (DAOException e) {
			log.error("Channel " + channelURIString + " could not be retreived.", e);
		} catch (DAOManagerException e) {
			log.error("Channel " + channelURIString + " could not be retreived.", e);
		}
		if (channel == null) {
			log.warn("Channel " + channelURIString + " could not be found.");
			return;
		}
		// A missing level item and a blank value are handled alike: logged, and nothing is
		// assigned.
		ChannelItemBean level = channel.getChannelItem(levelName);
		if (level != null) {
			audioSourceUri = level.getValue();
		}
		if (audioSourceUri == null || audioSourceUri.trim().length() == 0) {
			log.warn("Audio level " + levelName + " is not found or empty for channel " + channelURIString);
			return;
		}
		try {
			AudioOutManagerMBean manager = AudioOutFactory.getInstance();
			// Assignment errors are only logged; the script gets no failure signal.
			manager.assignAudioOut(audioSourceUri, audioOutURI);

        } catch (Throwable e) {
        	log.warn("Error sending audio source '" + audioSourceUri
                + " to audio out '" + audioOutURI + "'.");
        }	
	}

	/**
	 * Method for logging in scripts
	 * 
	 * @param levelName:
	 *            Name of the level one of : trace | debug | info | warn | error | fatal
	 * @param message
	 *            Message to log
	 */
	public void jsFunction_log(String levelName, String message) {
		
		// When this function has only 1 parameter the message is passed in the level argument.
		if (message.equals("undefined")) {
			// A script that passes only one argument has the second converted to "undefined". The
			// message moves over and is logged at info. A literal message "undefined" takes this
			// path too.
			message = levelName;
			levelName = "undefined";
		}

		if (levelName.equalsIgnoreCase("trace")) {
			scriptingLog.trace(message);
		} else if (levelName.equalsIgnoreCase("debug")) {
			scriptingLog.debug(message);
		} else if (levelName.equalsIgnoreCase("info") || levelName.equals("undefined")) {
			scriptingLog.info(message);
		} else if (levelName.equalsIgnoreCase("warn")) {
			scriptingLog.warn(message);
		} else if (levelName.equalsIgnoreCase("error")) {
			scriptingLog.error(message);
		} else if (levelName.equalsIgnoreCase("fatal")) {
			scriptingLog.fatal(message);
		} else {
			// An unrecognized level still logs the message, at warn, with the bad level name as a
			// prefix.
			scriptingLog.warn("[Unknown level '" + levelName + "'] - " + message);
		}
	}

	/**
	 * Set video border color for the PVW or PGM video widget.
	 * 
	 * @param widgetName - widget name
	 * @param channelName - channel name
	 * @param levelName - level name
	 * @param roomUUID - room UUID
	 */
	public void jsFunction_setVideoBorderColorFromChannel(String widgetName, String channelName, String levelName, String roomUUID) {
		try {
			// This overload derives the color from the channel and level. The overload below takes
			// the color directly.
			this.vroomConnector.getLayoutManager().setVideoBorderColor(widgetName, channelName, levelName, roomUUID);
		} catch (ServiceException e) {
			JsKXNavigator.log.error("Unable to set video border color.", e);
		}
	}
	
	/**
	 * Set video border color for the PVW or PGM video widget.
	 * 
	 * @param widgetName - widget name
	 * @param color - color to apply
	 * @param roomUUID - room UUID
	 */
	public void jsFunction_setVideoBorderColor(String widgetName, String color, String roomUUID){
		try {
			this.vroomConnector.getLayoutManager().setVideoBorderColor(widgetName, color, roomUUID);
		} catch (ServiceException e) {
			JsKXNavigator.log.error("Unable to set video border color.", e);
		}
	}
	
}
