/*
 * Publishes the router manager configuration to Jini lookup services through a KXConfigProxy that
 * wraps this object, and serves and stores that configuration for remote GUI clients. init builds
 * the service token and lookup attributes, creates the proxy, joins the lookup community, installs
 * a one-time shutdown hook and registers this object as save and update listener on the
 * RouterManager singleton. Incoming data goes from setRouterManagerData or update into
 * RouterManager and the database through RouterAgent; then a service-state event is posted and
 * proxy listeners are notified. The modifiedDB flag ties a database save to the next
 * getServiceDataObject, which reloads from the database before answering.
 */
package com.briberia.adapters.agent.router;

import com.artima.lookup.util.ConsistentSet;
import com.briberia.common.util.FileUtilities;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.icontrol.routers.common.SyncRouterConfigurationImporter;
import com.briberia.icontrol.routers.common.service.RouterManager;
import com.briberia.icontrol.routers.configurator.RouterManagerData;
import com.briberia.icontrol.routers.configurator.RouterManagerSystemGraphData;
import com.briberia.icontrol.routers.configurator.proxy.AdminUIFactory;
import com.briberia.icontrol.routers.configurator.proxy.ConfigProxy_RI;
import com.briberia.icontrol.routers.configurator.proxy.KxMainUIFactory;
import com.briberia.icontrol.routers.configurator.proxy.RouterImportPreviewData;
import com.briberia.icontrol.service.LogicalGroup;
import com.briberia.icontrol.service.LogicalPath;
import com.briberia.icontrol.service.MTServiceV1;
import com.briberia.icontrol.service.MirandaLongID;
import com.briberia.icontrol.service.MirandaShortID;
import com.briberia.icontrol.service.OverallAlarm;
import com.briberia.icontrol.service.PersistentData;
import com.briberia.icontrol.service.PhysicalGroup;
import com.briberia.icontrol.service.ServiceHost;
import com.briberia.icontrol.system.config.SystemGraphData;
import com.sun.jini.lookup.entry.BasicServiceType;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceRegistration;
import net.jini.discovery.DiscoveryEvent;
import net.jini.discovery.LookupLocatorDiscovery;
import net.jini.lease.LeaseListener;
import net.jini.lease.LeaseRenewalEvent;
import net.jini.lease.LeaseRenewalManager;
import net.jini.lookup.entry.Comment;
import net.jini.lookup.entry.Name;
import net.jini.lookup.entry.ServiceInfo;
import net.jini.lookup.entry.UIDescriptor;
import net.jini.lookup.ui.attribute.UIFactoryTypes;

import org.apache.log4j.Logger;

/**
 * This class acts as a front end so that the graphical user interface can take
 * information about the RouterManager.  It contains an agent.
 */
public class KxConfigService extends MTServiceV1
		implements ConfigProxy_RI, LeaseListener, RouterManager.SaveListener, RouterManager.UpdateDataListener {

	private static final Logger		log							= org.apache.log4j.Logger.getLogger(KxConfigService.class);

	// --- service event types
	private static final int[]		ALL_DATA_EVENT					= {
																												1000};

	/**
	 * Event ids posted with an incremental update; the set holds one id more than ALL_DATA_EVENT.
	 */
	private static final int[]		UPDATE_ALL_DATA_EVENT		= {
																											1000,
																											1020};

	public static final String		KX_ROUTER_SERVICE_NAME	= "KxROUTER";

	public static final String		VERSION									= "5.30";

	private static String					resourcename						= "lookup";

	/**
	 * The KXConfigProxy created in init and returned by getProxy; it stays null until init gets
	 * past address resolution.
	 */
	Object												serviceProxy;

	protected LookupLocatorDiscovery	discovery;

	protected ServiceRegistration			registration;

	protected LeaseRenewalManager			leaseManager						= new LeaseRenewalManager();

	private RouterAgent								routerAgent;

	/**
	 * Set after setRouterManagerData saves through the agent, and cleared only after
	 * getServiceDataObject has reloaded from the database.
	 */
	private boolean										modifiedDB							= false;

	/**
	 * Created once and reused, because init can run again from modifyLookupAttributes.
	 */
	private transient Thread					shutdownHook;

	private static final long					serialVersionUID				= 6327092150362438373L;

	public KxConfigService(RouterAgent routerAgent) throws RemoteException {
		// Only stores the agent; init must run before the service is published or answers with
		// data.
		this.routerAgent = routerAgent;
	}

	/**
	 * Init the service
	 * @param hostIP
	 * @param hostName
	 */
	public void init(String hostIP, String hostName) {

		// create the proxy token
		URI alarmURI = RouterManager.getInstance().getRouterManagerAlarmURI();

		String name = RouterManager.getInstance().getRouterManagerName();
		String shortId = hostName + '_' + name;
		// An OS name without "WINDOWS" selects "ttyS0"; a Windows name selects "COM1".
		String port = System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") < 0 ? "ttyS0" : "COM1";

		proxyToken = tokenHandler.createToken(name, (byte) 0, (byte) -1, (short) -1, port, hostIP);
		String testProxyToken = proxyToken.replace('/', '_');
		File testFile = new File(testProxyToken);
		// The token with '/' turned into '_' is checked as a path relative to the working
		// directory. For example, hostName "hostA" and name "RM1" give the fallback
		// "RouterManager_hostA_RM1", which is also the short id.
		if (!testFile.exists()) {	// no directory for the full token: use the short form
			proxyToken = "RouterManager_" + shortId;
		}
		log.info("init - proxyToken=" + proxyToken);

		InetAddress localHost;
		try {
			String frameName = NativeInfo.getFrameName();
			String host = NativeInfo.getFrameIPAddress();

			// fall back to the local host address when the frame address is missing or "localhost"
			if (host == null || host.equals("localhost")) {
				host = InetAddress.getLocalHost().getHostAddress();
			}
			// Pairs the frame name with the resolved address bytes, so the ServiceHost entry
			// carries that name without a reverse lookup.
			localHost = InetAddress.getByAddress(frameName, InetAddress.getByName(host).getAddress());

			// create the default lookup attributes
			defaultServiceAttributes = new Entry[] {new Name(name),
			                                        new Comment("Router Manager on " + localHost),
			                                        new BasicServiceType("Router Manager"),
			                                        new LogicalPath("Logical sorting!@#$Managers!@#$"),
			                                        new PhysicalGroup("RACK 0", "0", "0"),
			                                        new LogicalGroup("Grp0", "Fct0"),
			                                        new MirandaLongID(proxyToken),
			                                        new MirandaShortID(shortId),
			                                        new ServiceInfo("Router Manager",		// name
			                                                        "Miranda Technologies Inc.",	// manufacturer
			                                                        "Miranda Technologies Inc.",	// vendor
			                                                        "1.00",									// version
			                                                        "1.00",									// model
			                                                        "1"),											// serial Number
																							new OverallAlarm(alarmURI),
																							new ServiceHost(localHost),
			                                        initMainUIDescriptor(),
			                                        initAdminUIDescriptor()
			};

			// --- create the proxy
			serviceProxy = new KXConfigProxy(this);

			log.info("init - proxy=" + serviceProxy);

			joinJiniCommunity(defaultServiceAttributes, serviceProxy);

		} catch (UnknownHostException e) {
			// On this failure the attributes, proxy and lookup join are skipped, but the shutdown
			// hook and RouterManager listeners below are still installed.
			log.error("init", e);
		}

		// register a shutdown hook
		if (shutdownHook == null) {
			shutdownHook = new Thread("ROUTER service wrapper shutdown hook") {
				@Override
				public void run() {
					shutdown();
				}
			};
			Runtime.getRuntime().addShutdownHook(shutdownHook);
		}

		// From here on, RouterManager reaches this object through save and update.
		RouterManager.getInstance().setSaveListener(this);
		RouterManager.getInstance().setUpdateDataListener(this);
	}

	/**
	 * Builds UI descriptor for Router Service.
	 */
	protected static Entry initMainUIDescriptor() {

		// Both descriptor builders differ only in role name and factory class; each advertises a
		// JComponentFactory type inside ConsistentSet wrappers.
		Set typeNames = new HashSet();
		typeNames.add("net.jini.lookup.ui.factory.JComponentFactory");

		typeNames = new ConsistentSet(typeNames);

		Set attribs = new HashSet();

		attribs.add(new UIFactoryTypes(typeNames));

		attribs = new ConsistentSet(attribs);

		// If marshalling the factory fails, the descriptor is still built with a null factory.
		MarshalledObject factory = null;
		try {
			factory = new MarshalledObject(new KxMainUIFactory());
		} catch (Exception e) {
			log.error("initMainUIDescriptor", e);
		}

		UIDescriptor desc = new UIDescriptor("net.jini.lookup.ui.MainUI", "javax.swing", attribs, factory);

		return desc;
	}

	/**
	 * Builds admin UI descriptor for Router Manager.
	 */
	protected static Entry initAdminUIDescriptor() {

		Set typeNames = new HashSet();

		typeNames.add("net.jini.lookup.ui.factory.JComponentFactory");
		typeNames = new ConsistentSet(typeNames);

		Set attribs = new HashSet();

		attribs.add(new UIFactoryTypes(typeNames));
		attribs = new ConsistentSet(attribs);

		MarshalledObject factory = null;

		try {			
			factory = new MarshalledObject(new AdminUIFactory());
		} catch (Exception e) {
			log.error("initAdminUIDescriptor", e);
		}
		
		UIDescriptor desc = new UIDescriptor("net.jini.lookup.ui.AdminUI", "javax.swing", attribs, factory);

		return desc;
	}

	protected void registerRouterProxy(DiscoveryEvent event, ServiceItem serviceItem) {

		// --- Discover any new lookup services and register with them
		ServiceRegistrar[] registrars;
		registrars = event.getRegistrars();

		for (ServiceRegistrar registrar : registrars) {

			try {
				log.info("<registerRouterProxy> - Registering Router Proxy to " + registrar.getLocator().getHost()
				    + " for unlimited duration");
				// Registration asks for Long.MAX_VALUE, but the registrar may grant a shorter
				// lease; the field keeps only the most recent registration.
				registration = registrar.register(serviceItem, Long.MAX_VALUE);

				// Remaining lease time in whole seconds: an expiration 300000 ms from now logs
				// 300.
				long expirationTime = (registration.getLease().getExpiration() - System.currentTimeMillis()) / 1000;
				log.info("<registerRouterProxy> - The lease will expire in " + expirationTime
				    + "s, lease manager will renew forever.");

				// --- Renew the lease to make sure it lasts forever (or until this service is shutdown).
				leaseManager.renewUntil(registration.getLease(), Long.MAX_VALUE, -1L, this);
			} catch (Exception e) {
				// A failing registrar is logged and the loop moves on to the next one.
				log.error("Could not register Router Proxy on : " + registrar.toString(), e);
			}
		}

	}

	/**
	 * Cleanup and release objects
	 */
	public void shutdown() {

		if (log.isInfoEnabled()) {
			log.info("shutdown - cleanup");
		}
		// Runs from the shutdown hook as well; lookup discovery is terminated only when one has
		// been set.
		if (discovery != null) {
			discovery.terminate();
		}
	}

	public void notify(LeaseRenewalEvent event) {
		// Renewal failures are only logged; nothing re-registers the proxy.
		log.warn("LeaseRenewalManager could not renew lease for : " + event.getSource() + " expiration="
		    + event.getExpiration() + " lease=" + event.getLease(), event.getException());
	}

	@Override
	protected boolean writeServiceAttributes(PersistentData state) {

		// The superclass result is returned unchanged whatever happens below.
		boolean writeServiceAttributes = super.writeServiceAttributes(state);

		try {
			Name nameEntry = null;

			if (state == null || state.attrs == null) {
				log.info("writeServiceAttributes - state or state.attrs is null");
				return writeServiceAttributes;
			} else {
				// Only the first Name entry counts; its name becomes the router manager name and
				// is saved under the current config name, without the "_static" suffix.
				for (int i = 0; i < state.attrs.length; i++) {
					if (state.attrs[i] != null && state.attrs[i] instanceof Name) {
						nameEntry = (Name) state.attrs[i];
						break;
					}
				}

				if (nameEntry != null) {
					if (log.isInfoEnabled()) {
						log.info("writeServiceAttributes - name changed to: " + nameEntry.name);
					}
					// --- Save the configuration in dynamic configuration
					String configName = RouterManager.getInstance().getConfigName();
					RouterManager.getInstance().setRouterManagerName(nameEntry.name);
					RouterManager.getInstance().saveRouterConfig(configName);
				} else {
					log.info("writeServiceAttributes - nameEntry is null");
				}
			}

		} catch (IOException e) {
			log.error("writeServiceAttributes - unabled to save dynamic configuration", e);
		}
		return writeServiceAttributes;
	}

	public synchronized void save(RouterManagerData routerManagerData) {

		// When the property is "true", nothing is saved here at all.
		if (!Boolean.parseBoolean(System.getProperty("ActivateJustRouterManagerServiceImport"))) {
			try {
				setRouterManagerData(routerManagerData);

				// --- Append '_static' suffix so we don't override the dynamic configuration
				routerManagerData.saveConfig(RouterManager.getInstance().getConfigName() + "_static");
			} catch (Exception e) {
				log.error("save", e);
			}
		}
	}

	/**
	 * Called when the lookup attributes of the service change. When a name is given, the service
	 * is restarted under the new name.
	 */
	@Override
	public void modifyLookupAttributes(Entry[] tmpls, Entry[] attrs) throws RemoteException {

		// --- Stop the RouterManager Service and start it again with the new name.
		try {
			String serviceName = "";
			// Takes the first non-null Name entry; with no Name, or an empty name, nothing is
			// changed, not even the superclass attributes.
			for (int i = 0; i < attrs.length; i++) {
				if (attrs[i] != null && attrs[i] instanceof Name) {
					serviceName = ((Name) attrs[i]).name;
					break;
				}
			}

			if (log.isDebugEnabled()) {
				log.debug("modifyLookupAttributes - serviceName: " + serviceName);
			}
			if (serviceName.length() > 0) {

				super.modifyLookupAttributes(tmpls, attrs);
				// Remove the stored RouterManager files from the working directory
				String userDir = System.getProperty("user.dir");
				// Stored RouterManager files are removed before stop() and re-init, so the restart
				// does not keep them.
				FileUtilities.deleteFiles(userDir, "^RouterManager.*");

				log.warn("modifyLookupAttributes - stopping Router Manager Configurator Service");
				stop();

				// The restart uses the local host's address and name, which can differ from the
				// values passed to the first init.
				String hostIP = InetAddress.getLocalHost().getHostAddress();
				String hostName = InetAddress.getLocalHost().getHostName();

				init(hostIP, hostName);
			}

		} catch (Exception e) {
			// Any exception, including one from a null attrs array, is logged and swallowed;
			// callers never see a RemoteException from here.
			log.error("modifyLookupAttributes - unabled to start Router Manager Service", e);
		}

	}

	public synchronized void stop() {
		stopCommand();
	}

	/**
	 * This function will retrieve the Java-Jini Proxy
	 */
	@Override
	public Object getProxy() {
		return serviceProxy;
	}

	/**
	 * The routerAgent will seed the routerManager.
	 * 
	 * @param data
	 * @throws RemoteException
	 */
	@Override
	public void setRouterManagerData(RouterManagerData data) throws RemoteException {

		// With the property "true" the agent save is skipped and modifiedDB stays unchanged, but
		// changeRouterManagerData below still saves through the agent.
		if (!Boolean.parseBoolean(System.getProperty("ActivateJustRouterManagerServiceImport"))) {
			routerAgent.save(data);
			modifiedDB = true;
		}

		try {
			changeRouterManagerData(RouterManager.getInstance(), data);

			// --- Send an event to the Observable proxy
			ServiceStateTable.put(ALL_DATA_EVENT, getServiceDataObject());

			// --- Notify the RemoteEvent listeners
			notifyProxyListeners();

			// The table is cleared once listeners are notified, so the event is not published
			// again.
			ServiceStateTable.clear();
			log.info("Reset complete");

		} catch (Exception ex) {
			log.error("setRouterManagerData", ex);
			// Any failure in loading, saving or notifying reaches the remote caller as a
			// RemoteException.
			throw new RemoteException("setRouterManagerData", ex);
		}
	}

	@Override
	public Object getServiceDataObject() {

		// The flag is cleared only after a successful reload, so a failed reload is tried again on
		// the next call.
		if (modifiedDB && !Boolean.parseBoolean(System.getProperty("ActivateJustRouterManagerServiceImport"))) {

			try {
				routerAgent.loadRouterManagerFromDBAndRestart();
				modifiedDB = false;
			} catch (Exception e) {
				log.error("getServiceDataObject - loadRouterManagerFromDB", e);
			}

		}

		final RouterManagerData rmd = RouterManager.getInstance().getRouterManagerData();

		final SystemGraphData sgd = RouterAgent.loadSystemGraphData();

		// The reply bundles the current manager data, the system graph data and the RMI codebase
		// property.
		return new RouterManagerSystemGraphData(rmd, sgd, System.getProperty("java.rmi.server.codebase"));

	}

	/**
	 * The name is set before the data load, and the agent save here runs whatever the import
	 * property says.
	 */
	private void changeRouterManagerData(RouterManager manager, RouterManagerData data) throws Exception {

		manager.setRouterManagerName(data.getRouterManagerName());
		log.info("loadRouterManagerData - Updating router data");

		manager.loadRouterManagerData(data);

		// --- Save the imported data in RouterManager database
		log.info("changeRouterManagerData - Saving router data");

		routerAgent.save(data);

	}

	// Preview of Router configuration levels to be imported from the export file
	@Override
	public Collection<RouterImportPreviewData> getRouterImportPreview(Properties routerProperties) throws RemoteException {

		// Each call gets an importer for the given properties; this class keeps none between the
		// preview and the import call.
		SyncRouterConfigurationImporter routerConfigImporter = RouterManager.getInstance().getSyncRouterConfigurationImporter(
		    routerProperties);

		return routerConfigImporter.getRouterConfigImportPreview();
	}

	// Returns a router configuration for levels specified by the client to be imported
	@Override
	public RouterManagerData getImportOfRouterConfigData(Properties routerProperties, Collection<RouterImportPreviewData> levelsToImport)
	    throws RemoteException {

		SyncRouterConfigurationImporter routerConfigImporter = RouterManager.getInstance().getSyncRouterConfigurationImporter(
		    routerProperties);

		return routerConfigImporter.getRouterConfigImportData(levelsToImport);
	}

	/**
	 * This method is called to make configuration changes that require only an Update when some
	 * data has changed.
	 * 
	 * @param routerManagerData
	 */
	@Override
	public synchronized void update(RouterManagerData routerManagerData) {
		try {
			// Unlike setRouterManagerData, this does not set modifiedDB, so the data is published
			// before it is saved and a reload happens only if a prior change left the flag set.
			log.info("update - receive src/dest/alias RouterManagerData update");
			// --- Send an event to the Observable proxy
			ServiceStateTable.put(UPDATE_ALL_DATA_EVENT, getServiceDataObject());
			// --- Notify the RemoteEvent listeners
			notifyProxyListeners();

			ServiceStateTable.clear();
			log.info("Reset complete");

			// --- Append '_static' suffix so we don't override the dynamic configuration
			routerManagerData.saveConfig(RouterManager.getInstance().getConfigName() + "_static");

			// --- Update the Router Config to the data base
			routerAgent.save(routerManagerData);

		} catch (Exception ex) {
			log.error("save", ex);
		}
	}
}
