/*
 * Keeps the card name as one shared static value. A singleton, built while the class initializes,
 * reads the card_type property of the card in slot 1 from the DAQ and subscribes to it. Later
 * updates arrive through handle, and a data loss puts back the default name. The other static
 * fields are fixed version numbers, a block size and ID constants.
 */
package com.briberia.adapters.agent.densite;

import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.Card;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataListener;
import com.briberia.monako.data.Slot;
import com.briberia.monako.data.TextStatusData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the card name read from the DAQ and other service-wide definitions.
 */
public class ServiceDefinitions implements DataListener {

    static public final int versionMinor = 0;
    static public final int versionMajor = 0;
    static public final int versionRev = 0;

    static public int MEMBLOCK_SIZE = 2048;
    static public int KMV3901_CARD_ID = 111;
    static public int KMV3901_MEM_BLOCK_ID = 74;
    /**
     * Declared before the singleton field, so this null initializer runs before the constructor
     * sets the name; if it came after the singleton, it would wipe that name.
     */
    private static String CARD_NAME = null;

    private static final Log log = LogFactory.getLog(ServiceDefinitions.class);
    private static ServiceDefinitions jINSTANCE = new ServiceDefinitions();

    private ServiceDefinitions() {
        try {
            // Any failure along this chain lands in the catch and sets the default name, including
            // a missing property or a property of another type that fails the cast.
            DAQBridge daq = DAQManager.getDAQFactory().getDAQBridge();
            Slot slot = daq.getSlotData(1);
            Card card = slot.getCard();
            TextStatusData cardType = (TextStatusData) card.getProperty("card_type");
            daq.bindListener(this, cardType.getURI());
            CARD_NAME = cardType.getStateName();
        } catch (Throwable t) {
            CARD_NAME = "KMV-3901";
            log.warn("cannot get card_type from DAQ. Defaulting to " + CARD_NAME);
        }
    }

    public static ServiceDefinitions getInstance() {
        return jINSTANCE;
    }

    public static String getCardName() {
        if (CARD_NAME == null)
            getInstance();
        return CARD_NAME;
    }

    @Override
    public void handle(Data data, Object context) {
        // Updates of any other data type are ignored and leave the name unchanged.
        if (data instanceof TextStatusData) {
            TextStatusData name = (TextStatusData) data;
            CARD_NAME = name.getStateName();
        }
    }

    @Override
    public void handleDataLoss(Data data) {
		CARD_NAME = "KMV-3901";
	}
}
