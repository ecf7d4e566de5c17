/*
 * Exposes channel and level lookups to scripts as the "ChannelManager" host object. The channel
 * and level DAOs are resolved once in the static initializer and shared by every instance; a
 * failure there aborts class loading. getChannel turns a channel URI into a UUID, retrieves the
 * bean and wraps it in a script "Channel" object; getLevelId maps a level friendly name to its
 * level id. Both return null when the bean is missing or the DAO fails.
 */
package com.briberia.adapters.script.js;

import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.DAOManagerException;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.BeanURIEncoderManager;
import com.briberia.monako.data.bean.channel.ChannelBean;
import com.briberia.monako.data.bean.channel.LevelBean;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Object to manage Channel.
 */
public class JsChannelManager extends ScriptableObject{
	private static final Log log = LogFactory.getLog(JsChannelManager.class);
	
	private static final BeanDAO dao;
	private static final BeanDAO levelDao;
	
	/** Initialize DAO */
	static
	{
		try
		{
			dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.CHANNEL);
			levelDao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.LEVEL);
		}
		catch(DAOException ex)
		{
			// Wrapped unchecked so the failure surfaces when the class is first loaded, leaving
			// both final fields unassigned.
			throw new RuntimeException("<clinit> - Cannot retrieve the Channel DAO.", ex);
		}
		catch(DAOManagerException ex)
		{
			throw new RuntimeException("<clinit> - Cannot retrieve the DAOManager", ex);
		}
	}
	
	/**
	 * Get a channel
	 * @param uri The channel URI
	 * @return The corresponding channel
	 */
	public Scriptable jsFunction_getChannel(String uri){
		// Decoding happens before Context.enter, so a malformed URI throws without an unmatched
		// exit.
		String uuid = BeanURIEncoderManager.getURIEncoder().getBeanUUID(URI.create(uri));
		Context cx = Context.enter();
		try {
			try {
				ChannelBean channelBean = (ChannelBean)dao.retrieve(uuid);

		            // The "Channel" constructor is looked up through this object's scope, and the
		            // cast relies on it producing a JsChannel.
		            JsChannel channel = (JsChannel) cx.newObject(this, "Channel");
		            channel.setChannel(channelBean);
				  return channel;
			} catch (NotFoundException e) {
			} catch (DAOException e) {
				log.error("Could not get channel '" + uri + "'", e);
			}
			// Reached on a missing channel, which is silent, or after a logged DAO failure.
			return null;
		} finally {
			// Pairs with the enter above on every path, including the early returns.
			Context.exit();
		}
	}
	
	/**
	 * @param levelFriendlyName
	 * @return The level id corresponding to this levelFriendlyName. Null if not found.
	 */
	public String jsFunction_getLevelId(String levelFriendlyName){
		try {
			String uuid = levelDao.getUUIDForFriendlyName(levelFriendlyName);
			LevelBean level = (LevelBean)levelDao.retrieve(uuid);
			return level.retrieveLevelId();
		} catch(NotFoundException ex) {
			// A missing level is expected and returns null without logging; DAO failures are
			// logged before the null below.
			return null;
		} catch (DAOException e) {
			log.error("Could not get level '" + levelFriendlyName + "'", e);
		}
		return null;
	}
	
	public String getClassName(){
	      return "ChannelManager";
	}
}
