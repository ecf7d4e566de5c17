/*
 * Maps the panel's per-room settings onto string preferences of the wrapped user room context, and
 * for presets finds or creates a per-user layout bean through the layout DAO, returning its
 * encoded bean URL. The preference keys are fixed strings, so reads and saves must use the same
 * ones.
 */
package com.briberia.adapters.rcpagent.usercontext;

import com.briberia.adapters.security.UserRoomContext;
import com.briberia.commons.generic.RealCoordinates;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.DaoUrlEncoder;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.layout.MultiHeadLayoutBean;

import java.net.MalformedURLException;
import java.util.UUID;

/**
 * Keeps the panel's things among the user's preferences in the room: "keyboardMapping" (default
 * "us"), "lastMousePosition" ("x,y"), "preset1".."preset10" (layout bean URLs) and "audioOut".
 */
public class RcpUserRoomContextImpl implements RcpUserRoomContext {

	public static final String DEFAULT_KEYBOARD_MAPPING = "us";

	private final UserRoomContext uc;

	public RcpUserRoomContextImpl(UserRoomContext uc) {
		this.uc = uc;
	}

	public String getUserUid() {
		return uc.getUserUid();
	}

	public String getKeyboardMapping() {
		String mapping = uc.lookupPreference("keyboardMapping");
		return mapping == null ? DEFAULT_KEYBOARD_MAPPING : mapping;
	}

	public RealCoordinates getLastMousePosition() {
		String position = uc.lookupPreference("lastMousePosition");
		if (position == null) {
			return null;
		}
		// The stored value must be "x,y" with two integers, as "120,45" gives (120, 45); a value
		// without a comma throws ArrayIndexOutOfBoundsException and one with a non-integer part
		// throws NumberFormatException.
		String[] xy = position.split(",");
		return new RealCoordinates(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
	}

	public void saveLastMousePosition(RealCoordinates position) {
		// A null position saves nothing, so the previously stored position stays.
		if (position != null) {
			uc.savePreference("lastMousePosition", position.getX() + "," + position.getY());
		}
	}

	public String getPresetLayoutUrl(int preset) {
		return uc.lookupPreference("preset" + preset);
	}

	/**
	 * The layout bean named "USER preset N" in the room, made (empty) when the user has none yet;
	 * saving the room's layout there fills it.
	 */
	public String generateUserSpecificLayoutUrl(String url, int preset) {
		BeanDAO<MultiHeadLayoutBean> dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.LAYOUT);
		// Folder and name identify the user's preset layout, as user "u1" with preset 3 gives the
		// name "u1 preset 3" under "/" plus the room UUID.
		String path = "/" + uc.getRoomUuid();
		String name = getUserUid() + " preset " + preset;
		String uuid;
		try {
			uuid = dao.getUUID(path, name);
		} catch (NotFoundException none) {
			// NotFoundException means the user has no such layout yet, so an empty one is created
			// with a random UUID, and the UUID the DAO returns is the one encoded below.
			MultiHeadLayoutBean layout = new MultiHeadLayoutBean();
			layout.setUUID(UUID.randomUUID().toString());
			layout.setPath(path);
			layout.setFriendlyName(name);
			layout.setRoomUUID(uc.getRoomUuid());
			uuid = dao.create(layout).getUUID();
		}
		try {
			return DaoUrlEncoder.getInstance().encodeBeanUrl(BeanClassEnum.LAYOUT, uuid).toString();
		} catch (MalformedURLException e) {
			// Wrapped unchecked, so callers of the interface method deal with no checked
			// exception.
			throw new IllegalStateException(e);
		}
	}

	public void savePresetLink(int preset, String url) {
		uc.savePreference("preset" + preset, url);
	}

	public String getAudioOutUri() {
		return uc.lookupPreference("audioOut");
	}
}
