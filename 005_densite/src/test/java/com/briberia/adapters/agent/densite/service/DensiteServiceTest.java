package com.briberia.adapters.agent.densite.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briberia.adapters.agent.densite.config.ConfigFactory;
import com.briberia.adapters.agent.densite.gui.MenuManager;
import com.briberia.adapters.agent.densite.messages.SetMemBlockMessage;
import com.briberia.adapters.agent.densite.status.DensiteSeverityLevel;
import com.briberia.adapters.agent.densite.status.DensiteStatusMapperRegistry;
import com.briberia.adapters.agent.densite.status.DensiteStatusURIConverter;
import com.briberia.adapters.agent.densite.status.DensiteStatusIDImpl;
import com.briberia.adapters.agent.densite.status.DensiteStatusID.StatusType;
import com.briberia.adapters.agent.densite.status.parser.StatusInfoBean;
import com.briberia.commons.util.URINode;
import com.briberia.devices.densite.DensiteFrameController.Pdu;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.StatusState;
import com.briberia.monako.data.TextStatusData;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The card answers the controller's packets over the link.
 */
public class DensiteServiceTest {
    private static DensiteLink link;
    private static ServerSocket gateway;

    @BeforeClass
    public static void startCard() throws Exception {
        // the output card (id 50, slot 1 of conf/equipment.properties) names the card
        DAQManager.getDAQFactory().getDAQBridge().publish(new TextStatusData(
                "miranda.monako.daq://local/data/master/0/card#densiteDynamicName", StatusState.LEVEL_NORMAL, "KMV-3901X"), null);
        gateway = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        link = new DensiteLink("gatewayPort=" + gateway.getLocalPort());
    }

    @AfterClass
    public static void stopCard() throws Exception {
        link.close();
        gateway.close();
    }

    @Test
    public void devIdGivesCardIdBlockAndNameCutTo8() throws Exception {
        link.send(0x12);
        link.next(0x00);
        Pdu devId = link.next(0x13);
        byte[] expected = new byte[] { 0, 0x6F, 0, 0x4A, 0, 0, 'K', 'M', 'V', '-', '3', '9', '0', '1', 0 };
        assertArrayEquals(expected, devId.params);

        // a new name of the card is followed
        DAQManager.getDAQFactory().getDAQBridge().publish(new TextStatusData(
                "miranda.monako.daq://local/data/master/0/card#densiteDynamicName", StatusState.LEVEL_NORMAL, "KMX"), null);
        link.send(0x12);
        link.next(0x00);
        assertEquals("KMX     ", new String(link.next(0x13).params, 6, 8, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void cardLabelInTwoPacketsIsJoined() throws Exception {
        char[] text = new char[70];
        Arrays.fill(text, 'L');
        text[69] = 'Z';
        link.ctrl.send(0, DensiteLink.SLOT, 0x19, new String(text).getBytes(StandardCharsets.ISO_8859_1));
        link.next(0x00);
        // the label is set just after the ACK
        for (int i = 0; i < 20 && MenuManager.getInstance().getCardLabel() == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(new String(text), MenuManager.getInstance().getCardLabel());
    }

    @Test
    public void networkSettingsAreSetKeptAndRead() throws Exception {
        link.send(0x1006, 10, 1, 2, 3, 10, 1, 2, 1, 255, 255, 0, 0, 1);
        link.next(0x00);
        String file = new String(Files.readAllBytes(Paths.get(System.getProperty(ConfigFactory.FILE_PROPERTY))));
        assertTrue(file, file.contains("ipAddress=10.1.2.3") && file.contains("use100MbHalfDuplex=true"));

        link.send(0x1007);
        assertArrayEquals(new byte[] { 10, 1, 2, 3, 10, 1, 2, 1, (byte) 255, (byte) 255, 0, 0, 1 }, link.next(0x1008).params);

        // 100 Mb full duplex cannot be set
        link.send(0x1006, 10, 1, 2, 4, 10, 1, 2, 1, 255, 255, 0, 0, 2);
        assertArrayEquals(new byte[] { 6 }, link.next(0x01).params);
        file = new String(Files.readAllBytes(Paths.get(System.getProperty(ConfigFactory.FILE_PROPERTY))));
        assertTrue(file, file.contains("ipAddress=10.1.2.3"));
        // and the refused address is not kept for a later change
        link.send(0x1007);
        assertArrayEquals(new byte[] { 10, 1, 2, 3, 10, 1, 2, 1, (byte) 255, (byte) 255, 0, 0, 1 }, link.next(0x1008).params);
    }

    @Test
    public void alarmLevelIsSetPerStatusAndUnknownStatusFails() throws Exception {
        // video 0 property 1 (status id 1) to critical; property 0x50 is not mapped
        link.send(0x1022, 2, 0, 0, 1, 3, 0, 0, 0x50, 2);
        Pdu reply = link.next(0x1021);
        assertEquals(0x15, reply.dest);
        assertArrayEquals(new byte[] { 2, 0, 0, 1, 3, 0, 0, 0x50, 0x28 }, reply.params);
        URINode uri = DensiteStatusURIConverter.getURI(new DensiteStatusIDImpl(StatusType.video, 0, 0, 0, 1));
        assertEquals(DensiteSeverityLevel.critical, DensiteStatusMapperRegistry.getInstance().getSeverityLevel(uri));

        link.send(0x1020, 1, 0, 0, 1, 0);
        assertArrayEquals(new byte[] { 1, 0, 0, 1, 3 }, link.next(0x1021).params);
    }

    @Test
    public void gatewayBytesPassBothWays() throws Exception {
        link.send(0x1000, 'p', 'i', 'n', 'g');
        try (Socket gw = gateway.accept()) {
            link.next(0x00);
            InputStream in = gw.getInputStream();
            assertArrayEquals("ping".getBytes(StandardCharsets.ISO_8859_1), in.readNBytes(4));
            gw.getOutputStream().write("pong".getBytes(StandardCharsets.ISO_8859_1));
            Thread.sleep(200);
            link.send(0x1001);
            assertArrayEquals("pong".getBytes(StandardCharsets.ISO_8859_1), link.next(0x1002).params);

            // the session ends with the link, and its gateway connection with it
            link.ctrl.dropLink();
            gw.setSoTimeout(3000);
            assertEquals(-1, in.read());
            link.awaitConnected();
        }
    }

    @Test
    public void otherRequestsGetTheirReplies() throws Exception {
        link.send(0x10, 7, 8);
        assertArrayEquals(new byte[] { 7, 8 }, link.next(0x11).params);

        link.send(0x8);
        assertEquals(2, link.next(0x9).params.length);

        link.send(0x16, 0, 4, 'm', 'e', 'm');
        link.next(0x00);
        assertArrayEquals("mem".getBytes(StandardCharsets.ISO_8859_1), Arrays.copyOfRange(SetMemBlockMessage.getMemBlock(), 4, 7));
        link.send(0x16, 0x7F, 0xFF, 1, 2);
        assertArrayEquals(new byte[] { 0x0b }, link.next(0x01).params);

        link.send(0x1003, 0);
        assertEquals("\0" + "1920x1080@60\0" + "1280x1024@60\0", new String(link.next(0x1004).params, StandardCharsets.ISO_8859_1));
        link.send(0x1005, 1, '1', '2', '8', '0', 'x', '1', '0', '2', '4', '@', '6', '0', 0);
        link.next(0x00);
        link.send(0x100C, 1);
        assertEquals("\u0001" + "1280x1024@60\0", new String(link.next(0x100B).params, StandardCharsets.ISO_8859_1));
        link.send(0x1005, 1, 'x', 0);
        assertArrayEquals(new byte[] { 0x0b }, link.next(0x01).params);

        link.send(0x100D, 1, 1);
        link.next(0x00);
        link.send(0x100E, 1);
        assertArrayEquals(new byte[] { 1, 1 }, link.next(0x100F).params);
        link.send(0x1010, 0);
        assertArrayEquals(new byte[] { 0, 0 }, link.next(0x1011).params);

        // status id 2 (video 0 property 2): its format's #videoFormat status, held at 10
        link.send(0x1009, 1, 0, 0, 2, 0);
        assertArrayEquals(new byte[] { 1, 0, 0, 2, 10 }, link.next(0x100A).params);
        link.send(0x2009, 1, 0, 0, 2, 0);
        assertEquals("\u0001\0\0\u0002\0" + "miranda.monako.daq://127.0.0.1/data/master/2/card/av1/videoFormat\0",
                new String(link.next(0x200A).params, StandardCharsets.ISO_8859_1));
        // a gpio status's fragment is added once
        StatusInfoBean gpio = new StatusInfoBean();
        gpio.setType("gpio");
        gpio.setCardId("0");
        gpio.setFragment("#state");
        assertEquals("miranda.monako.daq://127.0.0.1/data/master/0/card/GPIO_2#state",
                DensiteStatusURIConverter.getURI(new DensiteStatusIDImpl(StatusType.gpio, 0, 0, 2, 0x10), gpio).getURIString());

        link.send(0x1025, 1, 0, 0, 2, 1);
        assertArrayEquals(new byte[] { 1, 0, 0, 2, 1 }, link.next(0x1024).params);
        link.send(0x1023, 1, 0, 0, 2, 0);
        assertArrayEquals(new byte[] { 1, 0, 0, 2, 1 }, link.next(0x1024).params);
        link.send(0x1028, 1, 0, 0, 2, 0);
        assertArrayEquals(new byte[] { 1, 0, 0, 2, 0 }, link.next(0x1027).params);
        link.send(0x1026, 1, 0, 0, 2, 0);
        assertArrayEquals(new byte[] { 1, 0, 0, 2, 0 }, link.next(0x1027).params);

        link.send(0xFFFF, 1);
        link.next(0x00);
    }
}
