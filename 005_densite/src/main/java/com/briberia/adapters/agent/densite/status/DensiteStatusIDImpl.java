/*
 * Packs and unpacks the card's status ids. The int constructor splits an id from the controller
 * into type, video, audio, entity and property fields. The field constructor takes those fields
 * directly. getStatusID packs them back into one int, and the fields never change after
 * construction.
 */
package com.briberia.adapters.agent.densite.status;

import com.briberia.adapters.agent.densite.exceptions.InvalidStatusIDDensiteException;

/**
 * A status id packed in 23 bits: property in bits 0-7, entity in 8-11, audio in 12-14, video in
 * 15-20 and the type in 21-22.
 */
public class DensiteStatusIDImpl implements DensiteStatusID {

    private static final int ENTITY_SHIFT = 8;
    private static final int AUDIO_SHIFT = 12;
    private static final int VIDEO_SHIFT = 15;
    private static final int TYPE_SHIFT = 21;

    private final StatusType type;
    private final int video;
    private final int audio;
    private final int entity;
    private final int property;

    /**
     * @param statusId a status id as sent by the controller
     * @throws InvalidStatusIDDensiteException if it uses bits above the type
     */
    public DensiteStatusIDImpl(int statusId) throws InvalidStatusIDDensiteException {
        // Anything set in bit 23 or above is refused. That leaves only the two type bits, so the
        // shift below gives 0 to 3 and always picks one of the four StatusType values.
        if ((statusId >>> (TYPE_SHIFT + 2)) != 0) {
            throw new InvalidStatusIDDensiteException("invalid status id 0x" + Integer.toHexString(statusId));
        }
        type = StatusType.values()[statusId >>> TYPE_SHIFT];
        // Example: 0x400210 decodes to type gpio (2), video 0, audio 0, entity 2 and property
        // 0x10.
        video = (statusId >>> VIDEO_SHIFT) & 0x3F;
        audio = (statusId >>> AUDIO_SHIFT) & 0x07;
        entity = (statusId >>> ENTITY_SHIFT) & 0x0F;
        property = statusId & 0xFF;
    }

    /**
     * These values are stored unmasked. The getters return them as given, while getStatusID keeps
     * only each field's width.
     */
    public DensiteStatusIDImpl(StatusType type, int video, int audio, int entity, int property) {
        this.type = type;
        this.video = video;
        this.audio = audio;
        this.entity = entity;
        this.property = property;
    }

    public int getStatusID() {
        // The type ordinal is at most 3, so it fits the two bits from 21.
        return (type.ordinal() << TYPE_SHIFT) | ((video & 0x3F) << VIDEO_SHIFT) | ((audio & 0x07) << AUDIO_SHIFT)
                | ((entity & 0x0F) << ENTITY_SHIFT) | (property & 0xFF);
    }

    public int getPropertyID() {
        return property;
    }

    public int getVideoID() {
        return video;
    }

    public int getAudioID() {
        return audio;
    }

    public int getEntityID() {
        return entity;
    }

    @Override
    public String toString() {
        return type + " video " + video + " audio " + audio + " entity " + entity + " property " + property;
    }
}
