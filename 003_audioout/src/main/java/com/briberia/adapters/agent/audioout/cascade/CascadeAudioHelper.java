package com.briberia.adapters.agent.audioout.cascade;

/**
 * The URIs of a head's audio output and of its cascade audio input, in the shapes the
 * AudioOutManager gives them. The slot is the logical slot and the head is 0-based.
 */
public final class CascadeAudioHelper {

    private CascadeAudioHelper() {
    }

    /**
     * The audio output port of the head, or null for a slot below 1 or a negative head.
     */
    public static String getOutputUri(int slotNumber, int headNumber) {
        return getPortUri(slotNumber, headNumber, "Analog%20AES%20Audio%20Out");
    }

    /**
     * The cascade audio input port of the head, or null for a slot below 1 or a negative head.
     */
    public static String getInputUri(int slotNumber, int headNumber) {
        return getPortUri(slotNumber, headNumber, "CascadeAudioIn");
    }

    private static String getPortUri(int slotNumber, int headNumber, String port) {
        if (slotNumber < 1 || headNumber < 0) {
            return null;
        }
        // Frame indexes above 16 are on the slave frame.
        String frameId = (slotNumber - 1) > 16 ? "slave" : "master";
        return "miranda.monako.daq://local/data/" + frameId + "/" + (slotNumber - 1) + "/card/head:" + headNumber
                + "/port:" + port;
    }
}
