/*
 * Wraps the inherited buffer's backing array in a DatagramPacket, so sending the datagram reads
 * the packet bytes and receiving into it fills them in place.
 */
package com.briberia.adapters.rcpagent.packets;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public class RcpPacketUdpImpl extends GenericRcpPacket implements RcpPacketUdp {
	
	
	private DatagramPacket datagramPacket = null;

  public RcpPacketUdpImpl( InetAddress sendAddress, int port) 
  {
    datagramPacket = new DatagramPacket( buffer.array(), buffer.capacity(), sendAddress, port );
  }

  public RcpPacketUdpImpl( int port) 
  {
    datagramPacket = new DatagramPacket( buffer.array(), buffer.capacity(), null, port );
  }
  
  public RcpPacketUdpImpl(){
    datagramPacket = new DatagramPacket( buffer.array(), buffer.capacity());
  }

  public RcpPacketUdpImpl( ByteBuffer buffer) 
  {
    // Only the buffer is set here; datagramPacket stays null, so getDatagram returns null for
    // packets built this way.
    super( buffer );
  }
	
	@Override
	public boolean isValid(){
    // check length
    if( datagramPacket.getLength()<6) {
      return false;
    }

    // check ID
    if( buffer.get(0)!=0x03) {
      return false;
    }

    // check type
    if( buffer.get(1)!=0x01) {
      return false;
    }

		return true;
	}
  public DatagramPacket getDatagram() {
		return datagramPacket;
	}
  
  /**
   * This is the sender after a receive, or the address given at construction before any receive.
   */
  public InetAddress getSourceAddress(){
    return datagramPacket.getAddress();
  }
}
