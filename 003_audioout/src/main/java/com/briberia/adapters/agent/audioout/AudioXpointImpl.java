/*
 * Holds an output URI, the input URI it monitors and the resolved source, all as mutable fields.
 * The constructor sets both URIs and leaves the source null until setAudioSource is called.
 */
package com.briberia.adapters.agent.audioout;

/**
 * Plain holder of an output, its input and the resolved source.
 */
public class AudioXpointImpl implements AudioXpoint {

    private String inputUri;

    private String outputUri;

    /**
     * Null from construction until set, which the interface reads as an input not yet resolved.
     */
    private AudioSource audioSource;

    public AudioXpointImpl(String inputUri, String outputUri) {
        this.inputUri = inputUri;
        this.outputUri = outputUri;
    }

    public String getInputUri() {
        return inputUri;
    }

    public void setInputUri(String inputUri) {
        this.inputUri = inputUri;
    }

    public String getOutputUri() {
        return outputUri;
    }

    public void setOutputUri(String outputUri) {
        this.outputUri = outputUri;
    }

    public AudioSource getAudioSource() {
        return audioSource;
    }

    public void setAudioSource(AudioSource audioSource) {
        this.audioSource = audioSource;
    }
}
