package com.briberia.adapters.agent.kayak;

import com.briberia.adapters.agent.kayak.common.SwitcherAgentException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Frames of the switcher protocol, one int a byte.
 * <p>
 * A frame is STX (0x02), a length byte, that many payload bytes, and a checksum byte that makes
 * the length, payload and checksum bytes add up to 0 modulo 256. The payload starts with the two
 * bytes of the message type (see {@link MessageType}); the messages of groups 1 to 3 then carry a
 * flag byte (automatic update on) before their data. Every frame is answered by one byte: ACK
 * (0x06) or NACK (0x15).
 * <p>
 * The parsers take a frame without STX and checksum: the length byte first, as the exchange
 * layer hands it on.
 */
public final class Packet {
	/** Type of no frame: differs from every type a frame carries. */
	public static final int INVALID_COMMAND_ID = -1;
	public static final int STX = 0x02;
	public static final int ACK = 0x06;
	public static final int NACK = 0x15;
	public static final int LONG_NAME_LENGTH = 8;
	public static final int SHORT_NAME_LENGTH = 4;
	/** Bytes of a tally bitmap: one bit a source, 512 sources, source 0 at 0x80 of byte 0. */
	public static final int TALLY_BITMAP_LENGTH = 64;
	private static final int MAX_PAYLOAD = 255;
	/** Index of the flag byte, then of the data, in a frame without STX. */
	private static final int FLAG = 3;
	private static final int DATA = 4;

	private Packet() {
	}

	/**
	 * @return the number of payload bytes of the frame being received (buf starts with STX)
	 * @throws SwitcherAgentException while the length byte has not arrived
	 */
	public static int getExpectedSize(int[] buf, int size) throws SwitcherAgentException {
		if (size < 2) {
			throw new SwitcherAgentException("length not received yet");
		}
		return buf[1];
	}

	/** @return true if the bytes after STX add up to 0 modulo 256 */
	public static boolean validateChecksum(int[] buf, int size) {
		if (size < 3) {
			return false;
		}
		int sum = 0;
		for (int i = 1; i < size; i++) {
			sum += buf[i];
		}
		return (sum & 0xFF) == 0;
	}

	/** @return the message type of a complete frame (STX first), INVALID_COMMAND_ID if it has none */
	public static int getMsgType(int[] framed, int len) {
		if (len < 4 || framed[0] != STX) {
			return INVALID_COMMAND_ID;
		}
		return (framed[2] << 8) | framed[3];
	}

	/** @return the message type of a frame without STX */
	public static int getMsgTypeWithOutSTX(int[] cmd, int size) throws SwitcherAgentException {
		if (size < 3) {
			throw new SwitcherAgentException("message too short for a type: " + size);
		}
		return (cmd[1] << 8) | cmd[2];
	}

	public static int[] constructAck() {
		return new int[] {ACK};
	}

	public static int[] constructNack() {
		return new int[] {NACK};
	}

	public static int[] constructNop() throws SwitcherAgentException {
		return frame(MessageType.NOP, new int[0]);
	}

	/** Asks for the tally bitmap of one system and colour, and for its later changes when auto is set. */
	public static int[] constructTallyOutUpdateRequest(int tallySystem, int tallyColor, boolean automatic)
			throws SwitcherAgentException {
		return frame(MessageType.TALLY_OUT_UPDATE_REQUEST, flag(automatic), bytes(tallySystem, tallyColor));
	}

	/** Asks for the long or short names of the inputs first to last. */
	public static int[] constructInputNameUpdateRequest(int first, int last, boolean isLong, boolean automatic)
			throws SwitcherAgentException {
		return frame(MessageType.INPUT_NAME_UPDATE_REQUEST, flag(automatic), bytes(first, last, isLong ? 1 : 0));
	}

	/** Asks for the source at one output of one level. */
	public static int[] constructCrosspointStatusUpdateRequest(int level, int destination, boolean automatic)
			throws SwitcherAgentException {
		return frame(MessageType.CROSSPOINT_STATUS_UPDATE_REQUEST, flag(automatic), bytes(level, destination));
	}

	public static int[] constructTallyOutResponse(int tallySystem, int tallyColor, int[] bitmap, boolean automatic)
			throws SwitcherAgentException {
		if (bitmap.length != TALLY_BITMAP_LENGTH) {
			throw new SwitcherAgentException("tally bitmap of " + bitmap.length + " bytes");
		}
		return frame(MessageType.TALLY_OUT_RESPONSE, flag(automatic), bytes(tallySystem, tallyColor), bytes(bitmap));
	}

	public static int[] constructInputNameResponse(int input, String name, boolean isLong, boolean automatic)
			throws SwitcherAgentException {
		return constructInputNameResponse(Collections.singletonMap(input, name), isLong, automatic);
	}

	/**
	 * Each name goes after its input number in 8 (long) or 4 (short) bytes, cut or filled with 0;
	 * null gives an empty name. One frame holds up to 27 long or 50 short names.
	 */
	public static int[] constructInputNameResponse(Map<Integer, String> names, boolean isLong, boolean automatic)
			throws SwitcherAgentException {
		int width = isLong ? LONG_NAME_LENGTH : SHORT_NAME_LENGTH;
		int[][] entries = new int[names.size() * 2][];
		int i = 0;
		for (Map.Entry<Integer, String> name : names.entrySet()) {
			entries[i++] = bytes(name.getKey());
			entries[i++] = Arrays.copyOf(chars(name.getValue() == null ? "" : name.getValue()), width);
		}
		return frame(MessageType.INPUT_NAME_RESPONSE, flag(automatic), bytes(isLong ? 1 : 0), entries);
	}

	public static int[] constructCrosspointStatusReport(int level, int destination, int source, boolean automatic)
			throws SwitcherAgentException {
		return frame(MessageType.CROSSPOINT_STATUS_REPORT, flag(automatic), bytes(level, destination, source));
	}

	public static int[] constructInitRequest() throws SwitcherAgentException {
		return frame(MessageType.INIT_REQUEST, new int[0]);
	}

	public static int[] constructError(int errNo, String text) throws SwitcherAgentException {
		return frame(MessageType.ERROR, bytes(errNo), chars(text));
	}

	public static int[] constructVersionResponse(int major, int minor) throws SwitcherAgentException {
		return frame(MessageType.VERSION_RESPONSE, bytes(major, minor));
	}

	/** One frame holding the given frames (each STX to checksum), handled in turn by the receiver. */
	public static int[] constructBlock(List<int[]> frames) throws SwitcherAgentException {
		List<int[]> parts = new ArrayList<int[]>();
		for (int[] f : frames) {
			parts.add(Arrays.copyOfRange(f, 1, f.length - 1));
		}
		return frame(MessageType.BLOCK, parts.toArray(new int[0][]));
	}

	/** @return the text of an error message; its number goes to errNo[0] */
	public static String parseError(int[] cmd, int size, int[] errNo) throws SwitcherAgentException {
		check(cmd, size, MessageType.ERROR, FLAG + 1);
		errNo[0] = cmd[FLAG];
		return text(cmd, FLAG + 1, size);
	}

	public static void parseVersionResponse(int[] cmd, int size, int[] major, int[] minor)
			throws SwitcherAgentException {
		check(cmd, size, MessageType.VERSION_RESPONSE, FLAG + 2);
		major[0] = cmd[FLAG];
		minor[0] = cmd[FLAG + 1];
	}

	public static void parseStatusCrossPointReport(int[] cmd, int size, int[] level, int[] destination, int[] source)
			throws SwitcherAgentException {
		check(cmd, size, MessageType.CROSSPOINT_STATUS_REPORT, DATA + 3);
		level[0] = cmd[DATA];
		destination[0] = cmd[DATA + 1];
		source[0] = cmd[DATA + 2];
	}

	/** @return the names by input number; whether they are long goes to isLong[0] */
	public static Map<Integer, String> parseInputNameResponse(int[] cmd, boolean[] isLong)
			throws SwitcherAgentException {
		check(cmd, cmd.length, MessageType.INPUT_NAME_RESPONSE, DATA + 1);
		isLong[0] = cmd[DATA] != 0;
		int width = isLong[0] ? LONG_NAME_LENGTH : SHORT_NAME_LENGTH;
		if ((cmd.length - DATA - 1) % (width + 1) != 0) {
			throw new SwitcherAgentException("input name response of " + cmd.length + " bytes");
		}
		Map<Integer, String> names = new LinkedHashMap<Integer, String>();
		for (int i = DATA + 1; i < cmd.length; i += width + 1) {
			names.put(cmd[i], text(cmd, i + 1, i + 1 + width));
		}
		return names;
	}

	public static void parseTallyOutResponse(int[] msg, int[] data, int[] tallySystem, int[] tallyColor)
			throws SwitcherAgentException {
		check(msg, msg.length, MessageType.TALLY_OUT_RESPONSE, DATA + 2 + TALLY_BITMAP_LENGTH);
		tallySystem[0] = msg[DATA];
		tallyColor[0] = msg[DATA + 1];
		System.arraycopy(msg, DATA + 2, data, 0, TALLY_BITMAP_LENGTH);
	}

	/** @return the messages of a block, each in the form of the block (length byte first) */
	public static List<int[]> parseBlock(int[] cmd) throws SwitcherAgentException {
		check(cmd, cmd.length, MessageType.BLOCK, FLAG);
		List<int[]> messages = new ArrayList<int[]>();
		int i = FLAG;
		while (i < cmd.length) {
			int end = i + 1 + cmd[i];
			if (end > cmd.length) {
				throw new SwitcherAgentException("block message overruns the block at " + i);
			}
			messages.add(Arrays.copyOfRange(cmd, i, end));
			i = end;
		}
		return messages;
	}

	public static void parseTallyOutUpdateRequest(int[] cmd, int[] tallySystem, int[] tallyColor)
			throws SwitcherAgentException {
		check(cmd, cmd.length, MessageType.TALLY_OUT_UPDATE_REQUEST, DATA + 2);
		tallySystem[0] = cmd[DATA];
		tallyColor[0] = cmd[DATA + 1];
	}

	public static void parseInputNameUpdateRequest(int[] cmd, boolean[] isLong) throws SwitcherAgentException {
		check(cmd, cmd.length, MessageType.INPUT_NAME_UPDATE_REQUEST, DATA + 3);
		isLong[0] = cmd[DATA + 2] != 0;
	}

	public static void parseCrosspointStatusUpdateRequest(int[] cmd, int[] level, int[] destination)
			throws SwitcherAgentException {
		check(cmd, cmd.length, MessageType.CROSSPOINT_STATUS_UPDATE_REQUEST, DATA + 2);
		level[0] = cmd[DATA];
		destination[0] = cmd[DATA + 1];
	}

	/** STX, length, type, the parts in order, checksum. */
	private static int[] frame(MessageType type, int[]... parts) throws SwitcherAgentException {
		int length = 2;
		for (int[] part : parts) {
			length += part.length;
		}
		if (length > MAX_PAYLOAD) {
			throw new SwitcherAgentException(type.getName() + " of " + length + " bytes");
		}
		int[] frame = new int[length + 3];
		frame[0] = STX;
		frame[1] = length;
		frame[2] = type.getId() >> 8;
		frame[3] = type.getId() & 0xFF;
		int i = 4;
		for (int[] part : parts) {
			System.arraycopy(part, 0, frame, i, part.length);
			i += part.length;
		}
		int sum = 0;
		for (i = 1; i < frame.length - 1; i++) {
			sum += frame[i];
		}
		frame[frame.length - 1] = -sum & 0xFF;
		return frame;
	}

	private static int[] frame(MessageType type, int flag, int[] data, int[]... parts) throws SwitcherAgentException {
		int[][] all = new int[parts.length + 2][];
		all[0] = new int[] {flag};
		all[1] = data;
		System.arraycopy(parts, 0, all, 2, parts.length);
		return frame(type, all);
	}

	private static int flag(boolean automatic) {
		return automatic ? 1 : 0;
	}

	private static int[] bytes(int... values) throws SwitcherAgentException {
		for (int v : values) {
			if (v < 0 || v > 0xFF) {
				throw new SwitcherAgentException("value out of a byte: " + v);
			}
		}
		return values;
	}

	/** One byte a character; a character beyond 0xFF becomes '?'. */
	private static int[] chars(String text) {
		int[] bytes = new int[text.length()];
		for (int i = 0; i < bytes.length; i++) {
			char c = text.charAt(i);
			bytes[i] = c < 0x100 ? c : '?';
		}
		return bytes;
	}

	private static void check(int[] cmd, int size, MessageType type, int minSize) throws SwitcherAgentException {
		if (getMsgTypeWithOutSTX(cmd, size) != type.getId()) {
			throw new SwitcherAgentException("not a " + type.getName() + " message: " + getMsgTypeWithOutSTX(cmd, size));
		}
		if (size < minSize) {
			throw new SwitcherAgentException(type.getName() + " message of " + size + " bytes");
		}
	}

	/** The characters from start to end, up to the first 0. */
	private static String text(int[] cmd, int start, int end) {
		StringBuffer text = new StringBuffer();
		for (int i = start; i < end && cmd[i] != 0; i++) {
			text.append((char) cmd[i]);
		}
		return text.toString();
	}
}
