/*
 * Converts streaming URIs between an internal form and a resolved form. Resolving maps a blank or
 * supported authority to the local authority and swaps a "/streamSource;uuid=..." path parameter
 * for the URL-encoded friendly name of the network stream config that the source refers to.
 * Unresolving maps the local authority back to "local" and looks the UUID up again from the
 * friendly name through the DAOs. Every URI given to getResolvedURI is remembered in a shared set.
 * While listeners are registered, DAO change events pick out the remembered URIs that a change
 * touches and pass them to the listeners to be resolved again.
 */
package com.briberia.adapters.streaming.resolver.uri;

import com.briberia.adapters.generic.AbstractUriResolverHandler;
import com.briberia.adapters.generic.UriResolver;
import com.briberia.adapters.generic.UriResolverListener;
import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOListener;
import com.briberia.monako.dao.DAOListenerMediator;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.streaming.StreamSourceBean;
import com.briberia.monako.data.bean.streaming.configbean.NetworkStreamConfigBean;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class StreamingUriResolverHandler extends AbstractUriResolverHandler {
	private static final Logger log = Logger.getLogger(StreamingUriResolverHandler.class);

    public static final String MACHINE_ADDRESS_KEY = "com.briberia.executive.machine.inetaddress";
    public static final String DEFAULT_SCHEME = "miranda.monako.daq";
    public static final String TIMER_SCHEME = "miranda.adapters.agent.timer";
    public static final String GATEWAY_SCHEME = "agent.gateway";
    public static final String AUDIO_MONITORING_SCHEME = "miranda.adapters.agent.audioout";
    public static final String VIRTUAL_ALARM_SCHEME = "virtualAlarm";
    public static final String STREAMING_SCHEME = "miranda.streaming";

    /**
     * Matches a path parameter value up to the next '/' or '#'; the trailing "?" makes the
     * empty-match group optional without changing what it matches.
     */
    private static final String PARAMETER_SNIPPET = "(?:[^/#]*)?";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_FRIENDLY_NAME = "sourceFriendlyName";
    /**
     * matches() is used with this pattern, so the path must start with "/streamSource;"; for
     * "/streamSource;uuid=abc/video" group 1 is "uuid=abc".
     */
    private static final Pattern STREAM_SOURCE_SEGMENT_PATTERN = Pattern.compile("/streamSource;(" + PARAMETER_SNIPPET + ").*");
    /**
     * Used with matches(), so the parameter must begin with "uuid="; everything after it,
     * including any further ';' parts, becomes the UUID.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile(KEY_UUID + "=(.*)");
    private static final Pattern FRIENDLY_NAME_PATTERN = Pattern.compile(KEY_FRIENDLY_NAME + "=(.*)");

    /**
     * Both DAOs are static, so every handler instance shares them.
     */
    private static final BeanDAO<StreamSourceBean> sourceDAO =  DAOManager.getFactory().getBeanDAO(BeanClassEnum.STREAM_SOURCE_BEAN);
    private static final BeanDAO<NetworkStreamConfigBean> configDAO = DAOManager.getFactory().getBeanDAO(BeanClassEnum.NETWORK_STREAM_CONFIG_BEAN);
    
    /**
     * Iteration over this list must hold its lock, which is why notifyListeners synchronizes on
     * it.
     */
    private final List<UriResolverListener> listeners = Collections.synchronizedList(new ArrayList<UriResolverListener>(2));
    /**
     * Holds each URI passed to getResolvedURI in its incoming form, which still carries the source
     * UUID that later change events are matched against. Iteration must hold the set's own lock.
     */
    private final Set<URI> unResolvedUris = Collections.synchronizedSet(new HashSet<URI>());

    private DAOListenerMediator<NetworkStreamConfigBean> configDaoMediator = null;
    private DAOListenerMediator<StreamSourceBean> sourceDaoMediator = null;
    private NetworkConfigListener configListener = null;
    private SourceBeanListener sourceListener = null;
    /**
     * Read and written only inside synchronized (listeners), together with the mediator and
     * listener fields above it.
     */
    private boolean listeningToDAOs = false;



	public StreamingUriResolverHandler() {
		super();
	}

	public StreamingUriResolverHandler(String[] theSupportedSchemes) {
		super(theSupportedSchemes);
	}

	@Override
	public synchronized URINode getResolvedURI(URI uri) throws URISyntaxException, IllegalArgumentException {
		final String scheme = uri.getScheme();
        if (supportedSchemes.size() > 0 && !supportedSchemes.contains(scheme)) {
            throw new IllegalArgumentException("Unsupported scheme: " + scheme);
        }

        if (!UriResolver.isKxUri(uri)) {
        	URINode node = URITreeNode.create(uri);
            unResolvedUris.add(uri);
            return node;
        }

        // An authority that is neither blank nor in supportedAuthorities is kept as is.
        String authority = uri.getAuthority();
        if (StringUtils.isBlank(authority)) {
            authority = localAuthority;
        } else if (supportedAuthorities.contains(authority)) {
            authority = localAuthority;
        }

        String path = uri.getRawPath();
        path = replaceUuidWithFriendlyName(path);

        final String query = uri.getRawQuery();
		final String fragment = uri.getRawFragment();

		// The raw path, query and fragment are used, so existing percent-encoding is not encoded a
		// second time.
		URI resolvedUri = new URI(scheme + "://" + authority + path + (query != null ? "?" + query : "") + (fragment != null ? "#" + fragment : ""));
		URINode node = URITreeNode.create(resolvedUri);
        // The original URI is recorded, not the resolved one, because only the original path holds
        // the source UUID.
        unResolvedUris.add(uri);
        return node;
	}

	@Override
	public synchronized URINode getUnresolvedURI(URI uri) throws URISyntaxException, IllegalArgumentException {
		String authority = uri.getAuthority();
        // Only the local authority is rewritten, and the scheme check runs only on that branch;
        // any other authority returns the URI untouched.
        if (authority != null && !authority.equals("local") && authority.equals(localAuthority)) {
            authority = "local";

            final String scheme = uri.getScheme();
            if (supportedSchemes.size() > 0 && !supportedSchemes.contains(scheme)) {
                throw new IllegalArgumentException("Unsupported scheme: " + scheme);
            }

            String path = uri.getRawPath();
            // The friendly name in the path is URL-encoded, so replaceFriendlyNameWithUuid decodes
            // it before the database lookup.
            path = replaceFriendlyNameWithUuid(path);

            final String query = uri.getRawQuery();
            final String fragment = uri.getRawFragment();

            URI unResolvedUri = new URI(scheme + "://" + authority + path + (query != null ? "?" + query : "") + (fragment != null ? "#" + fragment : ""));
            return URITreeNode.create(unResolvedUri);
        }
        return URITreeNode.create(uri);
	}

	/**
	 * Returns the path unchanged if it has no uuid parameter or no friendly name can be found for
	 * that UUID.
	 */
	private String replaceUuidWithFriendlyName(String uriPath) {
		String sourceUuid = getSourceUuidFromUri(uriPath);
		if (sourceUuid == null) {
            return uriPath;
		}
		String friendlyName = getFriendlyNameForUuid(sourceUuid);
		if (friendlyName == null) {
            return uriPath;
		}
        try {
            // URLEncoder uses form encoding, so a space becomes "+". UTF-8 is supported on every
            // Java platform; if encoding still failed, the raw name would be used.
            friendlyName = URLEncoder.encode(friendlyName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        	log.error("Unable to encode the friendly name.", e);
        }
        // Replaces the exact "uuid=<value>" text; every occurrence in the path is replaced, not
        // only the first.
        uriPath = uriPath.replace(KEY_UUID + "=" + sourceUuid, KEY_FRIENDLY_NAME + "=" + friendlyName);
		return uriPath;
	}

	/**
	 * The encoded text taken from the path is what gets replaced, so the decoded name is used only
	 * for the lookup.
	 */
	private String replaceFriendlyNameWithUuid(String uriPath) {
		String friendlyName = getSourceFriendlyName(uriPath);
        if (friendlyName == null) {
            return uriPath;
        }
        String sourceUuid = null;
        try {
            String decodedFriendlyName = URLDecoder.decode(friendlyName, "UTF-8");
            sourceUuid = getSourceUuidForFriendlyName(decodedFriendlyName);
        } catch (UnsupportedEncodingException e) {
        	log.error("Unable to decode the friendly name.", e);
        }
        if (sourceUuid == null) {
            return uriPath;
        }

        uriPath = uriPath.replace(KEY_FRIENDLY_NAME + "=" + friendlyName, KEY_UUID + "=" + sourceUuid);
		return uriPath;
	}

	/**
	 * Returns null when the path has no stream source segment or its parameter is not a uuid
	 * parameter.
	 */
	private String getSourceUuidFromUri(String uriPath) {
        String sourceParameter = getSourceParameter(uriPath);
        if (sourceParameter == null) {
            return null;
        }
        Matcher matcher = UUID_PATTERN.matcher(sourceParameter);
        if (matcher.matches()) {
        	return matcher.group(1);
        }
		return null;
	}

	/**
	 * Same extraction as getSourceUuidFromUri, but for a "sourceFriendlyName=" parameter.
	 */
	private String getSourceFriendlyName(String uriPath) {
		String sourceParameter = getSourceParameter(uriPath);
		if (sourceParameter == null) {
            return null;
		}
		Matcher matcher = FRIENDLY_NAME_PATTERN.matcher(sourceParameter);
		if (matcher.matches()) {
            return matcher.group(1);
		}
		return null;
	}

	private String getSourceParameter(String uriPath) {
		Matcher matcher = STREAM_SOURCE_SEGMENT_PATTERN.matcher(uriPath);
		if (matcher.matches()) {
            return matcher.group(1);
		}
		return null;
	}

	/**
	 * Follows source bean, then its network stream config UUID, then the config's friendly name.
	 * Any exception, including a missing source bean, yields null, so the caller leaves the path
	 * unchanged.
	 */
	private String getFriendlyNameForUuid(String sourceUuid) {
        try {
            StreamSourceBean streamSourceBean = sourceDAO.retrieve(sourceUuid);
            String networkStreamConfigUuid = streamSourceBean.getNetworkStreamConfig();
            if (networkStreamConfigUuid == null) {
                return null;
            }
            NetworkStreamConfigBean networkStreamConfigBean = configDAO.retrieve(networkStreamConfigUuid);
            if (networkStreamConfigBean == null) {
                return null;
            }
            return networkStreamConfigBean.getFriendlyName();
        } catch (Exception e) {
            return null;
        }
    }

	/**
	 * Succeeds only when exactly one config has this friendly name and exactly one source bean
	 * refers to that config; zero or several matches are logged and give null.
	 */
	private String getSourceUuidForFriendlyName(String friendlyName) {
        // Quotes are doubled so the name stays a single SQL string literal.
		List<NetworkStreamConfigBean> configBeans = configDAO.getAllBeans(" and friendlyname='" + StringUtils.replace(friendlyName, "'", "''") + "'");
        int configAmount = configBeans.size();
        if (configAmount == 0 || configAmount > 1) {
            log.error("There are: '" + configAmount + "' NetworkStreamConfigBean(s) with friendlyname: '" + friendlyName + "'");
            return null;
        }
		
		NetworkStreamConfigBean configBean = configBeans.get(0);
        List<StreamSourceBean> sourceBeans = getStreamSourceBeans(configBean);
        int sourceAmount = sourceBeans.size();
        if (sourceAmount == 0 || sourceAmount > 1) {
            log.error("There are: '" + sourceAmount + "' StreamSourceBean(s) with NetworkStreamConfigBean uuid: '" + friendlyName + "' in the path.");
            return null;
        }

		return sourceBeans.get(0).getUUID();
	}

	/**
	 * Finds source beans whose stored XML holds streamConfigBean="<config UUID>", a text match on
	 * the serialized bean.
	 */
	private List<StreamSourceBean> getStreamSourceBeans(NetworkStreamConfigBean configBean) {
        return sourceDAO.getAllBeans(" and xmlstring like '%streamConfigBean=\"" + configBean.getUUID() + "\"%'");
    }

    /**
     * Returns a separate list, so callers can use it after the set's lock is released. A URI
     * matches when its path contains the bean's UUID anywhere.
     */
    private List<URI> getUnResolvedUris(StreamSourceBean sourceBean) {
        List<URI> uris = new ArrayList<URI>();
        if (sourceBean == null) {
            return uris;
        }
        synchronized (unResolvedUris) {
            for (URI uri : unResolvedUris) {
                if (StringUtils.contains(uri.getPath(), sourceBean.getUUID())) {
                    uris.add(uri);
                }
            }
            uris = new ArrayList<URI>(uris);
        }
        return uris;
    }

    /**
     * Drops every recorded URI whose path contains the UUID; the explicit iterator is needed to
     * remove entries while looping.
     */
    private void removeUnResolvedUris(String uuid) {
        synchronized (unResolvedUris) {
            Iterator<URI> itr = unResolvedUris.iterator();
            while (itr.hasNext()) {
                if (StringUtils.contains(itr.next().getPath(), uuid)) {
                    itr.remove();
                }
            }
        }
    }

    /**
     * The first call registers with both DAO mediators, even when listener is null; later calls
     * only add to the list.
     */
    @Override
    public void addListener(UriResolverListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
        synchronized (listeners) {
        if (!listeningToDAOs) {
            configDaoMediator = new DAOListenerMediator<NetworkStreamConfigBean>(BeanClassEnum.NETWORK_STREAM_CONFIG_BEAN);
            configListener = new NetworkConfigListener();
            configDaoMediator.addDAOListener(configListener, false);

            sourceDaoMediator = new DAOListenerMediator<StreamSourceBean>(BeanClassEnum.STREAM_SOURCE_BEAN);
            sourceListener = new SourceBeanListener();
            sourceDaoMediator.addDAOListener(sourceListener, true);

            listeningToDAOs = true;
        }
        }
    }

    /**
     * Unregisters from both DAOs and cleans the mediators once the last listener is gone; a later
     * addListener creates new mediators.
     */
    @Override
    public void removeListener(UriResolverListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }

        synchronized (listeners) {
        if (listeningToDAOs && listeners.size() == 0) {
            if (configDaoMediator != null) {
                configDaoMediator.removeDAOListener(configListener);
                configDaoMediator.clean();
            }
            if (sourceDaoMediator != null) {
                sourceDaoMediator.removeDAOListener(sourceListener);
                sourceDaoMediator.clean();
            }
            listeningToDAOs = false;
        }
        }
    }

    /**
     * Listeners are called while the list lock is held, so a listener that adds or removes
     * listeners from another thread during this call will wait.
     */
    private void notifyListeners(List<URI> uris) {
        synchronized (listeners) {
            if (log.isDebugEnabled()) {
        		log.debug("notifyListeners-With URIs: " + Arrays.toString(uris.toArray()));
            }
            for (UriResolverListener listener : listeners) {
                listener.urisChanged(uris);
            }
        }
    }

    /**
     * Only config updates matter here; adding or removing a config does not change which recorded
     * URIs need resolving.
     */
    private class NetworkConfigListener implements DAOListener<NetworkStreamConfigBean> {

        @Override
        public void daoContentChanged() {
        }

        @Override
        public void beanAdded(NetworkStreamConfigBean bean) {
        }

        @Override
        public void beanRemoved(String uuid) {
        }

        @Override
        public void beanUpdated(NetworkStreamConfigBean bean) {
            if (log.isDebugEnabled()) {
            	log.debug("beanUpdated@" + this.hashCode() + "-NetworkStreamConfigBean '" + bean.getFriendlyName() + "' has been updated.");
            }
            if (listeners.isEmpty()) {
            	if (log.isDebugEnabled()) {
            		log.debug("beanUpdated@" + this.hashCode() + "-No listeners to notify.");
            	}
                return;
            }
            // A renamed config changes the friendly name that resolved URIs carry, so the URIs of
            // the first source bean that refers to it are reported. Recorded URIs are kept, unlike
            // in SourceBeanListener.daoContentChanged.
            List<StreamSourceBean> sourceBeans = getStreamSourceBeans(bean);
            if (sourceBeans.size() > 0) {
                List<URI> uris = getUnResolvedUris(sourceBeans.get(0));
                if (!uris.isEmpty()) {
                    notifyListeners(uris);
                }
            }
        }
    }

    /**
     * Bulk source changes report and forget all recorded URIs; a single removal forgets that
     * source's URIs without notifying anyone.
     */
    private class SourceBeanListener implements DAOListener<StreamSourceBean> {

        @Override
        public void daoContentChanged() {
            // Assume that all previously created URIs need to be recalculated.
            List<URI> urisChanged;
            // The set is copied and cleared under one lock, so a URI recorded at the same time
            // cannot be lost between the copy and the clear.
            synchronized (unResolvedUris) {
                urisChanged = new ArrayList<URI>(unResolvedUris);
                unResolvedUris.clear();
            }
            notifyListeners(urisChanged);
        }

        @Override
        public void beanAdded(StreamSourceBean bean) {
        }

        /**
         * Recorded URIs for a removed source are dropped so later config updates no longer report
         * them.
         */
        @Override
        public void beanRemoved(String uuid) {
            removeUnResolvedUris(uuid);
        }

        @Override
        public void beanUpdated(StreamSourceBean bean) {
        }
    }


}
