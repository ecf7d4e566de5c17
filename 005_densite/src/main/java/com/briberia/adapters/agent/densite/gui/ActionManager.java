package com.briberia.adapters.agent.densite.gui;

import com.briberia.executive.service.util.FlashEnvUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Carries out the action of a selected menu entry. The action "flash" stores the value under the
 * entry tag in the card's flash variables.
 */
public class ActionManager {
    private static final Log log = LogFactory.getLog(ActionManager.class);
    private static final ActionManager INSTANCE = new ActionManager();

    public static ActionManager getInstance() {
        return INSTANCE;
    }

    public void commit(String action, String tag, String value) {
        if ("flash".equals(action)) {
            FlashEnvUtil.setFlashProperty(tag, value);
        } else {
            log.warn("unknown menu action " + action + " for " + tag);
        }
    }
}
