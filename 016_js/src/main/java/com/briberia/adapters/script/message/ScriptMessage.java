package com.briberia.adapters.script.message;

import com.briberia.adapter.vroom.message.Message;

/**
 * Asks the display of a head to evaluate a script; the head answers with a {@link ScriptResult}.
 */
public class ScriptMessage extends Message {
	private static final long serialVersionUID = 1L;

	private final String script;

	public ScriptMessage(String description, String script) {
		super(description);
		this.script = script;
	}

	public String getScript() {
		return script;
	}
}
