/*
 * Drives crosspoints on router cards and broadcasts a JMX notification whenever a destination's
 * source changes. start binds a CardListener on every slot. When a card appears, that listener
 * binds the shared crosspoint and video-format listeners on the card's entities. A connect request
 * becomes a SetXPoint pcode that is dispatched to the card through the calibration agent. It is
 * then confirmed by polling requestedCrosspoints, which only notifyCrosspointChange writes, driven
 * by hardware reports or by requests for unrouteable sources. Unrouteable sources are sent as
 * Unknown while the requested source is kept and reported, and format changes re-send the affected
 * crosspoints on a new thread; each crosspoint map is guarded by locking on the map itself.
 */
package com.briberia.adapters.agent.routercard.driver;

import com.briberia.adapters.agent.calibration.CalibrationMBean;
import com.briberia.adapters.agent.calibration.CalibrationServerAgent;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.util.URINode;
import com.briberia.monako.command.PCode;
import com.briberia.monako.command.PCodeScript;
import com.briberia.monako.command.dictionary.PCodeHelper;
import com.briberia.monako.command.dictionary.SetXPoint;
import com.briberia.monako.command.dictionary.UnknownOpcodeException;
import com.briberia.monako.command.spi.CommandExecutorException;
import com.briberia.monako.command.spi.PCodeFactory;
import com.briberia.monako.command.spi.ParsingErrorException;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQException;
import com.briberia.monako.daq.spi.DAQFactoryException;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.Card;
import com.briberia.monako.data.Cluster;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.DataListener;
import com.briberia.monako.data.Equipment;
import com.briberia.monako.data.Frame;
import com.briberia.monako.data.Slot;
import com.briberia.monako.data.VideoFormat;
import com.briberia.monako.data.XPoint;
import com.briberia.monako.data.entity.EntityData;
import com.briberia.monako.data.entity.SlotData;
import com.briberia.monako.data.entity.VideoData;
import com.briberia.monako.data.types.VideoFormats;
import com.briberia.monako.dsi.spi.DSIManager;
import com.briberia.monako.dsi.spi.DataServiceException;
import com.briberia.monako.dsi.spi.DataServiceInterface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.NotificationBroadcasterSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Uses the inherited NotificationBroadcasterSupport to emit a CrosspointChangeNotification each
 * time notifyCrosspointChange records a source for a destination.
 */
public class InternalRouterManager extends NotificationBroadcasterSupport
   implements InternalRouterManagerMBean {
   private static final Log log = LogFactory.getLog(InternalRouterManager.class);

   /**
    * Number of 33 ms polls connect makes after each send before counting that attempt as
    * unacknowledged.
    */
   private final static int NB_FRAME_FOR_ACK = 5;
   /**
    * Counts retries after the first send, so connect sends at most 11 pcodes, and the longest wait
    * before failing is 11 × 165 = 1815 ms.
    */
   private final static int MAX_NB_PCODE_RETRY = 10;
   /**
    * Holds one CardListener per slot URI. start fills it, and stop walks it to unbind both the
    * slot listener and whatever that card listener bound.
    */
   private final Map<URINode, CardListener> slotListeners = new HashMap<URINode, CardListener>();

   private final DataServiceInterface dsi;
   private final DAQBridge daq;
   /**
    * Set by start. connectCrosspoint searches its frames for the destination card, so connect
    * needs start to have run first.
    */
   private Equipment equipment;
   /**
    * One shared instance is bound on every crosspoint entity of every card. formatListener also
    * holds the source validity map that isValid reads.
    */
   private XPointChangeListener xpointListener = new XPointChangeListener();
   private VideoFormatChangeListener formatListener = new VideoFormatChangeListener();

   /**
    * Holds the last source notified for each destination, and connect reads it to decide whether a
    * request was acknowledged. Entries are written only by notifyCrosspointChange, from hardware
    * reports or, for unrouteable sources, from connectCrosspoint with the requested source.
    */
   private Map<Destination, Crosspoint> requestedCrosspoints = new HashMap<Destination, Crosspoint>();
   /**
    * Raw crosspoint state as last reported by each router card; a null value means the card
    * reported no input.
    */
   private Map<Destination, Source> routerCardCrosspoints = new HashMap<Destination, Source>();

   /**
    * This map holds the invalid source requested for a destination to which an Unknown crosspoint
    * was sent. It is consumed on the next null report.
    */
   private Map<Destination, Source> pendingUnconnectedDestinations = new HashMap<Destination, Source>();

   /**
    * Fetches the DAQ bridge and the data service once. A factory failure becomes an unchecked
    * exception, so no instance exists without both.
    */
   public InternalRouterManager() {
      super();
      try {
         this.daq = DAQManager.getDAQFactory().getDAQBridge();
         this.dsi = DSIManager.getDSIFactory().getDataService();
      } catch (DAQFactoryException e) {
         throw new RuntimeException("Cannot get DAQ", e);
      }
   }

   /**
    * Takes the equipment snapshot and binds one CardListener on each slot of every frame. A data
    * service failure ends the loop, but earlier slots stay bound and recorded in slotListeners, so
    * stop can still unbind them.
    */
   public synchronized void start() throws ServiceException {
      try {
         equipment = daq.getEquipmentData();
         Cluster cluster = equipment.getCluster();
         Frame[] frames = cluster.getFrameArray();
         for (Frame frame : frames) {
            Slot[] slots = frame.getSlotArray();
            for (Slot slot : slots) {
               URINode uri = slot.getURI();
               if (log.isDebugEnabled()) {
                  log.debug("Binding on slot " + slot.getURI() + " hardID: " + slot.getHardSlotId());
               }
               // A separate listener per slot keeps each slot's bound URIs apart, so removing a
               // card unbinds only that card's entities.
               CardListener listener = new CardListener();
               slotListeners.put(uri, listener);
               dsi.bindListener(uri, listener, DataClassEnum.SLOT);
            }
         }
      } catch (DAQException e) {
         throw new RuntimeException("Cannot get equipment", e);
      } catch (DataServiceException e) {
         throw new ServiceException("Cannot bind listener on card present", e);
      }
   }

   /**
    * Records which crosspoint and format URIs it bound for one slot, so that they can be unbound
    * when the card is removed.
    */
   private class CardListener implements DataListener {
      private final List<URINode> crosspoints = new ArrayList<URINode>();
      private final List<URINode> formatListeners = new ArrayList<URINode>();
      /**
       * Stops a second bind when repeated card-present reports arrive for a card that is already
       * bound.
       */
      private boolean binded = false;

      public void handle(Data data, Object arg) {
         SlotData slot = (SlotData) data;
         if (!slot.isCardPresent()) { // unbind
            if (binded) {
               unbindListeners();
            }
         } else if (!binded) {
            bindListeners(slot.getCard()); // bind
         } // else card was already bound and is still here, do nothing
      }

      public void handleDataLoss(Data data) {
      }

      /**
       * Binds on each X_POINT entity and on each VIDEO_FORMAT sub-entity of the card's VIDEO
       * entities. A failed bind is logged and its URI is not recorded, so unbindListeners skips
       * it. binded is set first, even if every bind fails.
       */
      public void bindListeners(Card card) {
         binded = true;
         EntityData[] entities = card.getEntityDataArray();
         for (EntityData entity : entities) {
            if (entity.getDataClassEnum().equals(DataClassEnum.X_POINT)) {
               try {
                  dsi.bindListener(entity.getURI(), xpointListener, DataClassEnum.X_POINT);
                  crosspoints.add(entity.getURI());
               } catch (DataServiceException e) {
                  log.error("Could not bind on crosspoint change", e);
               }
            } else if (entity.getDataClassEnum().equals(DataClassEnum.VIDEO)) {
               EntityData[] videoEntities = entity.getSubEntityDataArray();
               for (EntityData subEntity : videoEntities) {
                  if (subEntity.getDataClassEnum().equals(DataClassEnum.VIDEO_FORMAT)) {
                     try {
                        dsi.bindListener(subEntity.getURI(), formatListener, DataClassEnum.VIDEO_FORMAT);
                        formatListeners.add(subEntity.getURI());
                     } catch (DataServiceException e) {
                        log.error("Could not bind on video format change", e);
                     }
                  }
               }
            }
         }
      }

      /**
       * Unbinds each recorded URI and logs any failure. It then clears both lists and resets
       * binded, so the next card-present report binds again.
       */
      public void unbindListeners() {
         for (URINode cpURI : crosspoints) {
            try {
               dsi.unBindListener(cpURI, xpointListener);
            } catch (DataServiceException e) {
               log.error("Cannot unbind crosspoint change listener.", e);
            }
         }
         for (URINode node : formatListeners) {
            try {
               dsi.unBindListener(node, formatListener);
            } catch (DataServiceException e) {
               log.error("Cannot unbind video format change listener.", e);
            }
         }
         crosspoints.clear();
         formatListeners.clear();
         binded = false;
      }

   }

   /**
    * For every slot, removes the slot listener and then the card's listeners. If unbinding the
    * slot listener throws, that slot's card listeners are left as they are and only a warning is
    * logged.
    */
   public synchronized void stop() {
      for (Map.Entry<URINode, CardListener> entry : slotListeners.entrySet()) {
         try {
            this.dsi.unBindListener(entry.getKey(), entry.getValue());
            entry.getValue().unbindListeners();
         } catch (DataServiceException e) {
            log.warn("Cannot unbind slot listener", e);
         }
      }
   }

   /**
    * Turns each hardware crosspoint report into recorded state and a notification. When a card
    * reports an unrouteable source, it re-sends the crosspoint as Unknown.
    */
   private class XPointChangeListener implements DataListener {

      public void handle(Data data, Object arg) {
         XPoint xpoint = (XPoint) data;
         if (xpoint.getInputDeviceId() == Integer.MIN_VALUE) {
            // meaningless xpoint event
            return;
         }
         // A report without a hard slot id cannot be mapped to a Destination, so it is dropped
         // before any map is touched.
         Integer hardSlotId = xpoint.getHardSlotId();
         if (hardSlotId == null) {
            return;
         }
         if (log.isInfoEnabled()) {
            log.info("Got XPoint change notification from HW: router card " + hardSlotId.intValue() + ", output "
               + xpoint.getOutputId() + ", input card " + xpoint.getInputDeviceId() + ", input " + xpoint.getInputId());
         }

         // Both ids are narrowed to bytes, so a reported 255 becomes -1, the Unknown marker the
         // pcodes use. For example, device 4 with input 255 yields no source.
         byte inputDeviceID = (byte) xpoint.getInputDeviceId();
         byte inputNo = (byte) xpoint.getInputId();
         Source source = null;
         // A source exists only when both ids differ from -1; otherwise the destination is
         // recorded as connected to nothing (null).
         if (inputDeviceID != -1 && inputNo != -1) {
            source = new Source(inputDeviceID, inputNo);
         }
         Destination dest = new Destination(hardSlotId, xpoint.getOutputId());
         synchronized (routerCardCrosspoints) {
            routerCardCrosspoints.put(dest, source); // keep track of current crosspoint
         }
         // an unrouteable source gets its crosspoint locked to Unknown, so when a router card
         // reports a crosspoint to an unrouteable source, reapply the crosspoint without source.
         if( ! isValid(source) ) {
            // Copied into a final local so that the worker thread can capture it.
            final Source src = source;
            if(log.isInfoEnabled()){
               log.info("The XPoint change received from HW is not valid since the input is not valid (either not present or analogue)." +
                     "We will request a new crosspoint for "+source+" -> "+dest);
            }
            (new Thread(new Runnable() {
               // connect holds the manager lock and may sleep for up to 1815 ms, so it runs on a
               // new thread instead of inside this callback.
               public void run() {
                  try {
                     connect(src, dest);
                  } catch (CrosspointFailedException e) {
                     log.error("run - Could not connect "+src+" -> "+dest, e);
                  }
               }
            })).start();
         }
         // A null report completes an Unknown crosspoint that was sent for an unrouteable source.
         // The source parked by connectCrosspoint is removed and notified in place of null, which
         // lets connect see its request acknowledged.
         if(source == null){
            synchronized (pendingUnconnectedDestinations) {
               source = pendingUnconnectedDestinations.remove(dest);
            }
         }
         // Notifies even when the source is unchanged, so every accepted report refreshes
         // requestedCrosspoints and emits a notification.
         notifyCrosspointChange(source, dest);
      }

      public void handleDataLoss(Data data) {
      }
   }

   /**
    * Learns per-source routeability from video format reports and re-sends each requested
    * crosspoint whose source changes routeability.
    */
   private class VideoFormatChangeListener implements DataListener {
      /**
       * A missing entry counts as routeable. Only a report that flips the known state adds or
       * updates an entry, so a first routeable report stores nothing.
       */
      private Map<Source,Boolean> sourceValidityMap = Collections.synchronizedMap(new HashMap<Source,Boolean>());

      public void handle(Data data, Object arg) {
         VideoFormat formatData = (VideoFormat) data;
         VideoFormats format = formatData.getCurrentFormat();
         // Identifies the source by the card's hard slot id and the signal number of the parent
         // VIDEO entity.
         Source src = new Source(formatData.getHardSlotId(), ((VideoData) formatData.getParent()).getSignalNumber());
         boolean routeable = isRouteable(format);
         // Acts only on a change. For example, a source with no entry (valid) that reports an
         // analog format stores false and re-sends its crosspoints, while a later analog report
         // compares false with false and does nothing.
         if(routeable != isValid(src)){
            log.debug("Source "+src+" changed its format. The source is now "+(routeable?"":"non-")+"routeable");
            sourceValidityMap.put(src, routeable);

            // now re-apply requested crosspoint
            final List<Crosspoint> crosspointToResend = new ArrayList<Crosspoint>();
            // Taking the manager lock waits out any connect in progress, so requestedCrosspoints
            // is scanned between connects.
            synchronized (InternalRouterManager.this) {
               synchronized (requestedCrosspoints) {
                  for (Destination dest : requestedCrosspoints.keySet()) {
                     Crosspoint crosspoint = requestedCrosspoints.get(dest);
                     if (src.equals(crosspoint.getSource())) {
                        crosspointToResend.add(crosspoint);
                     }
                  }
               }
               if (!crosspointToResend.isEmpty()) {
                  if(log.isDebugEnabled()) {
                     log.debug("Since source validity changed, we will resend the following crosspoints: "+crosspointToResend);
                  }
                  (new Thread(new Runnable() {
                     // The worker takes the manager lock again and re-sends each collected
                     // crosspoint in order. connectCrosspoint then picks the Unknown or the real
                     // source from the updated validity map.
                     public void run() {
                        synchronized (InternalRouterManager.this) {
                           for (Crosspoint crosspoint : crosspointToResend) {
                              try {
                                 connect(crosspoint.getSource(), crosspoint.getDestination());
                              } catch (CrosspointFailedException e) {
                                 log.error("run - Could not re-connect crosspoint "+
                                  crosspoint.getSource()+" -> "+ crosspoint.getDestination(), e);
                              }
                           }
                        }
                     }
                  }
                  , "Video Format changed crosspoint sender.")).start();
               }
            }
         }
      }

      public void handleDataLoss(Data data) {
      }

      /**
       * A null source and a source never reported are valid; otherwise the last stored
       * routeability decides.
       */
      public boolean isValid(Source source) {
         return source == null || sourceValidityMap.get(source) == null || sourceValidityMap.get(source);
      }

      /**
       * Null, analog and zero-encoding formats are unrouteable. The two 1080p formats are
       * routeable only when NativeInfo.isECHO() is true.
       */
      public boolean isRouteable(VideoFormats format) {
         boolean routeable = true;
         if (format == null || format.isAnalog() || format.getEncoding() == 0) {
            routeable = false;
         } else if ( ! NativeInfo.isECHO() && (format == VideoFormats._1080p_50Hz || format == VideoFormats._1080p_59_94Hz) ) {
            routeable = false;
         }
         return routeable;
      }
   }

   /**
    * Takes raw ids, where -1 in either input field means disconnect. For example, (-1, 3, 7, 2)
    * clears output 2 of router card 7.
    */
   public synchronized void connect(int inputCardSlot, int inputNo, int routerCardSlot, int routerOutput)
      throws CrosspointFailedException {
      Source source;
      if (inputCardSlot != -1 && inputNo != -1) {
         source = new Source(inputCardSlot, inputNo);
      } else {
         source = null;
      }
      Destination dest = new Destination(routerCardSlot, routerOutput);
      connect(source, dest);
   }

   /**
    * Sends the crosspoint, then waits for requestedCrosspoints to show the requested source for
    * dest, sending up to 10 more times. The acknowledgement comes from XPointChangeListener
    * reports, or from connectCrosspoint itself for an unrouteable source on a card already showing
    * Unknown. If the entry already holds the requested source, the first poll succeeds without any
    * new report.
    */
   public synchronized void connect(Source source, Destination dest) throws CrosspointFailedException {
      boolean crosspointFailed = true;
      OUTER:
      for (int nbretry = 0; nbretry <= MAX_NB_PCODE_RETRY; nbretry++) {
         // Each attempt dispatches both the send and the save again. A missing destination card
         // throws at once, without further retries.
         connectCrosspoint(source, dest);
         for (int nbFrame = 1; nbFrame <= NB_FRAME_FOR_ACK; nbFrame++) {
            try {
               // A sleep of 33 ms is used as one frame, so each attempt waits up to 5 × 33 = 165
               // ms for acknowledgement. An interrupt keeps the flag set and fails the crosspoint.
               Thread.sleep(33); // 33 ms is one frame
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
               throw new CrosspointFailedException("Crosspoint " + source + " -> " + dest
                     + " interrupted while waiting for acknowledgement.");
            }
            Crosspoint currentCrosspoint;
            synchronized (requestedCrosspoints) {
               currentCrosspoint = requestedCrosspoints.get(dest);
            }
            // A missing entry means the destination was never reported, so polling continues.
            if (currentCrosspoint != null) {
               // A disconnect is confirmed by a null entry source, and any other request by an
               // equal source; a different source keeps the loop polling.
               boolean sourceDisconnected = (source == null && currentCrosspoint.getSource() == null);
               boolean desiredSourceSelected = currentCrosspoint.getSource() != null && currentCrosspoint.getSource().equals(source);
               // crosspoint change acknowledged
               if (sourceDisconnected || desiredSourceSelected) {
                  if (log.isDebugEnabled()) {
                     log.debug("Crosspoint change acknowledged after " + nbFrame + " frame."
                           + (nbretry > 0 ? (nbretry + " retry needed") : ""));
                  }
                  crosspointFailed = false;
                  break OUTER;
               }
            }
         }
         // crosspoint change not acknowledged. We will try again...
         log.warn("Crosspoint change not acknowledged after " + NB_FRAME_FOR_ACK + " frame."
               + ((MAX_NB_PCODE_RETRY-nbretry) > 0 ? " Will retry..." : ""));
      }
      // exceeded number of tries to call
      if (crosspointFailed) {
         throw new CrosspointFailedException("Crosspoint " + source + " -> " + dest + " could not be sent after "
               + MAX_NB_PCODE_RETRY + " retry.");
      }
   }

   /**
    * Builds the SetXPoint pcode and dispatches it twice to the destination card, once to send and
    * once to save. For an unrouteable source the card receives Unknown (-1, -1) while the saved
    * pcode keeps the requested ids, and the requested source is either notified now or parked
    * until the card reports Unknown.
    */
   private void connectCrosspoint(Source source, Destination dest) throws CrosspointFailedException {
      SetXPoint pcode = (SetXPoint) PCodeFactory.getInstance().newPCode(SetXPoint.class);
      pcode.setDestinationSlotId((byte) dest.getRouterCardDeviceNo());
      pcode.setOutput_ID((byte) dest.getOutputNo());
      // Starts as the same object, so for null and routeable sources the sent and saved pcodes are
      // identical.
      SetXPoint savedPCode = pcode;
      if (source == null) {
         pcode.setInput_device_ID((byte) -1);
         pcode.setInput_ID((byte) -1);
      } else if(! isValid(source)){ // invalid source
         // send the crosspoint with an Unknown source
         pcode.setInput_device_ID((byte) -1);
         pcode.setInput_ID((byte) -1);
         // but keep a copy with the requested source
         try {
            // Decoding the binary again gives a separate object, so setting the requested ids on
            // it leaves the Unknown pcode unchanged. If decoding throws, the exception is ignored
            // and savedPCode stays the Unknown pcode.
            savedPCode = (SetXPoint) PCodeHelper.reverseBinary(pcode.getBinary())[0];
            savedPCode.setInput_device_ID((byte)source.getInputCardDeviceNo());
            savedPCode.setInput_ID((byte)source.getInputNo());
         } catch (UnknownOpcodeException e) {
         } catch (ParsingErrorException e) {
         }
         // keep the requested source in cache, to grab it on destination change
         synchronized (routerCardCrosspoints){
            // Last value the card reported for this destination; null means the card shows nothing
            // or has not reported yet.
            Source currentSource = routerCardCrosspoints.get(dest);
            // A source counts as known when either field is not -1. Only then is the requested
            // source parked until the card reports Unknown. Otherwise it is notified at once.
            if(currentSource != null && (currentSource.getInputCardDeviceNo() != -1 || currentSource.getInputNo() != -1)){
               // Wait until current source is Unknown, then notify the requested one through
               // the pendingUnconnectedDestinations map. See XPointChangeListener.handle(Data data, Object arg)
               synchronized (pendingUnconnectedDestinations){
                  // A later request for the same destination replaces the parked source.
                  // XPointChangeListener removes it on the next null report.
                  pendingUnconnectedDestinations.put(dest, source);
               }
            } else {
               // current source is unknown, just notify
               notifyCrosspointChange(source, dest);
            }
         }
      } else {
         pcode.setInput_device_ID((byte) source.getInputCardDeviceNo());
         pcode.setInput_ID((byte) source.getInputNo());
      }
      // find destination card
      Frame[] frames = equipment.getCluster().getFrameArray();
      Slot slot = null;
      for (Frame frame : frames) {
         slot = frame.getSlot(new Integer(dest.getRouterCardDeviceNo()));
         if (slot != null) {
            break;
         }
      }
      Card card = null;
      if (slot != null) {
         card = slot.getCard();
      }
      // dispatch pcode to calibration
      if (slot != null && card != null) {
         String cardModel = card.getCardId();
         if (log.isDebugEnabled()) {
            log.debug("Sending crosspoint " + source + " -> " + dest);
         }
         // send the pcode to the card
         CalibrationServerAgent.getInstance().dispatchCalibration(
               pcode.getBinary().array(), cardModel, CalibrationMBean.CalibrationAction.SEND_PCODE_ONLY);
         // save the pcode; for an invalid source this is the copy holding the requested source
         CalibrationServerAgent.getInstance().dispatchCalibration(
               savedPCode.getBinary().array(), cardModel, CalibrationMBean.CalibrationAction.SAVE_PCODE_ONLY);
      } else {
         // cannot find slot or card
         throw new CrosspointFailedException("Crosspoint " + source + " -> " + dest + " could not be sent since "
               + "destination card is not present.");
      }
   }

   /**
    * Delegates to the format listener, which alone holds source routeability.
    */
   private boolean isValid(Source source) {
      return formatListener.isValid(source);
   }

   /**
    * Returns a snapshot array taken under the map lock. The Crosspoint objects in it are the same
    * instances that notifyCrosspointChange keeps updating.
    */
   public Crosspoint[] getCrosspoints() {
      synchronized (requestedCrosspoints) {
         Collection<Crosspoint> v = requestedCrosspoints.values();
         return v.toArray(new Crosspoint[v.size()]);
      }
   }

   public Crosspoint getCrosspoint(Destination destination) {
      synchronized (requestedCrosspoints) {
         return requestedCrosspoints.get(destination);
      }
   }

   public void poke() {
   }

   public void close() {
   }

   /**
    * Applies a SetXPoint through connect, so the call blocks until acknowledgement or failure; any
    * other pcode type is rejected.
    */
   public void execute(PCode pcode) throws CommandExecutorException {
      if (pcode instanceof SetXPoint) {
         SetXPoint xpointPCode = (SetXPoint) pcode;
         try {
            connect(xpointPCode.getInput_device_ID(), xpointPCode.getInput_ID(), xpointPCode.getDestinationSlotId(),
               xpointPCode.getOutput_ID());
         } catch (CrosspointFailedException e) {
            throw new CommandExecutorException("Failed to apply the crosspoint", e);
         }
      } else {
         throw new CommandExecutorException("Cannot execute PCode other than SetXPoint PCode. " + "Current pcode is "
            + pcode);
      }
   }

   /**
    * Decodes every pcode first, then executes them in order. The first failure stops the rest, and
    * earlier crosspoints stay applied.
    */
   public void execute(ByteBuffer pcodeBuffer) throws CommandExecutorException {
      try {
         PCode[] pcodes = PCodeHelper.reverseBinary(pcodeBuffer);
         for (PCode pcode : pcodes) {
            execute(pcode);
         }
         
      } catch (UnknownOpcodeException e) {
         throw new CommandExecutorException("execute - Could not convert Binary to PCode", e);
      } catch (ParsingErrorException e) {
         throw new CommandExecutorException("execute - Could not convert Binary to PCode", e);
      }
   }

   /**
    * Executes an already parsed script one pcode at a time, stopping at the first pcode that
    * fails.
    */
   public void execute(PCodeScript pcodeScript) throws CommandExecutorException {

      List<PCode> pcodes = pcodeScript.getPcodeList();
      for (PCode pcode : pcodes) {
         execute(pcode);
      }
   }

   /**
    * Creates the entry on first use and otherwise updates the existing Crosspoint in place, so
    * holders of earlier notifications also see the new source.
    */
   private void notifyCrosspointChange(Source source, Destination dest) {
      Crosspoint cp;
      synchronized (requestedCrosspoints) {
         cp = requestedCrosspoints.get(dest);
         if (cp == null) {
            cp = new Crosspoint(source, dest);
            requestedCrosspoints.put(dest, cp);
         }
         cp.setSource(source);
      }
      // Sent outside the map lock, carrying the stored Crosspoint instance with the MBean name as
      // the notification source.
      sendNotification(new CrosspointChangeNotification(MBEAN_NAME, cp));
   }
}
