// Stands in for the platform's command processor: the frame's cards are a device, so each pcode is logged and the last one of each kind kept.
package com.briberia.monako.command.spi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.briberia.monako.command.PCode;

public class CommandProcessor {
  private static final Log log = LogFactory.getLog(CommandProcessor.class);

  private final Map<String, PCode> last = new ConcurrentHashMap<String, PCode>();

  public void execute(PCode pcode) throws CommandExecutorException {
    if (pcode == null) {
      throw new CommandExecutorException("No pcode");
    }
    log.info("execute " + pcode);
    last.put(kind(pcode), pcode);
  }

  /** The last pcode executed of the kind (its interface), or null. */
  public PCode getLast(Class<?> kind) {
    return last.get(kind.getName());
  }

  private static String kind(PCode pcode) {
    Class<?>[] interfaces = pcode.getClass().getInterfaces();
    return interfaces.length > 0 ? interfaces[0].getName() : pcode.getClass().getName();
  }
}
