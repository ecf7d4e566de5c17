/*
 * Contract for controlling one audio output's volume, with its bounds and the three modes it can
 * be switched between.
 */
package com.briberia.adapters.agent.audioout;

import com.briberia.commons.lang.ServiceException;

public interface VolumeControler {

    public static final int MUTE_VOLUME = 0;

    /**
     * setVolume in the implementation clamps values above this down to it.
     */
    public static final int MAX_VOLUME = 120000;

    public static final int MINUS_20DB = -20000; // applied in attenuation mode

    public static final int NOMINAL_VOLUME = 96000;

    public static final int INTERNAL_OFFSET_MDB = NOMINAL_VOLUME;

    public static final int INTERNAL_GAIN = 1000;

    public int getVolume();

    public void setVolume(int volume) throws ServiceException;

    public void setMode(Mode mode);

    public Mode getMode();

    /**
     * relative true adds volume to a stored level; false treats volume as the new absolute level.
     */
    public void setVolume(boolean relative, int volume) throws ServiceException;

    public static enum Mode {
        NORMAL, MUTE, ATTENUATION;
    }
}
