/*
 * Runs the RCP agent as a single shared instance. init() resolves the machine address from a
 * system property, then starts two query servers: one on a multicast group socket on port 5120 and
 * one on unicast port 5121. It also starts an RcpAgentServer, registers a management MBean, and
 * subscribes to room and resolution DAO changes and HeadsManager notifications. Each of these
 * events resets the server's room info. If any step of init() fails, stop() undoes whatever was
 * created. The counter methods forward to RcpManagement.
 */
package com.briberia.adapters.rcpagent;

import com.briberia.adapter.vroom.server.VroomFactory;
import com.briberia.adapter.vroom.server.VroomServer;
import com.briberia.adapter.vroom.server.mbeans.HeadsManager;
import com.briberia.adapters.agent.spi.AbstractAgent;
import com.briberia.adapters.security.SecurityProviderFactory;
import com.briberia.adapters.security.SecurityProviderMBean;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.commons.net.NetInfo;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.head.ResolutionSettingsBean;
import com.briberia.monako.data.bean.room.RoomBean;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationListener;

import org.apache.log4j.Logger;

public class RcpAgentImpl extends AbstractAgent 
					implements RcpServiceable, Observer, NotificationListener {
	
	private static final Logger log = Logger.getLogger(RcpAgentImpl.class);
	
	/**
	 * Set only at the end of a successful init(). reload() and handleNotification() ignore events
	 * until then, but update() does not check it.
	 */
	protected volatile boolean started;
	private VroomServer vroom;
	private QueryMulticastServerThread queryServer;
	private QueryMulticastServerThread queryServer2;
	/**
	 * Volatile, and callers copy it to a local before the null check. A concurrent stop()
	 * therefore cannot null it between the check and the call.
	 */
	private volatile RcpAgentServer rcpAgentServer;
	private InetAddress machineInetAddress;
	private SecurityProviderMBean sec;
	/**
	 * Never replaced after construction, so its counters carry over across stop and init cycles.
	 */
	private RcpManagement mgt = new RcpManagement(this);
	private BeanDAO<RoomBean> roomDao;
	private BeanDAO<ResolutionSettingsBean> resDao;
	
	/**
	 * Eagerly created singleton; the private constructor blocks other instances.
	 */
	private static final RcpServiceable INSTANCE = new RcpAgentImpl();
	/**
	 * Private constructor
	 */
	private RcpAgentImpl() {
	}

	public static RcpServiceable getInstance() {
		return INSTANCE;
	}

	public synchronized void start(String arg []) throws ServiceException {
		super.start(arg);
	}
	
	public synchronized void init(Map params) throws ServiceException {
		log.info("trying to start RcpAgentImpl new impl");
		try
		{
			// A missing property is thrown inside the try, so it too goes through stop() and is
			// rethrown wrapped in a new ServiceException.
			String machineAddr = System.getProperty("com.briberia.executive.machine.inetaddress");
			if (machineAddr == null)
				throw new ServiceException("no com.briberia.executive.machine.inetaddress defined");
			machineInetAddress = InetAddress.getByName(machineAddr);
			log.debug("machineAddr " + machineAddr);
			log.debug("machineInetAddress " + machineInetAddress);
			vroom = VroomFactory.getInstance().getVroomManager();
			sec = SecurityProviderFactory.getInstance();	
			DatagramSocket socket = registerMulticast();
			queryServer = new QueryMulticastServerThread(sec, vroom, socket, machineInetAddress);
			queryServer.start();

			// Second listener on unicast port 5121, bound to the machine address only. It uses the
			// same handler, so its replies still target port 5120.
			socket = new DatagramSocket(5121, machineInetAddress);
			queryServer2= new QueryMulticastServerThread(sec, vroom, socket, machineInetAddress);
			queryServer2.start();
			
			rcpAgentServer = new RcpAgentServer(sec, vroom, machineInetAddress);
			rcpAgentServer.setPort(params.get(RcpAgentServer.PORT_PARAM));
			rcpAgentServer.start();
			try
			{
				// JMX management of the rcp counters
				MBeanUtils.registerMBean( mgt, RcpManagementMBean.MBEAN_NAME, RcpManagementMBean.class );
			}
			catch (Exception e)
			{
				// A failed MBean registration is logged and does not stop startup.
				log.warn("could not register " + RcpManagementMBean.MBEAN_NAME);
			}
			
			// Add us as a DAO listener to Resolutions and RoomBeans
			resDao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.RESOLUTION);
			roomDao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.ROOM);
			resDao.bindDAOListener(this);
			roomDao.bindDAOListener(this);
			// Also add us as a listener for Head manager notifications
			HeadsManager.getInstance().addNotificationListener(this, null, null);
			
			// Set last, so a startup that fails partway never looks started.
			started = true;
			log.info("Rcp agent started new impl");
		}
		catch (Exception ex)
		{
			// Undoes a partial start. stop() checks each resource for null, so it copes with
			// whatever was created before the failure.
			stop();
			log.fatal("Cannot start RCP agent", ex);
			throw new ServiceException(ex);
		}

	}
	
	public synchronized void stop( ) {
		
		// Each part is released only if present, so this also runs after a partial init or a
		// second time.
		if ( queryServer != null ) {
			queryServer.stop();
			queryServer = null;
		}
		
		if ( queryServer2 != null ) {
			queryServer2.stop();
			queryServer2 = null;			
		}
		
		if ( rcpAgentServer != null ) {
			rcpAgentServer.stop();
			rcpAgentServer = null;
		}
		
		started = false;
		
		try
		{
			MBeanUtils.unregisterMBean(RcpManagementMBean.MBEAN_NAME);			
		}
		catch (Exception e)
		{
			// ignored
		}
		
		// Unregister as a DAO listener
		if (resDao != null)
			resDao.unbindDAOListener(this);
		if (roomDao != null)
			roomDao.unbindDAOListener(this);
		
		// Unregister as a notification listener from HeadsManager.
		try {
			HeadsManager.getInstance().removeNotificationListener(this);
		} catch(ListenerNotFoundException e) {
			log.info("stop - Canot unregister from the HeadsManager, since we were not registered.", e);
		}
		
		super.stop( );
	}
	private MulticastSocket registerMulticast() throws IOException {
		MulticastSocket socket;
		NetworkInterface networkInterface = NetInfo.getMasterNetworkInterface();
		
		if (networkInterface != null) {
			InetSocketAddress group = new InetSocketAddress("230.8.8.9", 5120);
			socket = new MulticastSocket(5120);
			log.debug("using master interface: " + networkInterface);
			log.debug("group: " + group);
			log.debug("socket: " + socket);
			try {
				socket.joinGroup(group, networkInterface);
			} catch (IOException e) {
				socket.close();
				throw e;
			}
			log.debug("socket.joinGroup OK");
		} else {
			socket = new MulticastSocket(5120);
			log.warn("could not determine master network interface. Using default interface to register multicast group");
			try {
				InetAddress group = InetAddress.getByName("230.8.8.9");
				socket.joinGroup(group);
			} catch (IOException e) {
				socket.close();
				throw e;
			}
		}

		return socket;
	}

	/**
	 * Resets room info only once started and while a server exists.
	 */
	public void reload(String[] arg) throws ServiceException {
		RcpAgentServer server = rcpAgentServer;
		if ( started && server != null ) 
			server.resetRoomInfo();
	}

	public void incrementSessionCount() {
		mgt.incrementSessionCount();
	}
	
	public void decrementSessionCount() {
		mgt.decrementSessionCount();
	}
	
	public void incrementQueryRoomsCount() {
		mgt.incrementQueryRoomsCount();
	}
	
	public void incrementQueryPositionsCount() {
		mgt.incrementQueryPositionsCount();
	}
	
	public void setLastLoginReply(String reply) {
		mgt.setLastLoginReply(reply);
	}
	
	public void incrementTcpHandlerCount() {
		mgt.incrementTcpHandlerCount();
	}
	
	public void decrementTcpHandlerCount() {
		mgt.decrementTcpHandlerCount();
	}

	/**
	 * Resets the room info when an observed object changes.
	 */
	public void update(Observable o, Object arg) {
		// Unlike reload() and handleNotification(), this does not check started. It acts whenever
		// a server exists.
		RcpAgentServer server = rcpAgentServer;
		if ( server != null )
			server.resetRoomInfo();
	}
	
	/**
	 * Resets the room info on HeadsManager notifications once started.
	 */
	public void handleNotification(Notification notification, Object handback) {
		log.debug("Received notification: " + notification);
		RcpAgentServer server = rcpAgentServer;
		if ( started && server != null )
			server.resetRoomInfo();
		
	}	
}
