package com.briberia.adapters.gsm.client;

import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmConsumer;

/**
 * The alarm service as its clients see it: consumers activated on the alarm of a URI are told of
 * its changes. The URI of a virtual alarm bean stands for that virtual alarm.
 */
public interface AlarmServiceInterface {

    void activateAlarm(AlarmConsumer consumer, String uri) throws ServiceException;

    void deactivateAlarm(AlarmConsumer consumer, String uri) throws ServiceException;

    /** The current alarm of the URI, or null. */
    Alarm getAlarm(String uri) throws ServiceException;
}
