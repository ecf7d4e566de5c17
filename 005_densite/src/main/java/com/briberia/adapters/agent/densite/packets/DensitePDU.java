package com.briberia.adapters.agent.densite.packets;

import java.nio.ByteBuffer;

/**
 * Densite protocol generic data unit. This interface defines all
 * methods to be implemented by Densite PDU in order to generate
 * an interface with all messages type or the specific header.
 *
 */
public interface DensitePDU {

    /**
     * The index in the PDU where the payload can start.
     * In this interface, it is supposed the payload cannot start before this.
     */
	int PAYLOAD_OFFSET = 4;
	
	/**
	 * Size of the header for the Densite PDU.
	 */
	int HEADER_SIZE = PAYLOAD_OFFSET;
    
    /**
     * Maximum size of a complete PDU.
     */
    int MAX_PDU_LENGTH = 64;
    
    /**
     * Maximum payload length: the PDU size minus the header and the checksum byte.
     */
    int MAX_PAYLOAD_LENGTH = 59;
    
    /**
     * Maximum parameter length: the payload length minus the 2 opcode bytes.
     */
    int MAX_PARAM_LENGTH = MAX_PAYLOAD_LENGTH - 2;
    
    /**
     * - 3 bytes for the header
     * - 1 byte for the length
     * - 1 byte for the checksum
     */
    int MIN_PDU_LENGTH = 5;
    
    /**
     * Index of the destination address in the buffer.
     */
    int DEST_OFFSET = 1;
    
    /**
     * Frame layout: framing byte at 0, destination at 1, source at 2, count at 3, opcode at 4-5,
     * parameters from 6, then the checksum right after the counted bytes.
     */
    int SRC_OFFSET = 2;
    
    /**
     * Index of the framing byte in the buffer.
     */
    int FRAMING_BYTE_OFFSET = 0;
    
    /**
     * Framing byte value
     */
    byte FRAMING_BYTE_VALUE = (byte) 2;
    
    /**
     * Index of the byte count in the buffer.
     */
    int COUNT_OFFSET = 3;
    
    /**
     * Mask used to get the <code>more</code> bit from
     * the <code>count</code> byte.
     */
    int MORE_MASK =     0b1000000;
    
    /**
     * Same index as PAYLOAD_OFFSET: the payload starts with the 2-byte big-endian opcode.
     */
    int OPCODE_OFFSET = 4;
    
    /**
     * The PARAM_OFFSET is the position where the parameters start,
     * right after the 2 opcode bytes.
     */
    int PARAM_OFFSET   = 6;
 
    /**
     * Value used to reply to solicitated request
     */
    int REPLY = 0xFF;
    
    /**
     * Same value as REPLY (0xFF).
     */
    int SOLICITATED = REPLY;
    
    /**
     * Value used to inform about spontaneous information
     */
    int SPONT     = 21;
    
    int NON_SOLICITATED = 24;
    
    /**
     * Value used to set "raw mode" which allows to communicate with physical card
     */
    int RAW       = 32;


	ByteBuffer getBuffer();

	/**
	 * Counts the bytes from the opcode up to but not including the checksum, 6 bits at most.
	 */
	int getUnitLength();

	boolean isMore();

	int getSrc();

	int getDest();

	boolean isHeaderValid();

	int getOpcode();

	/**
	 * The unitLength-2 parameter bytes from PARAM_OFFSET; empty when there are none.
	 */
	byte[] getParams();

	boolean isChecksumValid();

	/**
	 * Byte-wise sum of the first length bytes, wrapping modulo 256.
	 */
	byte getComputedChecksum(ByteBuffer in, int length);

	void setMore(boolean b);

	DensitePDU clone();

	/**
	 * Parameters start at PARAM_OFFSET, and the unit length becomes the parameter length plus the
	 * 2 opcode bytes.
	 */
	void setParam(byte[] message, int j, int k) throws Exception;

	void setChecksum();

	/**
	 * Unit length plus the 4 header bytes plus 1 checksum byte.
	 */
	int getTotalLen();

}
