/*
 * Hands out one shared AlarmServiceInterface that forwards each call to the GSMServer singleton.
 * Before each call the URI goes through KxVirtualAlarmURIMapping, so a virtual alarm bean's URI
 * reaches its virtual alarm. Deactivation throws ServiceException when the server reports that the
 * consumer was not registered on that alarm. A URI that does not parse also raises
 * ServiceException, before the server is called.
 */
package com.briberia.adapters.gsm.client.spi;

import com.briberia.adapter.gsmservice.core.KxVirtualAlarmURIMapping;
import com.briberia.adapters.gsm.client.AlarmServiceInterface;
import com.briberia.adapters.gsm.client.ServiceException;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmConsumer;
import com.briberia.icontrol.gsm.server.core.GSMServer;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The client of the platform's alarm server (GSMServer) in this program.
 */
public final class AlarmServiceInterfaceFactory {

    private static final AlarmServiceInterface SERVICE = new AlarmServiceInterface() {

        public void activateAlarm(AlarmConsumer consumer, String uri) throws ServiceException {
            GSMServer.getInstance().addConsumer(alarmUri(uri), consumer);
        }

        public void deactivateAlarm(AlarmConsumer consumer, String uri) throws ServiceException {
            if (!GSMServer.getInstance().removeConsumer(alarmUri(uri), consumer)) {
                throw new ServiceException("not activated on " + uri);
            }
        }

        public Alarm getAlarm(String uri) throws ServiceException {
            return GSMServer.getInstance().getAlarm(alarmUri(uri));
        }

        /** The alarm URI of the URI: a virtual alarm bean's URI stands for its virtual alarm. */
        private String alarmUri(String uri) throws ServiceException {
            try {
                String mapped = KxVirtualAlarmURIMapping.getInstance().getMapping(new URI(uri));
                // A URI that has no mapping is passed on unchanged, so plain alarm URIs work as
                // given.
                return mapped != null ? mapped : uri;
            } catch (URISyntaxException e) {
                throw new ServiceException("bad alarm URI " + uri, e);
            }
        }
    };

    private AlarmServiceInterfaceFactory() {
    }

    public static AlarmServiceInterface getService() throws ServiceException {
        return SERVICE;
    }
}
