package com.briberia.adapters.agent.snmp.oidmapper;

import com.briberia.adapters.agent.snmp.parsers.MibKaleidoMappingsFastXmlConverter;
import com.briberia.commons.lang.NativeInfo;

import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * The agent's one OID registry: the mappings file of the frame model
 * ("<FrameModelId>_mibKaleidoMappings.xml", written by the generator), the trap target and
 * virtual alarm tables, and the handlers of mibMappings/handlers.properties.
 */
public final class OidMapperManager {

    private static final Logger log = Logger.getLogger(OidMapperManager.class);

    static final String MAPPING_FILE_NAME = "mibKaleidoMappings.xml";

    private static OidRegistryImpl instance;

    private OidMapperManager() {
    }

    public static OidMapperRegistry getInstance() {
        synchronized (OidMapperManager.class) {
            if (instance == null) {
                String name = NativeInfo.getFrameModelId() + "_" + MAPPING_FILE_NAME;
                OidRegistryImpl registry = null;
                try (InputStream in = OidMapperManager.class.getClassLoader().getResourceAsStream(name)) {
                    if (in != null) {
                        registry = new MibKaleidoMappingsFastXmlConverter().read(in);
                    } else {
                        log.warn("getInstance - no mappings file " + name);
                    }
                } catch (Exception e) {
                    log.error("getInstance - cannot read " + name, e);
                }
                // Published before the handlers are made: their DAQ cache asks for the registry.
                instance = registry != null ? registry : new OidRegistryImpl();
                instance.addExtraMapper(new TrapTargetOidMapper());
                instance.addExtraMapper(new VirtualAlarmOidMapper());
                try {
                    instance.loadHandlers();
                } catch (Exception e) {
                    log.error("getInstance - cannot load the handlers", e);
                }
            }
            return instance;
        }
    }
}
