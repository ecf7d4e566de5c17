// Stands in for the platform's user context bean: a user's preferences (path "/", named by the user id), or the user's
// preferences in one room; each preference is stored as an attribute of its name.
package com.briberia.monako.data.bean.user;

import com.briberia.monako.data.bean.Bean;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class UserContextBean extends Bean {
  private static final long serialVersionUID = 1L;

  private final Map<String, String> preferences = new TreeMap<String, String>();

  /** The MD5 digest of the credential, in lower-case hexadecimal: a form the preference "credentials" may hold. */
  public static String MD5Credentials(String credential) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(credential.getBytes(StandardCharsets.UTF_8))) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The URI of the audio output the user listens to. */
  public String getAudioOut() {
    return getPreference("audioOut");
  }

  public void setAudioOut(String audioOut) {
    setPreference("audioOut", audioOut);
  }

  /** The preference of the key, or null. */
  public synchronized String getPreference(String key) {
    return preferences.get(key);
  }

  /** Sets the preference; null removes it. */
  public synchronized void setPreference(String key, String value) {
    if (value == null) {
      preferences.remove(key);
    } else {
      preferences.put(key, value);
    }
  }

  @Override
  protected synchronized void writeAttributes(Map<String, String> attributes) {
    attributes.putAll(preferences);
  }

  @Override
  protected synchronized void readAttributes(Map<String, String> attributes) {
    preferences.putAll(attributes);
  }
}
