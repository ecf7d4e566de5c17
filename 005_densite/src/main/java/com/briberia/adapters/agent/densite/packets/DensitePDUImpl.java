package com.briberia.adapters.agent.densite.packets;

import com.briberia.adapters.agent.densite.DensiteAddress;
import com.briberia.adapters.agent.densite.messages.AbstractDensiteMessage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PDU generic object for densite protocol. This class contains all
 * the methods to manipulate the buffer of data which contains the
 * packets. This class doesn't generate an error for parsed invalid messages
 * but the user must call the methods isHeaderValid and isChecksumValid.
 * 
 * The byte order of the data is <code>BIG_ENDIAN</code> therefore the left byte
 * is at the lowest index of the byte array and the right byte at the highest.
 *
 */
public class DensitePDUImpl implements DensitePDU {

	/**
	 * Logger object.
	 */
	protected static final Log log = LogFactory.getLog(AbstractDensiteMessage.class);

	/**
	 * Indicates if there is more data to be received from the peer
	 */
	private boolean more = false; 
	
	/**
	 * Buffer containing all the data received in the Densite packet.
	 */
	protected ByteBuffer buffer;
	
	public DensitePDUImpl() {
		// Zero-filled 64 bytes, so the count is 0 until a length is set.
		buffer = ByteBuffer.allocate( MAX_PDU_LENGTH );
        buffer.order( ByteOrder.BIG_ENDIAN );
	}
	
	
	/**
	 * Constructor with the source and destination address and
	 * the opcode for the message.
	 * 
	 * @param src
	 * @param dst
	 * @param opcode
	 */
	public DensitePDUImpl( int src, int dst, int opcode ) {
        buffer = ByteBuffer.allocate( MAX_PDU_LENGTH );
        buffer.order( ByteOrder.BIG_ENDIAN );
		// Absolute puts leave the buffer position at 0.
		buffer.put( FRAMING_BYTE_OFFSET, FRAMING_BYTE_VALUE );
		setSrc( (byte) src );
		setDest( (byte) dst );
		// The count byte stays 0 until setParam or setUnitLength runs.
		setOpcode( opcode );
	}
	
	/**
	 * This method allows to set the unit length to a specific value.
	 * 
	 * @param len
	 * @throws Exception
	 */
	public void setUnitLength( int len ) throws Exception {
		// if the len is incompatible with the maxLen of a Densite message, we return an exception
		if( len > DensitePDU.MAX_PAYLOAD_LENGTH || len < 0 )
			throw new Exception("excessive length");
		
		// the message length is set and the more bit (depending of the "more" variable) is stored in bit 6 of the count byte
		buffer.put( COUNT_OFFSET, (byte) ( len | (more ? MORE_MASK : 0) ) );
	}
	
	/**
	 * @return the message length
	 */
	public int getUnitLength( ) {
		// Only the low 6 bits hold the length; bit 6 is the more flag. Count 0x45 gives length 5
		// with more set.
		return buffer.get( COUNT_OFFSET ) & 0x3F;
	}
	
	/**
	 * @return the message length
	 */
	public static int getUnitLength( ByteBuffer b ) {
		return b.get( COUNT_OFFSET ) & 0x3F;
	}
	
	/**
	 * @return true if the <code>more</code> bit is
	 * set in this PDU
	 */
	public boolean isMore() {
		// 0x40 equals MORE_MASK (0b1000000 is 64).
		return ( buffer.get( COUNT_OFFSET) & 0x40 ) == MORE_MASK;
	}
	
    /**
     * Used to set the <code>more</code> bit in this PDU
     * 
     * @param more
     */
    public void setMore(boolean more) {
        // setUnitLength reapplies the more bit from this field, not from the buffer. Change the
        // bit through this method so the two agree.
        this.more = more;
		buffer.put( COUNT_OFFSET, (byte) ( getUnitLength() | 
				(more ? MORE_MASK : 0) ) );
    }

	
	/**
	 * @return source address
	 */
	public int getSrc() {
		// get returns a signed byte, so addresses of 0x80 and above come back negative.
		return buffer.get( SRC_OFFSET );
	}
	
	/**
	 * @param b
	 */
	public void setSrc( byte b ) {
		buffer.put( SRC_OFFSET, b);
	}

	/**
	 * @return destination address
	 */
	public int getDest() {
		return buffer.get( DEST_OFFSET );
	}
	
	/**
	 * @param b
	 */
	public void setDest( byte b ) {
		buffer.put( DEST_OFFSET, b);
	}
	
	/**
	 * @return true if the header is valid
	 */
	public boolean isHeaderValid( ) {
		// valid the framing byte
		if( buffer.get( FRAMING_BYTE_OFFSET ) != FRAMING_BYTE_VALUE )
			return false;
		
		// test the src
		if( !isDensiteAddressValid( getSrc() ) ) {
			log.warn("invalid source. src=" + getSrc() );
			return false;
		}
		
		// test the dest
		if( !isDensiteAddressValid( getDest() ) ) {
			log.warn("invalid destination. dest=" + getDest() );
			return false;
		}
		
		// This measures the backing array, not the number of bytes received.
		if( buffer.array().length  > DensitePDU.MAX_PDU_LENGTH )
			return false;
		
		if( buffer.array().length - getUnitLength() < DensitePDU.MIN_PDU_LENGTH )
			return false;
		
		return true;
	}
	
	/**
	 * @return true if the address is a known Densite address
	 */
	private boolean isDensiteAddressValid( int address ) {
		return DensiteAddress.getDensiteAddress( address ) != null;
	}
	
	/**
	 * @return the opcode of the message
	 */
	public int getOpcode( ) {
		// getShort sign-extends, so 0xFFFF reads as -1; getOpcodeAsHexString masks it back.
		return buffer.getShort( OPCODE_OFFSET );
	}
	
	public byte[] getParams( ) {
		byte[] params = new byte[ Math.max( 0, getUnitLength() - 2 ) ];
		System.arraycopy( buffer.array(), PARAM_OFFSET, params, 0, params.length );
		return params;
	}
	
	/**
	 * @return the opcode of the message
	 */
	public String getOpcodeAsHexString( ) {
		return Integer.toHexString( getOpcode() & 0xFFFF );
	}
	
	/**
	 * @param opcode
	 */
	protected void setOpcode( int opcode ) {
		// - go to the position of the opcode
		// - set the opcode value
		buffer.putShort( OPCODE_OFFSET, (short) ( opcode & 0xFFFF ) );
	}
	
	/**
	 * @return true if the checksum is valid
	 */
	public boolean isChecksumValid( ) {
		return getChecksum() == getComputedChecksum();
	}
	
	/**
	 * @return checksum stored in the buffer
	 */
	private byte getChecksum( ) {
		// Unit length 3 puts the checksum at index 7.
		return buffer.get( getUnitLength() + HEADER_SIZE );
	}
	
	/**
	 * @return computed checksum
	 */
	private byte getComputedChecksum( ) {
		// Sums the framing, address, count and payload bytes. For example, 02 10 20 02 00 12 sums
		// to 0x46, stored at index 6.
		int len = getUnitLength() + HEADER_SIZE;
		byte checksum = (byte)0; 
		for( int i = 0; i < len; ++i ) {
			checksum += buffer.get( i );
		}
		
		return checksum;
	}
	
    /**
     * @param in
     * @param length
     * @return computed checksum
     */
    public byte getComputedChecksum( ByteBuffer in, int length ) {
        byte checksum = (byte)0; 
        for( int i = 0; i < length; ++i ) {
            checksum += in.get( i );
        }
        
        return checksum;
    }
    
	/**
	 * @param in
	 * @param length
	 * @return computed checksum
	 */
	public static byte getComputedChecksum( byte[] in, int length ) {
	    byte checksum = (byte)0; 
	    for( int i = 0; i < length; ++i ) {
	        checksum += in[i];
	    }
	    
	    return checksum;
	}
	
	/**
	 * @return the buffer on which the message is stored
	 */
	public ByteBuffer getBuffer() {
		return buffer;
	}
	
	public void setChecksum() {
		// The index depends on the current unit length, so call this after setParam or
		// setUnitLength.
		buffer.put( getUnitLength() + HEADER_SIZE, getComputedChecksum() );
	}
	
	/**
	 * This method allow to set the parameter buffer of the message. The objective of this method is to
	 * put the byte array into the buffer without having to retrieve the complete buffer. So this object reads
	 * from offset and stores only the right number of bytes : len. The <code>setUnitLength</code> method is called
	 * in order to adjust the byte count.
	 * @param param
	 * @param offset
	 * @param len
	 * @throws Exception 
	 */
	public void setParam( byte[] param, int offset, int len ) throws Exception {
		// The bytes are copied before the length is checked. A len of 58 is written and then
		// rejected by setUnitLength; above 58 the put itself throws BufferOverflowException.
		buffer.position( DensitePDU.PARAM_OFFSET );
		buffer.put( param, offset, len );
		// unit length covers the parameters plus the 2 opcode bytes
		setUnitLength( len + 2 );
	}
	
	public int getTotalLen() {
		// Unit length 2 gives 7 bytes.
		return getUnitLength() + HEADER_SIZE + 1;
	}
	
	/**
	 * @return A textual representation of the current instance
	 */
	@Override
	public String toString() {
		return "src: " + getSrc() + " dest: " + getDest() + " len: " + getUnitLength() + " isMore: " + isMore();
	}
	
	@Override
	public DensitePDUImpl clone( ) {
		DensitePDUImpl result = new DensitePDUImpl();
		// Copies the whole 64-byte array. The more field is not copied and starts false, so a
		// later setUnitLength on the copy drops the bit unless setMore is called.
		result.buffer.put( buffer.array() );
		return result;
	}
}
