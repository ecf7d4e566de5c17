/*
 * Checks that a started RouterAgent registers a configuration proxy with a Jini lookup service,
 * and that the proxy can read, replace and import router configuration. A local lookup service is
 * started first, and a Name attribute is stored under the service's long ID before the agent
 * starts, so the registered item is expected to carry that name. The helper lookup polls the
 * registrar until the expected item is there. The finally block stops the agent a second time and
 * destroys the lookup service, so stop must tolerate being called twice.
 */
package com.briberia.adapters.agent.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.lookup.entry.Name;

import org.junit.Test;

import com.briberia.adapters.agent.router.config.RouterConfigUtil;
import com.briberia.adapters.jini.service.KxServiceAttributesDAO;
import com.briberia.icontrol.routers.common.service.RouterManager;
import com.briberia.icontrol.routers.configurator.LogicalLevelData;
import com.briberia.icontrol.routers.configurator.LogicalRouterData;
import com.briberia.icontrol.routers.configurator.RouterManagerData;
import com.briberia.icontrol.routers.configurator.proxy.ConfigProxy;
import com.briberia.icontrol.routers.configurator.proxy.RouterImportPreviewData;
import com.briberia.icontrol.service.MTServiceV1;
import com.briberia.icontrol.service.MirandaLongID;
import com.briberia.icontrol.service.PersistentData;
import com.sun.jini.admin.DestroyAdmin;

public class KxConfigServiceTest {

    /**
     * Matches any service whose proxy implements KXConfigProxyJini, with no service ID and no
     * attribute constraints; lookup asks the registrar for at most one match.
     */
    private static final ServiceTemplate ROUTER_MANAGER = new ServiceTemplate(null, new Class[] {KXConfigProxyJini.class}, null);

    /**
     * Polls every 50 ms, up to 200 times (about 10 s), until whether an item was found equals
     * present, then returns the last item seen; if time runs out it returns whatever the last poll
     * gave.
     */
    private static ServiceItem lookup(ServiceRegistrar registrar, boolean present) throws Exception {
        ServiceItem item = null;
        for (int i = 0; i < 200 && (item != null) != present; i++) {
            Thread.sleep(50);
            ServiceItem[] items = registrar.lookup(ROUTER_MANAGER, 1).items;
            item = items.length == 0 ? null : items[0];
        }
        return item;
    }

    /**
     * Returns the first attribute entry of the item that is an instance of type, or null if there
     * is none; the callers dereference the result directly, so a missing attribute ends the test
     * with a NullPointerException.
     */
    private static <T extends Entry> T entry(ServiceItem item, Class<T> type) {
        for (Entry entry : item.attributeSets) {
            if (type.isInstance(entry)) {
                return type.cast(entry);
            }
        }
        return null;
    }

    /** J9: the service joins the lookup service with its stored name; through the proxy found there, the configuration is set, read and imported. */
    @Test
    public void configurationThroughTheLookupService() throws Exception {
        RouterTestDatabase.use();
        // Both properties are set before the agent is created and started, so they are in place
        // when the agent starts.
        System.setProperty("RegisterRouterServiceWithJINI", "true");
        System.setProperty(MTServiceV1.ATTRIBUTES_DAO_PROPERTY, KxServiceAttributesDAO.class.getName());
        DestroyAdmin lookupService = JiniLookupService.start();
        // Stores the name under the same long ID that the registered item is later checked to
        // carry, so the item should show this name rather than any other.
        PersistentData stored = new PersistentData();
        stored.attrs = new Entry[] {new Name("Studio routers")};
        new KxServiceAttributesDAO("RouterManager_master_Routers").writeServiceAttributes(stored);
        RouterAgent agent = new RouterAgent();
        agent.start(new String[0]);
        try {
            // 4160 is the standard Jini unicast discovery port; the locator reaches the lookup
            // service started above on loopback.
            ServiceRegistrar registrar = new LookupLocator("jini://127.0.0.1:4160").getRegistrar();
            ServiceItem item = lookup(registrar, true);
            assertEquals("Studio routers", entry(item, Name.class).name);
            assertEquals("RouterManager_master_Routers", entry(item, MirandaLongID.class).longId);
            ConfigProxy proxy = (ConfigProxy) item.service;

            RouterManagerData config = (RouterManagerData) proxy.getServiceDataObject();
            assertEquals("Router 1", config.getLogicalRouters().iterator().next().getName());
            // Adds router 9 with 2 sources, 2 destinations and one level 0 of the same size, then
            // sends the whole configuration back. The checks that follow expect the router to be
            // live in the manager, the stored frame configuration to hold two routers, and the
            // manager still to be started.
            LogicalRouterData r9 = new LogicalRouterData(9, "R9", null, 2, 2);
            r9.getLevels().add(new LogicalLevelData(0, 2, 2));
            config.getLogicalRouters().add(r9);
            proxy.setRouterManagerData(config);
            assertNotNull(RouterManager.getInstance().getLogicalRouter("R9"));
            assertEquals(2, RouterConfigUtil.getFrameConfig().getLogicalRouters().size());
            RouterManagerData current = (RouterManagerData) proxy.getServiceDataObject();
            assertEquals(2, current.getLogicalRouters().size());
            assertTrue(RouterManager.getInstance().isStarted());

            // Describes an export with four sources, two destinations and levels 0 and 3, with
            // level 3 labelled Audio; the preview is expected to hold one entry per level, so two.
            Properties export = new Properties();
            export.setProperty("name", "Imported");
            export.setProperty("sources", "4");
            export.setProperty("destinations", "2");
            export.setProperty("levels", "0,3");
            export.setProperty("level.3.label", "Audio");
            Collection<RouterImportPreviewData> preview = proxy.getRouterImportPreview(export);
            assertEquals(2, preview.size());
            // Only the preview entry for level 3 is passed to the import, so the imported router's
            // first level is expected to be level 3 with the label from the export.
            RouterImportPreviewData audio = preview.stream().filter(l -> l.getLevelId() == 3).findFirst().get();
            RouterManagerData imported = proxy.getImportOfRouterConfigData(export, Collections.singletonList(audio));
            LogicalLevelData level = imported.getLogicalRouters().iterator().next().getLevels().iterator().next();
            assertEquals(Arrays.asList(3, "Audio"), Arrays.asList(level.getLevelId(), level.getLabel()));

            // Stopping the agent is expected to withdraw its registration from the lookup service.
            agent.stop();
            assertNull(lookup(registrar, false));
        } finally {
            agent.stop();
            lookupService.destroy();
        }
    }
}
