/*
 * Builds a table, at construction, from resolved status URIs to changeable severity, report and
 * enable settings, and answers per-URI reads and updates against that table. The constructor takes
 * each entry of the parsed status config and expands it into one status ID per video, audio and
 * GPIO index and per sub-ID. For each ID it gets a URI from DensiteStatusURIConverter and stores
 * the mapping under the resolved form of that URI. Every accessor goes through getRule. The shared
 * INSTANCE is built when the class loads, and this also triggers the converter's one-time config
 * parsing.
 */
package com.briberia.adapters.agent.densite.status;

import com.briberia.adapters.agent.densite.exceptions.InvalidStatusIDDensiteException;
import com.briberia.adapters.agent.densite.status.DensiteStatusID.StatusType;
import com.briberia.adapters.agent.densite.status.parser.StatusConfigBean;
import com.briberia.adapters.agent.densite.status.parser.StatusInfoBean;
import com.briberia.adapters.generic.UriResolver;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.util.URINode;
import com.briberia.monako.data.StatusState;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DensiteStatusMapperRegistry {
	/**
	 * Not final because the constructor raises it to 64 on AXO2 frames, before any expansion loop
	 * reads it.
	 */
	private int VIDEO_COUNT = 8;
	private final int AUDIO_COUNT = 8;
	private Log log= LogFactory.getLog(DensiteStatusMapperRegistry.class);
	private Map<URINode, DensiteStatusMapping> rules = 
					new HashMap<URINode, DensiteStatusMapping>();
	private UriResolver uriResolver = new UriResolver(new String[]{"miranda.monako.daq"});

	private static DensiteStatusMapperRegistry INSTANCE = new DensiteStatusMapperRegistry();

	public static DensiteStatusMapperRegistry getInstance(){
		return INSTANCE;
	}
	public DensiteStatusMapperRegistry(){
		if (NativeInfo.isAXO2()) {
			VIDEO_COUNT = 64;
		}
		StatusConfigBean scb=DensiteStatusURIConverter.getStatusConfigBean();

		Map<Integer, StatusInfoBean> infos = scb.getStatusInfos();
		// Entries are taken in map value order, so a later entry that yields the same resolved URI
		// replaces the earlier mapping, since rules.put overwrites.
		for(StatusInfoBean info:infos.values()){
			DensiteSeverityLevel severityLevel;
			DensiteStatusID.StatusType type;
			
			try{
				// Enum valueOf throws for an unknown or null name, and the catch then skips the
				// whole entry after logging it.
				severityLevel = DensiteSeverityLevel.valueOf(info.getSeverity());
				type = StatusType.valueOf(info.getType());
			}catch(Exception e){
				log.error("invalid severity level or type in config resource",e);
				continue;
			}
			switch(type){
				// Yields VIDEO_COUNT * AUDIO_COUNT * count mappings; for example, count 2 gives
				// 8*8*2 = 128, or 64*8*2 = 1024 on AXO2.
				case audio:
					for(int i=0;i<VIDEO_COUNT;i++){
						for(int a=0;a<AUDIO_COUNT;a++){
							for(int sub=0;sub<info.getCount();sub++){
								DensiteStatusID statusId= new DensiteStatusIDImpl(StatusType.audio,i,a,0,info.getId()+sub);
								DensiteStatusMapping mapping = new DensiteStatusMapping(severityLevel, info.isReport(), info.isEnable(), statusId);
								URINode uri = DensiteStatusURIConverter.getURI(statusId, info);
								this.addMapping(uri, mapping);
							}
						}
					}
					break;
				case gpio:
					// GPIO uses a fixed 10 entities, and the index goes in the entity slot with
					// video and audio set to 0.
					for(int i=0;i<10;i++){
						for(int sub=0;sub<info.getCount();sub++){
							DensiteStatusID statusId= new DensiteStatusIDImpl(StatusType.gpio,0,0,i,info.getId()+sub);
							DensiteStatusMapping mapping = new DensiteStatusMapping(severityLevel, info.isReport(), info.isEnable(), statusId);
							URINode uri = DensiteStatusURIConverter.getURI(statusId, info);
							this.addMapping(uri, mapping);
						}
					}
					break;
				case system:
					for(int sub=0;sub<info.getCount();sub++){
						DensiteStatusID statusId= new DensiteStatusIDImpl(StatusType.system,0,0,0,info.getId()+sub);
						DensiteStatusMapping mapping = new DensiteStatusMapping(severityLevel, info.isReport(), info.isEnable(), statusId);
						URINode uri = DensiteStatusURIConverter.getURI(statusId, info);
						this.addMapping(uri, mapping);
					}
					break;
				case video:
					for(int i=0;i<VIDEO_COUNT;i++){
						for(int sub=0;sub<info.getCount();sub++){
							DensiteStatusID statusId= new DensiteStatusIDImpl(StatusType.video,i,0,0,info.getId()+sub);
							DensiteStatusMapping mapping = new DensiteStatusMapping(severityLevel, info.isReport(), info.isEnable(), statusId);
							URINode uri = DensiteStatusURIConverter.getURI(statusId, info);	
							this.addMapping(uri, mapping);
						}
							
					}
			}
			
		}
	}


	
	public void setEnable(URINode uri, boolean enable){
		this.getRule(uri).setEnable(enable);
	}
	public void setSeverityLevel(URINode uri, DensiteSeverityLevel severityLevel){
		getRule(uri).setSeverityLevel(severityLevel);
	}
	public void setReport(URINode uri, boolean report){
		getRule(uri).setReport(report);
	}
	
	public boolean isEnable(URINode uri){
		return getRule(uri).isEnable();
	}
	public boolean isReport(URINode uri){
		return getRule(uri).isReport();
	}
	public boolean isActive(URINode uri){
		return getRule(uri).isActive();
	}
	public DensiteSeverityLevel getSeverityLevel(URINode uri){
		return getRule(uri).getSeverityLevel();
	}
	public DensiteStatusMapping getMapping(URINode uri){
		return getRule(uri);
	}
	public DensiteStatusID getDensiteStatusID(URINode uri){
		return getRule(uri).getDensiteStatusID();
	}
	
	
	/**
	 * Turns a raw state value into a severity and reports normal when it falls below the
	 * configured threshold; compareTo uses the enum's declaration order. For example, with a
	 * configured major, 20 gives minor, which is below major, so normal is returned, while 30
	 * gives critical. A state outside 10, 20, 25 and 30 throws before the rule is used.
	 */
	public DensiteSeverityLevel mapStatusState2DensiteSeverityLevel(URINode uri, StatusState statusState)
					throws InvalidStatusIDDensiteException {
	
		DensiteStatusMapping rule = getRule(uri);
		DensiteSeverityLevel level;
		switch(statusState.getValue()){
			case 10:
				level = DensiteSeverityLevel.normal;
				break;
			case 20:	
				level = DensiteSeverityLevel.minor;
				break;
			case 25:
				level=DensiteSeverityLevel.major;
				break;
			case 30:
				level=DensiteSeverityLevel.critical;
				break;
			default:
				throw new InvalidStatusIDDensiteException("invalid status expected");
		}
		if(level.compareTo(rule.getSeverityLevel())>=0)
			return level;
		else 
			return DensiteSeverityLevel.normal;
	}
	
	/**
	 * The key is the resolved URI. If resolution fails, the mapping is dropped with a warning, so
	 * only resolved URIs are ever keys.
	 */
	private void addMapping(URINode uri, DensiteStatusMapping mapping) {
		if(log.isDebugEnabled())
			log.debug("adding uri: " + uri + " mapping: " + mapping);
		try {
			uri =getResolvedURI(uri);
			rules.put(uri,mapping);
		} catch (URISyntaxException e) {
			log.warn("failed to add uri: " + uri + " mapping: " + mapping, e);
		}
	}
	
	private URINode getResolvedURI(URINode uriNode) throws URISyntaxException{
		return uriResolver.getResolvedURI(uriNode.toURI());
	}

	/**
	 * Looks the URI up as given, then resolved. Returns null for an unknown URI. The accessors
	 * above that dereference it then throw NullPointerException.
	 */
	private DensiteStatusMapping getRule(URINode uri) {
	
		// The first lookup succeeds only when the caller already passes the resolved form.
		// Otherwise the URI is resolved and looked up again.
		DensiteStatusMapping rule = rules.get(uri);
		if (rule == null && uri != null) {
			try {
				rule = rules.get(getResolvedURI(uri));
			} catch (URISyntaxException e) {
				log.debug("cannot resolve " + uri, e);
			}
		}
		return rule;
	}
	
	/**
	 * Returns the HashMap's live key view, so removing from it removes rules, and its contents are
	 * the resolved URIs.
	 */
	public Set<URINode> getURIs(){
		return rules.keySet();
	}

	
}
