/*
 * Appends each alarm dispatch and unregistration as a line stamped with the current time to a file
 * in the temporary directory, so alarms can be watched without the alarm service. All three
 * methods are synchronized on the dispatcher, so lines from concurrent callers do not interleave.
 */
package com.briberia.adapters.agent.kayak.emulator;

import com.briberia.commons.lang.ServiceException;
import com.briberia.monako.generic.alarms.AlarmDispatcher;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;

/**
 * Writes the alarms to a file, one line each, instead of handing them to the alarm service.
 */
public class FileAlarmDispatcher implements AlarmDispatcher {
	/** The file the alarms are appended to. */
	public static final File FILE = new File(System.getProperty("java.io.tmpdir"), "kayak-alarms.log");

	private final PrintWriter out;

	public FileAlarmDispatcher() throws ServiceException {
		try {
			// Append mode keeps the lines of earlier runs; autoflush sends each println to the
			// file at once.
			out = new PrintWriter(new FileWriter(FILE, true), true);
		} catch (IOException e) {
			// A failed open stops construction, so a dispatcher never exists without its writer.
			throw new ServiceException("Cannot open the alarm file " + FILE, e);
		}
	}

	public synchronized void dispatch(String uri, String name, int state, String text, int type) {
		out.println(new Date() + " " + uri + " " + name + " = " + state + " (" + text + ") type " + type);
	}

	public synchronized void dispatch(String uri, String name, int state, String text, String[] basePath,
			String deviceClass, String deviceUri, int type) {
		// Adds the base path, device class and device URI; Arrays.toString prints a null path as
		// "null".
		out.println(new Date() + " " + uri + " " + name + " = " + state + " (" + text + ") type " + type
				+ " path " + Arrays.toString(basePath) + " device " + deviceClass + " " + deviceUri);
	}

	public synchronized void unregister(String uri) {
		out.println(new Date() + " " + uri + " unregistered");
	}
}
