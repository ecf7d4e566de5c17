/*
 * Drives the volume of one hardware output by building two SetDeviceRegister commands (DAC and AES
 * registers) for its slot and port and sending their binary form to a card through a
 * CalibrationDispatcher. The constructor writes NOMINAL_VOLUME once to the AES register; later
 * volume and mode changes write only the DAC register. volume holds the level last applied,
 * previousVolume the level to come back to after MUTE or ATTENUATION, and mode starts at MUTE.
 * Dispatch failures are logged, not thrown, so the stored volume can differ from the hardware.
 */
package com.briberia.adapters.agent.audioout;

import com.briberia.commons.lang.ServiceException;
import com.briberia.monako.command.dictionary.SetDeviceRegister;
import com.briberia.monako.command.spi.PCodeFactory;

import java.lang.reflect.UndeclaredThrowableException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VolumeControlerImpl implements VolumeControler {

    private static final Log log = LogFactory.getLog(VolumeControlerImpl.class);
    
    static final short DEVICE_ID_HEAD1 = 0x96;

    static final short DEVICE_ID_HEAD2 = 0x97;

    static final short VOLUME_DAC_REGISTER_ID = 0x04;

    static final short VOLUME_AES_REGISTER_ID = 0x06;

    private int volume = MUTE_VOLUME;

    private int previousVolume = MUTE_VOLUME;

    private Mode mode = Mode.MUTE;

    private SetDeviceRegister pcodeDac;

    private SetDeviceRegister pcodeAes;

    private String destinationCardId;

    private CalibrationDispatcher calibrationDispatcher;

    public VolumeControlerImpl(int destinationSlotId, int destinationPortId, String destinationCardId,
            CalibrationDispatcher calibrationDispatcher) {
        
        // Both commands share slot and port and differ only in register ID.
        pcodeDac = createVolumeControlPcode(destinationSlotId, destinationPortId, VOLUME_DAC_REGISTER_ID);
        pcodeAes = createVolumeControlPcode(destinationSlotId, destinationPortId, VOLUME_AES_REGISTER_ID);

        this.destinationCardId = destinationCardId;
        this.calibrationDispatcher = calibrationDispatcher;

        // The AES register is set to NOMINAL_VOLUME here and never rewritten by this class.
        pcodeAes.setValue(NOMINAL_VOLUME);
        try {
            calibrationDispatcher.dispatchCalibration(pcodeAes.getBinary().array(), destinationCardId);
        } catch (ServiceException e) {
            log.warn("cannot update volume", e);
        }
    }

    private SetDeviceRegister createVolumeControlPcode(int destinationSlotId, int destinationPortId, short volumeDacRegisterId) {
        SetDeviceRegister pcode;
        pcode = (SetDeviceRegister) PCodeFactory.getInstance().newPCode(SetDeviceRegister.class);
        pcode.setDestinationSlotId((byte) destinationSlotId);
        // Only ports 0 and 1 are accepted; any other port makes the constructor throw an
        // UndeclaredThrowableException wrapping an IllegalArgumentException.
        switch (destinationPortId) {
        case 0:
            pcode.setDeviceId(DEVICE_ID_HEAD1);
            break;
        case 1:
            pcode.setDeviceId(DEVICE_ID_HEAD2);
            break;
        default:
            throw new UndeclaredThrowableException(new IllegalArgumentException("port ID out of range"));
        }
        pcode.setRegisterId(volumeDacRegisterId);
        return pcode;
    }

    public int getVolume() {
        return volume;
    }

    /**
     * Clamps to [MUTE_VOLUME, MAX_VOLUME], e.g. 130000 becomes 120000 and -5 becomes 0, then
     * stores it as both current and previous level and forces NORMAL, so setting a volume also
     * unmutes or ends attenuation.
     */
    public void setVolume(int volume) throws ServiceException {
        if (volume < MUTE_VOLUME) {
            volume = MUTE_VOLUME;
        } else if (volume > MAX_VOLUME)
            volume = MAX_VOLUME;
        this.volume = volume;
        this.previousVolume = volume;
        mode = Mode.NORMAL;
        updateVolume();
    }

    public void setVolume(boolean relative, int volume) throws ServiceException {
        if (relative) {
            // The offset is added to previousVolume, not volume: in ATTENUATION with previous
            // 96000 and current 76000, a relative +1000 gives 97000 and returns to NORMAL.
            volume = previousVolume + volume;
        }
        setVolume(volume);
    }

    public void setMode(Mode mode) {
        // Re-requesting the current mode is ignored, except MUTE, which is re-applied and resends
        // a zero volume.
        if (mode.equals(this.mode)) {
            if (!this.mode.equals(Mode.MUTE))
                return;
        }

        switch (mode) {
        case ATTENUATION:
            // Only from NORMAL is the level saved and lowered, e.g. 96000 becomes 76000 and 15000
            // becomes 0; entering ATTENUATION from MUTE leaves the volume at 0.
            if (this.mode.equals(Mode.NORMAL)) {
                previousVolume = volume;
                volume += MINUS_20DB;
                if (volume < MUTE_VOLUME) {
                    volume = MUTE_VOLUME;
                }
            }
            break;
            
        case NORMAL:
            volume = previousVolume;
            break;
            
        case MUTE:
            // Coming from ATTENUATION the saved level is kept, so a later NORMAL restores the
            // pre-attenuation volume rather than the attenuated one.
            if (this.mode.equals(Mode.NORMAL)) {
                previousVolume = volume;
            }
            volume = MUTE_VOLUME;
            break;
        }
        updateVolume();
        // The mode is assigned only after the switch, because the cases above compare against the
        // old mode.
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Copies the current volume into the DAC command and dispatches it; a ServiceException is only
     * logged.
     */
    private void updateVolume() {
        pcodeDac.setValue(volume);
        try {
            calibrationDispatcher.dispatchCalibration(pcodeDac.getBinary().array(), destinationCardId);
        } catch (ServiceException e) {
            log.warn("cannot update volume", e);
        }
    }
}
