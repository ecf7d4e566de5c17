// Stands in for the platform's listener told of several data changes at once.
package com.briberia.monako.data;

public interface BulkDataListener {
  void handle(Data[] datas);
}
