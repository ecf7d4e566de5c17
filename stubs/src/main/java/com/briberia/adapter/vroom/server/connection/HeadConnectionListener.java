// Stands in for the display server's listener of its head connections.
package com.briberia.adapter.vroom.server.connection;

public interface HeadConnectionListener {
  /** A head connected, disconnected or opened again. */
  void changed();
}
