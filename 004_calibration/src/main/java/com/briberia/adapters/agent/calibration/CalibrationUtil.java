package com.briberia.adapters.agent.calibration;

import com.briberia.monako.command.PCode;
import com.briberia.monako.command.dictionary.PCodeHelper;
import com.briberia.monako.command.dictionary.UnknownOpcodeException;
import com.briberia.monako.command.spi.CommandExecutorException;
import com.briberia.monako.command.spi.CommandProcessor;
import com.briberia.monako.command.spi.ParsingErrorException;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQException;

import java.nio.ByteBuffer;

/**
 * Helpers shared by the calibration agents: decoding pcode binaries and sending calibrations.
 */
public final class CalibrationUtil {

    private CalibrationUtil() {
    }

    /**
     * Decodes all the pcodes of the binary.
     */
    public static PCode[] getPcodesFromBinary(byte[] binary) throws UnknownOpcodeException, ParsingErrorException {
        return getPcodesFromBinary(ByteBuffer.wrap(binary));
    }

    /**
     * Decodes all the pcodes from the buffer's position to its limit.
     */
    public static PCode[] getPcodesFromBinary(ByteBuffer binary) throws UnknownOpcodeException, ParsingErrorException {
        return PCodeHelper.reverseBinary(binary);
    }

    /**
     * Sends a hardware calibration to its card.
     */
    public static void setCalibration(CommandProcessor processor, PCode pcode) throws CommandExecutorException {
        processor.execute(pcode);
    }

    /**
     * Sets a memory calibration: the value of the control uid, through the DAQ.
     */
    public static void setCalibration(DAQBridge daq, String uid, double value, String unit) throws DAQException {
        daq.setControlValue(uid, value, unit);
    }
}
