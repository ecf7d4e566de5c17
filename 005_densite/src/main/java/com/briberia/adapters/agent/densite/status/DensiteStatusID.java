package com.briberia.adapters.agent.densite.status;

/**
 * Identifies one status of the card for the frame controller: its type, the video, audio and
 * entity (GPIO line) it belongs to and the property within the type.
 */
public interface DensiteStatusID {

    enum StatusType {
        video, audio, gpio, system
    }

    /**
     * @return the id as sent to the controller
     */
    int getStatusID();

    int getPropertyID();

    int getVideoID();

    int getAudioID();

    int getEntityID();
}
