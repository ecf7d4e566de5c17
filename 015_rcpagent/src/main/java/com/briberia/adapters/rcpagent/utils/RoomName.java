package com.briberia.adapters.rcpagent.utils;

/**
 * Room names of the form "SYSTEM\room".
 */
public final class RoomName {

	public static final char SEPARATOR = '\\';

	private RoomName() {
	}

	/**
	 * The part before the separator, empty for a name without one.
	 */
	public static String extractSystemPart(String name) {
		int i = name.indexOf(SEPARATOR);
		return i < 0 ? "" : name.substring(0, i);
	}

	/**
	 * The part after the separator: the room's short name.
	 */
	public static String removeSystemPart(String name) {
		return name.substring(name.indexOf(SEPARATOR) + 1);
	}
}
