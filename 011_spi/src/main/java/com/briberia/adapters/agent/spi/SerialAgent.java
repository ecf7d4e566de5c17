/*
 * Opens and configures a serial port from the device parameters and hands incoming data to
 * subclasses. init runs the DeviceAgent checks, then parses port name, buffer size, baud rate,
 * data bits, stop bits and parity and opens the port; it skips all of this in simulation unless
 * 'useserial' is set. Once the port is open, it calls serialEvent, which forwards break events to
 * breakReceived and waiting bytes to dataAvaillable. Subclasses write back through
 * getOutputStream. stop shuts down the DeviceAgent part, then closes both streams and the port.
 */
package com.briberia.adapters.agent.spi;

import com.briberia.commons.lang.ServiceException;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.TooManyListenersException;

import org.apache.log4j.Logger;

public abstract class SerialAgent extends DeviceAgent implements
                                                     SerialPortEventListener {

  private static final Logger log =
                                  Logger.getLogger(SerialAgent.class);

  /**
   * Null when init returned early for simulation or when opening the port failed.
   */
  private SerialPort serialPort;

  private InputStream inputStream;

  private OutputStream outputStream;

  private String comPort;

  private int bufferSize;

  private int baudRate;

  private int dataBits;

  private int stopBits;

  /**
   * Holds a SerialPort PARITY_ constant, as stopBits holds a STOPBITS_ constant, not the raw
   * parameter text.
   */
  private int parity;

  /**
   * {@inheritDoc}
   * 
   * @see com.briberia.adapters.agent.spi.AbstractAgent#init(java.util.Map)
   */
  public void init(Map params) throws ServiceException {
    super.init(params);

    // In case of simulation, do NOT open the serial port UNLESS the useserial parameter is set.
    if (params.get("simulation") != null && params.get("useserial") == null) {
      // Returning here leaves the port, streams and all settings unset, so getSerialPort and
      // getOutputStream return null.
      return;
    }

    this.comPort = (String) params.get("ComPort");
    // Each numeric setting is required. A missing or non-numeric value throws
    // NumberFormatException out of init unwrapped.
    this.bufferSize =
                      Integer.parseInt((String) params.get("ComPortBufferSize"));
    this.baudRate =
                    Integer.parseInt((String) params.get("br"));
    this.dataBits =
                    Integer.parseInt((String) params.get("db"));
    final String stopBitVal = (String) params.get("sb");
    // A missing 'sb' throws NullPointerException, and an unknown value throws
    // IllegalArgumentException; neither is wrapped in ServiceException.
    if (stopBitVal.equals("1")) {
      this.stopBits = SerialPort.STOPBITS_1;
    } else if (stopBitVal.equals("2")) {
      this.stopBits = SerialPort.STOPBITS_2;
    } else if (stopBitVal.equals("1.5")) {
      this.stopBits = SerialPort.STOPBITS_1_5;
    } else {
      throw new IllegalArgumentException("Invalid StopBits parameter '"
                                         + stopBitVal + "'");
    }

    /*
     * Map the parity preference to the matching parity constant of class SerialPort.
     */
    final String parityBitVal = (String) params.get("parity");
    // Matching is exact and uppercase, so 'none' fails with ServiceException, and a missing value
    // throws NullPointerException.
    if (parityBitVal.equals("NONE")) {
      this.parity = SerialPort.PARITY_NONE;
    } else if (parityBitVal.equals("ODD")) {
      this.parity = SerialPort.PARITY_ODD;
    } else if (parityBitVal.equals("EVEN")) {
      this.parity = SerialPort.PARITY_EVEN;
    } else if (parityBitVal.equals("MARK")) {
      this.parity = SerialPort.PARITY_MARK;
    } else if (parityBitVal.equals("SPACE")) {
      this.parity = SerialPort.PARITY_SPACE;
    } else {
      throw new ServiceException("Invalid Parity parameter '"
                                 + parityBitVal + "'");
    }

    try {
      this.openConnection(this.comPort, this.bufferSize, this.baudRate, this.dataBits, this.stopBits, this.parity);
    } catch (Exception e) {
      // Every failure from openConnection, checked or unchecked, reaches the caller as a
      // ServiceException.
      throw new ServiceException(e);
    }
  }

  private void openConnection(final String portName, final int buffersize, final int baudRate,
                              final int dataBits, final int stopBits,
                              final int parity) throws IOException, NoSuchPortException,
                                               UnsupportedCommOperationException, PortInUseException,
                                               TooManyListenersException {
    CommPortIdentifier lThePortID;
    log.info("Will open comport '"
             + portName + "'");
    try {
      lThePortID =
                   CommPortIdentifier.getPortIdentifier(portName);
      // Claims the port under the agent's runtime class name, waiting up to 30000 ms if another
      // owner holds it.
      this.serialPort =
                        (SerialPort) lThePortID.open(this.getClass().getName(), 30000);

    } catch (NoSuchPortException ex) {
      try {
        log.fatal("Port not found (" + portName + "). Availlable ports:");
        Enumeration e = CommPortIdentifier.getPortIdentifiers();
        while (e.hasMoreElements()) {
          log.fatal(((CommPortIdentifier) e.nextElement()).getName());
        }
        log.fatal("End of port list");
      } catch (Exception e) {
        log.fatal("Cannot list ports", e);
      }
      // The available ports are only logged to help diagnose the name. Any error while listing is
      // logged, and the original exception is still thrown.
      throw ex;
    }

    // If any step below throws, the finally block closes the port and clears the field, so a
    // failed init does not keep the port claimed. The exception still propagates.
    boolean configured = false;
    try {
      // Retry once if the first attempt fails.
      try {
        this.serialPort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
      }
      catch (Exception e) {
        // A second failure propagates and triggers the cleanup below.
        this.serialPort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
      }

      this.serialPort.setInputBufferSize(buffersize);

      this.inputStream = this.serialPort.getInputStream();
      this.outputStream = this.serialPort.getOutputStream();

      // Registers this agent so serialEvent is called; notifyOnDataAvailable then turns on the
      // data-available events.
      this.serialPort.addEventListener(this);
      this.serialPort.notifyOnDataAvailable(true);
      configured = true;
    } finally {
      if (!configured) {
        this.serialPort.close();
        this.serialPort = null;
      }
    }

    if (log.isInfoEnabled()) {
      log.info("Port "
               + portName + " was sucessfully opened with baudrate " + baudRate + "...");
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.briberia.adapters.agent.spi.AbstractAgent#stop()
   */
  public void stop() {
    // Runs the DeviceAgent shutdown first. The fields are not cleared afterwards, so the getters
    // still return the closed objects.
    super.stop();

    if (this.inputStream != null) {
      try {
        this.inputStream.close();
      } catch (IOException e) {
        SerialAgent.log.error("Error closing input stream", e);
      }
    }

    if (this.outputStream != null) {
      try {
        this.outputStream.close();
      } catch (IOException e) {
        SerialAgent.log.error("Error closing output stream", e);
      }
    }

    if (this.serialPort != null) {
      this.serialPort.removeEventListener();
      this.serialPort.close();
    }
  }

  public void serialEvent(SerialPortEvent event) {
    try {
      // A break is reported to breakReceived, and the available check still runs, so a break and
      // pending bytes are both handled in one event.
      if (event.getEventType() == SerialPortEvent.BI) {
        log.debug("break received");
        this.breakReceived();
      }

      // Runs for every event type, not only data-available events, whenever bytes are waiting.
      if (this.inputStream.available() > 0) {
        // Pass it to the subclass
        this.dataAvaillable(this.inputStream);
      }
    } catch (IOException e) {
      // Only available() declares IOException here, and the exception itself is not passed to the
      // log.
      log.error("Cannot get nb availlable bytes on serial port");
    }
  }

  /**
   * Does nothing by default; subclasses override it to react to a line break.
   */
  public void breakReceived() {
  }

  /**
   * Called from serialEvent with the port's input stream whenever at least one byte is waiting;
   * the subclass reads the data from it.
   */
  public abstract void dataAvaillable(InputStream is);

  protected int getBaudRate() {
    return this.baudRate;
  }

  protected int getBufferSize() {
    return this.bufferSize;
  }

  protected String getComPort() {
    return this.comPort;
  }

  protected int getDataBits() {
    return this.dataBits;
  }

  protected OutputStream getOutputStream() {
    return this.outputStream;
  }

  public SerialPort getSerialPort() {
    return this.serialPort;
  }

  protected int getParity() {
    return this.parity;
  }

  protected int getStopBits() {
    return this.stopBits;
  }

}
