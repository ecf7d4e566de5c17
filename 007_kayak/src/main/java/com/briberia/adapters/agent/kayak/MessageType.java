package com.briberia.adapters.agent.kayak;

/**
 * Message types of the switcher protocol. The type is the first two bytes of a message: the
 * group (0 general, 1 crosspoints, 2 input names, 3 tallies), then the command in the group.
 */
public enum MessageType {
	NOP(0x0000),
	INIT_REQUEST(0x0001),
	BLOCK(0x0002),
	ERROR(0x0003),
	VERSION_REQUEST(0x0004),
	VERSION_RESPONSE(0x0005),
	CROSSPOINT_STATUS_UPDATE_REQUEST(0x0101),
	CROSSPOINT_STATUS_REPORT(0x0102),
	INPUT_NAME_UPDATE_REQUEST(0x0201),
	INPUT_NAME_RESPONSE(0x0202),
	TALLY_OUT_UPDATE_REQUEST(0x0301),
	TALLY_OUT_RESPONSE(0x0302),
	/** Any other type. */
	UNKNOWN(-1);

	private final int id;

	MessageType(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name();
	}

	/** @return the type of that id, UNKNOWN when there is none */
	public static MessageType getEnum(int type) {
		for (MessageType t : values()) {
			if (t.id == type) {
				return t;
			}
		}
		return UNKNOWN;
	}
}
