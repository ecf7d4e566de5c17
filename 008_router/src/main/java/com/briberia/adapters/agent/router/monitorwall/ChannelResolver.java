package com.briberia.adapters.agent.router.monitorwall;

import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOListener;
import com.briberia.monako.dao.DAOListenerMediator;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.channel.ChannelBean;
import com.briberia.monako.data.bean.channel.ChannelItemBean;
import com.briberia.monako.data.bean.channel.LevelBean;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class resolves channel UUIDs to the URI the video for the channel should be fetched from.<br/>
 * <br/>
 * It keeps a cache that is kept up to date by listening to the channel and level DAOs.
 */
public class ChannelResolver {

    /**
     * Only ever obtained through getInstance(). If init() fails, the cache stays empty and
     * getVideoUri always returns null.
     */
    private static final Log log = LogFactory.getLog(ChannelResolver.class);

    private final Map<String, ChannelBean> uuidToChannel = Collections.synchronizedMap(new Hashtable<String, ChannelBean>());

    private BeanDAO<ChannelBean> channelDAO;

    private final DAOListenerMediator<ChannelBean> channelDAOListenerMediator = new DAOListenerMediator<ChannelBean>(BeanClassEnum.CHANNEL);

    private final DAOListener<ChannelBean> channelDaoListener = new ChannelDAOListener();

    private final LevelDAOListener levelDaoListener = new LevelDAOListener();

    private final DAOListenerMediator<LevelBean> levelDAOListenerMediator = new DAOListenerMediator<LevelBean>(BeanClassEnum.LEVEL);

    private final Set<String> videoLevels = Collections.synchronizedSet(new HashSet<String>(1));

    private final static ChannelResolver channelResolver = new ChannelResolver();

    public static ChannelResolver getInstance() {
        return channelResolver;
    }

    /**
     * Constructor.
     */
    private ChannelResolver() {
        init();
    }

    private void init() {
        // One try covers all three steps, so a failure getting the DAO also skips both listener
        // registrations.
        try {
            channelDAO = (BeanDAO<ChannelBean>) DAOManager.getFactory().getBeanDAO(BeanClassEnum.CHANNEL);
            channelDAOListenerMediator.addDAOListener(channelDaoListener, true);
            levelDAOListenerMediator.addDAOListener(levelDaoListener, true);
        } catch (Exception e) {
            log.error("Unable to get the channel bean DAO.", e);
        }
    }

    /**
     * Get the URI for the video feed to use for the given channel UUID.
     * 
     * @param channelUUID
     *            The UUID of the channel we want the video URI for.
     * @return The URI for the video feed to use for the given channel or null if no channel is found or none of its
     *         levels is usable for video.
     */
    public String getVideoUri(String channelUUID) {
        ChannelBean channel = uuidToChannel.get(channelUUID);
        if (channel == null) {
            log.error("No channel defined for UUID:" + channelUUID);
            return null;
        } else {
            List<ChannelItemBean> levels = channel.getChannelItems();
            // Items are tried in list order. The first one on a video level with a non-blank value
            // wins, and whitespace-only values are skipped.
            for (ChannelItemBean level : levels) {
                if (videoLevels.contains(level.getLevelId())) {
                	String uri = level.getValue();
                	if(uri!=null && uri.trim().length()!=0){
                		return uri;
                	}
                }
            }
        }
        return null;
    }

    private final class ChannelDAOListener implements DAOListener<ChannelBean> {

        public void beanAdded(ChannelBean channel) {
            uuidToChannel.put(channel.getUUID(), channel);
        }

        public void beanUpdated(ChannelBean channel) {
            uuidToChannel.put(channel.getUUID(), channel);
        }

        public void beanRemoved(String uuid) {   
            uuidToChannel.remove(uuid);
        }

        /**
         * Empties the cache and fills it again from the channel DAO.
         */
        public void daoContentChanged() {
            uuidToChannel.clear();
            for (ChannelBean channel : channelDAO.getAllBeans()) {
                beanAdded(channel);
            }
        }
    }

    private class LevelDAOListener implements DAOListener<LevelBean> {

        /**
         * The set grows only here, and only for levels whose data type is "video". Only
         * daoContentChanged removes entries.
         */
        public void beanAdded(LevelBean level) {
            if (level.getDataType().equals("video"))
                videoLevels.add(level.retrieveLevelId());
        }

        public void beanUpdated(LevelBean level) {
            /* Level updates are ignored. */
        }

        public void beanRemoved(String uuid) {
            /* Level removals are ignored. */
        }

        public void daoContentChanged() {
            videoLevels.clear();
            BeanDAO<LevelBean> levelDAO = (BeanDAO<LevelBean>) DAOManager.getFactory().getBeanDAO(BeanClassEnum.LEVEL);
            for (LevelBean level : levelDAO.getAllBeans()) {
                beanAdded(level);
            }
        }

    }

}
