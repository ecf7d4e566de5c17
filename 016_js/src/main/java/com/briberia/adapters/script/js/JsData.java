package com.briberia.adapters.script.js;

import com.briberia.monako.data.Probing;

import org.mozilla.javascript.ScriptableObject;

/**
 * A probing data handed to scripts by DSI.getData, exposed as "Data".
 */
public class JsData extends ScriptableObject {
	private Probing data;

	public void setData(Probing data) {
		this.data = data;
	}

	/**
	 * @return The URI of the data
	 */
	public String jsFunction_getURI() {
		return data.getURI().toString();
	}

	/**
	 * @return The state value the probe reports
	 */
	public int jsFunction_getValue() {
		return data.getStateValue();
	}

	public String getClassName() {
		return "Data";
	}
}
