// Stands in for the platform's router library: a level of a router (video, audio, ...).
package com.briberia.icontrol.routers.common;

public interface Level {
  int getLevelId();

  /** The source routed to the destination, -1 for none. */
  int getDestStatus(int dest);
}
