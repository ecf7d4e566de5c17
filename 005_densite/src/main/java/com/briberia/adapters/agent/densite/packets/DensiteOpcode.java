/*
 * Maps Densite opcode numbers to enum constants and, for constants declared with a message class,
 * builds a message object from a raw opcode. Each constant keeps its numeric value and, when given
 * a class, that class's public constructor taking one DensiteOpcode. A static map, filled once
 * every constant exists, gives lookup by value. The device-aware getDensiteOpcode masks the value
 * to 16 bits and throws when it is absent, while getDensiteMessage looks up the exact int and
 * calls the stored constructor with the constant itself.
 */
package com.briberia.adapters.agent.densite.packets;

import com.briberia.adapters.agent.densite.exceptions.DensiteException;
import com.briberia.adapters.agent.densite.exceptions.UnknownDensiteException;
import com.briberia.adapters.agent.densite.exceptions.UnknownOpcodeDensiteException;
import com.briberia.adapters.agent.densite.messages.AbstractDensiteMessage;
import com.briberia.adapters.agent.densite.messages.AttentionMessage;
import com.briberia.adapters.agent.densite.messages.CardSelectMessage;
import com.briberia.adapters.agent.densite.messages.CloseMenuMessage;
import com.briberia.adapters.agent.densite.messages.GenericDensiteMessage;
import com.briberia.adapters.agent.densite.messages.GetAlarmEnableMessage;
import com.briberia.adapters.agent.densite.messages.GetAlarmLevelMessage;
import com.briberia.adapters.agent.densite.messages.GetAlarmReportMessage;
import com.briberia.adapters.agent.densite.messages.GetCardStatusMessage;
import com.briberia.adapters.agent.densite.messages.GetCommTestMessage;
import com.briberia.adapters.agent.densite.messages.GetDetectedResolutionMessage;
import com.briberia.adapters.agent.densite.messages.GetDevIdMessage;
import com.briberia.adapters.agent.densite.messages.GetNetworkSettingsMessage;
import com.briberia.adapters.agent.densite.messages.GetResolutionMessage;
import com.briberia.adapters.agent.densite.messages.GetResolutionsMessage;
import com.briberia.adapters.agent.densite.messages.GetStatusMessage;
import com.briberia.adapters.agent.densite.messages.GetStatusUriMessage;
import com.briberia.adapters.agent.densite.messages.GetUseDetectedResolutionMessage;
import com.briberia.adapters.agent.densite.messages.GuiNavigateMessage;
import com.briberia.adapters.agent.densite.messages.ReadGatewayMessage;
import com.briberia.adapters.agent.densite.messages.SetAlarmEnableMessage;
import com.briberia.adapters.agent.densite.messages.SetAlarmLevelMessage;
import com.briberia.adapters.agent.densite.messages.SetAlarmReportMessage;
import com.briberia.adapters.agent.densite.messages.SetCardLabelMessage;
import com.briberia.adapters.agent.densite.messages.SetMemBlockMessage;
import com.briberia.adapters.agent.densite.messages.SetNetworkSettingsMessage;
import com.briberia.adapters.agent.densite.messages.SetResolutionMessage;
import com.briberia.adapters.agent.densite.messages.SetUseDetectedResolutionMessage;
import com.briberia.adapters.agent.densite.messages.WriteGatewayMessage;

import com.briberia.monako.resources.DensiteDeviceId;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.UnhandledException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class defines all possible Densite opcodes.
 * Opcodes declared with a message class can be instantiated as a message
 * through {@link #getDensiteMessage(int)}; the others have no message class.
 *
 */
public enum DensiteOpcode {
	/**
	 * getDensiteMessage does not mask its argument, so an opcode read as a signed short must be
	 * masked first: (short) 0xFFFF reads as -1 and only 0xFFFF & -1 = 65535 finds GENERIC.
	 */
	GENERIC( 0XFFFF, GenericDensiteMessage.class ),
	ACK ( 0x0 ),
	NACK( 0x1 ),
	ATTENTION( 0x5, AttentionMessage.class ),
	CLOSE_MENU( 0x6, CloseMenuMessage.class ),
	SET_GPI( 0x7 ),
	SET_COMM_STATE( 0xC ),
	REFRESH_GPI( 0xD ),
	GET_COMM_TEST( 0x10, GetCommTestMessage.class ),
	COMM_TEST( 0x11 ),
	GET_DEV_ID( 0x12, GetDevIdMessage.class ),
	DEV_ID( 0x13 ),
	GET_MEM_BLOCK( 0x14 ),
	MEM_BLOCK( 0x15 ),
	SET_MEM_BLOCK( 0x16, SetMemBlockMessage.class ),
	SET_CARD_LABEL( 0x19, SetCardLabelMessage.class ),
	FACTORY_DEFAULT( 0x1C ),
	DISPLAY_CLR( 0x20 ),
	DISPLAY_WRITE( 0x21 ),
	DISPLAY_SHOW_CUR( 0x22 ),
	DISPLAY_HIDE_CUR( 0x23 ),
	/**
	 * The four navigation constants share GuiNavigateMessage; because the constructor receives the
	 * constant itself, one class can tell PLUS, MINUS, SELECT and ESC apart.
	 */
	DISPLAY_PLUS( 0x24, GuiNavigateMessage.class ),
	DISPLAY_MINUS( 0x25, GuiNavigateMessage.class ),
	DISPLAY_SELECT( 0x26, GuiNavigateMessage.class ),
	DISPLAY_ESC( 0x27, GuiNavigateMessage.class ),
	GET_CARD_STATUS( 0x8, GetCardStatusMessage.class ),
	CARD_STATUS( 0x9 ),
	SET_FOCUS( 0x4 ),
	UPGRADE_FIRM( 0x38 ),
	GET_CTRL_ERROR_REPORT( 0x39 ),
	CTRL_ERROR_REPORT( 0x3A ),
	SET_CTRL_ERROR_REPORT( 0x3B ),
	GET_FRAME_STATUS( 0x3C ),
	FRAME_STATUS( 0x3D ),
	GET_GPI_OVERWRITE( 0x3E ),
	GPI_OVERWRITE( 0x3F ),
	SET_GPI_OVERWRITE( 0x40 ),
	GET_ALL_LABELS( 0x41 ),
	ALL_LABELS( 0x42 ),
	GET_FRAME_STATUS2( 0x43 ),
	FRAME_STATUS2( 0x44 ),
	
	
	SET_GATEWAY( 0x1000, WriteGatewayMessage.class  ), 
	GET_GATEWAY( 0x1001, ReadGatewayMessage.class ),
	GATEWAY ( 0x1002 ), 
	GET_RESOLUTIONS( 0x1003, GetResolutionsMessage.class ),
	RESOLUTIONS( 0x1004 ), 
	SET_RESOLUTION( 0x1005, SetResolutionMessage.class ), 
	/**
	 * Lookups go through the value map, so declaration order has no effect on them; it only
	 * decides the order of values().
	 */
	GET_RESOLUTION( 0x100C, GetResolutionMessage.class ), 
	RESOLUTION( 0x100B ), 
	SET_USE_DETECTED_RESOLUTION( 0x100D, SetUseDetectedResolutionMessage.class ), 
	GET_USE_DETECTED_RESOLUTION( 0x100E, GetUseDetectedResolutionMessage.class ), 
	USE_DETECTED_RESOLUTION( 0x100F ), 
	GET_DETECTED_RESOLUTION( 0x1010, GetDetectedResolutionMessage.class ), 
	DETECTED_RESOLUTION( 0x1011 ), 
	
	
	SET_NETWORK_SETTINGS( 0x1006, SetNetworkSettingsMessage.class ), 
	GET_NETWORK_SETTINGS( 0x1007, GetNetworkSettingsMessage.class ), 
	NETWORK_SETTINGS( 0x1008 ),
	
	
	GET_STATUS( 0x1009, GetStatusMessage.class ), 
	STATUS( 0x100A ),
	
	GET_ALARM_LEVEL( 0x1020, GetAlarmLevelMessage.class ), 
	ALARM_LEVEL( 0x1021 ), 
	SET_ALARM_LEVEL( 0x1022, SetAlarmLevelMessage.class ), 
	GET_ALARM_REPORT( 0x1023, GetAlarmReportMessage.class ), 
	ALARM_REPORT( 0x1024 ), 
	SET_ALARM_REPORT( 0x1025, SetAlarmReportMessage.class ),
	GET_ALARM_ENABLE( 0x1026, GetAlarmEnableMessage.class ), 
	ALARM_ENABLE(0x1027),
	SET_ALARM_ENABLE( 0x1028, SetAlarmEnableMessage.class ), 
	
	GET_URI_STATUS( 0x2009, GetStatusUriMessage.class ), 
	URI_STATUS( 0x200A ),
	
	DENSITE_CARD_SELECT_EVENT( 0x4005, CardSelectMessage.class ),
    LAST( 0x7FFF );
	
    /**
     * Map which allows to find enumeration from value.
     */
    private static final Map<Integer, DensiteOpcode> opcodeMappings = new HashMap<Integer, DensiteOpcode>();
    static {
        // Enum constants are constructed before this block runs, so the constructors cannot use
        // the map. If two constants shared a value, the later one would replace the earlier in the
        // map.
        for (DensiteOpcode opcode : DensiteOpcode.values()) {
        	opcodeMappings.put( opcode.getValue(), opcode );
        }
    }
    private static final Log log = LogFactory.getLog( DensiteOpcode.class );
    
    private final int value;
    /**
     * Null for constants declared without a message class; getDensiteMessage checks this before
     * instantiating.
     */
    private final Constructor<?> c1;

    
    /**
     * getConstructor finds only a public constructor whose sole parameter is DensiteOpcode. If the
     * class lacks one, the unchecked UnhandledException aborts initialization of the whole enum,
     * so every opcode lookup then fails, not just this one.
     */
    DensiteOpcode( int opcode, Class<?> clazz ) {
    	value = opcode;
    	try {
	        Class<?>[] constructorParamType1 = new Class[1];
	        constructorParamType1[0] = DensiteOpcode.class;
	        c1 = clazz.getConstructor(constructorParamType1);
    	}
    	catch(Exception e) {
    		throw new UnhandledException(e);
    	}
    }
    
    /**
     * Opcodes that are only recognised, such as replies, carry no constructor and cannot be turned
     * into a message.
     */
    DensiteOpcode( int opcode ) { 
    	value = opcode;
    	c1 = null;
    }

    /**
     * @param opcode Value indicating the type of the enumeration.
     * @return Opcode enumeration
     */
    public static DensiteOpcode getDensiteOpcode( int opcode ) {
		// Returns null for an unknown value; the overload below turns that into an exception.
		return opcodeMappings.get( opcode );
    }
    
    /**
     * @param deviceId type of the device that sent the opcode; it selects the opcode table
     * @param opcode opcode as read from a PDU, signed or not
     * @return Opcode enumeration
     * @throws UnknownOpcodeDensiteException if the table has no such opcode
     */
    public static DensiteOpcode getDensiteOpcode( DensiteDeviceId deviceId, int opcode ) throws UnknownOpcodeDensiteException {
    	// Masking makes signed and unsigned readings equal: an opcode of -1 from a signed short
    	// becomes 0xFFFF and resolves to GENERIC. deviceId appears only in the error text; the
    	// same map serves every device.
    	DensiteOpcode op = getDensiteOpcode( opcode & 0xFFFF );
    	if( op == null ) {
    		throw new UnknownOpcodeDensiteException("unknown opcode 0x" + Integer.toHexString( opcode & 0xFFFF ) + " for " + deviceId);
    	}
    	return op;
    }

    /**
     * This method allows the creation of a specific Densite Message object based on the 
     * given opcode.
     * 
     * @param opcode	Opcode of the Densite message
     * @return	A generic object which contains the specific Densite Message.
     * @throws DensiteException An exception is thrown if the opcode is unknown or has no message class.
     */
    public static AbstractDensiteMessage getDensiteMessage( int opcode ) throws DensiteException {
    	try{
	    	// No masking here, so a negative opcode is never found and is reported as unknown.
	    	DensiteOpcode op = opcodeMappings.get( opcode );
	    	if( op == null ) {
	    		log.debug("received unknown message. Opcode: 0x" + Integer.toHexString( opcode ));
	    		throw new UnknownOpcodeDensiteException("received unknown message. Opcode: 0x" + Integer.toHexString( opcode ));
	    	}
	        Object[] cArgs = new Object[1];
	        cArgs[0] = op;
	        // Opcodes that are known but have no message class fail here rather than with a
	        // NullPointerException at newInstance.
	        if( op.c1 == null ) {
	        	throw new UnknownDensiteException("no class defined for opcode 0x" + Integer.toHexString( opcode ));
	        }
	        // The constant itself is the single constructor argument. Any exception thrown by the
	        // message constructor reaches the catch below wrapped by reflection.
	        return (AbstractDensiteMessage) op.c1.newInstance(cArgs);
    	}
    	catch(Exception e) {
    		// This catch also takes the two exceptions thrown just above, so what leaves the
    		// method is always a new UnknownDensiteException built from the caught one.
    		throw new UnknownDensiteException( e );
    	}
    }
    
	/**
	 * @return the value
	 */
	public int getValue() {
		// The value as declared, for example 0x4005 for DENSITE_CARD_SELECT_EVENT; it is the key
		// used in the map.
		return value;
	}
	
}
