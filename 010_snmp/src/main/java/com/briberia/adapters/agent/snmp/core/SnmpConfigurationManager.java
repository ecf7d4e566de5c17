/*
 * Holds the agent's settings as a lazily created singleton. The community and the trap targets are
 * loaded from the DAO on first access and again on reload, while trap and virtual-alarm bindings
 * live only in memory. Writes go to the DAO first, and the cached copy changes only after the
 * store returns. Targets are sorted by UUID on reload, with later additions appended, and their
 * positions serve as table rows.
 */
package com.briberia.adapters.agent.snmp.core;

import com.briberia.commons.util.URINode;
import com.briberia.monako.dao.AlreadyExistException;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.snmp.SnmpTrapTargetBean;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * The agent's settings: the community and the trap targets, kept in the DAO (community as the
 * friendly name of the SNMP_CONFIG bean "snmp.community", targets as SNMP_TRAPTARGET beans), and
 * the URIs bound for traps.
 */
public final class SnmpConfigurationManager {

    private static final Logger log = Logger.getLogger(SnmpConfigurationManager.class);

    static final String DEFAULT_COMMUNITY = "public";
    static final String COMMUNITY_UUID = "snmp.community";

    private static SnmpConfigurationManager instance;

    /**
     * Volatile so that readers on other threads see a new community without taking a lock.
     */
    private volatile String community = DEFAULT_COMMUNITY;
    /**
     * Copy-on-write so that readers need no lock; locking on the list keeps compound updates such
     * as clear-then-refill or create-then-add from interleaving.
     */
    private final List<SnmpTrapTargetBean> trapTargets = new CopyOnWriteArrayList<SnmpTrapTargetBean>();
    private final Set<URINode> trapEnabledBindings = new HashSet<URINode>();
    private final Set<URINode> virtualAlarmBindings = new HashSet<URINode>();

    private SnmpConfigurationManager() {
    }

    /** The settings, read from the DAO the first time; a DAO failure leaves the defaults. */
    public static synchronized SnmpConfigurationManager getInstance() {
        // Only the first call loads the settings; the instance is assigned before reload, so if
        // that load fails, later calls get the defaults until reload is called again.
        if (instance == null) {
            instance = new SnmpConfigurationManager();
            try {
                instance.reload();
            } catch (DAOException e) {
                log.error("getInstance - cannot read the settings", e);
            }
        }
        return instance;
    }

    /** Reads the community and the trap targets again. */
    public void reload() throws DAOException {
        BeanDAO config = DAOManager.getFactory().getBeanDAO(BeanClassEnum.SNMP_CONFIG);
        try {
            // A missing bean means no community was stored, so the default applies; any other DAO
            // error propagates and leaves both the community and the targets as they were.
            community = config.retrieve(COMMUNITY_UUID).getFriendlyName();
        } catch (NotFoundException e) {
            community = DEFAULT_COMMUNITY;
        }
        List<SnmpTrapTargetBean> targets = new ArrayList<SnmpTrapTargetBean>(targetDAO().getAllBeans());
        targets.sort(Comparator.comparing(SnmpTrapTargetBean::getUUID));
        synchronized (trapTargets) {
            trapTargets.clear();
            trapTargets.addAll(targets);
        }
    }

    public String getCommunity() {
        return community;
    }

    public void setCommunity(String community) throws DAOException, NotFoundException {
        BeanDAO<Bean> config = DAOManager.getFactory().getBeanDAO(BeanClassEnum.SNMP_CONFIG);
        Bean bean = new Bean();
        bean.setUUID(COMMUNITY_UUID);
        bean.setFriendlyName(community);
        // Updates the stored bean when it exists, otherwise creates it; the cached community
        // changes only once the write has returned.
        if (config.exists(COMMUNITY_UUID)) {
            config.update(bean);
        } else {
            config.create(bean);
        }
        this.community = community;
    }

    /** The trap targets, in table row order. */
    public List<SnmpTrapTargetBean> getTrapTargetList() {
        return new ArrayList<SnmpTrapTargetBean>(trapTargets);
    }

    public boolean isTrapTargetsExist() {
        return !trapTargets.isEmpty();
    }

    /** Stores the target; null when it is known already or cannot be stored. */
    public Object addTrapTarget(String host, int port) {
        SnmpTrapTargetBean bean = new SnmpTrapTargetBean();
        bean.setTargetHostAddress(host);
        bean.setTargetPort(port);
        bean.setUUID(host + ":" + port);
        synchronized (trapTargets) {
            try {
                targetDAO().create(bean);
            } catch (AlreadyExistException | DAOException e) {
                log.warn("addTrapTarget - " + e.getMessage());
                return null;
            }
            // Reached only after a successful create; the bean goes at the end, not in UUID order,
            // until the next reload sorts it.
            trapTargets.add(bean);
        }
        return bean;
    }

    /** Deletes the target; null when there is none such. */
    public Object removeTrapTarget(String host, int port) {
        synchronized (trapTargets) {
            // Matches on host and port, not on the UUID, and removes only the first match; the
            // loop returns right after, and iterating a copy-on-write list is not disturbed by the
            // removal.
            for (SnmpTrapTargetBean bean : trapTargets) {
                if (bean.getTargetHostAddress().equals(host) && bean.getTargetPort() == port) {
                    targetDAO().delete(bean.getUUID());
                    trapTargets.remove(bean);
                    return bean;
                }
            }
        }
        return null;
    }

    private static BeanDAO<SnmpTrapTargetBean> targetDAO() {
        return DAOManager.getFactory().getBeanDAO(BeanClassEnum.SNMP_TRAPTARGET);
    }

    /** A copy of the URIs bound for data traps. */
    public Set<URINode> getTrapEnabledBindings() {
        // Copies under the lock so callers can iterate without holding it and without seeing later
        // changes.
        synchronized (trapEnabledBindings) {
            return new HashSet<URINode>(trapEnabledBindings);
        }
    }

    public void clearTrapEnabledBindings() {
        synchronized (trapEnabledBindings) {
            trapEnabledBindings.clear();
        }
    }

    public void addTrapEnabledBinding(URINode uri) {
        synchronized (trapEnabledBindings) {
            trapEnabledBindings.add(uri);
        }
    }

    public void removeTrapEnabledBinding(URINode uri) {
        synchronized (trapEnabledBindings) {
            trapEnabledBindings.remove(uri);
        }
    }

    /** A copy of the virtual alarm URIs bound for alarm traps. */
    public Set<URINode> getVirtualAlarmBindings() {
        // Follows the same copy-on-read rule as the trap bindings but uses its own lock, so the
        // two sets never block each other.
        synchronized (virtualAlarmBindings) {
            return new HashSet<URINode>(virtualAlarmBindings);
        }
    }

    public void clearVirtualAlarmBindings() {
        synchronized (virtualAlarmBindings) {
            virtualAlarmBindings.clear();
        }
    }

    public void addVirtualAlarmBinding(URINode uri) {
        synchronized (virtualAlarmBindings) {
            virtualAlarmBindings.add(uri);
        }
    }

    public void removeVirtualAlarmBinding(URINode uri) {
        synchronized (virtualAlarmBindings) {
            virtualAlarmBindings.remove(uri);
        }
    }
}
