// Stands in for the display server's proxy of a head (display): its facts and the commands of the user on it.
package com.briberia.adapter.vroom.proxy.mbeans;

import com.briberia.adapter.vroom.proxy.HeadInfo;

public interface HeadProxyMBean {
  HeadInfo getHeadInfo();

  /** Opens the choice of the audio to monitor on the head and gives the source's URI, null for none. */
  String triggerAudioMonitoringSourceSelection();

  void unlatchStatus();

  void triggerLoadLayoutSelection();

  void triggerSaveLayoutSelection();

  void triggerSourceSelection(int userHash);

  void toggleFullScreen(int userHash);

  void toggleSafeArea();

  void toggleAspectRatio();

  void toggleUnderScan();
}
