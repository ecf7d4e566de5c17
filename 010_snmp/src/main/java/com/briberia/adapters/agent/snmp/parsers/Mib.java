/*
 * Holds what the MIB parser collects: lists of scalars and tables, plus notifications keyed by
 * name.
 */
package com.briberia.adapters.agent.snmp.parsers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Mib {
	
	List<Scalar> scalars = new ArrayList<Scalar>();
	List<Table> tables = new ArrayList<Table>();
	/**
	 * Keyed by notification name, so a later notification with the same name replaces the earlier
	 * one.
	 */
	Map<String, Notification> notificationsMap = new HashMap<String, Notification>();
		
	public Mib() {}
		/**
		 * Returns a new list on each call, in the hash map's order, which is not the order the
		 * notifications were added.
		 */
		public List getNotifications() {
			return new ArrayList<Notification>(notificationsMap.values());
		}

	/**
	 * Returns the live list, so changes made by callers show up in this Mib.
	 */
	public List getTables() {
		return tables;
	}


	
	public void setTables(List<Table> tables) {
		this.tables = tables;
	}

	public List getScalars() {
		return scalars;
	}
	
	public void setScalars(List<Scalar> scalars) {
		this.scalars = scalars;
	}
	
	public void addScalar(Scalar scalar) {
		scalars.add(scalar);
	}
	
	public void addTable(Table table) {
		tables.add(table);
	}
	
	public void addNotification(Notification notification) {
		notificationsMap.put(notification.getName(), notification);
	}
	
	public Notification getNotification(String name) {
		return notificationsMap.get(name);
	}
}
