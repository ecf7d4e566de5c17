package com.briberia.adapters.agent.densite.gui;

import java.util.TimerTask;

/**
 * Checks the front-panel menu for its timeout.
 */
public class DensiteTimerTask extends TimerTask {

    public void run() {
        MenuManager.getInstance().tick();
    }
}
