// Stands in for the platform's local DAQ: an in-memory bus of the current data per URI, with the equipment read from conf/.
package com.briberia.monako.daq.spi.local;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.command.dictionary.PCodeHelper;
import com.briberia.monako.command.dictionary.SlotPCode;
import com.briberia.monako.command.spi.CommandProcessorFactory;
import com.briberia.monako.command.spi.local.LocalCommandProcessor;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQException;
import com.briberia.monako.data.Audio;
import com.briberia.monako.data.Card;
import com.briberia.monako.data.Cluster;
import com.briberia.monako.data.Control;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.DataListener;
import com.briberia.monako.data.Equipment;
import com.briberia.monako.data.Frame;
import com.briberia.monako.data.Head;
import com.briberia.monako.data.PrimitiveProperty;
import com.briberia.monako.data.Slot;
import com.briberia.monako.data.Status;
import com.briberia.monako.data.descriptor.DataDescriptor;
import com.briberia.monako.data.entity.EntityData;
import com.briberia.monako.data.entity.ProbingData;
import com.briberia.monako.data.entity.StatusPropertyData;
import com.briberia.monako.data.entity.VideoData;
import com.briberia.monako.data.entity.VideoFormatData;
import com.briberia.monako.data.types.VideoFormats;
import com.briberia.monako.sam.DetectedStatusProperty;
import com.briberia.monako.sam.MeasurementProperty;
import com.briberia.monako.sam.Property;
import com.briberia.monako.data.TextStatusData;
import com.briberia.monako.data.Video;
import com.briberia.monako.data.entity.PortData;
import com.briberia.monako.data.XPoint;

public class LocalDAQBridge implements DAQBridge {
  private static final Log log = LogFactory.getLog(LocalDAQBridge.class);

  /** Settings file of the equipment; see conf/equipment.properties. */
  public static final String EQUIPMENT_PROPERTY = "com.briberia.monako.daq.equipment";

  private final Map<URINode, Data> current = new ConcurrentHashMap<URINode, Data>();
  private final Map<URINode, List<DataListener>> listeners = new ConcurrentHashMap<URINode, List<DataListener>>();
  private final List<DataListener> diagnostics = new CopyOnWriteArrayList<DataListener>();
  private Equipment equipment;
  /** The model (com.briberia.monako.sam) of the equipment's data, by URI. */
  private final Map<URINode, Object> sam = new ConcurrentHashMap<URINode, Object>();
  private final Map<URINode, EntityData[]> entities = new ConcurrentHashMap<URINode, EntityData[]>();
  /** The equipment settings, read with the equipment. */
  private final Properties settings = new Properties();

  public synchronized Equipment getEquipmentData() throws DAQException {
    if (equipment == null) {
      equipment = readEquipment(settings);
      for (Frame frame : equipment.getCluster().getFrameArray()) {
        for (Slot slot : frame.getSlotArray()) {
          current.put(slot.getURI(), slot);
          putCardStatuses(slot);
          String cardId = slot.getCardId() == null ? "" : slot.getCardId();
          sam.put(slot.getURI(), new com.briberia.monako.sam.Slot(slot.getName(),
              settings.getProperty("card." + cardId + ".cardware", cardId),
              Integer.valueOf(settings.getProperty("slot." + slot.getLogicalId() + ".cardOffset", "0")),
              slot.getLogicalId(), slot.getHardSlotId()));
          if (slot.getCard() != null) {
            current.put(slot.getCard().getURI(), slot.getCard());
            readEntities(slot);
            String prefix = "card." + slot.getCardId() + ".property.";
            for (String name : settings.stringPropertyNames()) {
              if (name.startsWith(prefix)) {
                URINode uri = URITreeNode.create(slot.getCard().getURI() + "#" + name.substring(prefix.length()));
                current.put(uri, new TextStatusData(uri, settings.getProperty(name)));
              }
            }
            putSignals(slot.getCard());
          }
        }
      }
    }
    return equipment;
  }

  /**
   * Puts the card's heads with their ports (card.ID.ports: names as written in a URI), its videos
   * (card.ID.videos) with their embedded audios (card.ID.embeddedAudios each) and its discrete audios
   * (card.ID.audios); signals are numbered from 1.
   */
  private void putSignals(Card card) {
    String prefix = "card." + card.getId() + ".";
    String[] ports = settings.getProperty(prefix + "ports", "").split(",");
    for (int h = 0; h < Integer.parseInt(settings.getProperty(prefix + "heads", "0")); h++) {
      Head head = new Head(card, h);
      current.put(head.getURI(), head);
      for (String port : ports) {
        if (!port.trim().isEmpty()) {
          PortData data = new PortData(head, port.trim());
          current.put(data.getURI(), data);
        }
      }
    }
    int embedded = Integer.parseInt(settings.getProperty(prefix + "embeddedAudios", "0"));
    for (int v = 1; v <= Integer.parseInt(settings.getProperty(prefix + "videos", "0")); v++) {
      Video video = new Video(card, v, VideoFormats.valueOf(settings.getProperty(prefix + "video.format", "UNKNOWN")));
      current.put(video.getURI(), video);
      putParts(video);
      for (int a = 1; a <= embedded; a++) {
        Audio audio = new Audio(video.getURI() + "/ea" + a, String.valueOf(a), video);
        current.put(audio.getURI(), audio);
      }
    }
    for (int a = 1; a <= Integer.parseInt(settings.getProperty(prefix + "audios", "0")); a++) {
      Audio audio = new Audio(card.getURI() + "/au" + a, String.valueOf(a), card);
      current.put(audio.getURI(), audio);
    }
  }

  /**
   * Reads the card's entities: card.ID.entities lists them as id:class:signal:offset (class audio,
   * video or dvb), card.ID.CLASS.properties the properties of each entity of the class as
   * name:kind:probe:index, kind m (measured, a PrimitiveProperty) or d (a status that the probe
   * detects, an alarm); card.ID.offset is the offset of the card's probes, card.ID.dynamic whether
   * the entities' meaning follows what the card is given (as a streaming input's).
   */
  private void readEntities(Slot slot) {
    Card card = slot.getCard();
    String prefix = "card." + slot.getCardId() + ".";
    sam.put(card.getURI(), new com.briberia.monako.sam.Card(Integer.parseInt(settings.getProperty(prefix + "offset", "0"))));
    List<EntityData> list = new ArrayList<EntityData>();
    for (String entry : settings.getProperty(prefix + "entities", "").split(",")) {
      String[] f = entry.trim().split(":");
      if (f.length < 4) {
        continue;
      }
      ProbingData entity = newEntity(card, f[0], DataClassEnum.valueOf(f[1].toUpperCase()), Integer.parseInt(f[2]),
          slot.getHardSlotId());
      List<Property> properties = new ArrayList<Property>();
      for (String property : settings.getProperty(prefix + f[1] + ".properties", "").split(",")) {
        String[] p = property.trim().split(":");
        if (p.length < 4) {
          continue;
        }
        URINode uri = URITreeNode.create(entity.getURI() + "#" + p[0]);
        Property model = "d".equals(p[1]) ? new DetectedStatusProperty(p[0], p[2], Integer.parseInt(p[3]))
            : new MeasurementProperty(p[0], p[2], Integer.parseInt(p[3]));
        current.put(uri, "d".equals(p[1]) ? new StatusPropertyData(uri, entity, 0) : new PrimitiveProperty(uri, 0, ""));
        sam.put(uri, model);
        properties.add(model);
      }
      current.put(entity.getURI(), entity);
      putParts(entity);
      sam.put(entity.getURI(), new com.briberia.monako.sam.Entity(Integer.parseInt(f[3]),
          Boolean.parseBoolean(settings.getProperty(prefix + "dynamic")), properties,
          new ArrayList<com.briberia.monako.sam.SubEntity>()));
      list.add(entity);
    }
    entities.put(card.getURI(), list.toArray(new EntityData[0]));
  }

  /**
   * A video with its format (card.ID.video.format, a VideoFormats name), a router card's crosspoints
   * (none reported yet), or an entity of another class.
   */
  private ProbingData newEntity(Card card, String id, DataClassEnum dataClass, int signal, int hardSlotId) {
    switch (dataClass) {
      case VIDEO:
        return new VideoData(card, id, signal, hardSlotId,
            VideoFormats.valueOf(settings.getProperty("card." + card.getCardId() + ".video.format", "UNKNOWN")));
      case X_POINT:
        return new XPoint(card, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
      default:
        return new ProbingData(card, id, dataClass, signal, hardSlotId);
    }
  }

  /** The entities of the card at the URI. */
  public EntityData[] getEntityDataArray(URINode cardUri) {
    EntityData[] found = entities.get(cardUri);
    return found == null ? new EntityData[0] : found;
  }

  public DataDescriptor getDataDescriptor(URINode uri) throws DAQException {
    getEquipmentData();
    Data data = current.get(uri);
    if (data == null) {
      throw new DAQException("No data at " + uri);
    }
    return new DataDescriptor(data, sam.get(uri), data.getParent() == null ? null : getDataDescriptor(data.getParent().getURI()));
  }

  /** The listeners bound at the URI. */
  public DataListener[] getListeners(URINode uri) {
    return listeners.getOrDefault(uri, List.of()).toArray(new DataListener[0]);
  }

  /**
   * Reads the frames: "uri" is the root of the data URIs, "frames" the frame names, and each
   * "frame.NAME" a list of slots "logicalId:hardSlotId:cardId" (cardId empty for an empty slot).
   * A slot's URI is the root, "/data/", the frame name, "/" and its logical id less one.
   */
  private static Equipment readEquipment(Properties p) throws DAQException {
    String file = System.getProperty(EQUIPMENT_PROPERTY, "conf/equipment.properties");
    try (InputStream in = new FileInputStream(file)) {
      p.load(in);
    } catch (IOException e) {
      throw new DAQException("Cannot read the equipment from " + file, e);
    }
    String root = p.getProperty("uri");
    List<Frame> frames = new ArrayList<Frame>();
    for (String name : p.getProperty("frames", "").split(",")) {
      if (name.trim().isEmpty()) {
        continue;
      }
      List<Slot> slots = new ArrayList<Slot>();
      for (String entry : p.getProperty("frame." + name.trim(), "").split(",")) {
        String[] f = entry.trim().split(":", -1);
        if (f.length == 3) {
          int logical = Integer.parseInt(f[0]);
          slots.add(new Slot(root + "/data/" + name.trim() + "/" + (logical - 1), logical, Integer.parseInt(f[1]),
              f[2].isEmpty() ? null : f[2]));
        }
      }
      frames.add(new Frame(name.trim(), slots.toArray(new Slot[0])));
    }
    return new Equipment(new Cluster(frames.toArray(new Frame[0])));
  }

  public URINode getSystemURI() throws DAQException {
    getEquipmentData();
    return URITreeNode.create(settings.getProperty("uri"));
  }

  public void bindDiagnosticsListener(DataListener listener) throws DAQException {
    diagnostics.add(listener);
  }

  /**
   * This machine's data under its address reads as under "local": a URI resolved to the machine
   * address is kept in its local form.
   */
  private static URINode local(URINode uri) {
    String text = uri.toString();
    String host = "://" + NativeInfo.getFrameIPAddress() + "/";
    int at = text.indexOf(host);
    return at < 0 ? uri : URITreeNode.create(text.substring(0, at) + "://local/" + text.substring(at + host.length()));
  }

  public void bindListener(DataListener listener, URINode uri) throws DAQException {
    listeners.computeIfAbsent(local(uri), k -> new CopyOnWriteArrayList<DataListener>()).add(listener);
    Data data = current.get(local(uri));
    if (data instanceof XPoint) {
      // a router card's crosspoints: the card reports what each of its outputs shows
      ((LocalCommandProcessor) CommandProcessorFactory.getCommandProcessor()).reportOutputs(((XPoint) data).getHardSlotId());
    }
  }

  public void unbindListener(DataListener listener, URINode uri) throws DAQException {
    List<DataListener> bound = listeners.get(local(uri));
    if (bound == null || !bound.remove(listener)) {
      throw new DAQException("No such listener at " + uri);
    }
  }

  /** Binds the listener and gives the current data at once, or null when there is none yet. */
  public Data getData(DataListener listener, URINode uri) {
    listeners.computeIfAbsent(local(uri), k -> new CopyOnWriteArrayList<DataListener>()).add(listener);
    return current.get(local(uri));
  }

  /** A setting of the cards of the model id: card.ID.NAME in the equipment file, or null. */
  public String getCardSetting(String cardId, String name) throws DAQException {
    getEquipmentData();
    return settings.getProperty("card." + cardId + "." + name);
  }

  public Data getData(URINode uri) {
    return current.get(local(uri));
  }

  /**
   * The controls of the card now in the slot: card.ID.controls of the equipment file, pcodes in
   * command-line form separated by ';', each followed by "resetable" when its default is sent to a
   * card with no stored value.
   */
  public Control[] getControls(Integer hardSlotId) {
    List<Control> controls = new ArrayList<Control>();
    try {
      for (Frame frame : getEquipmentData().getCluster().getFrameArray()) {
        Slot slot = frame.getSlot(hardSlotId);
        Data now = slot == null ? null : current.get(slot.getURI());
        if (!(now instanceof Slot) || !((Slot) now).isCardPresent()) {
          continue;
        }
        for (String text : settings.getProperty("card." + ((Slot) now).getCardId() + ".controls", "").split(";")) {
          text = text.trim();
          if (text.isEmpty()) {
            continue;
          }
          boolean resetable = text.endsWith(" resetable");
          try {
            SlotPCode pcode = (SlotPCode) PCodeHelper.parse(resetable ? text.substring(0, text.length() - 10) : text);
            pcode.setDestinationSlotId(hardSlotId.byteValue());
            controls.add(new Control(pcode, resetable));
          } catch (Exception e) {
            log.warn("Bad control '" + text + "': " + e.getMessage());
          }
        }
      }
    } catch (DAQException e) {
      log.warn(e.getMessage());
    }
    return controls.toArray(new Control[0]);
  }

  public void setControlValue(String uid, double value, String unit) {
    log.info("Memory calibration " + uid + " = " + value + " " + unit);
    publish(new PrimitiveProperty(URITreeNode.create(uid), value, unit), null);
  }

  public Data getCurrentData(URINode uri) {
    return current.get(local(uri));
  }

  public Data[] getAllData(DataClassEnum dataClass) {
    try {
      getEquipmentData();
    } catch (DAQException e) {
      log.warn(e.getMessage());
    }
    List<Data> all = new ArrayList<Data>();
    for (Data data : current.values()) {
      if (data.getDataClassEnum() == dataClass) {
        all.add(data);
      }
    }
    return all.toArray(new Data[0]);
  }

  public Slot getSlotData(int logicalSlotId) {
    try {
      for (Frame frame : getEquipmentData().getCluster().getFrameArray()) {
        for (Slot slot : frame.getSlotArray()) {
          if (slot.getLogicalId() == logicalSlotId) {
            return slot;
          }
        }
      }
    } catch (DAQException e) {
      log.warn(e.getMessage());
    }
    return null;
  }

  public boolean isPlugged(int logicalSlotId) {
    Slot slot = getSlotData(logicalSlotId);
    return slot != null && slot.getCard() != null;
  }

  /**
   * Publishes the data; a listener bound at the URI without its #fragment hears it too, or hears the
   * video format entity there, published anew, when the data is a status of one.
   */
  public void publish(Data data, Object context) {
    URINode uri = local(data.getURI());
    if (data instanceof Slot) {
      putCardStatuses((Slot) data);
    }
    current.put(uri, data);
    List<DataListener> told = new ArrayList<DataListener>(listeners.getOrDefault(uri, List.of()));
    String base = uri.toString().split("#")[0];
    if (!base.equals(uri.toString())) {
      Data entity = current.get(URITreeNode.create(base));
      if (entity instanceof VideoFormatData) {
        publish(entity, context);
      } else {
        told.addAll(listeners.getOrDefault(URITreeNode.create(base), List.of()));
      }
    }
    if (base.endsWith("Diag")) {
      told.addAll(diagnostics);
    }
    for (DataListener listener : told) {
      try {
        listener.handle(data, context);
      } catch (RuntimeException e) {
        log.error("Listener failed on " + data.getURI(), e);
      }
    }
  }

  /**
   * Holds the slot's Status #cardPresent (10 with a card, 0 without) and its card's
   * /card#normalSafeMode (10); the slot's listeners hear the slot itself.
   */
  private void putCardStatuses(Slot slot) {
    Status present = new Status(slot.getURI() + "#cardPresent", slot, slot.isCardPresent() ? 10 : 0);
    current.put(present.getURI(), present);
    if (slot.isCardPresent()) {
      Status safeMode = new Status(slot.getCard().getURI() + "#normalSafeMode", slot.getCard(), 10);
      current.put(safeMode.getURI(), safeMode);
    }
  }

  /** Holds the parts of the entity, and the Status #videoFormat (10) of each video format entity among them. */
  private void putParts(EntityData entity) {
    for (EntityData part : entity.getSubEntityDataArray()) {
      current.put(part.getURI(), part);
      if (part instanceof VideoFormatData) {
        Status format = new Status(part.getURI() + "#videoFormat", part, 10);
        current.put(format.getURI(), format);
      }
    }
  }

  public DataDescriptor[] getDescriptors() {
    return descriptors(false, "");
  }

  public DataDescriptor[] getStatusDescriptors() {
    return descriptors(true, "");
  }

  public DataDescriptor[] getSelfDiagDescriptors() {
    return descriptors(true, "selfDiag");
  }

  private DataDescriptor[] descriptors(boolean statusOnly, String idPrefix) {
    List<DataDescriptor> all = new ArrayList<DataDescriptor>();
    for (Data data : current.values()) {
      DataDescriptor descriptor = new DataDescriptor(data);
      if ((!statusOnly || descriptor.isStatusProperty()) && String.valueOf(data.getId()).startsWith(idPrefix)) {
        all.add(descriptor);
      }
    }
    return all.toArray(new DataDescriptor[0]);
  }
}
