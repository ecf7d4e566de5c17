/*
 * Builds the data-acquisition URI for a Densite status ID from a status config that is parsed
 * once, from an XML classpath resource, when the class loads, and maps new status states to
 * severities. The resource name comes from a system property, with a default when it is unset. A
 * parse failure is rethrown unchecked, so the class fails to initialise. getURI joins a prefix
 * holding the frame address, a card number, a type-specific path and the entry's fragments, and
 * the registry calls it for every expanded status ID.
 */
package com.briberia.adapters.agent.densite.status;

import com.briberia.adapters.agent.densite.status.DensiteStatusID.StatusType;
import com.briberia.adapters.agent.densite.status.parser.StatusConfigBean;
import com.briberia.adapters.agent.densite.status.parser.StatusConfigBeanFastXmlConverter;
import com.briberia.adapters.agent.densite.status.parser.StatusInfoBean;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.StatusState;
import com.briberia.monako.data.descriptor.DataDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DensiteStatusURIConverter {

	private static final String DEFAULT_MAPPING_RESOURCE_NAME = "Kx2DensiteStatusMappingConfig.xml";
	private static final String MAPPING_RESOURCE_NAME_PROPERTY = "com.briberia.adapters.agent.densite.status.KX2DensiteMappingsResourceName"; 
	private static final StatusConfigBean config;
	private static final String uriPrefix;
	private static final int BASE_INPUT_CARD_NUMBER;
	private static final int VIDEOS_PER_VIDEO_CARDS;
	static{
		VIDEOS_PER_VIDEO_CARDS = 16;
		BASE_INPUT_CARD_NUMBER = 3;
		// The frame address is read once here, so every URI this class builds carries the address
		// seen at load time.
		uriPrefix = "miranda.monako.daq://"+NativeInfo.getFrameIPAddress()+"/data/master/";
		String mappingResourceName = System.getProperty(MAPPING_RESOURCE_NAME_PROPERTY, DEFAULT_MAPPING_RESOURCE_NAME);
		InputStream fis = Thread.currentThread().getContextClassLoader().getResourceAsStream(mappingResourceName);
		StatusConfigBeanFastXmlConverter converter =new StatusConfigBeanFastXmlConverter();
		try{
			config = converter.parse(fis);
		}catch (Exception e1) {
			throw new UndeclaredThrowableException(e1);
		}finally{
			try{
				if(fis!=null)
					fis.close();
			}catch(IOException e2){
			}
		}
	}

	public static StatusConfigBean getStatusConfigBean() {
		return config;
	}

	/**
	 * Looks up the config entry by the status's property ID.
	 */
	public static URINode getURI(DensiteStatusID status){
		return getURI(status, null);
	}
	public static URINode getURI(DensiteStatusID status, StatusInfoBean infos){
		String part2 = "";
		
		if(infos==null)
			infos = config.getStatusInfo(status.getPropertyID());
		String fragment = infos.getFragment();
		String[] frags  =fragment.split(",");
		
		int cardNumber = BASE_INPUT_CARD_NUMBER; //default 
		try{
			// If the card ID is missing or not an integer, parseInt throws and the base card 3 is
			// kept.
			cardNumber = Integer.parseInt(infos.getCardId());
		}catch(Throwable t){
			
		}
		
		// AXO2 frames spread the videos over several cards
		int videoIndex = status.getVideoID();
		if (NativeInfo.isAXO2()) {
			// For example, video index 37 on base card 3 gives card 3 + 37/16 = 5 and index 37 %
			// 16 = 5, so the path is /av6.
			cardNumber += videoIndex	/ VIDEOS_PER_VIDEO_CARDS;
			videoIndex %= VIDEOS_PER_VIDEO_CARDS;
		}
		

		StatusType type = StatusType.valueOf(infos.getType());
		switch(type){
		case video:
			// IDs are zero-based but path segments are one-based, so video 0 becomes /av1 and
			// audio 2 becomes /ea3.
			part2="/av"+(videoIndex+1);
			break;
		case audio:
			part2="/av"+(videoIndex+1)+"/ea"+(status.getAudioID()+1);
			break;
		case gpio:
			// The GPIO entity ID is used as is, without the +1.
			part2="/GPIO_"+status.getEntityID();
			break;
		default:
			//system stats
			break;
		}
		// Only the first comma-separated fragment is used. For example, card 3 with video 0 gives
		// prefix + "3/card/av1" + fragment.
		String finalUri = uriPrefix+cardNumber+"/card"+part2+(StringUtils.isEmpty(frags[0])?"":frags[0]);
		if(!StringUtils.isEmpty(infos.getFragment2())){
			int currentId =0;
			switch(type){
			case video:
				currentId = status.getVideoID();
				break;
			case audio:
				currentId = status.getAudioID();
				break;
			case gpio:
				currentId = status.getEntityID();
				break;
			case system:
				currentId = status.getEntityID();
				break;			
			}
			// Appends the one-based position of the property ID within the entry's range, then
			// fragment2; for example, entry ID 100 with property 102 appends "3".
			finalUri += ""+(status.getPropertyID()-infos.getId()+1)+infos.getFragment2();
		}
		
		return URITreeNode.create(finalUri);
	}
	public static DensiteStatusID getDensiteStatus(URINode uri){
		return null;
	}
	
	public static List<URINode> getValidURIs() throws Exception{
		List<URINode> result = new ArrayList<URINode>();
		DAQBridge daq = DAQManager.getDAQFactory().getDAQBridge();
		// Blocks the caller for three seconds before reading descriptors, and an interrupt
		// propagates through throws Exception.
		Thread.sleep(3000);
		DataDescriptor[] descs = daq.getDescriptors();
		for(int i=0;i<descs.length;i++){
			DataDescriptor descr = descs[i];
			if(descr.isStatusProperty()){
				String u = descr.getURI().getURIString();
				if(u.endsWith("leftFormatTxt"))
					result.add(descr.getURI());
			}
		}
		daq.getStatusDescriptors();
		daq.getSelfDiagDescriptors();
		
		return result;
	}

	/**
	 * Values 20, 25 and 30 all give the configured severity unchanged. Value 10 and any other
	 * value give normal, unlike the registry's mapping, which throws on unknown values.
	 */
	public static DensiteSeverityLevel mapToFinalSeverity(URINode uri, DensiteSeverityLevel configuredSeverity, StatusState newState){
		DensiteSeverityLevel result= DensiteSeverityLevel.normal;
		switch(newState.getValue()){
		case 10:
			break;
		case 20:
			result = configuredSeverity;
			break;
		case 25:
			result = configuredSeverity;
			break;
		case 30:
			result =configuredSeverity;
			break;
		}
		return result;
	}
}
