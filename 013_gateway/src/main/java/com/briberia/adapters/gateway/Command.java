package com.briberia.adapters.gateway;

import com.briberia.adapter.vroom.util.VroomConnector;

/**
 * One command line of a client, built by the Parser.
 */
public interface Command {

    /**
     * Carries out the command and gives the reply line.
     */
    String execute(Gateway gw, GatewaySession session, VroomConnector vroomConnector) throws GatewayException;
}
