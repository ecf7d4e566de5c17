// Stands in for the platform's user context bean: a user's preferences (path "/", named by the user id), or the user's preferences in one room.
package com.briberia.monako.data.bean.user;

import com.briberia.monako.data.bean.Bean;

public class UserContextBean extends Bean {
  private static final long serialVersionUID = 1L;

  private String audioOut;

  /** The URI of the audio output the user listens to. */
  public String getAudioOut() {
    return audioOut;
  }

  public void setAudioOut(String audioOut) {
    this.audioOut = audioOut;
  }
}
