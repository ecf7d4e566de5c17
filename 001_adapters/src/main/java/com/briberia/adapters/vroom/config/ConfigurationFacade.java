/*
 * Declares how to read and change a unit's system configuration: system name, 50 Hz frame rate
 * flag, IP address, mask, gateway and half-duplex link setting. It also covers output card
 * details, generic properties and federation entries. Separate methods let callers check for
 * pending changes, apply them, and manage the facade's lifecycle.
 */
package com.briberia.adapters.vroom.config;

public interface ConfigurationFacade {

    public void init();

    public void cleanup();

    public boolean isReady();

    /**
     * Every accessor below declares Exception, so callers must handle a failure on any single read
     * or write.
     */
    public String getSystemName() throws Exception;

    public void setSystemName(String name) throws Exception;

    public boolean isSystemFrameRate50Hz() throws Exception;

    public void setSystemFrameRate50Hz(boolean frameRate) throws Exception;

    public String getFrameIpAddress() throws Exception;

    public void setFrameIpAddress(String address) throws Exception;

    public String getNetworkMask() throws Exception;

    public void setNetworkMask(String address) throws Exception;

    public String getNetworkGateway() throws Exception;

    public void setNetworkGateway(String address) throws Exception;

    public boolean isUse100MbHalfDuplex() throws Exception;

    public void setUse100MbHalfDuplex(boolean value) throws Exception;

    /**
     * Output cards are addressed by an int index, and this method reports how many cards there
     * are.
     */
    public int getOutputCardCount() throws Exception;

    public String getOutputCardIp(int cardIndex) throws Exception;

    public String getOutputCardName(int cardIndex) throws Exception;

    public String getOutputCardHardId(int cardIndex) throws Exception;

    public void setOutputCardIp(int cardIndex, String ip) throws Exception;

    /**
     * Check if changes are pending
     * 
     * @return true if there are changes.
     * @throws Exception
     */
    public boolean isChanged() throws Exception;

    /**
     * Apply pending changes or do nothing if no changes yet
     * 
     * @throws Exception
     */
    public void applyChanges() throws Exception;

    /**
     * Apply any pending changes
     * 
     * @throws Exception
     */
    public void forceApplyChanges() throws Exception;

    /**
     * Looks up a value by two strings, an entry and a key within it.
     */
    public String getProperty(String entry, String key) throws Exception;

    public void updateFederation(String name, String host, String port, boolean enabled) throws Exception;
}
