package com.briberia.adapters.agent.audioout.util;

import com.briberia.adapters.agent.audioout.VolumeControler;

/**
 * Converts between the volume that scripts see, in dB around the nominal level, and the internal
 * volume of the VolumeControler, in thousandths of a dB from MUTE_VOLUME.
 */
public final class VolumeConverterUtil {

    private VolumeConverterUtil() {
    }

    /**
     * dB relative to the nominal volume, e.g. 96000 gives 0 and 116000 gives +20.
     */
    public static double toNormalizedVolume(int internal) {
        return (double) (internal - VolumeControler.INTERNAL_OFFSET_MDB) / VolumeControler.INTERNAL_GAIN;
    }

    /**
     * The internal volume of a level in dB relative to the nominal volume.
     */
    public static int toInternalVolume(double dB) {
        return VolumeControler.INTERNAL_OFFSET_MDB + toInternalIncrement(dB);
    }

    /**
     * The internal step of a change in dB.
     */
    public static int toInternalIncrement(double dB) {
        return (int) Math.round(dB * VolumeControler.INTERNAL_GAIN);
    }
}
