/*
 * Lets a script run code on a remote Head and get the outcome back. setHeadBean must be called
 * before eval, which reads the head's id and frame name to address the message. eval wraps the
 * script in a ScriptMessage, dispatches it through VroomProxyFactory and maps the reply: a
 * ScriptResult yields its string, a ThrowableResult rethrows its wrapped exception into the
 * calling script, and anything else is logged and returned as its string form.
 */
package com.briberia.adapters.script.js;

import com.briberia.adapter.vroom.message.Message;
import com.briberia.adapter.vroom.message.Result;
import com.briberia.adapter.vroom.message.ThrowableResult;
import com.briberia.adapter.vroom.proxy.VroomProxyFactory;
import com.briberia.adapters.script.message.ScriptMessage;
import com.briberia.adapters.script.message.ScriptResult;
import com.briberia.monako.data.bean.head.HeadBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.ScriptableObject;

public class JsHead extends ScriptableObject {
	private static final Log log = LogFactory.getLog(JsHead.class);
	private HeadBean head;
    
    public void setHeadBean(HeadBean head){
        this.head = head;
    }
    
	/**
	 * Make a Head execute a script using eval method
	 * @param script Script to evaluate
	 * @return Result of the evaluation
	 * @throws Throwable The exception wrapped in a ThrowableResult
	 */
	public String jsFunction_eval(String script) throws Throwable{
        Message msg = new ScriptMessage("eval function on Head " + head.getHeadID(), script);
        
        Result res = VroomProxyFactory.getInstance().dispatchMessageToHead(msg, head.getHeadID(), head.getFrameName());
        if(res instanceof ScriptResult){
        	return ((ScriptResult)res).getScriptResult();
        } else {
			if (res instanceof ThrowableResult) {
				throw ((ThrowableResult)res).getWrappingException();
			} else {
				log.warn("We received an unknown Result [" + res + "] from the execution of the script '" + script
						+ "'. Returning its String representation.");
			}
        }
        
		return res.toString();
	}

	/**
	 * Script-visible name of this host object.
	 */
	public String getClassName() {
		return "Head";
	}

}
