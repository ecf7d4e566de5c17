/*
 * Queues channel creation for stream-source URIs that are activated, and for programs that appear
 * later on an active stream source. activate and deactivate keep a synchronized set of active
 * source UUIDs. The program DAO listener is registered when that set goes from empty to one entry,
 * and unregistered when it empties again. activate and the listener both hand URIs to one
 * UpdateTask, whose run loop drains its queue in arrival order and asks ChannelProviderFactory to
 * create channels for each URI.
 */
package com.briberia.adapters.channelprovider;

import com.briberia.adapters.channelcreationagent.ChannelCreationAgent;
import com.briberia.adapters.channelupdater.Task;
import com.briberia.adapters.streaming.resolver.uri.StreamingUriFactory;
import com.briberia.adapters.streaming.resolver.uri.StreamingUriHelper;
import com.briberia.monako.dao.DAOListener;
import com.briberia.monako.dao.DAOListenerMediator;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.streaming.ProgramBean;
import com.briberia.monako.data.bean.streaming.StreamingUriRelativityConfigBean.ProgramRelativity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProgramChannelCreationAgent extends ProgramChannelCreationAgentOwner implements ChannelCreationAgent {
	private static final Log log = LogFactory.getLog(ProgramChannelCreationAgent.class);

	/**
	 * Synchronized because the DAO listener callback reads it while activate and deactivate write
	 * it.
	 */
	private final Set<String> activeStreamSource = Collections.synchronizedSet(new HashSet<String>());
	private final DAOListenerMediator<ProgramBean> daoListenerMediator = new DAOListenerMediator<ProgramBean>(BeanClassEnum.PROGRAM_BEAN);
	private final ProgramListener programListener = new ProgramListener();
	
	private final UpdateTask updateTask = new UpdateTask();
	
	public void activate(String elementUri) {
		log.debug("Activated " + elementUri);
		
		final String streamSourceUuid = StreamingUriHelper.getSourceUuidFromUri(elementUri);
		if (streamSourceUuid == null) { return; }
		
		// add returns false for a source that is already active, so a second URI of the same
		// source is not queued and does not register the listener again.
		if (activeStreamSource.add(streamSourceUuid)) {
			// A size of one means this call added the first active source.
			if (activeStreamSource.size() == 1) {
				daoListenerMediator.addDAOListener(programListener, false);
				if (log.isDebugEnabled()) { log.debug("Added Program DAO listener."); }
			}
			updateTask.addUriToCreate(elementUri);
		}
	}

	public void deactivate(String elementUri) {
		log.debug("Deactivated " + elementUri);
		
		final String streamSourceUuid = StreamingUriHelper.getSourceUuidFromUri(elementUri);
		if (streamSourceUuid == null) { return; }
		
		// The listener is dropped only when this call removed a source and that removal left the
		// set empty.
		if (activeStreamSource.remove(streamSourceUuid) && activeStreamSource.isEmpty()) {
			daoListenerMediator.removeDAOListener(programListener);
			if (log.isDebugEnabled()) { log.debug("Removed Program DAO listener."); }
		}
		// Runs even when the source was not in the set, so a pending URI leaves the queue before
		// the task reaches it.
		updateTask.removeUriToCreate(elementUri);
	}
	
	/**
	 * This listener will create channels for new programs
	 */
	private class ProgramListener implements DAOListener<ProgramBean> {
		public void daoContentChanged() {
		}

		public void beanAdded(ProgramBean programBean) {
			if (programBean == null) { return; }
			
			final String streamSourceUuid = programBean.getStreamSource();
			if (streamSourceUuid == null) { return; }
			
			// Programs whose stream source is not currently activated are ignored.
			if (activeStreamSource.contains(streamSourceUuid)) {
				String relativeProgramUri;
				try {
					// The program is expressed relative to its program number, and that URI is
					// what gets queued.
					relativeProgramUri = StreamingUriFactory.getInstance().createUri(programBean, ProgramRelativity.PROGRAM_NUMBER);
				} catch (Exception e) {
					log.error("Unable to create URI for program bean.", e);
					return;
				}
				
				try {
					updateTask.addUriToCreate(relativeProgramUri);
				} catch (Exception e) {
					log.error("Unable to create channel for new program.", e);
				}
			}
		}

		public void beanRemoved(String programUuid) {
		}

		public void beanUpdated(ProgramBean programBean) {
		}
		
	}

	/**
	 * Task that creates the channels for the queued URIs
	 */
	private static class UpdateTask extends Task {
		/**
		 * FIFO queue guarded by the task's own monitor; entries stay unique because addUriToCreate
		 * checks contains before adding.
		 */
		private final List<String> urisToCreate = new ArrayList<String>();
		
		public void run() {
			taskStarted();
			
			while (shouldRun()) {
				String uri = null;
				// The lock is held only while taking the head, so adders are not blocked during
				// channel creation.
				synchronized (UpdateTask.this) {
					if (!urisToCreate.isEmpty()) {
						uri = urisToCreate.remove(0);
					}
				}
				
				if (uri != null) {
					try {
						if (log.isDebugEnabled()) { log.debug("Creating channels for: " + uri); }
						ChannelProviderFactory.getInstance().createChannels(uri);
					} catch (Exception e) {
						log.error("Unable to create channels for URI:" + uri, e);
					}
				}
				
				// Emptiness is checked and stop is called under the same lock that addUriToCreate
				// uses, so this check and an add cannot interleave.
				synchronized (UpdateTask.this) {
					if (urisToCreate.isEmpty()) {
						stop();
					}
				}
			}
			
			taskStopped();
		}

		public void addUriToCreate(String uri) {
			synchronized (UpdateTask.this) {
				if (urisToCreate.contains(uri)) {
					if (log.isDebugEnabled()) { log.debug("Already in the list: " + uri); }
					return;
				}
				
				if (log.isDebugEnabled()) { log.debug("Adding channels to create: " + uri); }
				urisToCreate.add(uri);
				// start is called on every successful add; the run loop ends through stop once the
				// queue is drained.
				start();
			}
		}

		public void removeUriToCreate(String uri) {
			synchronized (UpdateTask.this) {
				urisToCreate.remove(uri);
			}
		}

		public String getName() {
			return "ProgramChannelCreationAgent";
		}

		public Log getLog() {
			return log;
		}
	}
}
