package com.briberia.adapters.script.message;

import com.briberia.adapter.vroom.message.Result;

/**
 * The result of a script evaluated by the display of a head, as text.
 */
public class ScriptResult extends Result {
	private static final long serialVersionUID = 1L;

	private final String scriptResult;

	public ScriptResult(String scriptResult) {
		this.scriptResult = scriptResult;
	}

	public String getScriptResult() {
		return scriptResult;
	}

	public String toString() {
		return scriptResult;
	}
}
