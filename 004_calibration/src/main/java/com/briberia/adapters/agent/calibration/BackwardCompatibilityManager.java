package com.briberia.adapters.agent.calibration;

import com.briberia.commons.util.URINode;
import com.briberia.monako.command.PCode;
import com.briberia.monako.command.dictionary.PCodeHelper;
import com.briberia.monako.command.dictionary.SetBlackFreezeZone;
import com.briberia.monako.command.dictionary.SetDeviceRegister;
import com.briberia.monako.command.dictionary.SetHeadBrightnessContrastGamma;
import com.briberia.monako.command.dictionary.UnknownOpcodeException;
import com.briberia.monako.command.spi.InvalidCommandClassInterface;
import com.briberia.monako.command.spi.PCodeFactory;
import com.briberia.monako.command.spi.ParsingErrorException;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.DAOManagerException;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQFactoryException;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.Control;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.EntityProperty;
import com.briberia.monako.data.Slot;
import com.briberia.monako.data.TextStatusData;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.BinaryHolder;
import com.briberia.monako.data.bean.calibration.CalibrationBean;
import com.briberia.monako.data.exception.DataException;
import com.briberia.monako.data.exception.UnwriteableException;
import com.briberia.monako.sam.BlackFreezeZoneProperty;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Perform the mapping between PCode and PCode instance according to the firmware version. This is needed because older
 * firmwares expect the SET_HEAD_BRIGHTNESS_CONTRAST_GAMMA and SET_BLACK_FREEZE_ZONE commands in a different form.
 * <p>
 * All PCodes intended to a card should pass by this mechanism using convertControl() or convertPcode() methods
 */
public class BackwardCompatibilityManager {

    private static final Log log = LogFactory.getLog(BackwardCompatibilityManager.class);
    /**
     * Firmware Version Property on IO Cards
     */
    private static final String FIRMWARE_VERSION_ID = "boot_version";
    /**
     * Latest firmware version still using the old 'set head brightness' command, later versions use the new
     * command
     */
    private final int HEADBCG_TO_DEVICEREGISTER_FIRMWARE = 1048;
    /**
     * Device identifier of SColor
     */
    private final short HEADBCG_TO_DEVICE_REGISTER_DEVICE[] = {
            150, 151};
    /**
     * Register ID for head 1 and 2
     */
    private final short HEADBCG_TO_DEVICE_REGISTER_REGISTER[] = {
            1, 2};

    /**
     * Fpga device id
     */
    private static final short kxiDeviceId = 238;

    /**
     * Black register ID in the fpga
     */
    private static final short blackRegisterId[] = {
            16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31};

    /**
     * Freeze register ID in the fpga
     */
    private static final short freezeRegisterId[] = {
            32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47};

    /**
     * Min number of hits luma register id
     */
    private static final short nHitsLumaRegisterIdMin = 64;

    /**
     * Max number of hits luma register id
     */
    private static final short nHitsLumaRegisterIdMax = 79;

    /**
     * Default value for number of hits luma if pcode filling is made by UI and value of nHis is greater than this
     * value
     */
    private static final short nHitsLumaDefaultValue = 5;

    /*
    * Singleton instance
    */
    private static BackwardCompatibilityManager instance = null;


    /**
     * Map of cardslot id and firmware version. Faster than going on the daq each time.
     */
    private Map<Integer, Integer> firmwareVersions = new HashMap<Integer, Integer>();
    /**
     * Map of cardslot id and URI of the firmware version property. Used only to perform a daq lookup in case of unsuccessful
     * value retrieval when the card is inserted
     */
    private Map<Integer, URINode> versionsURI = new HashMap<Integer, URINode>();
    /**
     * DAQ
     */
    private DAQBridge daq;


    /**
     * Constructor
     */
    private BackwardCompatibilityManager() {

        // If no DAQ bridge is obtained, daq stays null, every version lookup returns null, and all
        // slots are then treated as newest firmware, so SET_HEAD_B_C_G is never converted.
        try {
            daq = DAQManager.getDAQFactory().getDAQBridge();
        } catch (DAQFactoryException e) {
            log.error("Unable to obtain DAQ, BackwardCompatibilityManager wont work properly (all cards are assumed to be of most recent firmware)", e);
        }
    }

    /*
    * Singleton access
    *
     * @return BackwardCompatibilityManager
    */
    public static BackwardCompatibilityManager getInstance() {
        // Created on the first call; later calls return the same instance, which keeps the
        // per-slot version cache across card insertions.
        if (instance == null) {
            instance = new BackwardCompatibilityManager();
        }
        return instance;
    }

    /**
     * Get the firmware version for the card in the given slot
     *
     * @param slotid
     * @return firmware version, or Integer.MAX_VALUE if the firmware version cannot be retrieved
     */
    private int getFirmwareVersion(byte slotid) {
        // The byte slot id is widened to int so it matches the keys stored from getHardSlotId() in
        // cardInserted().
        Integer version = firmwareVersions.get((int) slotid);
        if (version == null) {
            // On a cache miss, the daq read is retried with the URI saved at insertion. A
            // successful read also fills the cache, so later calls skip the daq.
            URINode uri = versionsURI.get((int) slotid);
            if (uri != null) {
                version = retrieveFirmwareVersion((int) slotid, uri);
            }
            if (version == null) {
                // An unknown version compares above the 1048 limit, so the pcode is sent
                // unconverted.
                return Integer.MAX_VALUE; // assume most recent firmware version
            }
        }
        return version;
    }

    /**
     * Convert the Control by converting its pseudo code template.
     *
     * @param control
     * @param userData true if data is entered/entered by user from UI rather than from restored from pcode. Used to discard older black and freeze zone values
     * @param cardId
     * @return Array of corresponding pcodes
     * @throws DataException
     */
    public PCode[] convertControl(Control control, boolean userData, String cardId) throws DataException {
        PCode pcode = control.getPseudoCodeTemplate();
        return convertPcode(pcode, userData, cardId);
    }

    /**
     * Convert the binary of the holder by reversing it into a pcode and converting the first pcode obtained.
     *
     * @param holder
     * @param userData true if data is entered/entered by user from UI rather than from restored from pcode. Used to discard older black and freeze zone values
     * @param cardId
     * @return Array of corresponding pcodes
     * @throws DataException
     */
    public PCode[] convertBinaryHolder(BinaryHolder holder, boolean userData, String cardId) throws DataException {

        try {
            // Only the first decoded pcode is converted and any others are dropped. Any failure is
            // rethrown as DataException, including an empty decode result, where index 0 is out of
            // bounds.
            PCode pcodes[] = PCodeHelper.reverseBinary(ByteBuffer.wrap(holder.getBinaryData()));
            return convertPcode(pcodes[0], userData, cardId);
        } catch (Exception e) {
            throw new DataException("Unable to reverse the binary into a pcode", e);
        }
    }


    /**
     * Verify the pcode and return the appropriate set of commands that should be dispatched to the card.
     * If the input pcode is the proper format for the card, it is returned as is. If it has to be converted, the new PCodes will be returned in the array.
     * Do not hold reference to the passed PCode
     *
     * @param pcode
     * @return pcodes dispatched to the card
     * @param userData true if data is entered/entered by user from UI rather than from restored from pcode. Used to discard older black and freeze zone values
     * @param cardId
     * @throws DataException
     */
    public PCode[] convertPcode(PCode pcode, boolean userData, String cardId) throws DataException {

        // if set_head_b_c_g is being sent
        if (needsToConvertHeadBrightnessContrastGamma(pcode)) {
            // Only the first matching branch runs. In the last branch, a user-entered value above 5 for
            // fpga registers 64 to 79 is overwritten in place with 5, so the caller's pcode itself
            // is changed and returned.
            return convertHeadBCGToDeviceRegister((SetHeadBrightnessContrastGamma) pcode);
        } else if (pcode instanceof SetBlackFreezeZone) {
            // Black/freeze zone commands are always clipped, whatever the firmware version.
            return convertSetBlackFreezeZone((SetBlackFreezeZone) pcode, userData, cardId);
        } else if (userData && pcode instanceof SetDeviceRegister && isNumberOfHitsLumaToHight((SetDeviceRegister) pcode)) {
            ((SetDeviceRegister) pcode).setValue(nHitsLumaDefaultValue);
        }

        // default case, return the same pcode
        return new PCode[]{
                pcode
        };
    }


    /*
    * Return true if the pcode should be converted into a set_device_register for proper format for the card's firmware
    *
    * @param pcode
    * @return true if need to be converted
    */
    private boolean needsToConvertHeadBrightnessContrastGamma(PCode pcode) {

        // opcode class 20, opcode id 9: SET_HEAD_B_C_G
        if (pcode.getOpcodeClass() == 20 && pcode.getOpcodeId() == 9) {

            // The cast relies on opcode class 20, id 9 always being a
            // SetHeadBrightnessContrastGamma.
            SetHeadBrightnessContrastGamma setHeadBCG = (SetHeadBrightnessContrastGamma) pcode;
            int firmwareVersion = getFirmwareVersion(setHeadBCG.getDestinationSlotId());
            if (log.isDebugEnabled()) {
                log.debug(new StringBuilder().append("Test if need to convert PCode SET_HEAD_B_C_G into SET_DEVICE_REGISTER for slot: ").append(setHeadBCG.getDestinationSlotId()).append(
                        " Firmware Version: ").append(firmwareVersion).append(" Compared Version: ").append(HEADBCG_TO_DEVICEREGISTER_FIRMWARE).toString());
            }
            // Inclusive limit: firmware 1048 is converted, 1049 is sent as is.
            if (firmwareVersion <= HEADBCG_TO_DEVICEREGISTER_FIRMWARE) {
                return true;
            }
        }

        return false;
    }

    /*
    * Return the set of set_device_register corresponding to the given set_head_b_c_g command
    *
    * @param pcode
    */
    private PCode[] convertHeadBCGToDeviceRegister(SetHeadBrightnessContrastGamma pcode) throws DataException {


        // One SetDeviceRegister per entry of the register table, so two results.
        PCode results[] = new PCode[HEADBCG_TO_DEVICE_REGISTER_REGISTER.length];
        // for all registers (brightness, contrast)
        for (int i = 0; i < results.length; i++) {
            // create a new PCode
            SetDeviceRegister setDeviceRegister;
            try {
                setDeviceRegister = (SetDeviceRegister) PCodeFactory.getInstance().newPCode(SetDeviceRegister.class);
            } catch (InvalidCommandClassInterface e) {
                throw new UnwriteableException("Unable to create opcode_id", e);
            }
            // and copy over the properties
            try {

                // common properties
                setDeviceRegister.setDestinationSlotId(pcode.getDestinationSlotId());
                setDeviceRegister.setRegisterId(HEADBCG_TO_DEVICE_REGISTER_REGISTER[i]);
                // getHeadNo() indexes the two-entry device table, so it must be 0 or 1: head 0
                // uses device 150 and head 1 uses device 151.
                setDeviceRegister.setDeviceId(HEADBCG_TO_DEVICE_REGISTER_DEVICE[pcode.getHeadNo()]);

                // specific properties
                if (i == 0) {
                    // Register 1 gets green brightness and register 2 green contrast. The other
                    // colour channels and gamma are not carried over.
                    setDeviceRegister.setValue(pcode.getGreenBrightness());
                } else {
                    setDeviceRegister.setValue(pcode.getGreenContrast());
                }


                results[i] = setDeviceRegister;
            } catch (Exception e) {
                throw new DataException(
                        "Unable to convert SET_HEAD_BRIGHTNESS_CONTRAST_GAMMA into SET_DEVICE_REGISTER command", e);
            }
        }


        return results;
    }

    /**
     * Return the set of pcodes corresponding to the given set_black_freeze_zone command, with its zones clipped against
     * the video format. The result always contains at least the given pcode.
     */
    private PCode[] convertSetBlackFreezeZone(SetBlackFreezeZone pcode, boolean userData, String cardId) throws DataException {

        // When restoring rather than taking user input, the stored legacy black and freeze
        // register values overwrite all four zones before clipping.
        if (!userData) {
            initLegacyBlackValue(pcode, cardId);
            initLegacyFreezeValue(pcode, cardId);
        }
        PCode results[];


        // clip the values against the current video format
        BlackFreezeZoneProperty.DetectionZone zone = BlackFreezeZoneProperty.DetectionZone.getZone(pcode.getVideoFormat());
        // Each start is raised to at least the format's start, and each stop is lowered to at most
        // its stop. For example, a start of 0 against a format start of 8 becomes 8. Results are
        // cast back to short.
        pcode.setZone1HPixStart((short) Math.max(pcode.getZone1HPixStart(), zone.getStart().getX()));
        pcode.setZone1HPixStop((short) Math.min(pcode.getZone1HPixStop(), zone.getStop().getX()));
        pcode.setZone1VLnStart((short) Math.max(pcode.getZone1VLnStart(), zone.getStart().getY()));
        pcode.setZone1VLnStop((short) Math.min(pcode.getZone1VLnStop(), zone.getStop().getY()));

        pcode.setZone2HPixStart((short) Math.max(pcode.getZone2HPixStart(), zone.getStart().getX()));
        pcode.setZone2HPixStop((short) Math.min(pcode.getZone2HPixStop(), zone.getStop().getX()));
        pcode.setZone2VLnStart((short) Math.max(pcode.getZone2VLnStart(), zone.getStart().getY()));
        pcode.setZone2VLnStop((short) Math.min(pcode.getZone2VLnStop(), zone.getStop().getY()));

        pcode.setZone3HPixStart((short) Math.max(pcode.getZone3HPixStart(), zone.getStart().getX()));
        pcode.setZone3HPixStop((short) Math.min(pcode.getZone3HPixStop(), zone.getStop().getX()));
        pcode.setZone3VLnStart((short) Math.max(pcode.getZone3VLnStart(), zone.getStart().getY()));
        pcode.setZone3VLnStop((short) Math.min(pcode.getZone3VLnStop(), zone.getStop().getY()));

        pcode.setZone4HPixStart((short) Math.max(pcode.getZone4HPixStart(), zone.getStart().getX()));
        pcode.setZone4HPixStop((short) Math.min(pcode.getZone4HPixStop(), zone.getStop().getX()));
        pcode.setZone4VLnStart((short) Math.max(pcode.getZone4VLnStart(), zone.getStart().getY()));
        pcode.setZone4VLnStop((short) Math.min(pcode.getZone4VLnStop(), zone.getStop().getY()));


        // in auto format, also send the zone 1 black and freeze values as simple device registers
        if (pcode.getVideoFormat() == 0) { // if auto format
            // init results
            results = new PCode[3];
            // Array order is black register, freeze register, then the clipped zone command last.
            results[2] = pcode;


            // create a new PCode
            SetDeviceRegister setDeviceRegister;
            try {
                setDeviceRegister = (SetDeviceRegister) PCodeFactory.getInstance().newPCode(SetDeviceRegister.class);
            } catch (InvalidCommandClassInterface e) {
                throw new UnwriteableException("Unable to create opcode_id", e);
            }
            // and copy over the properties
            try {
                setDeviceRegister.setDestinationSlotId(pcode.getDestinationSlotId());
                // getInputNo() indexes the 16-entry register tables, so it must be 0 to 15. Input
                // n maps to black register 16+n and freeze register 32+n; input 3 gives 19 and 35.
                setDeviceRegister.setRegisterId(blackRegisterId[pcode.getInputNo()]);
                setDeviceRegister.setDeviceId(kxiDeviceId); // default one used in old video format

                // Only the zone 1 values reach the registers; zones 2 to 4 travel only in the zone
                // command.
                setDeviceRegister.setValue(pcode.getZone1Black());

                results[0] = setDeviceRegister;
            } catch (Exception e) {
                throw new DataException("Unable to convert SET_BLACK_FREEZE_ZONE into SET_DEVICE_REGISTER command", e);
            }


            // create a new PCode (For auto format, only one set of zone is needed)
            try {
                setDeviceRegister = (SetDeviceRegister) PCodeFactory.getInstance().newPCode(SetDeviceRegister.class);
            } catch (InvalidCommandClassInterface e) {
                throw new UnwriteableException("Unable to create opcode_id", e);
            }
            // and copy over the properties
            try {
                setDeviceRegister.setDestinationSlotId(pcode.getDestinationSlotId());
                setDeviceRegister.setRegisterId(freezeRegisterId[pcode.getInputNo()]);
                setDeviceRegister.setDeviceId(kxiDeviceId); // default one used in old video format
                setDeviceRegister.setValue(pcode.getZone1Freeze());

                results[1] = setDeviceRegister;
            } catch (Exception e) {
                throw new DataException("Unable to convert SET_BLACK_FREEZE_ZONE into SET_DEVICE_REGISTER command", e);
            }

        } else {
            // For any non-zero video format, only the clipped zone command is returned.
            results = new PCode[1];
            results[0] = pcode;
        }


        return results;
    }

    /*
    * We populate the pcode with the value used before the conversion. This waul prevent the user from changing the
    * values when using an older firmware. He can only modify the enable flags.
    *
    * @param pcode
    * @param cardID
    */
    public static void initLegacyBlackValue(SetBlackFreezeZone pcode, String cardID) {
        SetDeviceRegister setDeviceRegister;
        try {
            // This pcode is never dispatched. It only supplies the key of the black register that
            // the auto-format branch writes, so the calibration stored for that register can be
            // looked up.
            setDeviceRegister = (SetDeviceRegister) PCodeFactory.getInstance().newPCode(SetDeviceRegister.class);
            setDeviceRegister.setDestinationSlotId(pcode.getDestinationSlotId());
            setDeviceRegister.setDeviceId(kxiDeviceId);
            setDeviceRegister.setRegisterId(blackRegisterId[pcode.getInputNo()]);
            // find the corresponding calibration
            BeanDAO dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.CALIBRATION);
            String calibrationUUID = CalibrationBean.getBeanUUID(setDeviceRegister.getKey(), cardID);
            // No stored calibration raises NotFoundException, which leaves the pcode unchanged
            // without logging. Other DAO and parse errors are logged and also leave it unchanged.
            CalibrationBean calibration = (CalibrationBean) dao.retrieve(calibrationUUID);
            // build the pcode from the calibration
            ByteBuffer rawPCode = ByteBuffer.wrap(calibration.getPcode().getBinaryData());
            if (log.isDebugEnabled()) {
                log.debug("Loaded raw pcode: " + ArrayUtils.toString(rawPCode.array(), ","));
            }
            // Only the first decoded pcode is read. The cast to SetDeviceRegister is not guarded,
            // so another pcode type propagates a ClassCastException.
            PCode pcodes[] = CalibrationUtil.getPcodesFromBinary(rawPCode);
            if (pcodes.length >= 1) {
                SetDeviceRegister setDeviceRegisterPCode = (SetDeviceRegister) pcodes[0];
                // One stored register value is copied into all four zones, truncated to short.
                pcode.setZone1Black((short) setDeviceRegisterPCode.getValue());
                pcode.setZone2Black((short) setDeviceRegisterPCode.getValue());
                pcode.setZone3Black((short) setDeviceRegisterPCode.getValue());
                pcode.setZone4Black((short) setDeviceRegisterPCode.getValue());
            }

        } catch (NotFoundException e) {
            // ignore
        } catch (DAOException e) {
            log.error("Cannot get CalibrationBean", e);
        } catch (UnknownOpcodeException e) {
            log.error("Cannot parse pcode binary", e);
        } catch (ParsingErrorException e) {
            log.error("Cannot parse pcode binary", e);
        } catch (DAOManagerException e) {
            log.error("Cannot get calibration DAO", e);
        }

    }

    /*
    * We populate the pcode with the value used before the conversion. This waul prevent the user from changing the
    * values when using an older firmware. He can only modify the enable flags.
    *
    * @param pcode
    * @param cardID
    */
    public static void initLegacyFreezeValue(SetBlackFreezeZone pcode, String cardID) {
        SetDeviceRegister setDeviceRegister;
        try {
            // Same lookup as initLegacyBlackValue, but against the freeze register 32+input.
            setDeviceRegister = (SetDeviceRegister) PCodeFactory.getInstance().newPCode(SetDeviceRegister.class);
            setDeviceRegister.setDestinationSlotId(pcode.getDestinationSlotId());
            setDeviceRegister.setDeviceId(kxiDeviceId);
            setDeviceRegister.setRegisterId(freezeRegisterId[pcode.getInputNo()]);
            // find the corresponding calibration
            BeanDAO dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.CALIBRATION);
            String calibrationUUID = CalibrationBean.getBeanUUID(setDeviceRegister.getKey(), cardID);
            CalibrationBean calibration = (CalibrationBean) dao.retrieve(calibrationUUID);
            // build the pcode from the calibration
            ByteBuffer rawPCode = ByteBuffer.wrap(calibration.getPcode().getBinaryData());
            if (log.isDebugEnabled()) {
                log.debug("Loaded raw pcode: " + ArrayUtils.toString(rawPCode.array(), ","));
            }
            PCode pcodes[] = CalibrationUtil.getPcodesFromBinary(rawPCode);
            if (pcodes.length >= 1) {
                SetDeviceRegister setDeviceRegisterPCode = (SetDeviceRegister) pcodes[0];
                pcode.setZone1Freeze((short) setDeviceRegisterPCode.getValue());
                pcode.setZone2Freeze((short) setDeviceRegisterPCode.getValue());
                pcode.setZone3Freeze((short) setDeviceRegisterPCode.getValue());
                pcode.setZone4Freeze((short) setDeviceRegisterPCode.getValue());
            }

        } catch (NotFoundException e) {
            // ignore
        } catch (DAOException e) {
            log.error("Cannot get CalibrationBean", e);
        } catch (UnknownOpcodeException e) {
            log.error("Cannot parse pcode binary", e);
        } catch (ParsingErrorException e) {
            log.error("Cannot parse pcode binary", e);
        } catch (DAOManagerException e) {
            log.error("Cannot get calibration DAO", e);
        }

    }

    /**
     * Return true if the SetDeviceRegister belongs to the fpga and is the Intensity Control (nHis).
     *
     * @param pcode
     * @return true if the register is a number of hits luma register of the fpga
     */
    private boolean isNumberOfHitsLumaToHight(SetDeviceRegister pcode) {

        // The range is inclusive, 64 to 79 on device 238; only a value above the default is too high.
        if (pcode.getDeviceId() == kxiDeviceId && pcode.getRegistryId() >= nHitsLumaRegisterIdMin && pcode.getRegistryId() <= nHitsLumaRegisterIdMax
                && pcode.getValue() > nHitsLumaDefaultValue) {
            return true;
        }
        return false;
    }

    /**
     * New card is inserted. Retrieve the firmware version
     *
     * @param slot
     */
    public void cardInserted(Slot slot) {

        if (log.isDebugEnabled()) {
            log.debug("New Card Inserted, slot: " + slot.getHardSlotId());
        }

        // A card without a boot_version property is never recorded, so it is always treated as
        // newest firmware.
        EntityProperty prop = slot.getCard().getProperty(FIRMWARE_VERSION_ID);
        if (prop != null) {
            // The URI is stored before the read so that a failed or zero read can be retried later
            // from getFirmwareVersion().
            versionsURI.put(slot.getHardSlotId(), prop.getURI());
            // The return value is ignored; a successful read already fills firmwareVersions.
            retrieveFirmwareVersion(slot.getHardSlotId(), prop.getURI());
        }
    }

    /**
     * Retrieve the firmware version from the the daq
     *
     * @param hardSlotId
     * @param uri
     */
    private Integer retrieveFirmwareVersion(Integer hardSlotId, URINode uri) {
        if (daq != null) {

            try {
                Data data = daq.getData(uri);

                // the data might not be text
                if (!(data instanceof TextStatusData)) {
                    // Non-text data is not cached, so the next lookup tries again.
                    return null;
                }

                String version = ((TextStatusData) data).getText();
                // Integer.decode accepts decimal, "0x" or "#" hex, and leading-zero octal. For
                // example, "0x418" gives 1048 and "010" gives 8. A malformed string is caught
                // below and yields null.
                Integer decodedVersion = Integer.decode(version);
                // Zero is not cached, so the next getFirmwareVersion() call retries the read.
                if (decodedVersion.intValue() == 0) {
                    log.info("The firmware version for slot " + hardSlotId + " is 0 (daq.getData() probably timed out), system will retry to fetch the firmware version when a calibration will be sent to this slot");
                    return null;
                }
                if (log.isDebugEnabled()) {
                    log.debug("Firmware version retrieved for slot: " + hardSlotId + ", firmware version: " + version);
                }
                // Only non-zero, successfully decoded versions are cached.
                firmwareVersions.put(hardSlotId, decodedVersion);
                return decodedVersion;

            } catch (Exception e) {
                log.error("Unable to retreive firmware version of card in slot " + hardSlotId, e);
            }
        }
        return null;
    }

    /**
     * The card was removed, remove the slot registered using the slot as a key.
     *
     * @param slot
     */
    public void cardRemoved(Slot slot) {
        // Both maps are cleared so a card later inserted in this slot does not inherit the old
        // version or URI.
        firmwareVersions.remove(slot.getHardSlotId());
        versionsURI.remove(slot.getHardSlotId());
    }
}
