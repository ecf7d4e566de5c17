package com.briberia.adapters.agent.router;

import com.briberia.icontrol.routers.common.commands.RouterCommand;

/**
 * Router commands gathered between two sends to the clients.
 */
public interface RouterCommands {

    void addCommand(RouterCommand command);

    /**
     * Takes what was gathered.
     *
     * @return null when nothing is pending, else one command: the one pending, or a group of them
     */
    RouterCommand getCommandToSendToClient();
}
