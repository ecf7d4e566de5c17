package com.briberia.adapters.agent.routercard.driver;

/**
 * A crosspoint that could not be set: its router card is absent or never confirmed it.
 */
public class CrosspointFailedException extends Exception {
   private static final long serialVersionUID = 1L;

   public CrosspointFailedException(String message) {
      super(message);
   }
}
