/*
 * Turns a normalized stream URI into a slash-separated inventory path for the sam database.
 * StreamingUriHelper parses the URI, and this class formats each level it finds (source, program,
 * elementary stream, descriptor) as a readable segment. The one-argument getStreamPath chains the
 * source, program and elementary-stream segments, each added only when the level above it exists.
 * The two-argument form puts the master frame and slot names in front and may add a descriptor
 * segment at the end. Callers share one stateless instance.
 */
package com.briberia.adapters.streaming.resolver.uri;

import com.briberia.monako.data.bean.streaming.ElementaryStreamBean;
import com.briberia.monako.data.bean.streaming.ProgramBean;
import com.briberia.monako.sam.Frame;
import com.briberia.monako.sam.Slot;
import com.briberia.monako.sam.util.FrameInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.log4j.Logger;

public class StreamingPathHelper {

    private static final Logger log = Logger.getLogger(StreamingPathHelper.class);

    private static final StreamingPathHelper instance = new StreamingPathHelper();

    public static StreamingPathHelper getInstance()
    {
        return instance;
    }

    /**
     * Generates the inventory path for a stream inside its sam database
     *
     * @param streamNormalizedUri The normalized (valid by Monako rules) URI
     * @return the inventory path, or an empty string if the URI has no stream source
     */
    public String getStreamPath(String streamNormalizedUri){
        String path = "";
        // A null source name stops the lookup at once, so the result is the empty string.
        String streamName = getStreamSourceFriendlyName(streamNormalizedUri);
        if (streamName!=null) {
            try {
                // If decoding fails, only the source segment is left out; the program and
                // elementary-stream segments are still appended.
                streamName = URLDecoder.decode(streamName, "UTF-8");
                path += streamName + "/";
            } catch (UnsupportedEncodingException e) {
               log.error("Unable to decode stream URI.",e);
            }

            String programName =getProgramFriendlyName(streamNormalizedUri);
            if (programName!=null){
                path += programName + "/";
                // An elementary stream is looked up only under a found program, so an ES segment
                // never appears without its program segment.
                String elementaryStreamName = getElementaryStreamFriendlyName(streamNormalizedUri);
                if (elementaryStreamName != null) path += elementaryStreamName + "/";
            }
        }
        return path;
    }

    /**
     * Generates the inventory path for a stream inside its sam database
     *
     * @param streamNormalizedUri The normalized (valid by Monako rules) URI
     * @param hardSlotId the slotId
     * @return the inventory path prefixed with the master frame and slot names
     */
    public String getStreamPath(String streamNormalizedUri, Integer hardSlotId) {
        final Frame masterFrame = FrameInfo.getDefaultInstance().getMasterFrame();
        String path = "";

        final Slot foundSlot = FrameInfo.getDefaultInstance().getMasterslot(hardSlotId);
        // With no matching slot, no frame, slot or stream segments are added, but the descriptor
        // segment below can still be appended on its own.
        if (foundSlot != null) {
            path = masterFrame.getName() + "/";
            path += foundSlot.getName() + "/";
            path += getStreamPath(streamNormalizedUri);


        }

        if (StreamingUriHelper.isDescriptorUri(streamNormalizedUri)) {

            final String descriptorFriendlyname = getDescriptorFriendlyName(streamNormalizedUri);
            if (descriptorFriendlyname != null) {
                // The descriptor segment is the last one added and gets no trailing slash, unlike
                // the other segments.
                path += "Descriptors/";
                path += descriptorFriendlyname;
            }
        }

        return path;
    }

    private String getStreamSourceFriendlyName(String streamNormalizedUri) {
        return StreamingUriHelper.getStreamSourceFriendlyName(streamNormalizedUri);
    }

    private String getProgramFriendlyName(String streamNormalizedUri) {
        ProgramBean program = StreamingUriHelper.getProgramFromUri(streamNormalizedUri);
        if (program!=null) {
            // For example, program number 1 with PID 256 gives "Program 1 PID:256".
            String friendlyName = "Program " + program.getNumber();
            friendlyName += " PID:" + program.getPid();
            return friendlyName;
        } else return null;
    }

    private String getElementaryStreamFriendlyName(String streamNormalizedUri) {
        ElementaryStreamBean esBean = StreamingUriHelper.getElementaryStreamFromUri(streamNormalizedUri);
        if (esBean!=null) {
            String friendlyName = esBean.getType();
            friendlyName += " PID:" + esBean.getPid();
            return friendlyName;
        }else return null;
    }

    private String getDescriptorFriendlyName(String streamNormalizedUri) {
        String descName = StreamingUriHelper.getDescriptorNameFromUri(streamNormalizedUri);
        int descTag = StreamingUriHelper.getDescriptorTagFromUri(streamNormalizedUri);
        // For example, name N with tag 5 gives "N Descriptor TAG:5".
        return descName + " Descriptor TAG:" + descTag;
    }
}
