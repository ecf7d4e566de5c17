package com.briberia.adapters.rcpagent.usercontext;

import com.briberia.commons.generic.RealCoordinates;

/**
 * What a panel session keeps of its user in the room: keyboard, pointer, presets and audio output.
 */
public interface RcpUserRoomContext {

	String getUserUid();

	/**
	 * The name of the user's keyboard layout.
	 */
	String getKeyboardMapping();

	/**
	 * The pointer where the user's last session left it, or null.
	 */
	RealCoordinates getLastMousePosition();

	void saveLastMousePosition(RealCoordinates position);

	/**
	 * The bean URL of the layout of the preset 1..10, or null.
	 */
	String getPresetLayoutUrl(int preset);

	/**
	 * The bean URL of the user's own layout for the preset, made from the layout of the URL.
	 */
	String generateUserSpecificLayoutUrl(String url, int preset);

	void savePresetLink(int preset, String url);

	/**
	 * The URI of the audio output the user listens to, or null.
	 */
	String getAudioOutUri();
}
