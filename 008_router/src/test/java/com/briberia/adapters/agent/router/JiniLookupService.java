/*
 * Starts reggie's TransientRegistrarImpl by reflection. Its configuration lives in memory and
 * answers only reggie's component, from a map of a few entries: no member groups, no multicast
 * interfaces, a loopback unicast host and port, and a custom exporter. The DestroyAdmin that
 * start() returns is the registrar itself.
 */
package com.briberia.adapters.agent.router;

import java.lang.reflect.Constructor;
import java.net.NetworkInterface;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

import net.jini.config.AbstractConfiguration;
import net.jini.config.Configuration;
import net.jini.config.NoSuchEntryException;
import net.jini.export.Exporter;

import com.sun.jini.admin.DestroyAdmin;
import com.sun.jini.start.LifeCycle;

/**
 * A Jini lookup service (reggie) on 127.0.0.1:4160, unicast only, its server exported over JRMP (this
 * JDK has no RMI activation, which reggie's default exporter needs).
 */
public final class JiniLookupService {

    private JiniLookupService() {
    }

    /** Exports the lookup service's server through UnicastRemoteObject. */
    private static final class JrmpExporter implements Exporter {
        /**
         * Kept so unexport can undo the last export; only the most recent object is tracked.
         */
        private Remote exported;

        public Remote export(Remote impl) throws ExportException {
            exported = impl;
            try {
                // Port 0 lets RMI pick any free port for the server object.
                return UnicastRemoteObject.exportObject(impl, 0);
            } catch (RemoteException e) {
                throw new ExportException("Cannot export the lookup service", e);
            }
        }

        public boolean unexport(boolean force) {
            try {
                return UnicastRemoteObject.unexportObject(exported, force);
            } catch (NoSuchObjectException e) {
                // An object that is no longer exported already counts as unexported.
                return true;
            }
        }
    }

    /** Starts the lookup service, which destroy() stops. */
    public static DestroyAdmin start() throws Exception {
        // Set before the export, so the stubs carry the loopback address rather than a resolved
        // host name.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        final Map<String, Object> entries = new HashMap<String, Object>();
        entries.put("initialMemberGroups", new String[0]);
        entries.put("multicastInterfaces", new NetworkInterface[0]);
        entries.put("unicastDiscoveryHost", "127.0.0.1");
        // Jini configurations return primitive entries wrapped in AbstractConfiguration.Primitive,
        // so the port is wrapped here.
        entries.put("initialUnicastDiscoveryPort", new AbstractConfiguration.Primitive(Integer.valueOf(4160)));
        entries.put("serverExporter", new JrmpExporter());
        Configuration config = new AbstractConfiguration() {
            protected Object getEntryInternal(String component, String name, Class type, Object data)
                    throws NoSuchEntryException {
                // Any other component or entry throws NoSuchEntryException, which Jini's getEntry
                // with a default value turns into that default.
                if (!"com.sun.jini.reggie".equals(component) || !entries.containsKey(name)) {
                    throw new NoSuchEntryException(component + "." + name);
                }
                return entries.get(name);
            }
        };
        // setAccessible lets the constructor be called whatever its access; a null LifeCycle is
        // passed in.
        Constructor<?> reggie = Class.forName("com.sun.jini.reggie.TransientRegistrarImpl")
                .getDeclaredConstructor(Configuration.class, LifeCycle.class);
        reggie.setAccessible(true);
        return (DestroyAdmin) reggie.newInstance(config, null);
    }
}
