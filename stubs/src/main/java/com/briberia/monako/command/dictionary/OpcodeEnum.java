// Stands in for the platform's pcode dictionary: each opcode's numbers, interface and binary layout.
package com.briberia.monako.command.dictionary;

import java.lang.reflect.Proxy;

import com.briberia.monako.command.PCode;

/**
 * The layout of a pcode: opcode class (1 byte), opcode id (1 byte), length of the rest (2 bytes),
 * destination hard slot id (1 byte), then the fields in the order given here, big-endian. Field
 * types: b byte, s short, i int, t text (2-byte length, UTF-8), z boolean list (2-byte count, a
 * byte each). A field marked * is part of the key, after the opcode name and the logical slot.
 */
public enum OpcodeEnum {
  SAVE_CARD_CONFIG(10, 1, SaveCardConfig.class, "Head_no:b*"),
  SET_SYSTEM_FRAME_RATE(10, 2, SetSystemFrameRate.class, "Rate:b"),
  SET_DEVICE_REGISTER(10, 3, SetDeviceRegister.class, "DeviceId:s* RegisterId:s* Value:i"),
  ENABLE_LED(10, 4, EnableLED.class, "LED_Id:b* Blink_count:b Blink_speed:b Color:b"),
  SET_HEAD_B_C_G(20, 9, SetHeadBrightnessContrastGamma.class, "HeadNo:b* GreenBrightness:s GreenContrast:s"),
  SET_BLACK_FREEZE_ZONE(20, 10, SetBlackFreezeZone.class, "InputNo:b* VideoFormat:b" + zones()),
  SET_XPOINT(40, 1, SetXPoint.class, "Output_ID:b* Input_device_ID:b Input_ID:b"),
  SET_AUDIO_MONITORING_SOURCE(40, 2, SetAudioMonitoringSource.class, "Head_no:b* Source_slot_id:b Source_type:b"
      + " Source_video_id:b Source_aes_id:s KXO_to_router1_enabled:b KXO_to_router2_enabled:b KXO_tone_pulsed:b"),
  SET_STREAMING_SOURCE(50, 1, SetStreamingSource.class, "InputId:s* StreamingURL:t StreamingType:t"),
  ACTIVATE_PROBING(50, 2, ActivateProbing.class, "InputId:s* EntityName:t* ProbeName:t* EntityOffset:i PropertyStateList:z");

  final int opcodeClass;
  final int opcodeId;
  private final Class<? extends PCode> pcodeInterface;
  final String[] names;
  final char[] types;
  final boolean[] key;

  OpcodeEnum(int opcodeClass, int opcodeId, Class<? extends PCode> pcodeInterface, String layout) {
    this.opcodeClass = opcodeClass;
    this.opcodeId = opcodeId;
    this.pcodeInterface = pcodeInterface;
    String[] fields = ("DestinationSlotId:b " + layout).trim().split("\\s+");
    names = new String[fields.length];
    types = new char[fields.length];
    key = new boolean[fields.length];
    for (int i = 0; i < fields.length; i++) {
      String[] f = fields[i].split(":");
      names[i] = f[0];
      types[i] = f[1].charAt(0);
      key[i] = f[1].endsWith("*");
    }
  }

  private static String zones() {
    StringBuilder s = new StringBuilder();
    for (int n = 1; n <= 4; n++) {
      for (String f : new String[] {"HPixStart", "HPixStop", "VLnStart", "VLnStop", "Black", "Freeze"}) {
        s.append(" Zone").append(n).append(f).append(":s");
      }
    }
    return s.toString();
  }

  public Class<? extends PCode> getPcodeInterface() {
    return pcodeInterface;
  }

  /** A new pcode of this opcode, every field 0 or empty. */
  public PCode newPCode() {
    return proxy(new PCodeRecord(this));
  }

  PCode proxy(PCodeRecord record) {
    return (PCode) Proxy.newProxyInstance(pcodeInterface.getClassLoader(), new Class<?>[] {pcodeInterface}, record);
  }

  /** The opcode of the interface, or null. */
  public static OpcodeEnum forInterface(Class<?> pcodeInterface) {
    for (OpcodeEnum op : values()) {
      if (op.pcodeInterface == pcodeInterface) {
        return op;
      }
    }
    return null;
  }

  static OpcodeEnum forNumbers(int opcodeClass, int opcodeId) throws UnknownOpcodeException {
    for (OpcodeEnum op : values()) {
      if (op.opcodeClass == opcodeClass && op.opcodeId == opcodeId) {
        return op;
      }
    }
    throw new UnknownOpcodeException("Unknown opcode " + opcodeClass + "/" + opcodeId);
  }

  int field(String name) {
    String wanted = "RegistryId".equals(name) ? "RegisterId" : name;
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals(wanted)) {
        return i;
      }
    }
    return -1;
  }
}
