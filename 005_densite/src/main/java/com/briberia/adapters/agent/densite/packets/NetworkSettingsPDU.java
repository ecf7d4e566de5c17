package com.briberia.adapters.agent.densite.packets;

import java.util.HashMap;
import java.util.Map;

/**
 * Offsets and physical modes for the network settings PDU.
 *
 */
public interface NetworkSettingsPDU {
	/**
	 * Enumeration for the PhyMode available in the class.
	 *
	 */
	public static enum PhyMode {
		/**
		 * Auto negotiation. 
		 */
		AutoNegotiate( 0 ),
		/**
		 * 100 Mbits, half duplex.
		 */
		HalfDuplex100Mb( 1 ),
		/**
		 * 100 Mbits, full duplex.
		 */
		FullDuplex100Mb( 2 );
		
		/**
	     * Map which allows to find enumeration from value.
	     */
	    private static final Map<Integer, PhyMode> mappings = new HashMap<Integer, PhyMode>();
	    static {
	        // Values must stay unique; a duplicate would replace the earlier mode in the lookup.
	        for (PhyMode type : PhyMode.values()) {
	            mappings.put( type.getValue(), type );
	        }
	    }
	    
		/**
		 * Integer value of the enumeration.
		 */
		private int value;
		
		/**
		 * Default constructor for the enumeration.
		 * 
		 * @param value
		 */
		PhyMode( int value )  {
			// This is the byte stored at PHY_MODE_OFFSET of the network settings parameters.
			this.value = value;
		}
		
		/**
		 * @return the value
		 */
		public int getValue() {
			return value;
		}
		
		/**
		 * @param mode
		 * @return enumeration value
		 */
		public static PhyMode getEnum( int mode ) {
			// Returns null for any value other than 0, 1 or 2.
			return mappings.get( mode );
		}
	}
	
	/**
	 * The IP address offset in the PDU.
	 */
	public static final int IP_ADDRESS_OFFSET = 0;
	
	/**
	 * The gateway address offset in the PDU.
	 */
	public static final int GATEWAY_ADDRESS_OFFSET = 4;
	
	/**
	 * The netmask address offset in the PDU.
	 */
	public static final int NETMASK_OFFSET = 8;
	
	/**
	 * The physical mode offset in the PDU.
	 */
	public static final int PHY_MODE_OFFSET = 12;
	
}
