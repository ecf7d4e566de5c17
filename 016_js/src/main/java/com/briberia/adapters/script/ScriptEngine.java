package com.briberia.adapters.script;

import com.briberia.adapter.vroom.message.Message;
import com.briberia.adapter.vroom.message.Result;
import com.briberia.adapter.vroom.proxy.VroomProxyFactory;
import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.agent.spi.AbstractAgent;
import com.briberia.adapters.script.js.JsChannel;
import com.briberia.adapters.script.js.JsChannelManager;
import com.briberia.adapters.script.js.JsDSI;
import com.briberia.adapters.script.js.JsData;
import com.briberia.adapters.script.js.JsGPIManager;
import com.briberia.adapters.script.js.JsHead;
import com.briberia.adapters.script.js.JsKXNavigator;
import com.briberia.adapters.script.message.ScriptMessage;
import com.briberia.adapters.script.message.ScriptResult;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.lang.ServiceException;
import com.briberia.monako.data.bean.head.HeadBean;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs scripts with the script objects. Every script sees the objects KXNavigator, GPIManager, DSI and
 * ChannelManager, and Head when it runs for a head; DSI and ChannelManager hand out Data and Channel.
 * Start parameters: script, a script file run at start; headId, the head of this frame that it runs
 * for. Once started, the engine is the display that runs the scripts given to the heads (Head.eval).
 */
public class ScriptEngine extends AbstractAgent implements VroomProxyFactory.HeadMessageHandler {
	private static final Log log = LogFactory.getLog(ScriptEngine.class);

	private static final ScriptEngine instance = new ScriptEngine();

	/** Shared by every script: the standard objects, the script classes and the service objects. */
	private ScriptableObject scope;

	private ScriptEngine() {
	}

	public static ScriptEngine getInstance() {
		return instance;
	}

	public synchronized void init(Map params) throws ServiceException {
		Context cx = Context.enter();
		try {
			scope = cx.initStandardObjects();
			ScriptableObject.defineClass(scope, JsHead.class);
			ScriptableObject.defineClass(scope, JsGPIManager.class);
			ScriptableObject.defineClass(scope, JsDSI.class);
			ScriptableObject.defineClass(scope, JsChannelManager.class);
			ScriptableObject.defineClass(scope, JsKXNavigator.class);
			ScriptableObject.defineClass(scope, JsData.class);
			ScriptableObject.defineClass(scope, JsChannel.class);
			JsKXNavigator navigator = (JsKXNavigator) cx.newObject(scope, "KXNavigator");
			navigator.setVroomConnector(VroomConnector.getInstance());
			scope.put("KXNavigator", scope, navigator);
			for (String name : new String[] {"GPIManager", "DSI", "ChannelManager"}) {
				scope.put(name, scope, cx.newObject(scope, name));
			}
		} catch (Exception e) {
			throw new ServiceException("Cannot define the script objects", e);
		} finally {
			Context.exit();
		}
		VroomProxyFactory.getInstance().setHeadMessageHandler(this);
		String file = (String) params.get("script");
		if (file != null) {
			String headId = (String) params.get("headId");
			try {
				eval(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"), file,
					headId == null ? null : head(NativeInfo.getFrameName(), Integer.parseInt(headId)));
			} catch (IOException e) {
				throw new ServiceException("Cannot read the script " + file, e);
			}
		}
	}

	public void stop() {
		VroomProxyFactory.getInstance().setHeadMessageHandler(null);
		super.stop();
	}

	/**
	 * Evaluates the script in a scope of its own above the shared one.
	 * @param head The head the script runs for, its Head; null for none
	 * @return The value of the script's last statement
	 */
	public Object eval(String script, String name, HeadBean head) {
		Context cx = Context.enter();
		try {
			Scriptable local = cx.newObject(scope);
			local.setPrototype(scope);
			local.setParentScope(null);
			if (head != null) {
				JsHead jsHead = (JsHead) cx.newObject(scope, "Head");
				jsHead.setHeadBean(head);
				local.put("Head", local, jsHead);
			}
			return cx.evaluateString(local, script, name, 1, null);
		} finally {
			Context.exit();
		}
	}

	/**
	 * Runs the script of a ScriptMessage for the head: its result as text, or the script's failure.
	 */
	public Result handleMessage(Message message, int headId, String frameName) {
		if (!(message instanceof ScriptMessage)) {
			throw new IllegalArgumentException("Not a script: " + message);
		}
		log.debug(message.getDescription());
		Object result = eval(((ScriptMessage) message).getScript(), message.getDescription(), head(frameName, headId));
		return new ScriptResult(Context.toString(result));
	}

	private static HeadBean head(String frameName, int headId) {
		return new HeadBean(frameName, headId, null, null);
	}
}
