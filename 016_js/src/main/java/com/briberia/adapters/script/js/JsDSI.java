package com.briberia.adapters.script.js;

import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.Probing;
import com.briberia.monako.dsi.spi.DSIManager;
import com.briberia.monako.dsi.spi.DataServiceInterface;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script-side access to the data service, exposed to scripts as "DSI"; only probing data is handed
 * out.
 */
public class JsDSI extends ScriptableObject{
	private static final Log log = LogFactory.getLog(JsDSI.class);
	
	private DataServiceInterface dsi;
	
	public JsDSI(){
		// The data service is fetched once per instance and reused for every getData call.
		dsi = DSIManager.getDSIFactory().getDataService();
	}
	
	/**
	 * @param uri
	 * @return The probing data corresponding to the uri if it exists. Otherwise return null.
	 */
	public Scriptable jsFunction_getData(String uri){
		if(log.isDebugEnabled()){
			log.debug("getData(" + uri + ")");
		}
		
		JsData scriptData = null;
		
		Data data;
		try{
			// We try to retreive the data from the DSI
			data = dsi.getData(URITreeNode.create(uri));
			// A missing value and a non-probing value both give null. The Probing cast below
			// depends on this check.
			if (data == null){
				log.warn("Requested data does not exist. URI '" + uri +"'");
				return null;
			}
			if(!data.isProbingData()){
				log.warn("Requested data is not a probing data. URI '" + uri +"'");
				return null;
			}
		}catch (Exception e){
			log.error("Cannot get data for uri '" + uri
					+ "'", e);
			return null;
		}
		
		// We cast the data to provide it to the script.
		try {
            // newObject needs an entered Context. The exit in finally runs even if newObject or
            // the cast throws.
            Context cx = Context.enter();
            
            scriptData = (JsData) cx.newObject
                (this, "Data");
            
            // Let's set the data.
            scriptData.setData((Probing)data);
		}finally{
			Context.exit();
		}
		
		return scriptData;
	}

	
	/**
	 * @see org.mozilla.javascript.ScriptableObject#getClassName()
	 */
	public String getClassName() {
		return "DSI";
	}
}
