/*
 * Runs the gateway as an agent. init reads the required port parameter, resolves the device class
 * and device URI, builds a two-element alarm path from the equipment catalog entry, starts a
 * GatewayServerThread and registers the service as an MBean. Every construction stores the new
 * instance in a static field that getInstance returns, and getInstance builds one only when none
 * exists. stop shuts down the server thread and unregisters the MBean before calling the
 * superclass stop. dispatch forwards alarms to the queued dispatcher together with the stored
 * path, device class and device URI. A connector to a GSM proxy MBean on port 8084 of the machine
 * address is started when the class loads and is shared by all instances.
 */
package com.briberia.adapters.gateway;

import com.briberia.adapter.gsmplugin.jmx.GSMProxyMBean;
import com.briberia.adapter.vroom.util.VroomConnector;
import com.briberia.adapters.agent.spi.AbstractAgent;
import com.briberia.adapters.generic.UriResolver;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.MBeanConnector;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.equipmentlayout.EquipmentLayoutBean;
import com.briberia.monako.generic.alarms.AlarmDispatcher;
import com.briberia.monako.generic.alarms.AlarmDispatcherMBean;
import com.briberia.monako.generic.alarms.QueuedAlarmDispatcher;
import com.briberia.monako.sam.catalog.Catalog;
import com.briberia.monako.sam.catalog.Entry;
import com.briberia.monako.sam.spi.SystemAbstractModelManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class GatewayService extends AbstractAgent implements Gateway,
		GatewayServiceMBean {

	private static final Log log = LogFactory.getLog(GatewayService.class);

	private static final MBeanConnector<GSMProxyMBean> gsmProxyConnector = new MBeanConnector<GSMProxyMBean>(
			System
					.getProperty("com.briberia.executive.machine.inetaddress"),
			"8084", GSMProxyMBean.MBEAN_NAME, GSMProxyMBean.class);

	static {
		// This runs once, at class load, before any instance exists, so the connector is already
		// started when getGSMProxy is first called.
		gsmProxyConnector.start();
	}

	private static GatewayService gateway;

	private GatewayServerThread gatewayServer = null;

	private QueuedAlarmDispatcher alarmDispatcher = null;

	private boolean started = false;

	private int port;

	public int getPort() {
		return port;
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	/**
	 * Index 0 holds the catalog entry name and index 1 the device class. Both stay null if the
	 * equipment lookup in init fails.
	 */
	private String[] baseAlarmPath = new String[2];

	private String deviceClass;

	private URI deviceURI;

	public GatewayService() {
		// Each construction replaces the static instance, so getInstance returns whichever
		// instance was built last.
		gateway = this;
	}

	public static Gateway getInstance() {
		if (gateway == null)
			gateway = new GatewayService();

		return gateway;
	}

	@SuppressWarnings("unchecked")
	public synchronized void init(Map params) throws ServiceException {

		// A second init while running is rejected, but init can run again after stop has cleared
		// started.
		if (started)
			throw new ServiceException("Already started");

		try {
			UriResolver resolver = new UriResolver();
			deviceURI = resolver.getResolvedURI(
					new URI("agent.gateway://local/")).toURI();
			deviceClass = UriResolver.getDeviceClassFromUri(deviceURI);
		} catch (URISyntaxException e) {
			log.error(
					"Could not retrieve deviceClass from URI : agent.gateway://local/",
					e);
			// This fallback is used when the URI cannot be parsed; deviceURI then keeps whatever
			// value it held before.
			deviceClass = "Gateway";
		}

		try {
			BeanDAO<EquipmentLayoutBean> dao = (BeanDAO<EquipmentLayoutBean>) DAOManager
					.getFactory().getBeanDAO(BeanClassEnum.EQUIPMENT);
			EquipmentLayoutBean equipmentBean = dao
					.retrieve("EquipmentLayoutBeanSingleton");

			String frameId = equipmentBean.getDeviceModel().getId();
			Catalog catalog = SystemAbstractModelManager.getInstance()
					.getCatalog();
			Entry entry = catalog.getEntry(frameId);

			// If the bean, model or catalog entry is missing, the exception is caught below, and
			// the path can remain partly or fully unset.
			baseAlarmPath[0] = entry.getName();
			baseAlarmPath[1] = deviceClass;
		} catch (Exception e) {
			log.error("Could not get equipment.", e);
		}

		String portValue = (String) params.get("port");

		if (portValue == null)
			throw new ServiceException("XMLGateway must get a port param");

		// A non-numeric port makes parseInt throw NumberFormatException before the thread is
		// created, leaving started false.
		port = Integer.parseInt(portValue);

		// dispatch uses this dispatcher directly, so it must be set here before any alarm is sent.
		alarmDispatcher = super
				.getAlarmDispatcher(AlarmDispatcherMBean.MBEAN_NAME);

		gatewayServer = new GatewayServerThread(port);
		// The thread starts before started is set and before MBean registration, so a failed
		// registration is only logged and the gateway keeps serving.
		gatewayServer.start();

		started = true;

		try {
			MBeanUtils.registerMBean(this, GatewayServiceMBean.MBEAN_NAME, GatewayServiceMBean.class);
		}
		catch (MalformedObjectNameException e) {
			log.warn("cannot register gateway MBean", e);
		}
		catch (NullPointerException e) {
			log.warn("cannot register gateway MBean", e);
		}
		catch (InstanceAlreadyExistsException e) {
			log.warn("cannot register gateway MBean", e);
		}
		catch (MBeanRegistrationException e) {
			log.warn("cannot register gateway MBean", e);
		}
		catch (NotCompliantMBeanException e) {
			log.warn("cannot register gateway MBean", e);
		}
	}

	public AlarmDispatcher getAlarmDispatcher() {
		return alarmDispatcher;
	}

	public GSMProxyMBean getGSMProxy() {
		return gsmProxyConnector.getMBean();
	}

	public void stop() {
		stopSync();

		super.stop();
	}

	private synchronized void stopSync() {
		// The null check lets a repeated stop, or a stop before init, skip the thread shutdown.
		if (gatewayServer != null) {
			// shutdown waits for the server thread to exit, so started is cleared only after no
			// new sessions can be accepted.
			gatewayServer.shutdown();
			gatewayServer = null;
		}

		started = false;

		try {
			MBeanUtils.unregisterMBean(GatewayServiceMBean.MBEAN_NAME);
		}
		catch (Exception e) {
			log.warn("cannot register gateway MBean", e);
		}
	}

	@Override
	public VroomConnector getVroomConnector() {
		return VroomConnector.getInstance();
	}

	public int getActiveCount() {
		int count = 0;
		if (gatewayServer != null) {
			count = gatewayServer.getActiveCount();
		}
		return count;
	}

	@Override
	public void dispatch(String uri, String name, int theAlarmState,
			String theAlarmText, int type) {
		// This converts the URI to a string on each call and passes null when init never resolved
		// it.
		String deviceURI = this.deviceURI != null ? this.deviceURI.toString()
				: null;
		alarmDispatcher.dispatch(uri, name, theAlarmState, theAlarmText,
				baseAlarmPath, deviceClass, deviceURI, type);
	}
}
