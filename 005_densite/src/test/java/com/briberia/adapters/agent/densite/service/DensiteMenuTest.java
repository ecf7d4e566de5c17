package com.briberia.adapters.agent.densite.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briberia.adapters.agent.densite.DensiteAddress;
import com.briberia.adapters.agent.densite.gui.MenuManager;
import com.briberia.adapters.agent.densite.gui.MenuManagerEventEnum;
import com.briberia.adapters.agent.densite.status.DensiteAlarmAndReportManager;
import com.briberia.adapter.vroom.resolution.ResolutionManager;
import com.briberia.commons.process.ProcessUtil;
import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.StatusState;
import com.briberia.monako.data.TextStatusData;
import com.briberia.monako.data.entity.VideoData;
import com.briberia.monako.data.entity.VideoFormatData;
import com.briberia.monako.data.types.VideoFormats;
import com.briberia.executive.service.util.FlashEnvUtil;
import com.briberia.devices.densite.DensiteFrameController.Pdu;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The front-panel menu driven by the controller's keys over the link.
 */
public class DensiteMenuTest {
    /**
     * Entity URI of the first video, whose carrier status and format the last test publishes. Its
     * #carrierDetect status decides whether the line shows the format or NO CARRIER.
     */
    private static final String VIDEO1 = "miranda.monako.daq://127.0.0.1/data/master/2/card/av1";
    private static DensiteLink link;

    @BeforeClass
    public static void startCard() throws Exception {
        link = new DensiteLink();
    }

    @AfterClass
    public static void stopCard() throws Exception {
        link.close();
    }

    /** The text of the next LCD write, checking its line byte. */
    private static String lcd(int line) throws Exception {
        // An LCD write holds 18 bytes: the line byte, 16 text characters and a trailing zero. The
        // text is trimmed, so padding spaces never reach the comparisons.
        Pdu write = link.expect(0x21);
        assertEquals(18, write.params.length);
        assertEquals(line, write.params[0]);
        assertEquals(0, write.params[17]);
        return new String(write.params, 1, 16, StandardCharsets.ISO_8859_1).trim();
    }

    /** Presses the key; returns the two lines of the redraw that follows. */
    private static String key(int opcode, int... params) throws Exception {
        link.send(opcode, params);
        // The reply with opcode 0x00 must come first, then the top line (0) and then the bottom
        // line (64), or lcd fails.
        link.expect(0x00);
        return lcd(0) + "|" + lcd(64);
    }

    @Test
    public void ipAddressEditIsStoredAndTheRebootOnlyRecorded() throws Exception {
        assertEquals("UNKNOWN SLOT 3|MENU", key(0x5));
        // Opening the menu redraws twice: first MENU, then STATUS as the first entry.
        assertEquals("UNKNOWN SLOT 3|STATUS", lcd(0) + "|" + lcd(64));
        assertTrue(MenuManager.getInstance().isMenuOpened());
        // the agent sets the colour after its last screen write
        await(() -> DensiteAlarmAndReportManager.getInstance().getColor() == DensiteAlarmAndReportManager.DensiteLEDColor.yellowBlink);
        // await returns silently on timeout, so this assert is what reports a colour that never
        // arrived.
        assertEquals(DensiteAlarmAndReportManager.DensiteLEDColor.yellowBlink, DensiteAlarmAndReportManager.getInstance().getColor());

        assertEquals("UNKNOWN SLOT 3|NETWORK", key(0x25, 1));
        assertEquals("NETWORK|IP ADDRESS", key(0x26));
        // On entering the edit, the address is shown zero-padded to three digits per byte.
        assertEquals("IP ADDRESS|000.000.000.000", key(0x26));
        assertArrayEquals(new byte[] { 64 }, link.expect(0x22).params);
        assertEquals("IP ADDRESS|100.000.000.000", key(0x24, 1));
        for (int digit = 1; digit <= 11; digit++) {
            key(0x26);
        }
        assertArrayEquals(new byte[] { 64 + 14 }, link.expect(0x22).params);
        assertEquals("IP ADDRESS|100.000.000.002", key(0x24, 2));
        // past the last digit: stored, and back on the level above
        assertEquals("NETWORK|IP ADDRESS", key(0x26));
        // The address is stored without the padding zeros.
        assertEquals("100.0.0.2", FlashEnvUtil.getFlashProperty("ipaddr", null));

        // The count taken before closing picks out the command that this close launches.
        int launched = ProcessUtil.getLaunched().size();
        link.send(0x6);
        // next skips unsolicited packets, then the short receive waits up to 200 ms for what the
        // agent sends after its reply.
        link.next(0x00);
        link.ctrl.receive(200);
        assertFalse(MenuManager.getInstance().isMenuOpened());
        assertEquals("/sbin/reboot -f", ProcessUtil.getLaunched().get(launched));
        assertEquals(null, DensiteAlarmAndReportManager.getInstance().getOverrideColor());
    }

    @Test
    public void escAtFirstDigitLeavesWithoutStoringAndTimeoutCloses() throws Exception {
        FlashEnvUtil.setFlashProperty("ipaddr", "10.0.0.9");
        key(0x4005);
        key(0x25, 1);
        key(0x26);
        assertEquals("IP ADDRESS|010.000.000.009", key(0x26));
        key(0x24, 1);
        // Pressing 0x27 at the first digit leaves the edit and drops the digit just changed to 1,
        // so the flash keeps 10.0.0.9.
        assertEquals("NETWORK|IP ADDRESS", key(0x27));
        assertEquals("10.0.0.9", FlashEnvUtil.getFlashProperty("ipaddr", null));
        // the keys move on to the entries after the chooser
        FlashEnvUtil.setFlashProperty("ethaddr", "00.1a.2b.3c.4d.5e");
        assertEquals("NETWORK|LINK STATE UNK", key(0x25, 1));
        // The ethaddr 00.1a.2b.3c.4d.5e is shown upper-cased in groups of four hex digits.
        assertEquals("NETWORK|001A.2B3C.4D5E", key(0x25, 1));
        assertTrue(MenuManager.getInstance().isMenuOpened());

        // The timeout is fed straight to the menu with the controller's session instead of being
        // waited for. It closes the menu and sends a 0x20 packet to destination 0.
        MenuManager.getInstance().processEvent(MenuManagerEventEnum.guiTimeout, MainDensiteThread.getSession(DensiteAddress.CTRL), null);
        assertFalse(MenuManager.getInstance().isMenuOpened());
        assertEquals(0, link.expect(0x20).dest);
    }

    @Test
    public void head2IsReachedAndSetsTheSecondHead() throws Exception {
        key(0x4005);
        // RESOLUTION sits two entries after STATUS.
        assertEquals("UNKNOWN SLOT 3|RESOLUTION", key(0x25, 2));
        assertEquals("RESOLUTION|HEAD 1", key(0x26));
        assertEquals("RESOLUTION|HEAD 2", key(0x25, 1));
        // The star marks the head's current resolution.
        assertEquals("HEAD 2|*1920x1080@60", key(0x26));
        assertEquals("HEAD 2|1280x1024@60", key(0x25, 1));
        link.send(0x26);
        link.expect(0x00);
        // After the choice, only the bottom line is rewritten.
        assertEquals("CHANGE DONE", lcd(64));
        // HEAD 2 is index 1, and head index 0 keeps its resolution.
        assertEquals("1280x1024@60", ResolutionManager.getInstance().getResolutionFriendlyName(1));
        assertEquals("1920x1080@60", ResolutionManager.getInstance().getResolutionFriendlyName(0));
        assertEquals("RESOLUTION|HEAD 2", key(0x27));
        closeMenu();
    }

    @Test
    public void video1ShowsTheFormatOrNoCarrierAndFollowsChanges() throws Exception {
        DAQBridge daq = DAQManager.getDAQFactory().getDAQBridge();
        VideoData video = (VideoData) daq.getCurrentData(URITreeNode.create(VIDEO1));
        // The carrier is published as normal first, so the line shows the format rather than NO
        // CARRIER.
        daq.publish(new TextStatusData(VIDEO1 + "#carrierDetect", StatusState.LEVEL_NORMAL, "carrier"), null);
        key(0x4005);
        assertEquals("STATUS|V1 unknown", key(0x26));
        daq.publish(new VideoFormatData(video, VideoFormats._1080i_50Hz), null);
        // A published change redraws both lines without any key press, and 1080i at 50 Hz prints
        // as 1080i50.
        assertEquals("STATUS|V1 1080i50", lcd(0) + "|" + lcd(64));
        daq.publish(new TextStatusData(VIDEO1 + "#carrierDetect", StatusState.LEVEL_CRITICAL, "no carrier"), null);
        assertEquals("STATUS|V1 NO CARRIER", lcd(0) + "|" + lcd(64));
        closeMenu();
    }

    private static void closeMenu() throws Exception {
        link.send(0x6);
        link.next(0x00);
        // The menu closes after the reply, so its state is polled rather than read at once.
        await(() -> !MenuManager.getInstance().isMenuOpened());
        assertFalse(MenuManager.getInstance().isMenuOpened());
    }

    /** Waits up to 2 s for what the agent does after its ACK or its last write. */
    private static void await(BooleanSupplier done) throws Exception {
        // Polls at most 100 times, 20 ms apart. It never fails by itself; callers assert
        // afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }
}
