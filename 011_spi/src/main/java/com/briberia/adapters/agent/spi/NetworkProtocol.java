package com.briberia.adapters.agent.spi;

/**
 * Network transport used by a {@link NetworkAgent} to receive data.
 * 
 */
public interface NetworkProtocol {

  /**
   * Sets the listener on the data. Note that it is not possible to remove a listener, it can only be replaced by
   * another listener.
   * 
   * @param listener
   *          the new listener.
   */
  void setDataListener(final NetworkDataSourceListener listener);

  /**
   * Stops the data source and closes the data source. Note that once the data source is closed, it cannot be opened
   * anymore.
   */
  void close();
}
