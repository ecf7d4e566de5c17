/*
 * Checks the register writes VolumeControlerImpl makes through a CalibrationDispatcher. A
 * recording lambda decodes each binary back to its command line and records it with the card id,
 * so the test can compare plain text in send order.
 */
package com.briberia.adapters.agent.audioout;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.UndeclaredThrowableException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.briberia.commons.lang.ServiceException;
import com.briberia.monako.command.dictionary.PCodeHelper;

public class VolumeControlerImplTest {

    @Test
    public void eachHeadWritesItsDeviceAesLevelOnceThenItsDacVolume() throws Exception {
        List<String> sent = new ArrayList<String>();
        CalibrationDispatcher dispatcher = (pcode, cardId) -> {
            try {
                // Each dispatch carries one pcode, so the first decoded entry is the whole
                // command; four dispatches give the four expected lines.
                sent.add(cardId + ": " + PCodeHelper.reverseBinary(ByteBuffer.wrap(pcode))[0].toCommandLineString());
            } catch (Exception e) {
                throw new ServiceException(e);
            }
        };
        // Head 0 maps to device 150 and head 1 to 151. Each controller first writes register 6 =
        // 96000 once, then register 4 with the volume: 1000 here, and 0 for MUTE on head 1.
        new VolumeControlerImpl(3, 0, "c0", dispatcher).setVolume(1000);
        new VolumeControlerImpl(4, 1, "c1", dispatcher).setMode(VolumeControler.Mode.MUTE);
        assertEquals(List.of("c0: SET_DEVICE_REGISTER DestinationSlotId=3 DeviceId=150 RegisterId=6 Value=96000",
                "c0: SET_DEVICE_REGISTER DestinationSlotId=3 DeviceId=150 RegisterId=4 Value=1000",
                "c1: SET_DEVICE_REGISTER DestinationSlotId=4 DeviceId=151 RegisterId=6 Value=96000",
                "c1: SET_DEVICE_REGISTER DestinationSlotId=4 DeviceId=151 RegisterId=4 Value=0"), sent);
    }

    /**
     * Only heads 0 and 1 have devices; head 2 already fails in the constructor, wrapped as an
     * UndeclaredThrowableException.
     */
    @Test(expected = UndeclaredThrowableException.class)
    public void aThirdHeadHasNoDevice() {
        new VolumeControlerImpl(3, 2, "c0", (pcode, cardId) -> {
        });
    }
}
