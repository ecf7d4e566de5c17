/*
 * Turns the Observer callback into a typed hook: the DAO's notification argument is cast to a
 * collection of events and passed to the subclass.
 */
package com.briberia.adapters.agent.snmp.core;

import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManagerException;

import java.util.Collection;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * DAO listener: the DAO tells it of each change with a collection of database events.
 */
@SuppressWarnings("deprecation")
public abstract class AbstractDAOListener implements Observer {

    private static final Logger log = Logger.getLogger(AbstractDAOListener.class);

    protected abstract void processUpdateData(Collection events) throws DAOException, DAOManagerException;

    public void update(Observable o, Object arg) {
        try {
            // A failed cast or a DAO error is logged with the argument and not thrown back to the
            // notifying DAO.
            processUpdateData((Collection) arg);
        } catch (Exception e) {
            log.error("update - failed on " + arg, e);
        }
    }
}
