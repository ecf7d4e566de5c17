/*
 * Serializable, mutable implementation of AudioSource that stores a hardware slot ID, audio and
 * video signal numbers and an embedded flag, with plain getters and setters that neither validate
 * nor convert values.
 */
package com.briberia.adapters.agent.audioout;

import java.io.Serializable;

public class AudioSourceImpl implements AudioSource, Serializable {

    private static final long serialVersionUID = -1126311848378635846L;

    /**
     * The slot ID tells about the slot offset of the audio source
     */
    private int sourceHardSlotId;

    /**
     * Signal numbers are stored as given; like the slot ID they read as 0 until a setter is
     * called.
     */
    private int audioSignal;
    private int videoSignal;

    /**
     * Reads as false until setEmbedded is called.
     */
    private boolean embedded;

    public int getAudioSignal() {
        return audioSignal;
    }

    public void setAudioSignal(int audioSignal) {
        this.audioSignal = audioSignal;
    }

    public boolean isEmbedded() {
        return embedded;
    }

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    public int getSourceHardSlotId() {
        return sourceHardSlotId;
    }

    public void setSourceHardSlotId(int sourceHardSlotId) {
        this.sourceHardSlotId = sourceHardSlotId;
    }

    public int getVideoSignal() {
        return videoSignal;
    }

    public void setVideoSignal(int videoSignal) {
        this.videoSignal = videoSignal;
    }

}
