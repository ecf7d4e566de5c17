package com.briberia.adapters.script.js;

import com.briberia.monako.data.bean.channel.ChannelBean;
import com.briberia.monako.data.bean.channel.ChannelItemBean;

import org.mozilla.javascript.ScriptableObject;

/**
 * A channel handed to scripts by ChannelManager.getChannel, exposed as "Channel".
 */
public class JsChannel extends ScriptableObject {
	private ChannelBean channel;

	public void setChannel(ChannelBean channel) {
		this.channel = channel;
	}

	/**
	 * @return The name of the channel
	 */
	public String jsFunction_getName() {
		return channel.getFriendlyName();
	}

	/**
	 * @param levelId The level id, as given by ChannelManager.getLevelId
	 * @return The URI the channel gives on the level, null if none
	 */
	public String jsFunction_getItem(String levelId) {
		ChannelItemBean item = channel.getChannelItem(levelId);
		return item == null ? null : item.getValue();
	}

	public String getClassName() {
		return "Channel";
	}
}
