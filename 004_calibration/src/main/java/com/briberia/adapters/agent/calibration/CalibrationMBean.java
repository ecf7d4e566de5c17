package com.briberia.adapters.agent.calibration;

import com.briberia.commons.management.Pokable;
import com.briberia.monako.command.spi.CommandExecutorException;

import org.apache.commons.lang.ClassUtils;

/**
 * Management interface of the calibration agent.
 */
public interface CalibrationMBean extends Pokable {

    /**
     * The object name is this interface's package plus ":name=CalibrationAgent", which gives
     * "com.briberia.adapters.agent.calibration:name=CalibrationAgent"; moving the interface to
     * another package changes the registered name.
     */
    String MBEAN_NAME = ClassUtils.getPackageName(CalibrationMBean.class) + ":name=CalibrationAgent";

    /**
     * Instruct the agent to send a PCode.
     * 
     * @see #dispatchCalibration(byte[], String, CalibrationAction)
     * @param binary
     * @throws CommandExecutorException
     */
    void sendPCode(byte binary[]) throws CommandExecutorException;

    /**
     * Instruct the agent to dispatch a calibration binary for the given card.
     * 
     * @see #dispatchCalibration(byte[], String, CalibrationAction)
     * @param binary
     * @param cardId
     */
    void dispatchCalibration(byte binary[], String cardId);

    /**
     * Instruct the agent to dispatch a calibration binary for the given card.
     * 
     * @param action Action to perform upon parameterized calibration update
     */
    void dispatchCalibration(byte binary[], String cardId, CalibrationAction action);

    /**
     * Instruct the agent to update a calibration attribute of a Control.
     * 
     * @param name
     * @param value
     */
    void dispatchCalibration(String name, double value, String cardId);

    /**
     * Actions to undertake during calibration.
     */
    public static enum CalibrationAction {
        /**
         * Send PCode to call back only.
         */
        SEND_PCODE_ONLY,
        /**
         * Save PCode to database only.
         */
        SAVE_PCODE_ONLY,
        /**
         * Perform both actions.
         */
        SAVE_AND_SEND_PCODE;
    }


}
