package com.briberia.adapters.agent.densite.service;

import com.briberia.adapters.agent.densite.DensiteAddress;
import com.briberia.adapters.agent.densite.gui.MenuManager;
import com.briberia.adapters.agent.densite.messages.AbstractGatewayMessage;
import com.briberia.adapters.agent.densite.status.DensiteStatusDispatcher;
import com.briberia.adapters.agent.spi.AbstractAgent;
import com.briberia.commons.lang.ServiceException;

import java.util.Map;

/**
 * The agent that makes this machine a card of a Densite frame. Start parameters: host and port of
 * the frame controller, slot (this card's address, 1 by default) and gatewayPort (the gateway
 * service for the pass-through; none by default).
 */
public class DensiteService extends AbstractAgent {

    private MainDensiteThread link;

    @SuppressWarnings("rawtypes")
    public synchronized void init(Map params) throws ServiceException {
        String host = (String) params.get("host");
        String port = (String) params.get("port");
        if (host == null || port == null) {
            throw new ServiceException("The Densite agent needs host and port of the frame controller");
        }
        String slot = (String) params.get("slot");
        DensiteAddress address = DensiteAddress.getDensiteAddress(slot == null ? 1 : Integer.parseInt(slot));
        String gatewayPort = (String) params.get("gatewayPort");
        AbstractGatewayMessage.setGatewayAddress(host, gatewayPort == null ? 0 : Integer.parseInt(gatewayPort));

        MenuManager.getInstance();
        DensiteStatusDispatcher.getInstance().init();
        link = new MainDensiteThread(host, Integer.parseInt(port), address);
        link.start();
    }

    @Override
    public synchronized void stop() {
        if (link != null) {
            link.shutdown();
            link = null;
        }
        super.stop();
    }
}
