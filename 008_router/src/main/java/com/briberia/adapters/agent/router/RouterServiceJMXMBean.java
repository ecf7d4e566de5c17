package com.briberia.adapters.agent.router;

import com.briberia.commons.management.Pokable;
import com.briberia.icontrol.routers.common.DestGroup;
import com.briberia.icontrol.routers.common.MonitoringOutput;
import com.briberia.icontrol.routers.common.RouterView;
import com.briberia.icontrol.routers.common.Salvo;
import com.briberia.icontrol.routers.common.SrcGroup;
import com.briberia.icontrol.routers.common.listeners.LogicalRouterListener;
import com.briberia.icontrol.routers.common.proxy.ProxyData;
import com.briberia.icontrol.routers.common.service.RouterService;
import com.briberia.icontrol.routers.exceptions.DisabledLevelException;
import com.briberia.icontrol.routers.exceptions.ExclusionException;
import com.briberia.icontrol.routers.exceptions.LockException;
import com.briberia.icontrol.routers.exceptions.UnassignedDestException;
import com.briberia.icontrol.routers.exceptions.UnassignedSourceException;

import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Collection;

import javax.management.NotificationEmitter;

/**
 * Registered directly as a standard MBean, the implementing class must be named RouterServiceJMX,
 * and methods inherited from the extended interfaces join the management interface. A no-argument
 * get method, a boolean is method, or a void set method with one argument becomes an attribute;
 * every other method, including multi-argument setters, is an operation. A second one-argument
 * overload of an existing set method makes the interface non-compliant.
 */
public interface RouterServiceJMXMBean  extends RouterService, LogicalRouterListener, Pokable, NotificationEmitter
{
	/**
	 * Exposed as the attribute BaseURI. Unlike the routing calls, this and the plain configuration
	 * setters declare no RemoteException.
	 */
	String getBaseURI();
	
	/**
	 * @return the proxy data,as currently configured.
	 */
	 ProxyData getProxyData();
	 
	 
	 
	/**
	 * One-argument setters like this and setRouterName become writable attributes, so JMX clients
	 * change them through setAttribute rather than invoke.
	 */
	void setRouterId(int routerId);
	
	void setRouterName(String routerName);
	
	
	/**
	 * Set the source labels for a level.
	 * @param levelId level id (0, 1, 2...)
	 * @param labels array of strings, propertly populated
	 */
	void setSourceLabels(int levelId, String[] labels);
	
	/**
	 * Set the Nth source label for a level.
	 * @param levelId level id (0, 1, 2...)
	 * @param sourceId position of the source
	 * @param label string, the label to assign
	 */
	void setSourceLabel(int levelId, int sourceId, String label);

	
	/**
	 * Set the destination labels for a level.
	 * @param levelId level id (0, 1, 2...)
	 * @param labels array of strings, propertly populated
	 */
	void setDestLabels(int levelId, String[] labels);
	
	
	/**
	 * Set the Nth destination label for a level.
	 * @param levelId level id (0, 1, 2...)
	 * @param destId position of the destination
	 * @param label string, the label to assign
	 */
	void setDestLabel(int levelId, int destId, String label);
	
	
	/**
	 * Taking the level id as an extra argument makes this and setLevelEnabled operations rather
	 * than attributes.
	 */
	void setLevelLabel(int levelId, String label);
	
	void setLevelEnabled(int levelId, boolean enabled);
	

	/**
	 * The salvo is named by a string here, whereas addSalvo registers a Salvo object under a
	 * group.
	 */
	void takeSalvo(String user, String salvo, boolean undo, Calendar timetag)
		throws RemoteException;
	
	/**
	  * Attempt to tie the given src to the given dest on the
	  * given level (this routing can be taken or released).
	  */
	public void setCrosspoints(int level, int dest, int[] src)
		throws RemoteException;
	
	 /**
	  * Attempt to make the given connections (series of src lines to their
	  * specified destinations) on the given level (this routing can be taken
	  * or released).
	  */
	public void setCrosspoints(int level, int[] dest, int[] src) 
		throws RemoteException;
	
	/**
	  * Attempt to make the given connections (series of src lines to their
	  * specified destinations) (this routing can be taken or released).
	  *
	  * @param crosspoints a collection of Crosspoint objects.
	  *
	  */
	public void setCrosspoints(Collection crosspoints) 
		throws RemoteException;
	
	
	/**
	  * Attempt to tie the given src to the given dest on the given level.
	  * This method Identifies itself with a username and timetag.
	  *
	  * @param level the level id.
	  * @param dest the destination id.
	  * @param src an array of the source ids.
	  * @param user the name of the user making the connection.
	  * @param timetag the time of the connection.
	  */
	public void setCrosspoints(int level, int dest, int[] src,
	                                    String user, Calendar timetag)
	  throws RemoteException;
	
	 /**
	  * Attempt to make the given connections on the given level.
	  * This method Identifies itself with a username and timetag.
	  *
	  * @param level The level id.
	  * @param dest An array of destination ids to correspond with the src.
	  * @param src An array of the source ids to connect to the destinations.
	  * @param user The name of the user making the connections.
	  * @param timetag The time of the connections.
	  */
	public void setCrosspoints(int level, int[] dest, int[] src,
	                                    String user, Calendar timetag)
	  throws RemoteException;

	/**
	  * Attempt to make the given list of crosspoints.
	  * This method Identifies itself with a username and timetag.
	  *
	  * @param crosspoints a collection of crosspoints.
	  * @param user the name of the user making the connections.
	  * @param timetag the time of the connections.
	  */
	public void setCrosspoints(Collection crosspoints, String user, Calendar timetag)
	  throws RemoteException;
	
	 /**
	  * Attempt Identified a lock-list of crosspoints defined by an array of
	  * levels and destinations. If the levels and destinations arrays are
	  * not the same length, then a RemoteException will be thrown.
	  *
	  * @param levels an array of the levels, possible duplicates allowed.
	  * @param dests an array of the destinations, possible duplicates allowed.
	  * @param user the name of the user who is locking.
	  * @param timetag the time of the lock.
	  */
	void lockCrosspoints(int[] levels, int[] dests, 
	                                            String user, Calendar timetag)
	  throws RemoteException;
	
	/**
	  * Attempt to Identified lock the given dests on the given level.
	  *
	  * @param level the level of the crosspoints.
	  * @param dests an array of the destinations, possible duplicates allowed.
	  * @param user the name of the user who is locking.
	  * @param timetag the time of the lock.
	  */
	void lockCrosspoints(int level, int[] dests, 
	                                            String user, Calendar timetag)
	  throws RemoteException;
	
	 /**
	  * Release a lock-list of crosspoints defined by an array of levels and
	  * destinations. If the levels and destinations arrays are
	  * not the same length, then a RemoteException will be thrown.
	  *
	  * @param levels an array of the levels, possible duplicates allowed.
	  * @param dests an array of the destinations, possible duplicates allowed.
	  */
	void unlockCrosspoints(int[] levels, int[] dests)
	  throws RemoteException;
	
	/**
	 * Single-level counterpart of lockCrosspoints(int, int[], String, Calendar); releasing takes
	 * no user or timetag.
	 */
	void unlockCrosspoints(int level, int[] dests)
	  throws RemoteException;
	
	/**
	  * This method sets the given destination to be excluded from the
	  * given sources until removeExclusion is called. All calls to set
	  * these crosspoints will fail. This method Identifies itself with
	  * a user name, which will be passed to any other clients who try and
	  * perform a setCrossPoints or setTranslatedConnection on this
	  * destination.
	  *
	  * @param level the level of the crosspoints.
	  * @param dest the dest of the crosspoints.
	  * @param sources to exlude this dest from, emptry array if all.
	  * @param user the name of the user who is excluding.
	  */
	void setExclusion(int level, int dest, int[] sources, 
	                                            String user)
	  throws RemoteException;
	
	 /**
	  * This method removes the exclusion from given destination. All calls
	  * to set these crosspoints will now succeed, assuming they pass any
	  * other checks that may be configured in the service.
	  *
	  * @param level the level of the crosspoints.
	  * @param dest the dest of the crosspoints.
	  */
	void removeExclusion(int level, int dest)
	  throws RemoteException;
	
	
	
	void addDestGroup(String name, DestGroup group)
		throws RemoteException;
	
	/**
	 * Removal identifies the group by a String, while addDestGroup takes the DestGroup object
	 * itself.
	 */
	void removeDestGroup(String name, String group)
		throws RemoteException;	
	
	void addSrcGroup(String name, SrcGroup group)
		throws RemoteException;
	
	/**
	 * As with dest groups, removal passes a String where addSrcGroup takes the SrcGroup object.
	 */
	void removeSrcGroup(String name, String group)
		throws RemoteException;	
	

	/**
	 * Add a salvo to the given group.
	 */
	void addSalvo(String group, Salvo salvo)
	  throws RemoteException;
	
	/**
	 * Argument order differs from addSalvo: here the group is second and the first is named user.
	 */
	void removeSalvo(String user, String group)
	  throws RemoteException;
	

	void addMonitor(MonitoringOutput mon)
	  throws RemoteException;
	
	void removeMonitor(MonitoringOutput mon)
	  throws RemoteException;
	
	void setMonitorCurrentDest(MonitoringOutput  mon, int level, int dest)
	  throws RemoteException;

	void setMonitorSource(MonitoringOutput  mon, int level, int source)
	  throws RemoteException;
	
	/**
	 * Returning an int makes this an operation under JMX rules even though it is named like a
	 * setter.
	 */
	int setMonitorState(MonitoringOutput  mon, int level, boolean enabled)
	  throws RemoteException;
	
	void addRouterView(RouterView mon)
	  throws RemoteException;
	
	void removeRouterView(RouterView mon)
	  throws RemoteException;
	
	 /**
	  * Enable/Disable automatic label updates. When autoupdate is enabled,
	  * the service will ensure that the source & destination labels stored
	  * in the context always stay in step with what the MCPU router thinks
	  * they should be.
	  *
	  * @param auto a flag automatically updating labels.
	  */
	void setAutoUpdateLabels(boolean auto)
	  throws RemoteException;
	
	/**
	  * Returns true if labels are automatically being updated.
	  *
	  * @return the auto update labels flag.
	  */
	boolean isAutoUpdateLabels()
	  throws RemoteException;

	/**
	  * retrieve the last free source id recorded.
	  * used to facilitate clients using free pooling
	  * features.
	  */
	public int getFreeSourceId(int level, int dest);
	
	/**
	  * allow clients to set the free source id.
	  * used to facilitate clients using free pooling
	  * features.
	  */
	public void setFreeSourceId(int level, int dest,int id);

	
	/**
	 * Connects the next free source on the given level to the given
	 * destination.
	 */
public void connectFreeSource(int level, int dest)
	   throws DisabledLevelException,
	          ExclusionException,
			  LockException,
			  UnassignedDestException,
			  UnassignedSourceException;
	
	/**
	 *  returns the aliases for the given source id on
	 * the given level. If the level id is invalid, null
	 * is returned.
	 **/
	String[] getSrcAliases(int level, int src) 
		throws RemoteException;

	/**
	 *  returns the aliases for the given destination id on
	 * the given level. If the level id is invalid, null
	 * is returned.
	 **/
	String[] getDestAliases(int level, int dest) 
		throws RemoteException;

	
	
	/**
	 * These setters take a two-dimensional array while getSrcAliases and getDestAliases return a
	 * one-dimensional one, so a value read cannot be passed straight back.
	 */
	void setSrcAliases(int level, int src,String[][] aliases) throws RemoteException;
	void setDestAliases(int level, int dest,String[][] aliases) throws RemoteException;

}
