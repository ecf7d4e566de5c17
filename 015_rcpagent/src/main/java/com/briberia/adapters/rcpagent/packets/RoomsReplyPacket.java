/*
 * Writes and parses a reply listing rooms. From offset 6, each entry is a 4-byte address followed
 * by a zero-padded US-ASCII name of fixed width. addRooms appends the entries and a CRC16 over the
 * name bytes, then sets the length. getRooms reads the entries back into a name-to-address map.
 */
package com.briberia.adapters.rcpagent.packets;

import com.briberia.adapters.rcpagent.utils.SystemName;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class RoomsReplyPacket extends QueryPacket {

  public RoomsReplyPacket( InetAddress address, int port) {
	super(address, port);
    initialize();
    setOpcode( (short) 0x2101 ); 
    // Skips the six header bytes so addRooms appends entries right after them.
    buffer.position(6);
	}
	
  public RoomsReplyPacket( int port) {
	    super(port);
	    initialize();
	    setOpcode( (short) 0x2101 ); 
	    buffer.position(6);
		}

	public RoomsReplyPacket(ByteBuffer buffer2) {
		super(buffer2);
	}

	private final int ADDRESS_LENGTH=4; //in bytes
	
	public void addRooms( String[] rooms, int maxLength, InetAddress ourAddress) {
		int length = 0;
		ByteBuffer buf = getBuffer();
		String systemName = SystemName.getSystemName();
		CRC16 crc = new CRC16();
		for (int i = 0; i < rooms.length; i++) {
			buf.put(ourAddress.getAddress());
			length += ADDRESS_LENGTH;
			// For example, "HOST\Lobby" has 10 chars and gets six '\0' bytes to reach width 16; a
			// longer name is cut to 16.
			String room=systemName+'\\'+rooms[i];
			String s = StringUtils.rightPad(room, maxLength,'\0');
			s=s.substring(0,maxLength);
			Charset cs = Charset.availableCharsets().get( "US-ASCII" );
			ByteBuffer b = cs.encode(s);
			buf.put(b);
			// The CRC covers only the name bytes, not the addresses; limit is used because the
			// encoded array can be larger than its content.
			updateCRC( crc, b.array(), b.limit() );
			length += maxLength;
		}
		// Each room adds 4+maxLength bytes, plus 2 for the CRC, so two rooms at width 16 give 42.
		buf.putShort((short) crc.value);
		length += 2;
		setLength(length);
	}
	
  public Map getRooms(int maxLength) {
    ByteBuffer buf = getBuffer();
    Map ret = new Hashtable();
    int length = getLength();
    int off = 6;
    byte[] addr = new byte[ADDRESS_LENGTH];
    byte[] name = new byte[maxLength];
    Charset cs = Charset.availableCharsets().get( "US-ASCII" );
    // Each pass consumes 4+maxLength bytes; with a length of 46 and width 16, entries are read at
    // offsets 6 and 26, and off then reaches 46.
    while(off<length) {
      buf.position( off );
      buf.get( addr , 0, ADDRESS_LENGTH);
      off += ADDRESS_LENGTH;
      buf.position(off);
      buf.get( name , 0, maxLength);
      int len=0;
      // The name ends at the first zero byte, or at maxLength if it has no padding.
      while(len<name.length && name[len]!=0){
        len++;
      }
      ByteBuffer bb = ByteBuffer.allocate(len);
      bb.put(name, 0, len);
      bb.position(0);
      CharBuffer cb = cs.decode(bb);
      off += maxLength;    
      String s = cb.toString();
      try {
        // A repeated name keeps the last address read.
        ret.put( s, InetAddress.getByAddress( addr ));
      } catch (UnknownHostException e) {
      }
    }
    return ret;
  }
  
	private void updateCRC( CRC16 crc, byte[] bs, int len) {

		assert( bs.length >= len );

		for( int i=0; i<len; i++ ) {
			
			byte b = bs[i];
			
			crc.update( b );
		}
			
	}
}
