/*
 * Starts and stops the router agent. It picks a router configuration from the frame config, then
 * from a merge of port mappings for slots with a connected router, then from a default. It loads
 * the stored system graph or derives one from that configuration, feeds both into the
 * RouterManager singleton and starts it. It then opens four router control protocol socket servers
 * that share one command handler, registers a remote system-graph analyser MBean, installs itself
 * as the RouterManager save listener and optionally publishes a configuration service over JINI.
 * stop takes these parts down, and save writes the router and system graph configuration back to
 * the DB as XML under fixed IDs.
 */
package com.briberia.adapters.agent.router;

import com.briberia.adapter.gsmservice.GSMServerFactory;
import com.briberia.adapter.vroom.ServicesManager;
import com.briberia.adapters.agent.router.config.InternalRouterLegacyConfigHandler;
import com.briberia.adapters.agent.router.config.RouterConfigUtil;
import com.briberia.adapters.agent.router.config.RouterReferenceTableLegacyConfigHandler;
import com.briberia.adapters.agent.router.monitorwall.ChannelTableEquipment;
import com.briberia.adapters.agent.router.monitorwall.MonitorWallEquipment;
import com.briberia.adapters.agent.router.monitorwall.MonitorWallRouterConnectionMediator;
import com.briberia.adapters.agent.spi.AbstractAgent;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.icontrol.ndac.router.common.RouterCommandHandler;
import com.briberia.icontrol.ndac.router.protocol.network.NetworkModularSocketThreadServer;
import com.briberia.icontrol.ndac.router.protocol.nvision.NVisionNP0016SocketThreadServer;
import com.briberia.icontrol.ndac.router.protocol.probel.ProbelSWP02SocketThreadServer;
import com.briberia.icontrol.ndac.router.protocol.probel.ProbelSWP08SocketThreadServer;
import com.briberia.icontrol.ndac.router.server.LocalRouterCommandHandler;
import com.briberia.icontrol.routers.common.service.RouterManager;
import com.briberia.icontrol.routers.configurator.RouterManagerData;
import com.briberia.icontrol.routers.configurator.RouterManagerSystemGraphData;
import com.briberia.icontrol.socket.SocketThreadServer;
import com.briberia.icontrol.system.Equipment;
import com.briberia.icontrol.system.SystemGraph;
import com.briberia.icontrol.system.SystemGraphConfigHelper;
import com.briberia.icontrol.system.config.SystemGraphConfigParser;
import com.briberia.icontrol.system.config.SystemGraphData;
import com.briberia.icontrol.system.remote.RemoteSystemGraphAnalyser;
import com.briberia.icontrol.system.remote.RemoteSystemGraphAnalyserMBean;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.router.RouterConfigBean;
import com.briberia.monako.data.bean.systemgraph.SystemGraphConfigBean;
import com.briberia.monako.sam.hat.spi.EquipmentPhysicalConfiguration;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RouterManager calls save on this listener with the configuration to persist once init has
 * installed it.
 */
public class RouterAgent extends AbstractAgent implements RouterManager.SaveListener {
	private static final Log log = LogFactory.getLog(RouterAgent.class);

	/**
	 * Shared by all four protocol servers built in startNDAC. stop disposes and clears it, and
	 * init creates a fresh one when it finds it null, so a later init does not hand a disposed
	 * handler to the servers.
	 */
	private RouterCommandHandler commandHandler;

	/**
	 * Each protocol server is created and started in startNDAC and stopped in stopNDAC.
	 */
	private SocketThreadServer probelSWP08Adapter;
	private SocketThreadServer probelSWP02Adapter;
	private SocketThreadServer networkModularAdapter;
	private SocketThreadServer nvisionEthernetAdapter;
	/**
	 * Created by initMonitorWallRouter on each load of the system graph; cleaned and cleared in
	 * stop.
	 */
	private MonitorWallRouterConnectionMediator monitorWallRouterConnectionMediator;
	/**
	 * Stays null unless init registers with JINI; stop checks for null before stopping it.
	 */
	private KxConfigService routerService;

	public RouterAgent() {
		super();
		commandHandler = new LocalRouterCommandHandler();
		routerService = null;

		// pass old value to the new code
		System.setProperty("com.briberia.icontrol.system.EquipmentFactoryManager.factoryImpl",
				KXRouterRuntimeEquipmentFactory.class.getName());
		// These properties are set in the constructor, so they are already present when init runs.
		System.setProperty("com.briberia.RouterServiceClass", "com.briberia.adapters.agent.router.RouterServiceJMX");
		// System.setProperty throws NullPointerException for a null value, so construction fails
		// if the machine address property is not set.
		System.setProperty("com.briberia.icontrol.routers.common.device.TCPDataSource.LOCAL_INET_ADDRESS",
				System.getProperty("com.briberia.executive.machine.inetaddress"));

		// register the router manager MBean, replacing any previous registration
		try {
			// If something is already registered under the same name,
			// InstanceAlreadyExistsException leads to unregistering it and retrying with this
			// instance. Any other failure, or a failed retry, aborts construction with a
			// RuntimeException.
			MBeanUtils.registerMBean(RemoteRouterManager.getInstance(), RemoteRouterManagerMBean.MBEAN_NAME,
					RemoteRouterManagerMBean.class);
		} catch (InstanceAlreadyExistsException e) {
			try {
				MBeanUtils.unregisterMBean(RemoteRouterManagerMBean.MBEAN_NAME);
				MBeanUtils.registerMBean(RemoteRouterManager.getInstance(), RemoteRouterManagerMBean.MBEAN_NAME,
						RemoteRouterManagerMBean.class);
			} catch (Exception e1) {
				throw new RuntimeException("Cannot re-register the RouterManagerJMX", e1);
			}
		} catch (Exception e) {
			throw new RuntimeException("Cannot register the RouterManagerJMX", e);
		}
	}

	/**
	 * Load config and initialize agent
	 */
	public void init(Map params) throws ServiceException {
		// Any failure below, including a non-numeric update frequency property, is logged as
		// fatal, stops the RouterManager and is rethrown wrapped in ServiceException.
		try {
			// initialize gsm
			GSMServerFactory.getInstance().initializeCodebaseAndDiscovery();

			log.info("RouterAgent starting...");

			// load from frame config, merged config or default config
			RouterManagerData routerManagerStaticData = loadStaticRouterConfig();

			// Null means no system graph is stored or it could not be read or parsed. Only then is
			// one derived from the router configuration and the legacy handler built, so
			// legacyConfigHandler is non-null only on this path, where it later supplies the NDAC
			// router and level IDs.
			SystemGraphData systemGraphData = loadSystemGraphData();
			InternalRouterLegacyConfigHandler legacyConfigHandler = null;
			if (systemGraphData == null) {
				// load from old config...
				systemGraphData = SystemGraphConfigHelper.createSystemGraphData(routerManagerStaticData);
				// The handler also updates the configuration with the internal router taken from
				// the equipment's physical configuration.
				legacyConfigHandler = new InternalRouterLegacyConfigHandler(routerManagerStaticData, systemGraphData);
				EquipmentPhysicalConfiguration equipment = ServicesManager.getInstance().getConfig();
				legacyConfigHandler.updateConfigWithInternalRouter(equipment);
			}

			// load the system graph
			loadRouterManagerData(RouterManager.getInstance(), routerManagerStaticData, systemGraphData);

			// start router manager
			RouterManager.getInstance().start();
			// When set, the property is parsed as a long and passed as is, so a value of 5000
			// passes 5000; without it the sender gets 10000.
			String updateFrequenceValue = System.getProperty("RouterConfigDataClientUpdateFrequence");
			if (updateFrequenceValue == null) {
				RouterManager.getInstance().startDataUpdateSender(10000);
			} else {
				RouterManager.getInstance().startDataUpdateSender(Long.parseLong(updateFrequenceValue));
			}
			log.info("RouterAgent started");

			// now start the NDAC
			log.info("Starting NDAC...");

			// After a stop the handler is null, so a new LocalRouterCommandHandler is created here
			// before the socket servers receive it.
			if (commandHandler == null) {
				commandHandler = new LocalRouterCommandHandler();
			}

			startNDAC(legacyConfigHandler);
			log.info("NDAC started");

			// then create/register our RemoteSystemGraphAnalyser
			log.info("Starting remote SystemGraphAnalyser...");

			// Registered after the RouterManager has started with its system graph set; stop
			// unregisters it by the same MBEAN_NAME.
			RemoteSystemGraphAnalyser systemGraphAnalyser = new RemoteSystemGraphAnalyser(RouterManager.getInstance());
			MBeanUtils.registerMBean(systemGraphAnalyser, RemoteSystemGraphAnalyser.MBEAN_NAME,
					RemoteSystemGraphAnalyserMBean.class);
			log.info("Remote SystemGraphAnalyser started");

			// allows our save method to be invoked from RouterManager; the JINI service below
			// replaces it with its own, which saves through this agent
			RouterManager.getInstance().setSaveListener(this);

			// eventually register ourself with JINI
			if (Boolean.parseBoolean(System.getProperty("RegisterRouterServiceWithJINI"))) {
				registerConfigServiceWithJINI();
			}
		} catch (Exception e) {
			log.fatal("Cannot start RouterAgent", e);
			RouterManager.getInstance().stop();
			throw new ServiceException(e);
		}
	}

	// configuration service registration with JINI
	private void registerConfigServiceWithJINI() {
		// If the frame address or name cannot be read, loopback values are used and registration
		// still goes ahead. routerService is assigned before its init, so stop calls its stop even
		// when init threw RemoteException, which is only logged at debug.
		String hostIP;
		String hostName;
		try {
			hostIP = NativeInfo.getFrameIPAddress();
			hostName = NativeInfo.getFrameName();
		} catch (Exception uhex) {
			log.error("init", uhex);
			hostIP = "127.0.0.1";
			hostName = "localhost";
		}
		try {
			routerService = new KxConfigService(this);
			routerService.init(hostIP, hostName);
		} catch (RemoteException e) {
			log.debug("registerRouterServiceWithJINI - Remote exception initializing routerService");
		}
	}

	/**
	 * Start control protocol
	 * 
	 * @param legacyConfigHandler
	 */
	private void startNDAC(InternalRouterLegacyConfigHandler legacyConfigHandler) {
		// The stored RouterConfig IDs win only when neither is -1; for example a logical ID of 3
		// and a level of 1 give matrix 3, level 1. If either is -1, the legacy handler's IDs are
		// used when init built one, otherwise both stay 0.
		int matrixID = 0;
		int levelID = 0;
		RouterConfigBean routerConfig = RouterConfigUtil.getRouterConfigBean("RouterConfig");
		if (routerConfig != null && routerConfig.getInternalRouterLogicalID() != -1
				&& routerConfig.getInternalRouterLogicalLevelID() != -1) {
			matrixID = routerConfig.getInternalRouterLogicalID();
			levelID = routerConfig.getInternalRouterLogicalLevelID();
		} else if (legacyConfigHandler != null) {
			matrixID = legacyConfigHandler.getRouterID();
			levelID = legacyConfigHandler.getLevelID();
		} else {
			log.error(
					"Router config has no router/levelID and there is no InternalRouterConfigBean. This is not normal when loading a legacy DB. Will use router/levelID=0/0");
		}

		// SWP08 gets no IDs, SWP02 gets matrix and level, and the network modular and NVision
		// servers get only the matrix ID.
		probelSWP08Adapter = new ProbelSWP08SocketThreadServer(commandHandler);
		probelSWP08Adapter.listenSocket();

		probelSWP02Adapter = new ProbelSWP02SocketThreadServer(matrixID, levelID, commandHandler);
		probelSWP02Adapter.listenSocket();

		networkModularAdapter = new NetworkModularSocketThreadServer(matrixID, commandHandler);
		networkModularAdapter.listenSocket();

		nvisionEthernetAdapter = new NVisionNP0016SocketThreadServer(matrixID, commandHandler);
		nvisionEthernetAdapter.listenSocket();
	}

	/**
	 * An adapter is null when init failed before startNDAC built it.
	 */
	private void stopNDAC() {
		// unregister with regular sockets
		for (SocketThreadServer adapter : new SocketThreadServer[] {probelSWP08Adapter, probelSWP02Adapter,
				networkModularAdapter, nvisionEthernetAdapter}) {
			if (adapter != null) {
				adapter.stop();
			}
		}
	}

	private void loadRouterManagerData(RouterManager routerManager, RouterManagerData data,
			SystemGraphData systemGraphData) throws Exception {
		// Frame types and physical routers go into the manager first. The system graph is then
		// built from systemGraphData, extended with the legacy router reference table from data,
		// set on the manager and given the monitor wall equipment. Logical routers are added last,
		// once the graph is in place.
		routerManager.setRouterManagerName(data.getRouterManagerName());
		routerManager.addFrameTypes(data);
		routerManager.addPhysicalRouters(data);

		SystemGraph systemGraph = SystemGraph.createSystemGraph(systemGraphData);
		RouterReferenceTableLegacyConfigHandler routerReferenceTableLegacyConfigHandler = new RouterReferenceTableLegacyConfigHandler(
				data, systemGraph);
		routerReferenceTableLegacyConfigHandler.loadLegacyRouterReferenceTable();

		routerManager.setSystemGraph(systemGraph);

		initMonitorWallRouter(systemGraph);

		routerManager.addLogicalRouters(data);
	}

	private void initMonitorWallRouter(SystemGraph systemGraph) {
		// create the channel table and monitor wall equipment when the system graph does not contain them yet
		Equipment channelTableEquipment = systemGraph.getEquipment("ChannelTableEquipment");
		if (channelTableEquipment == null) {
			channelTableEquipment = new ChannelTableEquipment();
			systemGraph.addEquipment(channelTableEquipment);
		}

		Equipment monitorWallEquipment = systemGraph.getEquipment("MonitorWallEquipment");
		if (monitorWallEquipment == null) {
			monitorWallEquipment = new MonitorWallEquipment(0);
			systemGraph.addEquipment(monitorWallEquipment);
		}

		// Built after both equipments are in the graph; a stored graph that already holds them
		// keeps its own instances.
		monitorWallRouterConnectionMediator = new MonitorWallRouterConnectionMediator(systemGraph);
	}

	private RouterManagerData getMergedConfig() {
		// Keeps only the port mappings whose slot currently has a connected router, then merges
		// them. For example, mappings {1:[A], 2:[B], 4:[C]} with routers in slots 2 and 4 give
		// {2:[B], 4:[C]}; with no connected router an empty map is merged.
		String frameType = NativeInfo.getFrameModelId();
		Map<Integer, List<String>> portMappings = RouterConfigUtil.getPortMappings(frameType);

		// verify which slots hold eRouters
		List<Integer> slotsWithRouter = ServicesManager.getInstance().getSlotsWithConnectedRouter();

		Map<Integer, List<String>> connectedConfigs = new HashMap<Integer, List<String>>();

		for (Map.Entry<Integer, List<String>> entry : portMappings.entrySet()) {
			if (slotsWithRouter.contains(entry.getKey())) {
				connectedConfigs.put(entry.getKey(), entry.getValue());
			}
		}

		return RouterConfigUtil.getMergedConfig(connectedConfigs, "Routers");
	}

	public static SystemGraphData loadSystemGraphData() {
		// Reads the bean stored as "SystemGraphConfig" and parses its XML text. NotFoundException
		// returns null quietly, while any other failure, including a parse error, is logged and
		// also returns null. Callers therefore cannot tell a missing graph from an unreadable one,
		// and both lead to deriving a new graph.
		try {
			BeanDAO<SystemGraphConfigBean> dao = DAOManager.getFactory()
					.getBeanDAO(BeanClassEnum.SYSTEM_GRAPH_CONFIG);
			SystemGraphConfigBean systemGraphConfig = dao.retrieve("SystemGraphConfig");
			String xml = systemGraphConfig.getText().getString();

			if (log.isDebugEnabled()) {
				log.debug("Got system graph config : " + xml);
			}

			StringReader in = new StringReader(xml);

			SystemGraphConfigParser parser = new SystemGraphConfigParser();
			parser.doParse(in);

			return parser.getSystemGraphData();
		} catch (NotFoundException e) {
			return null;
		} catch (Exception e) {
			log.error("Error loading system graph config.", e);
			return null;
		}
	}

	private RouterManagerData loadStaticRouterConfig() {
		// Takes the first non-null of three sources in order: the frame config, the merged config
		// for connected slots, then the hardcoded default.
		RouterManagerData frameConfig = RouterConfigUtil.getFrameConfig();
		if (frameConfig == null) {
			frameConfig = getMergedConfig();
		}
		if (frameConfig == null) {
			// load from hardcoded config
			frameConfig = RouterConfigUtil.getDefaultConfig();
		}

		return frameConfig;
	}

	/**
	 * Unlike init, it builds no legacy handler and leaves the NDAC servers, JINI and the analyser
	 * MBean alone; only the RouterManager is stopped, refilled and restarted. The configuration is
	 * read before the stop, so the manager keeps running while it loads.
	 */
	protected void loadRouterManagerFromDBAndRestart() throws ServiceException {
		try {
			// load from frame config, merged config or default config
			RouterManagerData routerManagerStaticData = loadStaticRouterConfig();

			SystemGraphData systemGraphData = loadSystemGraphData();
			if (systemGraphData == null) {
				// none stored: converted from the config, as init does
				systemGraphData = SystemGraphConfigHelper.createSystemGraphData(routerManagerStaticData);
			}

			RouterManager.getInstance().stop();

			loadRouterManagerData(RouterManager.getInstance(), routerManagerStaticData, systemGraphData);

			// start router manager
			RouterManager.getInstance().start();
		} catch (Exception e) {
			log.fatal("Cannot start RouterAgent", e);
			RouterManager.getInstance().stop();
			throw new ServiceException(e);
		}
	}

	/**
	 * Synchronized so that two reloads on this agent cannot interleave their stop and start.
	 */
	public synchronized void reload(String[] args) throws ServiceException {
		stop();
		// commandHandler is restored in start
		start(args);
	}

	/**
	 * Stop agent and all services
	 */
	@Override
	public void stop() {
		// super.stop runs first, then each part is shut down in turn. The steps guard against
		// parts init never created, through null checks and by logging a failed analyser
		// unregister only at debug, so stop can also follow a failed init.
		super.stop();

		// shutdown remoteSystemGraphAnalyser
		log.info("Remote SystemGraphAnalyser shutdown process...");
		try {
			MBeanUtils.unregisterMBean(RemoteSystemGraphAnalyser.MBEAN_NAME);
		} catch (Exception e) {
			log.debug("Can't unregister RemoteSystemGraphAnalyser", e);
		}

		// shutdown command handler
		log.info("NDAC shutdown process...");
		stopNDAC();
		if (commandHandler != null) {
			commandHandler.dispose();
			commandHandler = null;
		}

		log.info("RouterService shutdown process...");
		if (routerService != null) {
			routerService.stop();
		}

		// shutdown router agent
		log.info("RouterAgent shutdown process...");
		RouterManager.getInstance().stop();

		// stop monitorwall if running
		log.info("MonitorWallRouter shutdown process...");
		if (monitorWallRouterConnectionMediator != null) {
			monitorWallRouterConnectionMediator.clean();
			monitorWallRouterConnectionMediator = null;
		}
	}

	/**
	 * Save the router configuration, and the system graph configuration if present, to the DB
	 */
	public void save(RouterManagerData routerManagerData) {
		// The router configuration is serialized to XML and stored as "RouterConfig": an existing
		// bean is retrieved and updated, and a NotFoundException leads to creating one. Failures
		// are logged, not thrown, and the system graph save is still attempted afterwards.
		if (log.isDebugEnabled()) {
			log.debug("save -");
		}

		// save the configuration to DB
		try {
			StringWriter writer = new StringWriter();
			PrintWriter out = new PrintWriter(writer);
			routerManagerData.saveConfig(out);
			String configUUID = "RouterConfig";
			String xml = writer.getBuffer().toString();
			if (log.isInfoEnabled()) {
				log.info("Will save router config '" + configUUID + "'");
				log.debug(xml);
			}
			BeanDAO<RouterConfigBean> dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.ROUTER_CONFIG);
			try {
				RouterConfigBean configBean = dao.retrieve(configUUID);
				configBean.getText().setString(xml);
				dao.update(configBean);
			} catch (NotFoundException e) {
				RouterConfigBean configBean = new RouterConfigBean();
				configBean.setUUID(configUUID);
				configBean.getText().setString(xml);
				dao.create(configBean);
			}
		} catch (Exception e) {
			log.error("save - problem saving RouterManagerData", e);
		}
		// Only RouterManagerSystemGraphData carries a system graph; other data saves the router
		// configuration alone.
		if (routerManagerData instanceof RouterManagerSystemGraphData) {
			try {
				saveSystemGraphConfig(((RouterManagerSystemGraphData) routerManagerData).getM_systemGraphData());
			} catch (Exception e) {
				log.error("save - problem saving SystemGraphData", e);
			}
		}
	}

	/**
	 * Save system graph config
	 *
	 * @param data
	 *            the system config to save
	 * @throws Exception
	 *             if a problem occurs during the save
	 */
	private void saveSystemGraphConfig(SystemGraphData data) throws Exception {
		// Follows the same update-or-create pattern as save under "SystemGraphConfig", the ID
		// loadSystemGraphData reads, so the next init or reload uses this graph instead of
		// deriving one. Unlike save, it lets errors propagate to its caller, which logs them.
		String configUUID = "SystemGraphConfig";

		StringWriter writer = new StringWriter();
		PrintWriter out = new PrintWriter(writer);
		data.saveConfig(out);
		String xml = writer.getBuffer().toString();
		if (log.isInfoEnabled()) {
			log.info("Will save system graph config '" + configUUID + "'");
			log.debug(xml);
		}
		BeanDAO<SystemGraphConfigBean> dao = DAOManager.getFactory()
				.getBeanDAO(BeanClassEnum.SYSTEM_GRAPH_CONFIG);
		try {
			SystemGraphConfigBean configBean = dao.retrieve(configUUID);
			configBean.getText().setString(xml);
			dao.update(configBean);
		} catch (NotFoundException e) {
			SystemGraphConfigBean configBean = new SystemGraphConfigBean();
			configBean.setUUID(configUUID);
			configBean.getText().setString(xml);
			dao.create(configBean);
		}
	}
}
