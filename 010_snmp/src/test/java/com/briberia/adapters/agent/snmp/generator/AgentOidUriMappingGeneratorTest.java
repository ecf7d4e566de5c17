/*
 * Runs the mapping generator into a fresh temporary folder and checks that it writes 13 files. It
 * then reads the frame model 2 file back through MibKaleidoMappingsFastXmlConverter and queries
 * the resulting registry by OID. The checks cover a card status cell's URI, handler and trap
 * objects, the trap-enable cell that points back at it, the sysUpTime mapping, and an index that
 * has no mapping.
 */
package com.briberia.adapters.agent.snmp.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.briberia.adapters.agent.snmp.oidmapper.OidRegistryImpl;
import com.briberia.adapters.agent.snmp.oidmapper.OidToMonakoMapping;
import com.briberia.adapters.agent.snmp.parsers.MibKaleidoMappingsFastXmlConverter;
import com.briberia.adapters.agent.snmp.parsers.Notification;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

public class AgentOidUriMappingGeneratorTest {

    @Test
    public void writesTheMappingFilesOfEachFrameModelFromTheMib() throws Exception {
        File dir = Files.createTempDirectory("mappings").toFile();
        AgentOidUriMappingGenerator.main(new String[] {dir.getPath()});
        assertEquals(13, dir.list().length);

        OidRegistryImpl registry;
        try (InputStream in = new FileInputStream(new File(dir, "2_mibKaleidoMappings.xml"))) {
            registry = new MibKaleidoMappingsFastXmlConverter().read(in);
        }
        // Index 3 of the card status column maps to the slot 2 URI, one less than the index.
        OidToMonakoMapping card = registry.getMappingFromOid(".1.3.6.1.4.1.3872.21.4.1.1.2.3", null);
        assertEquals("miranda.monako.daq://local/data/master/2", card.getUri());
        assertEquals("CardStatusHandler", card.getHandler());
        Notification trap = card.getNotification();
        assertEquals("statusKxCardStatus", trap.getName());
        assertEquals(".1.3.6.1.4.1.3872.21.8.2.0", trap.getNotificationObjects().get(1).getOid());
        assertEquals(".1.3.6.1.4.1.3872.21.4.1.1.2.3", trap.getNotificationObjects().get(2).getOid());

        OidToMonakoMapping enabled = registry.getMappingFromOid(".1.3.6.1.4.1.3872.21.4.1.1.3.3", null);
        assertEquals("trapEnableHandler", enabled.getHandler());
        // The trap-enable cell takes as its argument the OID of the card status cell it controls.
        assertEquals(card.getOid(), enabled.getArg1());
        assertEquals("sysUpTime", registry.getMappingFromOid(".1.3.6.1.2.1.1.3.0", null).getArg1());
        assertNull(registry.getMappingFromOid(".1.3.6.1.4.1.3872.21.4.1.1.2.5", null));
    }
}
