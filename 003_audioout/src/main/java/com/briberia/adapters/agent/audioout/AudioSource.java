package com.briberia.adapters.agent.audioout;

/**
 * Describe:
 * - which hardware source (slot ID) can drive the audio output
 * - which audio and video signals drive the audio output
 * 
 */
public interface AudioSource {

    public int getAudioSignal();
    
    public int getVideoSignal();

    public boolean isEmbedded();

    /**
     * The slot ID is the slot offset of the hardware source that can drive the output.
     */
    public int getSourceHardSlotId();

    public void setAudioSignal(int audioSignalId);
    
    public void setVideoSignal(int videoSignalId);

    public void setEmbedded(boolean embedded);

    public void setSourceHardSlotId(int sourceHardSlotId);

}
