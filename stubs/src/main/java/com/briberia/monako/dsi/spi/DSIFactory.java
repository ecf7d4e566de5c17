// Stands in for the platform's data service factory: hands each URI to the plug-in that supports it, else to the DAQ.
package com.briberia.monako.dsi.spi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.briberia.commons.util.URINode;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.DataListener;

public class DSIFactory {
  private final List<DataServiceInterface> plugins = new CopyOnWriteArrayList<DataServiceInterface>();

  private final DataServiceInterface service = new DataServiceInterface() {
    public void bindListener(URINode uri, DataListener listener, DataClassEnum dataClass) throws DataServiceException {
      DataServiceInterface plugin = plugin(uri);
      if (plugin != null) {
        plugin.bindListener(uri, listener, dataClass);
      } else {
        // the current data first: what the bind sets off (a router card's report of its outputs) comes after it
        Data data = daq().getCurrentData(uri);
        if (data != null) {
          listener.handle(data, null);
        }
        bind(listener, uri);
      }
    }

    public void unBindListener(URINode uri, DataListener listener) throws DataServiceException {
      DataServiceInterface plugin = plugin(uri);
      if (plugin != null) {
        plugin.unBindListener(uri, listener);
      } else {
        try {
          daq().unbindListener(listener, uri);
        } catch (Exception e) {
          throw new DataServiceException("Cannot unbind " + uri, e);
        }
      }
    }

    public Data getCurrentData(URINode uri) throws DataServiceException {
      DataServiceInterface plugin = plugin(uri);
      return plugin != null ? plugin.getCurrentData(uri) : daq().getCurrentData(uri);
    }

    public Data getData(URINode uri) throws DataServiceException {
      DataServiceInterface plugin = plugin(uri);
      return plugin != null ? plugin.getData(uri) : daq().getCurrentData(uri);
    }

    public Data getData(URINode uri, DataClassEnum dataClass) throws DataServiceException {
      DataServiceInterface plugin = plugin(uri);
      return plugin != null ? plugin.getData(uri, dataClass) : daq().getCurrentData(uri);
    }

    public Data getData(DataListener listener, URINode uri) throws DataServiceException {
      DataServiceInterface plugin = plugin(uri);
      if (plugin != null) {
        return plugin.getData(listener, uri);
      }
      bind(listener, uri);
      return daq().getCurrentData(uri);
    }

    private void bind(DataListener listener, URINode uri) throws DataServiceException {
      try {
        daq().bindListener(listener, uri);
      } catch (Exception e) {
        throw new DataServiceException("Cannot bind " + uri, e);
      }
    }

    public boolean isUriSupported(URINode uri) {
      return true;
    }
  };

  /** Adds a data service plug-in, asked first for the URIs it supports. */
  public void register(DataServiceInterface plugin) {
    plugins.add(plugin);
  }

  public void unregister(DataServiceInterface plugin) {
    plugins.remove(plugin);
  }

  public DataServiceInterface getDataService() {
    return service;
  }

  private DataServiceInterface plugin(URINode uri) {
    for (DataServiceInterface plugin : plugins) {
      if (plugin.isUriSupported(uri)) {
        return plugin;
      }
    }
    return null;
  }

  private static DAQBridge daq() throws DataServiceException {
    try {
      return DAQManager.getDAQFactory().getDAQBridge();
    } catch (Exception e) {
      throw new DataServiceException("No DAQ", e);
    }
  }
}
