package com.briberia.adapters.agent.routercard.driver;

import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.Pokable;
import com.briberia.monako.command.spi.CommandProcessor;

/**
 * The internal router manager as a command processor for SetXPoint pcodes, reached over JMX under
 * MBEAN_NAME. Each crosspoint change is told as a CrosspointChangeNotification.
 */
public interface InternalRouterManagerMBean extends CommandProcessor, Pokable {
   String MBEAN_NAME = "com.briberia.adapters.agent.routercard.driver:name=InternalRouterManager";

   void start() throws ServiceException;

   void stop();

   void connect(int inputCardSlot, int inputNo, int routerCardSlot, int routerOutput) throws CrosspointFailedException;

   void connect(Source source, Destination dest) throws CrosspointFailedException;

   Crosspoint[] getCrosspoints();

   Crosspoint getCrosspoint(Destination destination);
}
