// Stands in for the platform's process launcher: detached commands (such as the card's reboot) are recorded and logged, never run.
package com.briberia.commons.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ProcessUtil {
  private static final Log log = LogFactory.getLog(ProcessUtil.class);

  private static final List<String> launched = new ArrayList<String>();

  private ProcessUtil() {
  }

  /** Records the command that the host would start under the name; it is not run here. */
  public static synchronized void loadProcess(String cmd, String name) {
    launched.add(cmd);
    log.warn("Not run on this machine: " + name + " (" + cmd + ")");
  }

  /** The commands given to {@link #loadProcess(String, String)}, oldest first. */
  public static synchronized List<String> getLaunched() {
    return new ArrayList<String>(launched);
  }

  /** Runs the command found on the PATH, waits for it and copies its output and error text. */
  public static void loadProcess(String cmd, Writer out, Writer err) throws IOException {
    Process p = new ProcessBuilder(cmd.trim().split("\\s+")).start();
    copy(p.getInputStream(), out);
    copy(p.getErrorStream(), err);
    try {
      p.waitFor();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted: " + cmd, e);
    }
  }

  private static void copy(InputStream in, Writer to) throws IOException {
    to.write(new String(in.readAllBytes(), Charset.defaultCharset()));
  }
}
