package com.briberia.adapters.agent.router;

import java.util.ArrayList;
import java.util.List;

import com.briberia.icontrol.routers.common.commands.DestAliasCommand;
import com.briberia.icontrol.routers.common.commands.GroupCommand;
import com.briberia.icontrol.routers.common.commands.RouterCommand;
import com.briberia.icontrol.routers.common.commands.SourceAliasCommand;

/**
 * Gathers commands from the router threads until the flush takes them. Several commands go out as
 * one GroupCommand; an alias command always does, since clients read aliases only from groups.
 */
public class RouterCommandsImpl implements RouterCommands {

    private final List<RouterCommand> pending = new ArrayList<RouterCommand>();

    public synchronized void addCommand(RouterCommand command) {
        pending.add(command);
    }

    public synchronized RouterCommand getCommandToSendToClient() {
        if (pending.isEmpty()) {
            return null;
        }
        RouterCommand first = pending.get(0);
        RouterCommand command;
        if (pending.size() == 1 && !(first instanceof SourceAliasCommand) && !(first instanceof DestAliasCommand)) {
            command = first;
        } else {
            command = new GroupCommand(pending.toArray(new RouterCommand[pending.size()]));
        }
        pending.clear();
        return command;
    }
}
