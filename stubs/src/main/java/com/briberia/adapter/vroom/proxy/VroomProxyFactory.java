// Stands in for the display server's proxies: hands a message to the display of a head, and a layout to a room.
package com.briberia.adapter.vroom.proxy;

import com.briberia.adapter.vroom.message.Message;
import com.briberia.adapter.vroom.message.Result;
import com.briberia.adapter.vroom.message.ThrowableResult;
import com.briberia.adapter.vroom.server.mbeans.LayoutManager;

public final class VroomProxyFactory {
  private static final VroomProxyFactory instance = new VroomProxyFactory();

  /** What a head's display does with the messages it is given (the script engine runs their scripts). */
  public interface HeadMessageHandler {
    Result handleMessage(Message message, int headId, String frameName) throws Exception;
  }

  private volatile HeadMessageHandler handler;

  private VroomProxyFactory() {
  }

  public static VroomProxyFactory getInstance() {
    return instance;
  }

  /** The heads' displays carry out their messages through the handler; null: no display runs them. */
  public void setHeadMessageHandler(HeadMessageHandler handler) {
    this.handler = handler;
  }

  /** The head's answer; a failure, or no display to carry it out, is a ThrowableResult. */
  public Result dispatchMessageToHead(Message message, int headId, String frameName) {
    HeadMessageHandler display = handler;
    if (display == null) {
      return new ThrowableResult(new IllegalStateException("No display runs the messages of head " + frameName + ":" + headId));
    }
    try {
      return display.handleMessage(message, headId, frameName);
    } catch (Exception e) {
      return new ThrowableResult(e);
    }
  }

  /** Shows the layout of the URL in the room (the display server's layout manager). */
  public void dispatchLoadLayout(String roomUuid, String layoutUrl) throws Exception {
    LayoutManager.getInstance().loadLayout(layoutUrl, roomUuid);
  }
}
