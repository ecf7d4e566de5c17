/*
 * Builds the kAudioOut reply that describes the audio output source for the session's user and
 * room. It needs an opened session with a room context. It asks the audio-out manager for the
 * AudioSource of that user and room, then writes the source's Type. When a source exists, it also
 * writes the input number, and for embedded sources the group and the AES pair as well.
 */
package com.briberia.adapters.gateway.commands;

import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.agent.audioout.AudioOutManagerMBean;
import com.briberia.adapters.agent.audioout.AudioSource;
import com.briberia.adapters.agent.audioout.util.AudioOutFactory;
import com.briberia.adapters.gateway.Gateway;
import com.briberia.adapters.gateway.GatewayException;
import com.briberia.adapters.gateway.GatewaySession;
import com.briberia.adapters.gateway.SourceUriGenerator;
import com.briberia.commons.lang.ServiceException;

public final class GetKAudioOut  extends
        AbstractAudioOutCommand {

    public GetKAudioOut() {
        super();
    }

    public String execute(Gateway gw, GatewaySession session,
                          VroomConnector vroomConnector) throws GatewayException {
    	
        // Both checks run before any lookup, because the user UUID and room UUID passed to the
        // manager come from the session context.
        if (!session.isOpened()) {
            throw new GatewayException("invalid state. Session not opened ");
        }
        if (session.getContext() == null) {
            throw new GatewayException("invalid state. No room context");
        }

        StringBuffer buf = new StringBuffer("<kAudioOut>");

        try {
	        AudioOutManagerMBean manager = AudioOutFactory.getInstance();
	        AudioSource audioSource = manager.getAudioOutData(session.getContext().getUserUid(), session.getContext().getRoomUuid());
	        // A null source means the reply carries only Type NONE and no other keys.
	        if(audioSource == null){
	        	addKeyValue(buf, "Type", "NONE");
	        }else{
	        	if (audioSource.isEmbedded()) {
	        		addKeyValue(buf, "Type", "EMBEDDED");
	                // Key-value pairs are separated by a single space appended between each
	                // addKeyValue call.
	                buf.append(' ');
	        		addKeyValue(buf, "Input", "" + SourceUriGenerator.inputNumberGenerator(audioSource.getSourceHardSlotId(),
	                        audioSource.getVideoSignal(), audioSource.getAudioSignal(), true));
	        		buf.append(' ');
	        		// Group and AES split the audio signal index into pairs. For signal 5, the
	        		// group is (5>>1)+1 = 3 and the AES is (5&1)+1 = 2, so signals 0 and 1 both
	        		// fall in group 1.
	        		addKeyValue(buf, "Group", "" + ((audioSource.getAudioSignal() >> 1) + 1));
	        		buf.append(' ');
	        		addKeyValue(buf, "AES", "" + ((audioSource.getAudioSignal() & 1) + 1));
	        	}else{
	                // Audio card sources report only the input number, computed with the last
	                // argument false instead of true.
	                addKeyValue(buf, "Type", "AUDIOCARD");
	                buf.append(' ');
	                addKeyValue(buf, "Input", ""+SourceUriGenerator.inputNumberGenerator(audioSource.getSourceHardSlotId(), audioSource.getVideoSignal(), audioSource.getAudioSignal(), false));
	        	}
	        }
	        buf.append("</kAudioOut>");
          
        } catch (ServiceException e) {
            // A ServiceException from the manager lookup is raised as a GatewayException with an
            // empty message and the original exception as its cause.
            throw new GatewayException("", e);
        }

        return buf.toString();
    }
}
