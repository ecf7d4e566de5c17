package com.briberia.adapters.agent.audioout;

/**
 * One audio output and the input it monitors, with the hardware source once the input is resolved.
 */
public interface AudioXpoint {

    public String getInputUri();

    public void setInputUri(String inputUri);

    public String getOutputUri();

    public void setOutputUri(String outputUri);

    /**
     * The resolved source, or null while the input is not resolved.
     */
    public AudioSource getAudioSource();

    public void setAudioSource(AudioSource audioSource);
}
