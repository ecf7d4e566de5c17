package com.briberia.adapters.agent.snmp.core;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpNull;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.briberia.adapters.agent.snmp.oidmapper.MultiOidMapping;
import com.briberia.adapters.agent.snmp.oidmapper.OidMapperManager;
import com.briberia.adapters.agent.snmp.oidmapper.OidMapperRegistry;
import com.briberia.adapters.agent.snmp.oidmapper.OidToMonakoMapping;
import com.briberia.adapters.agent.snmp.parsers.Notification;
import com.briberia.adapters.agent.snmp.parsers.NotificationObject;
import com.briberia.adapters.generic.UriResolver;
import com.briberia.adapters.gsm.client.AlarmServiceInterface;
import com.briberia.adapters.gsm.client.ServiceException;
import com.briberia.adapters.gsm.client.spi.AlarmServiceInterfaceFactory;
import com.briberia.common.util.ThreadPool;
import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmConsumer;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.DAOManagerException;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQException;
import com.briberia.monako.daq.spi.DAQFactoryException;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.BulkDataListener;
import com.briberia.monako.data.Card;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.DataListener;
import com.briberia.monako.data.LowPriorityDataListener;
import com.briberia.monako.data.Slot;
import com.briberia.monako.data.Status;
import com.briberia.monako.data.StatusState;
import com.briberia.monako.data.Video;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.BeanURIEncoder;
import com.briberia.monako.data.bean.BeanURIEncoderException;
import com.briberia.monako.data.bean.BeanURIEncoderManager;
import com.briberia.monako.data.bean.alarm.VirtualAlarmBean;
import com.briberia.monako.data.bean.snmp.SnmpTrapEnabledBean;
import com.briberia.monako.data.exception.DataException;
import com.briberia.monako.dsi.spi.DSIManager;
import com.briberia.monako.dsi.spi.DataServiceException;
import com.briberia.monako.dsi.spi.DataServiceInterface;
import com.briberia.monako.map.bundle.UriBundleUtil;
import com.briberia.store.hibernatedb.event.DatabaseEvent;
import com.briberia.store.hibernatedb.event.DatabaseEventTypeEnum;

import java.net.URI;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

final class TrapDispatcher
	implements DataListener, AlarmConsumer, BulkDataListener, LowPriorityDataListener
{

	private static final Logger log = Logger.getLogger(TrapDispatcher.class);

	private static final String STATIC_URI_PREFIX = "miranda.monako.daq://local";
	private static final String COLD_START_NAME = "coldStart";
	private static final String WARM_START_NAME = "warmStart";
	private static final String COLD_START_OID = ".1.3.6.1.6.3.1.1.5.1";
	private static final String WARM_START_OID = ".1.3.6.1.6.3.1.1.5.2";

	private final AgentDetails agentDetails;
	private final OidMapperRegistry oidRegistry = OidMapperManager.getInstance();
	private final TrapConsumer consumer;
	private final HashMap<Data, StatusState> dataStateCache = new HashMap<Data, StatusState>();
	private final HashSet<String> reloadedUris = new HashSet<String>();	// URIs reloaded - initially filled with bound slots
	private final ConcurrentHashMap<URINode, URINode> boundUris = new ConcurrentHashMap<URINode, URINode>();	// trap-enabled URI -> URI bound for it
	
	private boolean bindingDone = false;
	private long reloadFilterDelay = 0; // delay in ms after reload
	private long reloadFilterStart = 0; // ms UTC
	private boolean trapsDisabled;
	private boolean redundantFilterDisabled;
	private boolean postBindFilterDisabled;
	private long lastTimeTick = 0L;
	private final Object lastTimeTickMutex = new Object();

	private DataServiceInterface dsi;
	private AlarmServiceInterface asi;
	private BeanDAO<SnmpTrapEnabledBean> trapEnabledDAO;
	private BeanDAO<VirtualAlarmBean> virtualAlarmDAO;
	private final TrapEnabledDAOListener trapEnabledDAOListener;
	private final VirtualAlarmDAOListener virtualAlarmDAOListener;
	private final SnmpConfigurationManager configManager;
	private final ArrayList<URINode> slotUris = new ArrayList<URINode>();
	private final BeanURIEncoder encoder = BeanURIEncoderManager.getURIEncoder();
	private final String liveUriPrefix;
	private final UriResolver uriResolver;
	private DAQBridge daq;


	/**
	 * Constructor
	 * @param consumer the {@link TrapConsumer} backend that will process the generated trap events.
	 * @param details the agent details
	 */
	TrapDispatcher(final TrapConsumer consumer, final AgentDetails details)
	{
		this.consumer = consumer;
		this.agentDetails = details;
		
		trapEnabledDAOListener = new TrapEnabledDAOListener();
		virtualAlarmDAOListener = new VirtualAlarmDAOListener();
		
		configManager = SnmpConfigurationManager.getInstance();
		String prefix = null;
		try
		{
			prefix = DAQManager.getDAQFactory().getDAQBridge().getSystemURI().toString();
		}
		catch(Exception x)
		{
			log.error("<init> - failed to get system URI", x);
		}
		// If the system URI could not be read, the prefix is derived from null.
		liveUriPrefix = StringUtils.trimToEmpty(prefix);
		final String p = System.getProperty("miranda.agent.snmp.traps.reloadFilterDelay", "0");
		try
		{
			// On an unparsable value the delay stays 0.
			reloadFilterDelay = Long.parseLong(p);
			log.info("<init> - filtering delay on reloads : "+reloadFilterDelay);
		}
		catch(Exception x)
		{
			log.warn("<init> - invalid filtering delay on reloads : " + p);
		}
		uriResolver = new UriResolver(new String[] {"miranda.monako.daq"});
	}

	/**
	 * Initializes the Trap dispatcher
	 * @throws DAOException if the DAO is unavailable
	 * @throws DAOManagerException 
	 * @throws ServiceException 
	 * @throws DataServiceException 
	 */
	synchronized void init()
		throws DAOException, DAOManagerException, ServiceException, DataServiceException
	{
		dsi = DSIManager.getDSIFactory().getDataService();
		asi = AlarmServiceInterfaceFactory.getService();
		try
		{
			daq = DAQManager.getDAQFactory().getDAQBridge();
		}
		catch(DAQFactoryException e)
		{
			throw new DataServiceException("Cannot get DAQ instance", e);
		}
		initDaoSettings();
	}

	/**
	 * Stops the Trap dispatcher and cancels all bindings to the DAO.
	 */
	synchronized void destroy()
	{
		agentDetails.setTrapReady(false);
		clearDataBindings();
		clearAlarmBindings();
		// Slot listeners are unbound without touching the configuration, which has already been
		// cleared above.
		disableSlotTraps();
		this.trapEnabledDAO.unbindDAOListener(trapEnabledDAOListener);
		this.virtualAlarmDAO.unbindDAOListener(virtualAlarmDAOListener);
		dsi = null;
		asi = null;
	}
	
	public boolean isTrapsDisabled()
	{
		return trapsDisabled;
	}

	public void setTrapsDisabled(final boolean trapsDisabled)
	{
		log.warn("setTrapsDisabled - " + trapsDisabled);
		this.trapsDisabled = trapsDisabled;
	}
			
	public boolean isRedundantFilterDisabled()
	{
		return redundantFilterDisabled;
	}

	public void setRedundantFilterDisabled(boolean redundantFilterDisabled)
	{
		this.redundantFilterDisabled = redundantFilterDisabled;
	}
	
	public boolean isPostBindFilterDisabled()
	{
		return postBindFilterDisabled;
	}

	public void setPostBindFilterDisabled(boolean postBindFilterDisabled)
	{
		this.postBindFilterDisabled = postBindFilterDisabled;
	}
	
	/**
	 * Retrieves the DAO and initializes data bindings 
	 * @throws DAOException if the DAO is unavailable
	 * @throws DAOManagerException
	 */
	private synchronized void initDaoSettings()
		throws DAOException, DAOManagerException
	{
		virtualAlarmDAO = (BeanDAO<VirtualAlarmBean>) DAOManager.getFactory().getBeanDAO(BeanClassEnum.VIRTUAL_ALARM);
		virtualAlarmDAO.bindDAOListener(virtualAlarmDAOListener);
		reloadVirtualAlarmSettings();

		synchronized(reloadedUris)
		{
			trapEnabledDAO = (BeanDAO<SnmpTrapEnabledBean>) DAOManager.getFactory().getBeanDAO(BeanClassEnum.SNMP_TRAPENABLED);
			trapEnabledDAO.bindDAOListener(trapEnabledDAOListener);
			reloadTrapEnabledSettings();
			enableSlotTraps();
			// Slot URIs are added after reloadTrapEnabledSettings has cleared the set, so they
			// stay in the post-bind set until postReload clears it.
			for(URINode uri : slotUris) reloadedUris.add(uri.toString());
			try
			{
				daq.bindDiagnosticsListener(this);
			}
			catch(DAQException e)
			{
				log.error("cannot bind diagnostics", e);
			}
		}
	}

	/**
	 * Builds the TimeTick value that will be included in generated traps.
	 * A backward jump is never possible.
	 * @return time since agent start in hundredths of a second
	 */
	private long getUpTime()
	{
		synchronized(lastTimeTickMutex)
		{
			// Hundredths of a second since agent start, forced to grow by at least one per call.
			// With start 1000 ms and now 3550 ms this gives 255; if 255 was already returned, 256
			// is returned instead.
			long upTime = (System.currentTimeMillis() - agentDetails.getStartTime()) / 10L;
			if(upTime <= lastTimeTick) upTime = lastTimeTick+1;
			lastTimeTick = upTime;
			return upTime;
		}
	}
	
	/**
	 * Sends a coldStart or warmStart trap upon initialization
	 */
	private void sendStartupTrap()
	{
		// The first startup trap after init is coldStart with time 0. Later reloads send warmStart
		// with the current uptime, and destroy resets the flag so that the next init is cold
		// again.
		final boolean warm = agentDetails.isTrapReady();	// true if a startup trap was already sent
		if(log.isDebugEnabled()) log.debug("sendStartupTrap - sending startup trap - warm="+warm);
		if(!warm) agentDetails.setTrapReady(true);

		final String oid = warm ? WARM_START_OID : COLD_START_OID;
		final String name = warm ? WARM_START_NAME : COLD_START_NAME;
		final long time = warm ? getUpTime() : 0L;
		try
		{
			consumer.sendTrap(oid, name, time, true, null);
		}
		catch(SnmpException x)
		{
			log.error("sendStartupTrap - failed to send " + name, x);
		}
	}

	/**
	 * Enables the sending of traps for slots
	 */
	private void enableSlotTraps()
	{
		// Slots are numbered from 1 to maxSlot inclusive. An exception stops the loop, leaving the
		// slots bound before it in slotUris.
		int maxSlot = UriBundleUtil.getInstance().getCount(UriBundleUtil.UriType.SLOT);
		try
		{
			for(int slot = 1; slot <= maxSlot; ++slot)
			{
				String uriString = UriBundleUtil.getInstance().getUri(UriBundleUtil.UriType.SLOT, slot);
				URINode uri = buildUri(uriString);
				doBindDataListener(uri, true);
				slotUris.add(uri);
			}
		}
		catch(Exception e)
		{
			log.error("cannot get schemeAndHost");
		}
	}

	/**
	 * Disables the sending of traps for slots
	 */
	private void disableSlotTraps()
	{
		for(URINode uri : slotUris)
		{
			doUnbindDataListener(uri, false);
		}
	}
	
	/**
	 * Returns the list of the currently bound slot URINodes.
	 * @return copy of the list
	 */
	List<URINode> getSlotUris()
	{
		synchronized(slotUris)
		{
			return new ArrayList<URINode>(slotUris);
		}
	}

	/**
	 * Returns the URI that were re-bound when reloading.
	 * @return copy of the list
	 */
	List<String> getPostBindTrapUris()
	{
		synchronized(reloadedUris)
		{
			return new ArrayList<String>(reloadedUris);
		}
	}
	
	/**
	 * Gets the TrapEnabled settings from the DAO and binds the data listener accordingly.
	 * The methods removes all previous bindings
	 * @throws DAOException if the DAO is unavailable
	 * @throws DAOManagerException 
	 */
	void reloadTrapEnabledSettings()
		throws DAOException, DAOManagerException
	{
		if(log.isInfoEnabled()) log.info("reloadTrapEnabledSettings - ");
		synchronized(configManager)
		{
			try
			{
				bindingDone = false;
				clearDataBindings();
				synchronized(reloadedUris)
				{
					// The reload start time and the set of re-bound URIs are updated under the
					// same lock, so readers of getPostBindTrapUris never see a partly filled set.
					reloadFilterStart = System.currentTimeMillis();
					reloadedUris.clear();
					final List<SnmpTrapEnabledBean> allBeans = trapEnabledDAO.getAllBeans();
					for(SnmpTrapEnabledBean bean : allBeans)
					{
						if(bean.isEnabled())
						{
							URINode uri = doBindDataListener(bean.getUri());
							if(uri!=null)
								reloadedUris.add(uri.toString());
						}
					}
				}
			}
			finally
			{
				// Started in finally so that the post-reload thread runs even when the DAO throws;
				// it is the only place that sets bindingDone back to true, so skipping it would
				// silence data traps for good.
				ThreadPool.start(new Runnable()
				{
					public void run()
					{
						postReload();
						bindingDone = true;
					}
				}, "SNMP post-reload");
			}
		}
	}

	/**
	 * Wait for a configurable time then: remove relevant URIs from filter and send agentStartup trap.
	 * Meant to give reloaded data chance to stabilize.
	 */
	private void postReload()
	{
		// Default 5000 ms. An unparsable property keeps this default, and an interrupt ends the
		// wait early but still clears the set and sends the startup trap.
		long delay = 5000L;
		final String p = System.getProperty("miranda.agent.snmp.traps.postReloadDelay", String.valueOf(delay));
		try
		{
			delay = Long.parseLong(p);
			log.info("postReload - delay: "+delay);
		}
		catch(Exception x)
		{
			log.warn("postReload - invalid delay: " + p);
		}
		try
		{
			Thread.sleep(delay);
		}
		catch(InterruptedException x)
		{
			log.warn("postReload - delay interrupted", x);
		}
		synchronized(reloadedUris)
		{
			reloadedUris.clear();
		}
		sendStartupTrap();
	}
	
	/**
	 * Gets the VirtualAlarm settings from the DAO and binds the alarm listener accordingly.
	 * The methods removes all previous bindings
	 * @throws DAOException if the DAO is unavailable
	 * @throws DAOManagerException 
	 */
	void reloadVirtualAlarmSettings()
		throws DAOException, DAOManagerException
	{
		synchronized(configManager)
		{
			clearAlarmBindings();
			final List allBeans = virtualAlarmDAO.getAllBeans();
			Object obj;
			VirtualAlarmBean bean;
			for(Object element : allBeans)
			{
				obj = element;
				if(obj instanceof VirtualAlarmBean)
				{
					bean = (VirtualAlarmBean) obj;
					try
					{
						final URI uri = encoder.getBeanURI(BeanClassEnum.VIRTUAL_ALARM, bean.getUUID());
						doBindAlarmListener(URITreeNode.create(uri));
					}
					catch(BeanURIEncoderException x)
					{
						log.warn("reloadVirtualAlarmSettings - " + bean.getUUID() + " - " + x);
					}
				}
			}
		}
	}

	/**
	 * Unbinds the trapenable data listeners and clears the internal cache
	 */
	private void clearDataBindings()
	{
		synchronized(configManager)
		{
			for(URINode uri : new ArrayList<URINode>(boundUris.keySet()))
			{
				doUnbindDataListener(uri);
			}
			configManager.clearTrapEnabledBindings();
		}
		synchronized(dataStateCache)
		{
			// Dropping the cache means the next status update for each data is never treated as
			// redundant.
			dataStateCache.clear(); // To be clean and free memory
		}
	}

	/**
	 * Unbinds the virtualalarm listeners
	 */
	private void clearAlarmBindings()
	{
		synchronized(configManager)
		{
			final Set<URINode> list = configManager.getVirtualAlarmBindings();
			for(URINode uri : list)
			{
				doUnbindAlarmListener(uri);
			}
			configManager.clearVirtualAlarmBindings();
		}
	}

	/**
	 * Binds a data listener onto the specified data
	 * @param uri the uri of the data to bind
	 * @return the actual URI or null if the bind fails
	 */
	private URINode doBindDataListener(URINode uri)
	{
		return doBindDataListener(uri, false);
	}

	/**
	 * Binds a data listener onto the specified data
	 * @param uri the uri of the data to bind
	 * @param slotTrapEnabling sets the behavior; if true the {@link SnmpConfigurationManager}
	 * will not be updated.
	 * @return the actual URI or null if the bind fails
	 */
	private URINode doBindDataListener(URINode uri, boolean slotTrapEnabling)
	{
		if(uri == null) return null;
		final URINode requested = uri;
		try
		{
			// The mapped URI depends on the data present now, so a trap-enabled URI keeps the URI
			// bound for it, which its unbind uses. A null result from mapping skips the bind
			// without recording anything.
			uri = getMappableURI(uri);
			if(uri != null)
			{
				daq.bindListener(this, uri);
				// Slot bindings are kept out of the configuration manager, so clearDataBindings on
				// reload never unbinds them.
				if(!slotTrapEnabling)
				{
					configManager.addTrapEnabledBinding(uri);
					boundUris.put(requested, uri);
				}
			}
		}
		catch(Exception x)
		{
			log.error("doBindDataListener - failed to bind " + uri, x);
			uri = null;
		}
		return uri;
	}

	/**
	 * Unbinds a data listener from the specified data
	 * @param uri the uri of the data to unbind
	 * @return true if done
	 */
	private boolean doUnbindDataListener(URINode uri)
	{
		// Passing true also removes the URI from the trap-enabled configuration. disableSlotTraps
		// passes false because slot bindings are never recorded there.
		return doUnbindDataListener(uri, true) != null;
	}

	/**
	 * Unbinds a data listener from the specified data
	 * @param uri the uri of the data to unbind
	 * @param trapEnabling if true, the dynamic configuration is also updated
	 * @return the actual URI or null if the unbind fails
	 */
	private URINode doUnbindDataListener(URINode uri, boolean trapEnabling)
	{
		if(uri == null) return null;
		try
		{
			final URINode bound = boundUris.remove(uri);
			uri = bound != null ? bound : getMappableURI(uri);
			if(uri != null) 
			{
				dsi.unBindListener(uri, this);
				if(trapEnabling && !boundUris.containsValue(uri)) 
					configManager.removeTrapEnabledBinding(uri);
			}
		}
		catch(Exception x)
		{
			log.error("doUnbindDataListener - failed to unbind " + uri, x);
			uri = null;
		}
		return uri;
	}

	private boolean doBindAlarmListener(URINode uri)
	{
		if(uri == null) return false;
		boolean result = true;
		try
		{
			asi.activateAlarm(this, uri.toString());
			configManager.addVirtualAlarmBinding(uri);
		}
		catch(Exception x)
		{
			result = false;
			log.error("doBindAlarmListener - failed to bind " + uri, x);
		}
		return result;
	}

	private boolean doUnbindAlarmListener(URINode uri)
	{
		if(uri == null) return false;
		boolean result = true;
		try
		{
			asi.deactivateAlarm(this, uri.toString());
			configManager.removeVirtualAlarmBinding(uri);
		}
		catch(Exception x)
		{
			log.error("doUnbindAlarmListener - failed to unbind " + uri, x);
			result = false;
		}
		return result;
	}

	/**
	 * Gets the mappable data for the specified URI
	 *
	 * @param uri The URI to map, must not be null
	 * @return Returns the data at the mapped URI, or null if failed
	 */
	private Data getMappableData(URINode uri)
	{
		Data newData = null;
		try
		{
			final Data data = dsi.getData(uri);
			final String uriString = buildMappableUri(data, uri);
			uri = buildUri(uriString);
			newData = dsi.getData(uri);
		}
		catch(Exception x)
		{
			log.error("getMappableData - failed for " + uri, x);
		}
		return newData;
	}

	/**
	 * Gets the mappable URI for the specified URI
	 *
	 * @param uri The URI to map, must not be null
	 * @return Returns the mapped URI
	 */
	private URINode getMappableURI(URINode uri)
	{
		URINode newUri = null;
		Data data = null;
		try
		{
			// A failed lookup leaves data null, and the fragment is then cut by URI pattern only
			// (see buildMappableUri).
			data = dsi.getData(uri);
		}
		catch(DataServiceException x)
		{
			if(log.isInfoEnabled()) log.info("getMappableURI - data not present for " + uri);
		}
		try
		{
			// Returns null when resolution or URI building fails.
			newUri = uriResolver.getResolvedURI(uri.toURI());
			final String uriString = buildMappableUri(data, newUri);
			newUri = buildUri(uriString);
		}
		catch(Exception x)
		{
			log.error("getMappableURI - failed for " + uri, x);
		}
		return newUri;
	}

	/**
	 * Adds a trap enabled data listener by URI
	 * @param uriString the data uri
	 * @return true if bound
	 */
	boolean addTrapEnabledTransient(final String uriString)
	{
		return doBindDataListener(buildUri(uriString)) != null;
	}

	/**
	 * Removes a trap enabled data listener by URI
	 * @param uriString the data uri
	 */
	boolean removeTrapEnabledTransient(final String uriString)
	{
		return doUnbindDataListener(buildUri(uriString));
	}
	
	/**
	 * Builds a URI from a string.
	 * @param uriString
	 * @return the URINode. if failed returns null
	 */
	private URINode buildUri(String uriString)
	{
		// Only the first occurrence of the static DAQ prefix is replaced by the live system URI
		// prefix.
		uriString = StringUtils.replaceOnce(uriString, STATIC_URI_PREFIX, liveUriPrefix);
		URINode result = null;
		try
		{
			result = URITreeNode.create(uriString);
		}
		catch(RuntimeException x)
		{
			// A URI that cannot be built is logged and null is returned instead of throwing; all
			// callers of doBind and doUnbind treat null as a failed operation.
			log.error("buildUri - illegal URI: " + uriString);
		}
		return result;
	}
	
	/**
	 * Checks for redundant events to filter out.
	 * Slots and cards are never redundant. TRUE is returned in those cases:
	 * - no status change for a status data = no trap
	 * - the data belongs to a video whose carrier detect (other than the data itself) has a state value other than 10
	 * - the data belongs to a card which is disabled
	 * @param theData
	 * @return true if redundant
	 */
	private boolean checkRedundant(final Data theData)
	{
		if(this.isRedundantFilterDisabled()) return false;
		
		if(theData instanceof Card || theData instanceof Slot) return false;
		
		boolean redundant = false;
		if(theData instanceof Status)
		{
			synchronized(dataStateCache)
			{
				// No change for status data = no trap
				final StatusState newState = ((Status)theData).getStatusState();
				final StatusState oldState = dataStateCache.get(theData);
				// No trap is sent for an unchanged state, or for DISABLED followed by NORMAL. The
				// first update seen for a given data has no cached state and passes this check.
				if(oldState != null 
						&& (newState.equals(oldState)
							|| StatusState.LEVEL_DISABLED.equals(oldState) && StatusState.LEVEL_NORMAL.equals(newState)
								// DISABLED followed by NORMAL is also redundant
							)) redundant = true;
				// The new state is stored even when the change is judged redundant, so the next
				// comparison is always against the latest state seen.
				dataStateCache.put(theData, newState);
			}
		}
		if(redundant) return true;
			
		Data parent;
		// Walks up to the nearest Video or Card ancestor, whichever comes first; data with neither
		// ancestor is only subject to the status check.
		for(parent = theData.getParent(); parent != null && ! (parent instanceof Video) && ! (parent instanceof Card); parent = parent.getParent());
		if(parent instanceof Video)
		{
			// Parent is video - traps are redundant unless the carrier detect state value is 10
			try
			{
				final Status videoStatus = ((Video)parent).getCarrierDetect();
				// The carrier detect status itself is never filtered by this rule, so a carrier
				// change still produces its own trap.
				if(!videoStatus.equals(theData) && videoStatus.getStateValue() != 10)
					redundant = true;
			}
			catch(DataException x)
			{
				log.warn("checkRedundant - failed to check carrier - " + parent, x);
			}
		}
		else if(parent instanceof Card)
		{
			// Parent is card - if it is disabled, traps are redundant
			final Card card = (Card) parent;
			if(card.isDisabled()) redundant = true;
		}
		return redundant;
	}

	/**
	 * Handles a data update
	 *
	 * @param theData The data to handle, must not be null
	 */
	public void handle(final Data theData, final Object theArgument)
	{
		if(this.isTrapsDisabled())
		{
			log.debug("handle - traps disabled");
			return;
		}
		
		// bindingDone is false from the start of a reload until the post-reload thread has slept
		// and sent the startup trap, so every data update in that window is dropped rather than
		// queued.
		if(!this.bindingDone)
		{
			if(log.isDebugEnabled()) log.debug("handle - binding not done - skip "+theData);
			return;
		}
		if(checkRedundant(theData)) {
			if(log.isDebugEnabled())
				log.debug("handle - ignored redundant change: " + theData.getURI());
			return;
		}
		String uriString = buildMappableUri(theData, null).toString();
		// The TimeTick is taken here on the calling thread, so it reflects when the update arrived
		// rather than when the pool thread runs the send.
		handleTrap(uriString, theData, true, getUpTime());
	}

	void handleTrap(final String uriString, final Object subject, final boolean usePostBindCheck, final long upTime)
	{
		ThreadPool.start(new Runnable()
		{
			public void run()
			{
				doHandleTrap(uriString, subject, usePostBindCheck, upTime);
			}
		}, "Trap for "+uriString);
	}
	
	/**
	 * Handles a trap event - to be run in a separate thread.
	 * @param uriString uriString The data URI
	 * @param subject Object can be null
	 * @param usePostBindCheck currently unused
	 * @param upTime the TimeTick value of the trap
	 */
	private void doHandleTrap(final String uriString, final Object subject, final boolean usePostBindCheck, final long upTime)
	{
		if(log.isDebugEnabled()) log.debug("handleTrap.run - "+uriString);
		if(!SnmpConfigurationManager.getInstance().isTrapTargetsExist())
		{
			if(log.isDebugEnabled()) log.debug("handleTrap - no trap target - skip " + uriString);
		}
		
		final OidToMonakoMapping mapping = oidRegistry.getMappingFromUri(uriString, subject);
		if(mapping == null) 
		{
			if(log.isDebugEnabled()) log.debug("handleTrap - no mapping for " + uriString);
			return;
		}
		final Notification notification = mapping.getNotification();
		if(notification == null)
		{
			log.error("handleTrap - no notification for " + mapping);
			return;
		}
		final Vector<SnmpVarBind> varbindList = buildVarbindList(mapping, subject);
		final String trapOid = notification.getOid();
		final String trapName = notification.getName();
		try
		{
			consumer.sendTrap(trapOid, trapName, upTime, false, varbindList);
		}
		catch(SnmpException x)
		{
			log.error("handleTrap - failed to send " + trapName + " - " + trapOid, x);
		}
	}

	/**
	 * Builds the varbind list for the associated trap event.
	 * @param mapping OidToMonakoMapping
	 * @param subject Object optional trap URI. 
	 * @return Vector<SnmpVarBind>
	 */
	private Vector<SnmpVarBind> buildVarbindList(final OidToMonakoMapping mapping, final Object subject)
	{
		final Vector<SnmpVarBind> varbindList = new Vector<SnmpVarBind>();
		final Notification notification = mapping.getNotification();
		final List<NotificationObject> objList = notification.getNotificationObjects();
		for(NotificationObject obj : objList)
		{
			final String oid = obj.getOid();
			final OidToMonakoMapping objMapping = oidRegistry.getMappingFromOid(oid, subject);
			final KxOidRequestHandler objHandler = objMapping == null ? null : oidRegistry.getHandler(objMapping.getHandler());
			if(objHandler == null)
			{
				log.warn("buildVarbindList - no mapping or handler for " + obj);
				continue;
			}

			SnmpVar snmpVar;
			final SnmpOID snmpOid = new SnmpOID(oid);
			try
			{
				// Compute source mapping for this request
				if(objHandler instanceof KxNotificationHandler)
				{
					OidToMonakoMapping sourceMapping;
					if(mapping instanceof MultiOidMapping)
					{
						final MultiOidMapping superMapping = (MultiOidMapping) mapping;
						// For a multi-OID mapping each notification object gets the sub-mapping
						// for its own OID as source; otherwise the notification's mapping itself
						// is the source.
						sourceMapping = superMapping.getMapping(new SnmpOID(oid));
					}
					else
					{
						sourceMapping = mapping;
					}
					((KxNotificationHandler) objHandler).setSource(sourceMapping);
				}
				
				snmpVar = objHandler.getValue(objMapping, new SnmpOID(oid));
			}
			catch(SnmpException x)
			{
				log.warn("buildVarbindList - no value for " + oid, x);
				// A failed value still produces a varbind holding SnmpNull, so the OID stays in
				// the trap. An object with no mapping or handler is dropped from the list entirely.
				snmpVar = new SnmpNull();
			}
			varbindList.add(new SnmpVarBind(snmpOid, snmpVar));
		}
		return varbindList;
	}

	/**
	 * Returns the mappable URI for the specified data
	 *
	 * @param theData The data to map, can be null
	 * @param uri The URI to map, used when the data has none
	 * @return Returns the URI, without its fragment for slot children, xpoints and GPI lines
	 */
	public static String buildMappableUri(Data theData, URINode uri)
	{
		if(uri == null && theData != null) uri = theData.getURI();
		if(uri == null)
		{
			log.error("buildMappableUri - null uri");
			return null;
		}
		String uriString = uri.toString();
		if(theData == null)
		{
			// Without data the fragment is cut by URI pattern only. For example, ".../xpoint3#in"
			// becomes ".../xpoint3". A URI with no '#' is returned unchanged.
			if(uriString.matches(".+/xpoint[0-9]+#.+") || uriString.matches(".*/data/master/[0-9]+$") || uriString.matches(".*/data/master/0/card/GPIO_.*"))
				uriString = StringUtils.substringBefore(uriString, "#");
		}
		else
		{
			uri = theData.getURI();
			final Data parent = theData.getParent();
			
			final DataClassEnum dataClass = theData.getDataClass();
			final DataClassEnum parentClass = parent == null ? null : parent.getDataClass();
			// Keep xpoint parent as is, making the assumption that the xpoint is referenced as parent
			if((parent instanceof Slot) || DataClassEnum.X_POINT.equals(dataClass) ||
				DataClassEnum.GPI_LINE.equals(dataClass) || DataClassEnum.GPI_LINE.equals(parentClass))
				uriString = StringUtils.substringBefore(uri.toString(), "#");
		}
		return uriString;
	}

	/**
	 * Handles alarm events - no filtering redundant events.
	 */
	public void dispatchAlarms(final Alarm[] alarms) throws RemoteException
	{
		if(this.isTrapsDisabled())
		{
			log.debug("dispatchAlarms - traps disabled");
			return;
		}
		
		byte oldState, newState;
		for(Alarm alarm : alarms)
		{
			if(alarm == null)
			{
				log.warn("dispatchAlarms - skipped null alarm");
				continue;
			}
			oldState = alarm.getPreviousState();
			newState = alarm.getState();
			// Only alarms entering or leaving a state above 0x0A produce a trap. For example, a
			// change from 0x0C to 0x02 is sent, but one from 0x02 to 0x05 is skipped. Redundancy
			// filtering and the bindingDone check do not apply here.
			if(newState > 0x0A || oldState > 0x0A)
			{
				String uriString = alarm.getDescriptor().getURI().toString();
				handleTrap(uriString, alarm, false, getUpTime());
			}
			
			else
			{
				if(log.isDebugEnabled()) log.debug("dispatchAlarms - skip irrelevant alarm: " + alarm);
			}
		}
	}

	/**
	 * Forces sending of a trap for the specified URI
	 * @param uriString String
	 */
	void generateTrap(String uriString)
	{
		final URINode uri = buildUri(uriString);
		Data data = null;
		try
		{
			data = dsi.getData(uri);
		}
		catch(DataServiceException x) {
			log.warn("generateTrap - DSI failure", x);
		}
		// With data present the update goes through handle and all of its filters. Without data,
		// the traps-disabled, binding and redundancy checks are all skipped.
		if(data != null)
		{
			handle(data, null);
		}
		else
		{
			log.warn("generateTrap - no data for " + uriString + " - no data-dependent filtering will be done");
			handleTrap(uri.toString(), data, true, getUpTime());
		}
	}

	/**
	 * DAOListener impl to handle TrapEnabled reload 
	 */
	private final class TrapEnabledDAOListener extends AbstractDAOListener 
	{
		private final Logger log = Logger.getLogger(TrapEnabledDAOListener.class);
		
		protected synchronized void processUpdateData(Collection events) throws DAOException, DAOManagerException
		{
			for(Object obj : events)
			{
				final DatabaseEvent e = (DatabaseEvent) obj;

				// UPDATEALL reloads all settings and stops processing of the remaining events
				if(e.getOptype() == DatabaseEventTypeEnum.UPDATEALL)
				{
					reloadTrapEnabledSettings();
					return;
				}
				final URINode uri = buildUri(SnmpTrapEnabledBean.convertUuidToUri(e.getUuid()));
				if(uri == null)
				{
					log.error("processUpdateData - no uri for " + e.getUuid());
					continue;
				}
				
				switch(e.getOptype().getValue())
				{
					// Operation values 1 and 2 bind the listener and 3 unbinds it; any other value
					// is only logged.
					case 1:
						// Fall-thru
					case 2:
						doBindDataListener(uri);
						break;
					case 3:
						doUnbindDataListener(uri);
						break;
					default:
						log.warn("processUpdateData - unexpected op: " + e.getOptype());
				}
			}
		}
	}

	/**
	 * DAOListener impl to handle VirtualAlarm reload 
	 */
	private final class VirtualAlarmDAOListener extends AbstractDAOListener 
	{
		protected synchronized void processUpdateData(Collection events) throws DAOException, DAOManagerException
		{
			// Any virtual alarm change reloads all virtual alarm bindings, not just the beans that
			// changed.
			reloadVirtualAlarmSettings();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void handle(Data[] datas)
	{
		for(Data data:datas)
			handle(data, null);
	}

	@SuppressWarnings("unchecked")
	public void handleDataLoss(Data data) {}

}
