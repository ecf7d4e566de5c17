package com.briberia.adapters.agent.audioout;

import com.briberia.commons.lang.ServiceException;

/**
 * Sends encoded PCodes to the card of the given card id, through the calibration agent.
 */
public interface CalibrationDispatcher {

    public void dispatchCalibration(byte[] pcode, String cardId) throws ServiceException;
}
