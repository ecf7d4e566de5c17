package com.briberia.adapters.agent.kayak;

import com.briberia.adapters.agent.kayak.common.Source;
import com.briberia.adapters.agent.kayak.common.SwitcherAgentException;
import com.briberia.monako.generic.alarms.AlarmDispatcher;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataCache
implements Serializable {
	private static final Log logger = LogFactory.getLog(DataCache.class);
	private static final Log log = LogFactory.getLog(DataCache.class);
	private Source[] sources = new Source[256];
	/**
	 * Indexed [source 0-511][tally system 0-4][color 0-2]. Every cell is filled in the
	 * constructor, so lookups never see null.
	 */
	private Tally[][][] tallies = new Tally[512][5][3];
	private MixingEffect[] mixingEffects = new MixingEffect[5];

	/**
	 * Guards changes to sources and mixing effects and wakes the output thread. The thread holds
	 * it for a whole scan, so setters block until the scan ends.
	 */
	private Object processOutputSemaphore = new Object();
	
	private ProcessOutputThread poThread;

	/**
	 * Waits for a notify on the shared lock. It then dispatches an alarm for each changed mixing
	 * effect and clears the change flags of all sources. It runs until shutdown() is followed by a
	 * notify.
	 */
	public static class ProcessOutputThread
			extends Thread {
		private MixingEffect[] mixingEffects;
		private Source[] sources;
		private Object semaphore;

		private boolean stop;

		private boolean pending;

		public ProcessOutputThread(MixingEffect[] mixingEffectArray,
				Source[] sources, String threadName, Object semaphore) {
			super(threadName);
			this.mixingEffects = mixingEffectArray;
			this.sources = sources;
			this.semaphore = semaphore;
		}

		public void shutdown() {
			stop = true;
		}

		// Called while holding the shared lock.
		private void signalChange() {
			pending = true;
			semaphore.notifyAll();
		}

		public void run() {

			logger.info("Starting output process thread...");

			// An exception from one pass is logged and the loop goes on, so a failing alarm does
			// not end the thread.
			while (!stop) {
				try {
					processOutputNotification();
				} catch (Exception ex) {
					logger.error("run - An error occured while processing a message", ex);
				}
			}
			logger.info("Stopped Tally Calculation thread");
		}

		public void processOutputNotification() throws Exception {
			synchronized (this.semaphore) {
				// There is no timeout. A pass happens only after a setter signals a change or the
				// stop flag is set, from DataCache.shutdown or reset.
				while (!pending && !stop) {
					this.semaphore.wait();
				}
				pending = false;

				
				for (int level=0; level < mixingEffects.length; level++) {
					if (mixingEffects[level].isChanged()) {
						mixingEffects[level].clearChange();
						mixingEffects[level].dispatchAlarm();
						logger.debug(mixingEffects[level] + " has changed");
					}
				}
				for (int i=0; i < sources.length; i++) {
					sources[i].clearChange();
				}
			}
		}
	}
	
	/**
	 * Stops at the first change found. Sources are checked only if no mixing effect changed.
	 */
	public boolean isChanged() throws SwitcherAgentException  {
		
		boolean isChanged = false;
		
		for (int level=0; level < mixingEffects.length; level++) {
			if (mixingEffects[level].isChanged()) {
				this.logger.debug(mixingEffects[level] + " is changed");
				isChanged = true;
				break;
			}
		}
		if (!isChanged) {
			for (int i=0; i < sources.length; i++) {
				if (sources[i].isChanged()) {
					this.logger.debug(sources[i] + " is changed");
					isChanged = true;
					break;
				}
			}
		}
		
		return isChanged;
	}

	public DataCache(String baseURI, AlarmDispatcher alarmDispatcher) {
		int source;
		int tallySystem;
		int tallyColor;

		for (int i = 0; i < 256; i++) {
			this.sources[i] = new Source(alarmDispatcher, baseURI, i, this);
		}

		for (source = 0; source < 512; source++) {
			for (tallySystem = 0; tallySystem < 5; tallySystem++) {
				for (tallyColor = 0; tallyColor < 3; tallyColor++) {
					this.tallies[source][tallySystem][tallyColor] = new Tally
							(URIGenerator.getInstance().getURI(baseURI, source,
							tallySystem, "TALLY" + tallyColor),
							alarmDispatcher);
				}
			}
		}
		
		// All five slots must be filled before the thread is created, because each pass reads
		// every index.
		this.mixingEffects[1] = new MixingEffect(1,
				baseURI, alarmDispatcher, "ME1");
		this.mixingEffects[0] = new MixingEffect(0,
				baseURI, alarmDispatcher, "PP");
		this.mixingEffects[2] = new MixingEffect(2,
				baseURI, alarmDispatcher, "ME2");
		this.mixingEffects[3] = new MixingEffect(3,
				baseURI, alarmDispatcher, "ME3");
		this.mixingEffects[4] = new MixingEffect(4,
				baseURI, alarmDispatcher, "MEH");

		this.poThread = new ProcessOutputThread(this
				.mixingEffects, this.sources, "ProcessOutput",
						this.processOutputSemaphore);
		// Started last, once the arrays the thread reads are fully built.
		this.poThread.start();
		log.info("Created data cache");
	}

	public void shutdown() {
		// The flag is set while holding the lock, so the woken thread finishes one more pass, then
		// sees it and exits.
		synchronized (this.processOutputSemaphore) {
			this.processOutputSemaphore.notifyAll();
			this.poThread.shutdown();
		}
	}

	/**
	 * @param source source id
	 * @return the source
	 * @throws SwitcherAgentException if the source id is too large
	 */
	public Source getSource(int source)
			throws
			com.briberia.adapters.agent.kayak.common.SwitcherAgentException {
		// Only the upper bound is checked. A negative id raises ArrayIndexOutOfBoundsException
		// from the array access.
		if (source >= this.sources.length) {
			throw new com.briberia.adapters.agent.kayak.common.
					SwitcherAgentException("invalid source id=" + source);
		}
		return this.sources[source];
	}

	/**
	 * @return true if provisioned
	 */
	public boolean isProvisioned() {
		int i;
		int j;
		int k;
		// Provisioned means every source has both names and every tally reports provisioned. The
		// break in the tally loop leaves only the innermost loop; the outer loops keep running,
		// but the result stays false.
		boolean isProvisioned = true;

		// get input names
		for (i = 0; i < 256; i++) {
			if ((isProvisioned) &&
					(
							(this.sources[i].getLongName() == null) ||
							(this.sources[i].getShortName() == null)
					)
			) {
				isProvisioned = false;
				break;
			}
		}

		if (isProvisioned) {
			for (i = 0; i < 512; i++) {
				for (j = 0; j < 5; j++) {
					for (k = 0; k < 3; k++) {
						if (!this.tallies[i][j][k].isProvisioned()) {
							isProvisioned = false;
							break;
						}
					}
				}
			}
		}

		return isProvisioned;
	}
	
	/**
	 * sets the state of a tally
	 * @param sourceNumber (0-511)
	 * @param tallySystem (0-4)
	 * @param tallyColor (0-2)
	 * @param state true if tally, false if not
	 * @throws SwitcherAgentException if invalid tally id
	 */
	public void setTally(int sourceNumber, int tallySystem, int tallyColor,
			boolean state)
	throws com.briberia.adapters.agent.kayak.common.SwitcherAgentException {
		if ((sourceNumber > 511) || (sourceNumber < 0)) {
			throw new com.briberia.adapters.agent.kayak.common.SwitcherAgentException
					("invalid source number="+sourceNumber);
		}
		if ((tallySystem > 4) || (tallySystem < 0)) {
		    throw new com.briberia.adapters.agent.kayak.common.SwitcherAgentException
		            ("invalid tally id="+tallySystem);
		}
		if ((tallyColor > 2) || (tallyColor < 0)) {
		    throw new com.briberia.adapters.agent.kayak.common.SwitcherAgentException
		            ("invalid tally id="+tallyColor);
		}
		this.tallies[sourceNumber][tallySystem][tallyColor].setTally(state);
	}
	
	/**
	 * gets state of a tally
	 * @param sourceNumber (0-511)
	 * @param tallySystem (0-4)
     * @param tallyColor (0-2)
     * @return true if tally
	 * @throws SwitcherAgentException if invalid tally id
	 */
	public boolean getTally(int sourceNumber, int tallySystem, int tallyColor)
			throws
			com.briberia.adapters.agent.kayak.common.SwitcherAgentException {
		if ((sourceNumber > 511) || (sourceNumber < 0)) {
			throw new com.briberia.adapters.agent.kayak.common.SwitcherAgentException
					("invalid source number=" + sourceNumber);
		}
		if ((tallySystem > 4) || (tallySystem < 0)) {
			throw new com.briberia.adapters.agent.kayak.common.SwitcherAgentException
					("invalid tally id=" + tallySystem);
		}
		if ((tallyColor > 2) || (tallyColor < 0)) {
			throw new com.briberia.adapters.agent.kayak.common.SwitcherAgentException
					("invalid tally id=" + tallyColor);
		}
		return this.tallies[sourceNumber][tallySystem][tallyColor].getTally();
	}

	/**
	 * sets the long name of a source / keypad key 
	 * @param sourceNumber (0-255)
	 * @param aLongName max 8 characters
	 * @throws SwitcherAgentException if invalid source number
	 */
	public void setSourceLongName(int sourceNumber, String aLongName)
			throws
			com.briberia.adapters.agent.kayak.common.SwitcherAgentException {
		String longName = aLongName;

		if ((sourceNumber > 255) || (sourceNumber < 0)) {
			throw new com.briberia.adapters.agent.kayak.common.SwitcherAgentException
					("invalid source number=" + sourceNumber);
		}
		// A null name fails here with NullPointerException. A longer name is cut, so a
		// 10-character name keeps its first 8.
		if (longName.length() > 8) {
			this.logger.warn
					("long name too long. will keep only first eight" +
							" characters: " + longName);
			longName = longName.substring(0, 8);
		}
		// The output thread is woken only when the stored name really changed.
		synchronized (processOutputSemaphore) {
			boolean isChanged = this.sources[sourceNumber].setLongName(longName);
			if (isChanged) {
				this.poThread.signalChange();
			}
		}
	}

	/**
	 * sets short name of a source / keypad key 
	 * @param sourceNumber (0-255)
	 * @param aShortName max 4 characters
	 * @throws SwitcherAgentException if invalid source number
	 */
	public void setSourceShortName(int sourceNumber, String aShortName)
			throws
			com.briberia.adapters.agent.kayak.common.SwitcherAgentException {
		String shortName = aShortName;

		if ((sourceNumber > 255) || (sourceNumber < 0)) {
			throw new com.briberia.adapters.agent.kayak.common.SwitcherAgentException
					("invalid source number=" + sourceNumber);
		}
		if (shortName.length() > 4) {
			this.logger.warn
					("short name too long. will keep only first four" +
							" characters: " + shortName);
			shortName = aShortName.substring(0, 4);
		}
		synchronized (this.processOutputSemaphore) {
			boolean didChanged = this.sources[sourceNumber].setShortName
					(shortName);
			if (didChanged) {
				this.poThread.signalChange();
			}
		}
	}
	
	/**
	 * @param level 0-4 (represents pp, me1-3, meh)
	 * @return long name of output (pgm) 
	 */
	public String getOutputLongName(int level) throws SwitcherAgentException {
		if ((level>4)||(level<0)) {
			throw new SwitcherAgentException("invalid level="+level);
		}
		return mixingEffects[level].getPgmLongLabel();
	}
	
	/**
	 * @param level 0-4 (represents pp, me1-3, meh)
	 * @return short name of output (pgm) 
	 */
	public String getOutputShortName(int level) throws SwitcherAgentException {
		if ((level>4)||(level<0)) {
			throw new SwitcherAgentException("invalid level="+level);
		}
		return this.mixingEffects[level].getPgmShortLabel();
	}

	/**
	 * @param inputNumber (0-255)
	 * @return long name
	 * @throws SwitcherAgentException if invalid source number
	 */
	public String getSourceLongName(int inputNumber) throws SwitcherAgentException {
		if ((inputNumber > 255)||(inputNumber < 0)) {
			throw new com.briberia.adapters.agent.kayak.common.SwitcherAgentException
					("invalid input number=" + inputNumber);
		}
		return this.sources[inputNumber].getLongName();
	}

	/**
	 * @param inputNumber (0-255)
	 * @return the short name
	 * @throws SwitcherAgentException if invalid source number
	 */
	public String getSourceShortName(int inputNumber)
			throws
			com.briberia.adapters.agent.kayak.common.SwitcherAgentException {
		if ((inputNumber > 255) || (inputNumber<0)) {
			throw new com.briberia.adapters.agent.kayak.common.SwitcherAgentException
					("invalid source number="+inputNumber);
		}
		return this.sources[inputNumber].getShortName();
	}

	/**
	 * clears all labels and tallies and stops the output thread
	 */
	public void reset() {
		int i, j, k;
		log.info("Reseting data cache");
		for (i = 0; i < 256; i++) {
			sources[i].reset();
		}

		for (i = 0; i < 512; i++) {
			for (j = 0; j < 5; j++) {
				for (k = 0; k < 3; k++) {
					tallies[i][j][k].reset();
				}
			}
		}

		// Sets the stop flag and wakes the output thread, which makes one pass and exits.
		synchronized (this.processOutputSemaphore) {
			this.poThread.shutdown();
			this.processOutputSemaphore.notifyAll();
		}
	}
	
	/**
	 * 
	 * @param level 0-4 - 0=PP1/2,1=ME1,2=ME2,3=ME3,4=MEH
	 * @param destination 0=Pgm,1=Pvw
	 * @return int source id
	 * @throws SwitcherAgentException if invalid level or destination
	 */
	public int getCrosspoint(int level, int destination)
	throws SwitcherAgentException {
		if ((level>4)||(level<0)) {
			throw new SwitcherAgentException("invalid level="+level);
		}
		//PGM or PVW
		if ((destination<=9)&&(destination>=0)) {
			Source source = (Source) this.mixingEffects[level]
					.getChild(destination);
			if (source != null) {
				return source.getInput();
			}
		} else {
			throw new SwitcherAgentException("invalid destination="+destination);
		}
		// Also returned when no source is set at that output, so this result cannot be told apart
		// from source 0.
		return 0;
	}
	
	/**
	 * @param source what are we looking for 
	 * @return the corresponding mixingEffect, if none found, null
	 */
	public MixingEffect getME(int source) {
		int sourceLevel;
		MixingEffect me = null;

		// getLevel returns -1 for a source with no mixing effect, which gives null here.
		sourceLevel = MixingEffect.getLevel(source);

		if (sourceLevel != -1) {
			me = this.mixingEffects[sourceLevel];
		}
		return me;
	}

	/**
	 * @param level what mixeffect
	 * @param destination what output
	 * @param source what source
	 * @throws SwitcherAgentException if level, destination or source are wrong
	 */
	public void setCrosspoint(int level, int destination, int source)
	throws SwitcherAgentException {
		if ((level>4)||(level<0)) {
			throw new SwitcherAgentException("invalid level="+level);
		}
		if ((destination>9)||(destination<0)) {
			throw new SwitcherAgentException("invalid destination="+destination);
		}
		MixingEffect me = this.mixingEffects[level];
		synchronized (this.processOutputSemaphore) {
			//replace child: first parameter is the output (destination),
			//second is the source.
			me.setChild(destination, getSource(source));
			// Notifies only on a local change, so the output thread does not scan for nothing.
			if (me.isLocallyChanged()) {
			    logger.debug("setCrosspoint: me changed: "+me);
				this.poThread.signalChange();
			}
		}
		
	}
	
	/**
	 * returns the bit-pattern for the given tally system and color.
	 * one bit per source (512 sources, 64 values of 8 bits), most significant
	 * bit first: source 0 is bit 7 of the first value.
	 * @param tallySystem 0-4
	 * @param tallyColor 0-2
	 * @return the bit pattern
	 */
	public int[] constructTallyOutFormat(int tallySystem, int tallyColor) {
		// 64 values of 8 bits give 512 bits, one per source.
		int[] tallyOutFormats = new int[32+32];
		int i;
        int byteIndex;
        int bitIndex;
        Tally tally;
        //tallied = 1, not tallied = 0
		
		for (i=0;i<512;i++) {
			// Example: source 10 gives byteIndex 1 and bitIndex 2, setting 1<<5, so value 1
			// becomes 0x20.
			byteIndex = i/8;
			bitIndex = i%8;
			// tallySystem and tallyColor are not range-checked here. Values outside 0-4 and 0-2
			// raise ArrayIndexOutOfBoundsException.
			tally = tallies[i][tallySystem][tallyColor];
			if (tally.getTally()) {
				//set bit
				tallyOutFormats[byteIndex] |= 1<<(7-bitIndex);
			}
		}
		return tallyOutFormats;
	}
}
