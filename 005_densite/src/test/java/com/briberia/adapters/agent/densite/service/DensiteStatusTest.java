/*
 * Publishes carrier status changes and a new video format on the DAQ bridge. It then checks what
 * the card sends unprompted: the status value packet, the 0x7 packet, the LED colour and the last
 * LED command executed. The steps run in order within one test, and each depends on the state the
 * previous step left.
 */
package com.briberia.adapters.agent.densite.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briberia.adapters.agent.densite.status.DensiteAlarmAndReportManager;
import com.briberia.adapters.agent.densite.status.DensiteAlarmAndReportManager.DensiteLEDColor;
import com.briberia.commons.util.URITreeNode;
import com.briberia.devices.densite.DensiteFrameController.Pdu;
import com.briberia.monako.command.PCode;
import com.briberia.monako.command.spi.CommandProcessorFactory;
import com.briberia.monako.command.spi.local.LocalCommandProcessor;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.StatusState;
import com.briberia.monako.data.TextStatusData;
import com.briberia.monako.data.entity.VideoData;
import com.briberia.monako.data.entity.VideoFormatData;
import com.briberia.monako.data.types.VideoFormats;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A status change of mapped data goes to the controller and sets the LED and the GPI report.
 */
public class DensiteStatusTest {
    /**
     * Carrier status of the first video. Its entity, the part before the #, is also where the new
     * format is published.
     */
    private static final String CARRIER = "miranda.monako.daq://127.0.0.1/data/master/2/card/av1#carrierDetect";

    private static DensiteLink link;

    @BeforeClass
    public static void startCard() throws Exception {
        link = new DensiteLink();
    }

    @AfterClass
    public static void stopCard() throws Exception {
        link.close();
    }

    /**
     * Unsolicited packets come from the card's slot and go to destination 24.
     */
    private static Pdu unsolicited(int opcode) throws Exception {
        Pdu pdu = link.expect(opcode);
        assertEquals(24, pdu.dest);
        return pdu;
    }

    @Test
    public void statusChangeIsSentAndSetsLedAndGpi() throws Exception {
        DAQManager.getDAQFactory().getDAQBridge().publish(new TextStatusData(CARRIER, StatusState.LEVEL_CRITICAL, "lost"), null);
        // status id 1 (video 0, property 1) with the value 30
        assertArrayEquals(new byte[] { 1, 0, 0, 1, 30 }, unsolicited(0x100A).params);
        // The 0x7 packet follows the status packet and carries 1 while the critical carrier is
        // reported.
        assertArrayEquals(new byte[] { 1 }, unsolicited(0x7).params);
        // the mapping's severity is major: red
        assertEquals(DensiteLEDColor.red, DensiteAlarmAndReportManager.getInstance().getColor());
        // Only the last executed command is checked, so it must be the LED command issued for this
        // change.
        List<PCode> executed = ((LocalCommandProcessor) CommandProcessorFactory.getCommandProcessor()).getExecuted();
        String led = executed.get(executed.size() - 1).toCommandLineString();
        // Red shows up in the command as Color=2 together with Blink_count=0.
        assertTrue(led, led.startsWith("ENABLE_LED") && led.contains("Color=2") && led.contains("Blink_count=0"));

        // back to normal clears both
        DAQManager.getDAQFactory().getDAQBridge().publish(new TextStatusData(CARRIER, StatusState.LEVEL_NORMAL, "ok"), null);
        // Returning to normal sends the value 10 for the same status id, then 0 in the 0x7 packet.
        assertArrayEquals(new byte[] { 1, 0, 0, 1, 10 }, unsolicited(0x100A).params);
        assertArrayEquals(new byte[] { 0 }, unsolicited(0x7).params);
        assertEquals(DensiteLEDColor.green, DensiteAlarmAndReportManager.getInstance().getColor());

        // a new format entity: status id 2 with its #videoFormat status, held at 10
        VideoData video = (VideoData) DAQManager.getDAQFactory().getDAQBridge().getCurrentData(URITreeNode.create(CARRIER.split("#")[0]));
        DAQManager.getDAQFactory().getDAQBridge().publish(new VideoFormatData(video, VideoFormats._1080i_59_94Hz), null);
        assertArrayEquals(new byte[] { 1, 0, 0, 2, 10 }, unsolicited(0x100A).params);
    }
}
