// Stands in for the platform's DAQ: the live data of the frame's equipment, by URI.
package com.briberia.monako.daq.spi;

import com.briberia.commons.util.URINode;
import com.briberia.monako.data.Control;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.DataListener;
import com.briberia.monako.data.Equipment;
import com.briberia.monako.data.Slot;
import com.briberia.monako.data.descriptor.DataDescriptor;

public interface DAQBridge {
  Equipment getEquipmentData() throws DAQException;

  void bindListener(DataListener listener, URINode uri) throws DAQException;

  void unbindListener(DataListener listener, URINode uri) throws DAQException;

  /** The current data at the URI, or null. */
  Data getCurrentData(URINode uri);

  /** The current data at the URI, or null. */
  Data getData(URINode uri) throws DAQException;

  /** The controls of the card now in the slot of the hard id, each at its default value; none for an empty slot. */
  Control[] getControls(Integer hardSlotId);

  /** Sets the memory calibration of the control uid: a PrimitiveProperty at that URI. */
  void setControlValue(String uid, double value, String unit) throws DAQException;

  /** Every current data of the class. */
  Data[] getAllData(DataClassEnum dataClass);

  /** The slot with the logical id, or null. */
  Slot getSlotData(int logicalSlotId);

  boolean isPlugged(int logicalSlotId);

  /** The description of the current data at the URI, with its model; no data there is a DAQException. */
  DataDescriptor getDataDescriptor(URINode uri) throws DAQException;

  /** The root of the URIs of this system's data. */
  URINode getSystemURI() throws DAQException;

  /** Binds a listener told of every diagnostics data: the data under a node whose name ends in "Diag". */
  void bindDiagnosticsListener(DataListener listener) throws DAQException;

  /** Sets the current data at its URI and tells the listeners bound there, as the hardware's report does. */
  void publish(Data data, Object context);

  /** A descriptor of every current data. */
  DataDescriptor[] getDescriptors();

  /** The descriptors of the status data. */
  DataDescriptor[] getStatusDescriptors();

  /** The descriptors of the status data whose id starts with "selfDiag". */
  DataDescriptor[] getSelfDiagDescriptors();
}
