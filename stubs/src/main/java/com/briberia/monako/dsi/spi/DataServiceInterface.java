// Stands in for the platform's data service: live data by URI, from the DAQ or from a plug-in.
package com.briberia.monako.dsi.spi;

import com.briberia.commons.util.URINode;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.DataListener;

public interface DataServiceInterface {
  void bindListener(URINode uri, DataListener listener, DataClassEnum dataClass) throws DataServiceException;

  void unBindListener(URINode uri, DataListener listener) throws DataServiceException;

  Data getCurrentData(URINode uri) throws DataServiceException;

  Data getData(URINode uri) throws DataServiceException;

  Data getData(URINode uri, DataClassEnum dataClass) throws DataServiceException;

  Data getData(DataListener listener, URINode uri) throws DataServiceException;

  boolean isUriSupported(URINode uri);
}
