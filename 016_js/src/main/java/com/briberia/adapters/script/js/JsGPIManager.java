package com.briberia.adapters.script.js;

import com.briberia.adapters.agent.calibration.comm.CalibrationClient;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.command.PCode;
import com.briberia.monako.command.dictionary.SetDeviceRegister;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataListener;
import com.briberia.monako.data.GPI_Line;
import com.briberia.monako.data.State;
import com.briberia.monako.data.StatusState;
import com.briberia.monako.data.entity.GPI_LineData;
import com.briberia.monako.data.exception.DataException;
import com.briberia.monako.dsi.spi.DSIManager;
import com.briberia.monako.dsi.spi.DataServiceException;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script-side control of GPI out lines, exposed as "GPIManager". Commands are sent through the
 * shared calibration client.
 */
public class JsGPIManager extends ScriptableObject {
	public static final String MODE_LATCH = "latch";
	public static final String MODE_PULSE = "pulse";
	
	public static final String VALUE_ON = "on";
	public static final String VALUE_OFF = "off";
	public static final String VALUE_TOGGLE = "toggle";
	
	private static final Log log = LogFactory.getLog(JsGPIManager.class);
	
    public JsGPIManager() {
    	// Called only so the shared client manager exists before the first GPI command is sent.
    	CalibrationClientManager.getInstance();
    }
    
	/**
	 * value is "on", "off" or "toggle"; anything else is logged and ignored. mode is "latch" or
	 * "pulse". pulseTimeStr is read only in pulse mode, as milliseconds.
	 */
	public void jsFunction_changeValue(String gpiURI, final String mode, String value, final String pulseTimeStr){
		// On Rainbow, every GPI call returns without effect.
		if(NativeInfo.isRainbow()){
			return;
		}

		if(log.isDebugEnabled()){
			log.debug("GPI action called with GPIUri='" + gpiURI + "' " +
					"mode='" + mode + "' " +
					"value='" + value + "' " +
					"pulseTime='" + pulseTimeStr + "'");
		}
		
		final URINode uri = URITreeNode.create(gpiURI);

		// We get a data object for the GPI
		try {
			// The cast assumes the URI names a GPI line.
			final GPI_LineData gpi = (GPI_LineData)DSIManager.getDSIFactory().getDataService().getCurrentData(uri);
			// If we know exactly what value should be set on the GPI:
			if (value.equals(VALUE_ON))
			{
				// "on" sets ON, and in pulse mode goes back to OFF after the pulse. "off" does the
				// reverse.
				applyGPIOut(gpi, mode, GPI_Line.ON, GPI_Line.OFF, pulseTimeStr);
				return;
			}
			if (value.equals(VALUE_OFF))
			{
				applyGPIOut(gpi, mode, GPI_Line.OFF, GPI_Line.ON, pulseTimeStr);
				return;
			}
			// The GPI should be toggled:
			if (value.equals(VALUE_TOGGLE))
			{
				// The toggle reads the current out state and applies its opposite. The direct call
				// below toggles using the data returned now.
				DataListener toggleListener = new DataListener()
				{
					public void handle(Data data, Object arg)
					{
						// One toggle a call: the listener is done with the first data it is given.
						try {
							DSIManager.getDSIFactory().getDataService().unBindListener(uri, this);
						} catch (DataServiceException e) {
							log.debug("Cannot unbind the toggle of " + uri, e);
						}
						GPI_LineData updatedGPI = (GPI_LineData)data;
						StatusState outState = updatedGPI.getOutState();
						// States are compared by identity. Any state other than ON_STATUS or
						// OFF_STATUS is logged and left unchanged.
						if (outState == GPI_Line.ON_STATUS)
							applyGPIOut(updatedGPI, mode, GPI_Line.OFF, GPI_Line.ON, pulseTimeStr);
						else if (outState == GPI_Line.OFF_STATUS)
							applyGPIOut(updatedGPI, mode, GPI_Line.ON, GPI_Line.OFF, pulseTimeStr);
						else
							log.warn("Cannot toggle: unknown current state: " + outState.toString());
					}

					public void handleDataLoss(Data data)
					{
					}
				};
				Data data = DSIManager.getDSIFactory().getDataService().getData(toggleListener, uri);
				// With no data returned, nothing is toggled now.
				if (data != null)
					toggleListener.handle(data, null);
				return;
			}
			log.warn("Unknown value '" + value + "'");
		} catch (DataServiceException e) {
			log.error("Cannot get GPI line", e);
		}
	}
	
	/**
	 * Send a CalibrationCommand to apply a state to a gpi out line.
	 * @param gpi Gpi to set
	 * @param mode Mode to use (pulsed or latched)
	 * @param targetstate State that is expected to be applied on the gpi.
	 * @param afterPulseState State to be set (after pulse) on the gpi. 
	 * @param pulseTimeStr Millisecond to keep set targetstate.
	 */
	private void applyGPIOut(final GPI_LineData gpi, String mode, final State targetstate, final State afterPulseState, String pulseTimeStr){
		// The target state is always sent first. In pulse mode, afterPulseState is sent pulseTime
		// ms later from a separate Timer thread. In latch mode, the line stays at the target
		// state.
		try {
			// First, we create a PCode
			final SetDeviceRegister pcode = gpi.buildSetDeviceRegister("outControl", targetstate.getKey());
			// We send the pcode
			sendPCode(pcode);
		
			// If needed, we reverse the value:
			if(mode.equals(MODE_PULSE)){
				if (afterPulseState != null)
				{
					// Parsing happens after the target state has been sent. A non-numeric pulse
					// time therefore leaves the line at targetstate and throws
					// NumberFormatException to the caller.
					long pulseTime = Long.parseLong(pulseTimeStr);
					final Timer timer = new Timer("JsGPIManager Timer", true);
					timer.schedule(new TimerTask(){
						public void run(){
							// One task per timer: let its thread end once this task has run.
							timer.cancel();
							try {
								// Runs on the timer thread with no caller to report to, so
								// failures are only logged.
								final SetDeviceRegister pcode = gpi.buildSetDeviceRegister("outControl", afterPulseState.getKey());
								sendPCode(pcode);
							} catch (DataException e) {
								log.error("Cannot create SetDeviceRegister to change GPI out (post pulse)", e);
							}
						}
					}, pulseTime);
				}
			}
		} catch (DataException e) {
			log.error("Cannot create SetDeviceRegister to change GPI out", e);
		}
	}
	
	/**
	 * Send the provided pcode to the Calibration Client.
	 * @param pcode The pcode to send.
	 */
	private void sendPCode(final PCode pcode){
		// When not connected, the command is dropped with no retry.
		if (!CalibrationClientManager.getInstance().isConnected())
		{
			log.error("GPI out set failed: System not ready");
			return;
		}
		// The bytes are taken once so the retry sends exactly the same buffer.
		byte[] rawPCode = pcode.getBinary().array();
		try {
			// We get the Calibration Client
			CalibrationClient client = CalibrationClientManager.getInstance().getCalibrationClient();

			// We send the pcode to the calibration client.
			client.calibrate(rawPCode, "48");
		} catch (IOException e) {
			// After an IOException, the client is invalidated and one fresh client gets one more
			// attempt. A null client means the command is dropped.
			log.warn("GPI out set failed, will retry once: " + e.getMessage());
			// invalidate client
			CalibrationClientManager.getInstance().invalidateClient();
			CalibrationClient client = CalibrationClientManager.getInstance().getCalibrationClient();
			if(client == null){
				log.error("GPI out set failed: System not ready");
				return;
			}
			// try again
			try {
				client.calibrate(rawPCode, "48");
			} catch (IOException retryError) {
				log.error("GPI out set failed.", retryError);
			}
		}
	}

	public String getClassName() {
		return "GPIManager";
	}

}
