/*
 * Loads the settings file into the applied set on init, then copies it into the pending set, which
 * every getter and setter works on. A getter throws when its key is missing from pending.
 * isChanged compares the two sets, and applyChanges stores pending only when they differ.
 * forceApplyChanges always stores pending to the file and then copies it into applied. cleanup
 * drops unsaved edits by copying applied back into pending. Each read and write of the two sets
 * goes through a synchronized method.
 */
package com.briberia.adapters.agent.densite.config;

import com.briberia.adapters.vroom.config.ConfigurationFacade;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The frame's configuration in a properties file. Setters change the pending values; applyChanges
 * writes them to the file, after which they are the applied ones.
 */
public class FileConfiguration implements ConfigurationFacade {
    private static final Log log = LogFactory.getLog(FileConfiguration.class);

    private final String file;
    private final Properties applied = new Properties();
    private final Properties pending = new Properties();
    /**
     * Set once the file has been read or written; after a failed init it stays false until
     * forceApplyChanges succeeds.
     */
    private boolean ready;

    public FileConfiguration(String file) {
        this.file = file;
    }

    public synchronized void init() {
        // On a read failure only a warning is logged and ready is not set, but pending is still
        // filled from applied below, so getters throw for keys that were never loaded.
        try (InputStream in = new FileInputStream(file)) {
            applied.load(in);
            ready = true;
        } catch (IOException e) {
            log.warn("cannot read the frame settings " + file + ": " + e.getMessage());
        }
        // Clearing first makes pending an exact copy of applied, so isChanged is false right after
        // init or cleanup.
        pending.clear();
        pending.putAll(applied);
    }

    public synchronized void cleanup() {
        pending.clear();
        pending.putAll(applied);
    }

    public synchronized boolean isReady() {
        return ready;
    }

    /**
     * Reads only pending, so a value that was set but not yet applied is already visible to the
     * getters.
     */
    private synchronized String get(String key) throws Exception {
        String value = pending.getProperty(key);
        if (value == null) {
            throw new Exception("no setting " + key + " in " + file);
        }
        return value;
    }

    private synchronized void set(String key, String value) {
        pending.setProperty(key, value);
    }

    public String getSystemName() throws Exception {
        return get("systemName");
    }

    public void setSystemName(String name) throws Exception {
        set("systemName", name);
    }

    public boolean isSystemFrameRate50Hz() throws Exception {
        // Any text other than true, in any letter case, reads as false; a missing key throws
        // instead.
        return Boolean.parseBoolean(get("frameRate50Hz"));
    }

    public void setSystemFrameRate50Hz(boolean frameRate) throws Exception {
        set("frameRate50Hz", String.valueOf(frameRate));
    }

    public String getFrameIpAddress() throws Exception {
        return get("ipAddress");
    }

    public void setFrameIpAddress(String address) throws Exception {
        set("ipAddress", address);
    }

    public String getNetworkMask() throws Exception {
        return get("networkMask");
    }

    public void setNetworkMask(String address) throws Exception {
        set("networkMask", address);
    }

    public String getNetworkGateway() throws Exception {
        return get("networkGateway");
    }

    public void setNetworkGateway(String address) throws Exception {
        set("networkGateway", address);
    }

    public boolean isUse100MbHalfDuplex() throws Exception {
        return Boolean.parseBoolean(get("use100MbHalfDuplex"));
    }

    public void setUse100MbHalfDuplex(boolean value) throws Exception {
        set("use100MbHalfDuplex", String.valueOf(value));
    }

    public int getOutputCardCount() throws Exception {
        // A count that is not a number throws NumberFormatException. The per-card keys built below
        // look like outputCard.2.ip for cardIndex 2.
        return Integer.parseInt(get("outputCard.count"));
    }

    public String getOutputCardIp(int cardIndex) throws Exception {
        return get("outputCard." + cardIndex + ".ip");
    }

    public String getOutputCardName(int cardIndex) throws Exception {
        return get("outputCard." + cardIndex + ".name");
    }

    public String getOutputCardHardId(int cardIndex) throws Exception {
        return get("outputCard." + cardIndex + ".hardId");
    }

    public void setOutputCardIp(int cardIndex, String ip) throws Exception {
        set("outputCard." + cardIndex + ".ip", ip);
    }

    /**
     * Properties equality compares every key and value pair, so setting a key back to its applied
     * value makes this false again.
     */
    public synchronized boolean isChanged() throws Exception {
        return !pending.equals(applied);
    }

    public synchronized void applyChanges() throws Exception {
        if (isChanged()) {
            forceApplyChanges();
        }
    }

    public synchronized void forceApplyChanges() throws Exception {
        // The file is written before applied is updated; if the write throws, applied and ready
        // keep their old values and pending keeps the edits.
        try (OutputStream out = new FileOutputStream(file)) {
            pending.store(out, "The frame's settings");
        }
        applied.clear();
        applied.putAll(pending);
        ready = true;
    }

    /**
     * For entry a and key b this reads the pending key a.b and throws when it is absent.
     */
    public String getProperty(String entry, String key) throws Exception {
        return get(entry + "." + key);
    }

    public void updateFederation(String name, String host, String port, boolean enabled) throws Exception {
        set("federation." + name + ".host", host);
        set("federation." + name + ".port", port);
        set("federation." + name + ".enabled", String.valueOf(enabled));
        // The three federation keys are written to the file in one store, and only if they or
        // another pending edit differ from the applied values.
        applyChanges();
    }
}
