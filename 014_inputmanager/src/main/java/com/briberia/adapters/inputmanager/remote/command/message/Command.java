package com.briberia.adapters.inputmanager.remote.command.message;

import java.io.Serializable;

/**
 * A message of the input manager's link, written by a CommandSender and read by a CommandListener,
 * which tags it with the id of the connection it came on.
 */
public class Command implements Serializable {

    private static final long serialVersionUID = 1L;

    private String socketId;

    public String getSocketId() {
        return socketId;
    }

    public void setSocketId(String socketId) {
        this.socketId = socketId;
    }

    /** Carries the command out where it is received (run by the CommandProcessor). */
    public void execute() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " socketId=" + socketId;
    }
}
