// Stands in for the display server's factory: the one display server of this program.
package com.briberia.adapter.vroom.server;

public final class VroomFactory {
  private static final VroomFactory instance = new VroomFactory();

  private VroomServer vroom;

  private VroomFactory() {
  }

  public static VroomFactory getInstance() {
    return instance;
  }

  public synchronized VroomServer getVroomManager() {
    if (vroom == null) {
      vroom = new VroomServer();
    }
    return vroom;
  }
}
