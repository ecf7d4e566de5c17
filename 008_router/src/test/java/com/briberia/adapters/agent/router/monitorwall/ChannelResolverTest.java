/*
 * Tests the resolver that finds a channel's video source URI from its items, by storing level and
 * channel beans and then polling the singleton until it has caught up. The data type of a level
 * decides which items count as video.
 */
package com.briberia.adapters.agent.router.monitorwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.UUID;

import org.junit.Test;

import com.briberia.adapters.agent.router.RouterTestDatabase;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.channel.ChannelBean;
import com.briberia.monako.data.bean.channel.ChannelItemBean;
import com.briberia.monako.data.bean.channel.LevelBean;

public class ChannelResolverTest {

    /**
     * Stores a level with a random UUID and the given data type, and returns the level ID that
     * channel items refer to.
     */
    private static String level(String dataType) {
        LevelBean level = new LevelBean();
        level.setUUID(UUID.randomUUID().toString());
        level.setDataType(dataType);
        DAOManager.getFactory().getBeanDAO(BeanClassEnum.LEVEL).create(level);
        return level.retrieveLevelId();
    }

    /**
     * Arguments come in pairs of level ID and value, giving one channel item per pair; an odd
     * count runs past the end of the array.
     */
    private static String channel(String... levelAndValue) {
        ChannelBean channel = new ChannelBean();
        channel.setUUID(UUID.randomUUID().toString());
        for (int i = 0; i < levelAndValue.length; i += 2) {
            channel.addChannelItem(new ChannelItemBean(levelAndValue[i], levelAndValue[i + 1]));
        }
        BeanDAO<ChannelBean> dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.CHANNEL);
        dao.create(channel);
        return channel.getUUID();
    }

    /**
     * The resolver picks up stored channels in the background, so this tries up to 100 times, 20
     * ms apart (about two seconds), and returns null if nothing shows up.
     */
    private static String videoUri(String channel) throws InterruptedException {
        String uri = null;
        for (int i = 0; i < 100 && uri == null; i++) {
            Thread.sleep(20);
            uri = ChannelResolver.getInstance().getVideoUri(channel);
        }
        return uri;
    }

    /** J12: the first non-blank item on a video level, for channels stored before and after the resolver started. */
    @Test
    public void videoUriOfStoredChannels() throws Exception {
        RouterTestDatabase.use();
        String video = level("video");
        String audio = level("audio");
        // The audio item and the blank video item come first, so the resolver must skip both of
        // them to reach the third item.
        String before = channel(audio, "agent.9000://local/R1/level1/source3/audio", video, " ", video,
                "agent.9000://local/R1/level0/source3/video");
        assertEquals("agent.9000://local/R1/level0/source3/video", videoUri(before));

        String after = channel(video, "agent.9000://local/R1/level0/source4/video");
        assertEquals("agent.9000://local/R1/level0/source4/video", videoUri(after));

        String audioOnly = channel(audio, "agent.9000://local/R1/level1/source5/audio");
        // A null answer only means something once the resolver has had time to see the channel,
        // hence the fixed wait.
        Thread.sleep(200);
        assertNull(ChannelResolver.getInstance().getVideoUri(audioOnly));
        assertNull(ChannelResolver.getInstance().getVideoUri("no such channel"));
    }
}
