/*
 * Contract for channel providers, plus the level IDs used as keys for channel items; video_1 is
 * the key every template derivation depends on.
 */
package com.briberia.adapters.channelprovider;

import com.briberia.monako.data.bean.channel.ChannelBean;

import java.awt.Color;
import java.util.List;

public interface ChannelProvider
{
    public static final String VIDEO1_LEVEL_ID = "video_1";
    public static final String AUDIO1_LEVEL_ID = "audio_1";
    public static final String TEXT1_LEVEL_ID = "text_1";
    public static final String TEXT2_LEVEL_ID = "text_2";
    public static final String ALARM1_LEVEL_ID = "alarm_1";
    public static final String TIMECODE1_LEVEL_ID = "timecode_1";

    /**
     * Lets the factory choose which provider handles an element URI.
     */
    boolean isOwner(String elementUri);

    List<ChannelBean> createChannels(String elementUri) throws Exception;

    boolean updateChannelWithTemplate(ChannelBean template, ChannelBean channel, String levelId) throws Exception;

    Color getProviderColor();
}
