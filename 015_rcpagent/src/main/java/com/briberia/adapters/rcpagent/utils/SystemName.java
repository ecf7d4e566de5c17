package com.briberia.adapters.rcpagent.utils;

/**
 * The name of this system, the first part of the room names that the panels see
 * ("SYSTEM\room").
 */
public final class SystemName {

	public static final String SYSTEM_NAME_PROPERTY = "com.briberia.executive.systemname";

	private SystemName() {
	}

	/**
	 * The system property SYSTEM_NAME_PROPERTY, else empty.
	 */
	public static String getSystemName() {
		return System.getProperty(SYSTEM_NAME_PROPERTY, "");
	}

	/**
	 * The name with '\' between the system and the room, whichever slash the panel wrote.
	 */
	public static String normalizeRoomName(String name) {
		return name.replace('/', RoomName.SEPARATOR);
	}
}
