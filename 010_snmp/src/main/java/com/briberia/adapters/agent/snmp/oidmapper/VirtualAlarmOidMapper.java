/*
 * Maps SNMP OIDs and virtual-alarm URIs onto mappings for one five-column SNMP table, one row per
 * alarm held in VirtualAlarmBeanCache. A GET or GETNEXT OID is reduced to its column, and
 * createMapping builds a mapping from that column's MappingInfo. A virtual-alarm URI is turned
 * into a bean UUID and then into a 1-based row, and createTrapMapping builds the status trap for
 * that row. The trap's notification lists two scalar trap objects plus per-row column OIDs, and
 * the trap mapping later turns each of those OIDs back into a column mapping through getMapping.
 */
package com.briberia.adapters.agent.snmp.oidmapper;

import com.adventnet.snmp.snmp2.SnmpOID;
import com.briberia.adapter.gsmservice.core.KxVirtualAlarmURIMapping;
import com.briberia.adapters.agent.snmp.core.VirtualAlarmBeanCache;
import com.briberia.adapters.agent.snmp.handlers.HandlerUtils;
import com.briberia.adapters.agent.snmp.parsers.Notification;
import com.briberia.adapters.agent.snmp.parsers.NotificationObject;
import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.data.bean.BeanURIEncoder;
import com.briberia.monako.data.bean.BeanURIEncoderManager;

import java.net.URI;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;

public final class VirtualAlarmOidMapper extends AbstractDynamicOidMapper {
	private static final Logger log = Logger.getLogger(VirtualAlarmOidMapper.class);

	/**
	 * Only URIs with this prefix are resolved by getMappingFromUri; any other URI yields no
	 * mapping.
	 */
	private static final String URI_PREFIX = "virtualAlarm:";
	
	/**
	 * Column numbers are 1-based and must match the order of INFOS, since lookups use INFOS[col -
	 * 1].
	 */
	private static final int COLUMN_COUNT = 5;
	private static final int COL_INDEX = 1;
	private static final int COL_FRIENDLY_NAME = 2;
	private static final int COL_STATUS = 3;
	private static final int COL_TRAP_ENABLED = 4;
	private static final int COL_CAUSES = 5;
	
	/**
	 * Read once when the class loads, so a changed system property has no effect on a running
	 * agent.
	 */
	private static final String ENTRY_OID = System.getProperty("miranda.agent.snmp.virtualAlarmEntryOid",
			".1.3.6.1.4.1.3872.21.6.2.1");
	/**
	 * The trailing dot keeps hasMapping from matching a sibling such as ENTRY_OID + "0", which
	 * shares the text prefix but is not under the entry.
	 */
	private static final String ENTRY_OID_PREFIX = ENTRY_OID + ".";
	
	private static final String STATUS_TRAP_NAME = System.getProperty("miranda.agent.snmp.virtualAlarmStatusTrapName",
			"statusKxVirtualAlarmStatus");
	private static final String STATUS_TRAP_OID = System.getProperty("miranda.agent.snmp.virtualAlarmStatusTrapOid",
			".1.3.6.1.4.1.3872.21.6.3.1");
	private static final String TRAP_HANDLER = "VirtualAlarmTrapHandler";

	// KxVirtualAlarmEntry ::= <INDEX { kxVirtualAlarmIndex }
	private static final MappingInfo INDEX_INFO = new MappingInfo(
		COL_INDEX,
		"kxVirtualAlarmIndex",
		"Integer32",
		"TableIndexHandler",
		null);
	
	// KxVirtualAlarmEntry ::= <kxVirtualAlarmFriendlyName DisplayString
	private static final MappingInfo FRIENDLY_NAME_INFO = new MappingInfo(
		COL_FRIENDLY_NAME,
		"kxVirtualAlarmFriendlyName", 
		"OctetString",
		"VirtualAlarmFriendlyNameHandler",
		null);
	
	// KxVirtualAlarmEntry ::= GsmStatus
	private static final MappingInfo STATUS_INFO = new MappingInfo(
		COL_STATUS,
		"kxVirtualAlarmStatus",
		"GsmStatus",
		"VirtualAlarmStatusHandler",
		new NotifInfo(STATUS_TRAP_OID, STATUS_TRAP_NAME, new int[] {
			COL_FRIENDLY_NAME,
			COL_STATUS,
			COL_CAUSES,
		}));
	
	// KxVirtualAlarmEntry ::= MTOnOffStatus
	private static final MappingInfo TRAP_ENABLED_INFO = new MappingInfo(
		COL_TRAP_ENABLED,
		"kxVirtualAlarmStatusTrapEnabled",
		"MTOnOffStatus",
		"AutoTrapEnabledHandler",
		null);

	// KxVirtualAlarmEntry ::= DisplayString
	private static final MappingInfo CAUSES_INFO = new MappingInfo(
		COL_CAUSES,
		"kxVirtualAlarmCauses",
		"OctetString",
		"VirtualAlarmCausesHandler",
		null);
	
	/**
	 * Position i holds the info for column i + 1, so createMapping and getObjMappingInfos can
	 * index this array directly.
	 */
	private static final MappingInfo[] INFOS = new MappingInfo[] {
		INDEX_INFO,
		FRIENDLY_NAME_INFO,
		STATUS_INFO,
		TRAP_ENABLED_INFO,
		CAUSES_INFO,
	};
	
	// ***** Trap objects *****//
	
	private static final String TRAP_FRIENDLY_NAME_OID = System.getProperty("miranda.agent.snmp.trapFriendlyNameOid",
			".1.3.6.1.4.1.3872.21.8.1.0");

	private static final String TRAP_SEVERITY_OID = System.getProperty("miranda.agent.snmp.trapSeverityOid",
			".1.3.6.1.4.1.3872.21.8.2.0");

	private static final String TRAP_FRIENDLY_NAME_NAME = "kxTrapFriendlyName";
	private static final String TRAP_SEVERITY_NAME = "kxTrapSeverity";
		


	/**
	 * Scalar trap varbinds added ahead of the per-row columns in every notification; getMapping
	 * redirects these two OIDs to row cells.
	 */
	private final static NotificationObject[] NOTIF_TRAP_OBJECTS = new NotificationObject[] {
		new NotificationObject(TRAP_FRIENDLY_NAME_OID, TRAP_FRIENDLY_NAME_NAME),
		new NotificationObject(TRAP_SEVERITY_OID, TRAP_SEVERITY_NAME),
	};
	
	// ******************* //
	
	private final BeanURIEncoder uriEncoder;
	
	/**
	 * The encoder is fetched once and reused for every URI lookup.
	 */
	public VirtualAlarmOidMapper() {
		this.uriEncoder = BeanURIEncoderManager.getURIEncoder();
	}

	@Override
	protected String getEntryOid() {
		return ENTRY_OID;
	}

	/**
	 *  @implementation
	 */
	public boolean hasMapping(String oid) {
		// A null OID is rejected here rather than failing on startsWith.
		return (oid != null) && oid.startsWith(ENTRY_OID_PREFIX);
	}
	
	// ******* AbstractDynamicOidMapper implementation  ******** //

	/**
	 *  @implementation
	 */	
	@Override
	protected String doGetNextOid(int col, int row) {
		int rowCount = 0;
		try {
			// If the cache throws, rowCount stays 0 and the walk goes on as if the table were
			// empty, with only a warning logged.
			rowCount = VirtualAlarmBeanCache.getInstance().getBeanCount();
		} catch (Exception x) {
			log.warn("doGetNextOid - failed to get row count", x);
		}
		
		return getNextCellOid(col, row, COLUMN_COUNT, rowCount);
	}

	
	/**
	 *  @implementation
	 */	
	public OidToMonakoMapping getMappingFromOid(String oid, Object subject) {
		// A null OID gives no mapping; any other OID is resolved by createMapping, which may also
		// return null.
		if (oid == null) {
			return null;
		}
		OidToMonakoMapping mapping = createMapping(oid, subject);
		if (log.isDebugEnabled()) {
			log.debug("getMappingFromOid - " + oid + " --> " + mapping);
		}
		return mapping;
	}
	
	/**
	 *  @implementation
	 */	
	public OidToMonakoMapping getMappingFromUri(String uri, Object subject) {
		String uuid = null;
		try {
			// The URI is mapped back to its older form, parsed into a tree node, and resolved to a
			// bean UUID. Any exception, including a null uri, is logged and leaves uuid null.
			if (uri.startsWith(URI_PREFIX)) {
				String oldUri = KxVirtualAlarmURIMapping.getInstance().getReverseMapping(new URI(uri));
				uuid = uriEncoder.getBeanUUID(
					URITreeNode.create(oldUri).toURI()
				);
			}
		} catch (Exception x) {
			log.warn("getMappingFromUri - invalid uri: " + uri, x);
		}
		if (uuid == null) {
			return null;
		}
		
		// Uri used only for traps
		
		int index = VirtualAlarmBeanCache.getInstance().getBeanIndex(uuid);
		// Turns the cache's 0-based index into a 1-based SNMP row: index 0 gives row 1, and a
		// negative index gives row 0 or less.
		int row = index + 1;
		
		if (row < 1) {
			// non-existent alarm
			return null;
		}
		
		return createTrapMapping(uri, subject, row);	
	}


    // ********* Impl ********** //
    
	private OidToMonakoMapping createMapping(String oid, Object subject) {
		MappingInfo info = null;
		int col = 0;
		try {
			// If the column can't be read, col stays 0, which fails the range check below, so null
			// is returned.
			col = HandlerUtils.getTableColumn(oid);
		} catch (RuntimeException x) {
			log.warn("createMapping - can't get column from " + oid, x);
		}
		// Only columns 1 to 5 map; for example column 3 picks INFOS[2], the status info.
		if ((col >= 1) && (col <= COLUMN_COUNT)) {
			info = INFOS[col - 1];
		}
		if (info == null) {
			return null;
		}
		// The URI is built from the column's name, so every row of a column shares one entry URI,
		// while the OID still carries the row.
		return new VirtualAlarmCustomMapping(oid, buildEntryUri(info.name), info.type, info.handler, null, null, subject);
	}

	private VirtualAlarmTrapMapping createTrapMapping(String uri, Object subject, int row) {
		
		Notification notif = null;
		MappingInfo info = STATUS_INFO;	// the one and only trap - "statusKxVirtualAlarmStatus"
		
		NotifInfo notifInfo = info.notifInfo;
		if (notifInfo != null) {
			notif = new Notification(notifInfo.oid, notifInfo.name);
			addNotificationObjects(notif, notifInfo, row);
		}
		
		// For row 2 this is ENTRY_OID + ".3.2", the status cell; the trap handler later reads the
		// row from this OID.
		String oid = info.getFullOid(row);
		
		return new VirtualAlarmTrapMapping(oid, uri, null, TRAP_HANDLER, null, notif, subject);
	}

	private void addNotificationObjects(Notification notif, NotifInfo notifInfo, int row) {
		// Objects are added in a fixed order: the two scalar trap objects first, then one per
		// configured column.
		for (int i = 0; i < NOTIF_TRAP_OBJECTS.length; i++) {
			notif.addNotificationObject(NOTIF_TRAP_OBJECTS[i]);
		}
		MappingInfo[] objInfos = notifInfo.getObjMappingInfos();
		for (int i = 0; i < objInfos.length; i++) {
			String oid = objInfos[i].getColumnOid();
			String name = objInfos[i].name;
			// For the status trap at row 2 this adds ENTRY_OID + ".2.2", ".3.2" and ".5.2", named
			// after the friendly-name, status and causes columns.
			notif.addNotificationObject(new NotificationObject(oid + "." + row, name));
		}
	}
	
	/**
	 * Describes one table column: its SNMP object name, MIB type, handler name and an optional
	 * trap definition.
	 */
	private static class MappingInfo {
		final int column;
		final String name;
		final String type;
		final String handler;
		final  NotifInfo notifInfo;
		MappingInfo(int column, String name, String type, String handler, NotifInfo notifInfo) {
			this.column = column;
			this.name = name;
			this.type = type;
			this.handler = handler;
			this.notifInfo = notifInfo;
		}
		public String getColumnOid() {
			// For column 3 this gives ENTRY_OID + ".3".
			return ENTRY_OID_PREFIX + column;
		}
		public String getFullOid(int row) {
			return getColumnOid() + "." + row;
		}
		@Override
		public String toString() {
			ToStringBuilder builder = new ToStringBuilder(this);
			builder.append("column", column)
				.append("name", name)
				.append("type", type)
				.append("handler", handler)
				.append("notifInfo", notifInfo);
			return builder.toString();
		}
	}
	
	/**
	 * Describes a trap: its OID, its name and the column numbers whose row cells become its
	 * varbinds.
	 */
	private static class NotifInfo {
		final String oid;
		final String name;
		final int[] objColumns;
		NotifInfo(String oid, String name, int[] objColumns) {
			this.oid = oid;
			this.name = name;
			this.objColumns = objColumns;
		}
		public MappingInfo[] getObjMappingInfos() {
			// Returns null when no columns are set; otherwise each entry must be 1 to 5, or the
			// INFOS lookup goes out of bounds.
			if (objColumns == null) {
				return null;
			}
			MappingInfo[] objInfos = new MappingInfo[objColumns.length];
			for (int i = 0; i < objColumns.length; i++) {
				int col = objColumns[i];
				objInfos[i] = INFOS[col - 1];
			}
			return objInfos;
		}
		@Override
		public String toString() {
			ToStringBuilder builder = new ToStringBuilder(this);
			builder.append("oid", oid)
				.append("name", name)
				.append("objColumns", objColumns);
			return builder.toString();
		}
	}
	
	/**
	 * Holds the caller's subject next to the base mapping data so the handlers can reach it
	 * through getSubject.
	 */
	private class VirtualAlarmCustomMapping extends OidToMonakoMapping implements CustomMapping {
		private final Object subject;
		public VirtualAlarmCustomMapping(String oid, String uri, String mibType, String handler, String arg1, Notification notif, Object subject) {
			super(oid, uri, mibType, handler, arg1, notif);
			this.subject = subject;
		}
		public Object getSubject() {
			return subject;
		}
	}
	
	/**
	 * Trap mapping whose own OID is the status cell of one row; getMapping uses that row to
	 * resolve each varbind OID.
	 */
	private class VirtualAlarmTrapMapping extends VirtualAlarmCustomMapping implements MultiOidMapping {
		
		public VirtualAlarmTrapMapping(String oid, String uri, String mibType, String handler, String arg1, Notification notif, Object subject) {
			super(oid, uri, mibType, handler, arg1, notif, subject);
		}
		/**
		 *  @implementation
		 * 	called by trap handler, to get actual data 
		 */
		public OidToMonakoMapping getMapping(SnmpOID oid) {
			
			MappingInfo info = null;
			String oidString = oid.toString();
			
			// The two scalar trap OIDs are redirected to the friendly-name and status cells of
			// this trap's row. If getTableRow yields 2 for this mapping's OID, TRAP_SEVERITY_OID
			// becomes ENTRY_OID + ".3.2".
			if (TRAP_FRIENDLY_NAME_OID.equals(oidString)) {
				info = FRIENDLY_NAME_INFO;
				
			} else if (TRAP_SEVERITY_OID.equals(oidString)) {
				info = STATUS_INFO;	// the one and only trap	
			}
			if (info != null) {
				int row = HandlerUtils.getTableRow(super.getOid());
				oidString = info.getFullOid(row);
			}

			// Any other OID, such as a column cell already carrying its row, goes to createMapping
			// as given.
			return createMapping(oidString, getSubject());
		}
	}
	
	
}
