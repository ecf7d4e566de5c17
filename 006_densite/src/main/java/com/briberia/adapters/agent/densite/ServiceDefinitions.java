/*
 * Holds one shared instance that finds the display name of the current output card in the DAQ data
 * and keeps it up to date. The private constructor looks up the card, binds itself as a listener
 * on the card's name property and stores the first name; updates then arrive through the
 * DataListener callbacks. Every name passes through setCardName, which caps it at eight characters
 * and maps null to UNKNOWN. getCardName creates the instance on its first call, so that call does
 * the DAQ lookup.
 */
package com.briberia.adapters.agent.densite;

import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.util.URINode;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.Card;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.DataListener;
import com.briberia.monako.data.TextStatusData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceDefinitions implements DataListener {
    
    /** Minor version */
    public static final int versionMinor = 0;
    
    /** Major version */
    public static final int versionMajor = 0;
    
    /** Revision */
    public static final int versionRev = 0;
    
    /** Memblock size */
    public static int MEMBLOCK_SIZE = 2048;
    
    public static int KMV3901_CARD_ID = 111;
    
    public static int KMV3901_MEM_BLOCK_ID = 74;
    
    public static int KMX3901_OUT2_CARD_ID = 143;
    
    public static int KMX3901_OUT2_MEM_BLOCK_ID = 104;
    
    /**
     * Default unknown card type
     */
    public static String UNKNOWN_CARD_NAME = "UNKNOWN";
    
    /**
     * Card type of the current output card.
     */
    private String CARD_NAME = UNKNOWN_CARD_NAME;
    
    
    /*********************************************************************************/
    
    private static ServiceDefinitions instance;
    
    private static final Log log = LogFactory.getLog(ServiceDefinitions.class);
    
    /**
     * Maximum number of characters that maybe be displayed on the
     * screen of a DENSITE card.
     */
    private static final int MAX_DENSITE_CARD_NAME_LENGTH = 8;
    
    /**
     * ServiceDefinitions instance accessor.
     * @return the ServiceDefinitions instance.
     */
    public static synchronized ServiceDefinitions getInstance() {
        // Lazy creation under the class lock means only one instance is built, so only one DAQ
        // listener is ever bound by this class.
        if (instance == null) {
            instance = new ServiceDefinitions();
        }
        return instance;
    }
    
    private ServiceDefinitions() {
        try {
            // make sure we are getting a valid card
            DAQBridge daq = DAQManager.getDAQFactory().getDAQBridge();
            String cardId = NativeInfo.getCurrentOutputCardId();
            String propertyName = "densiteDynamicName";
            // AXO platforms read a fixed card id and a different property instead of the current
            // output card id.
            if (NativeInfo.isAXO()) {
                // Use the AXO card id & card_type property value
                cardId = "50";
                propertyName = "card_type";
            }
            // Only cards whose id matches are bound and named; if none matches, no error is raised
            // and the name stays UNKNOWN from the field initializer.
            Data[] cards = daq.getAllData(DataClassEnum.CARD);
            for (Data data : cards) {
                Card card = (Card) data;
                if (card.getId().equals(cardId)) {
                    TextStatusData cardType = (TextStatusData) card.getProperty(propertyName);
                    daq.bindListener(this, cardType.getURI());
                    
                    setCardName(cardType.getStateName());
                }
            }
        } catch (Throwable t) {
            setCardName(UNKNOWN_CARD_NAME);
            log.warn("cannot get card_type from DAQ. Defaulting to " + CARD_NAME, t);
        }
    }

    /**
     * Example: a nine-character name such as "ABCDEFGHI" is stored as "ABCDEFGH"; names of eight
     * characters or fewer are kept unchanged.
     */
    private void setCardName(String name) {
        if (name == null) {
            CARD_NAME = UNKNOWN_CARD_NAME;
        } else if (name.length() > MAX_DENSITE_CARD_NAME_LENGTH) {
            CARD_NAME = name.substring(0, Math.min(name.length(), MAX_DENSITE_CARD_NAME_LENGTH));
        } else {
            CARD_NAME = name;
        }
    }
    
    public static String getCardName() {
        return getInstance().CARD_NAME;
    }
    
    // @see com.briberia.monako.data.DataListener#handle(com.briberia.monako.data.Data, java.lang.Object)
    public void handle(Data data, Object value) {
        // Only text status updates carry a name; other data types leave the stored name as it is.
        if (data instanceof TextStatusData) {
            TextStatusData name = (TextStatusData) data;
            setCardName(name.getStateName());
        }
    }
    
    // @see com.briberia.monako.data.DataListener#handleDataLoss(com.briberia.monako.data.Data)
    public void handleDataLoss(Data data) {
        // Losing the bound data resets the name to UNKNOWN until a later update sets it again.
        setCardName(UNKNOWN_CARD_NAME);
    }
    
    // @see com.briberia.monako.data.DataListener#handleDataLoss(com.briberia.commons.util.URINode)
    public void handleDataLoss(URINode uri) {
        // ignore.
    }
}
