/*
 * A fake logical router, registered with the router manager on construction, for the channel
 * updater tests. It is built as a dynamic proxy whose answers read the public sources field on
 * each call, so a test can grow the router while it runs.
 */
package com.briberia.adapters.channelupdater;

import com.briberia.icontrol.routers.common.LogicalRouter;
import com.briberia.icontrol.routers.common.service.RouterManager;

import java.lang.reflect.Proxy;
import java.util.UUID;

/** A logical router of the router manager whose source count a test sets; labels "L<level>S<source>". */
public final class TestRouters {
	public int sources;

	/**
	 * A random 8-character suffix keeps routers from different tests, and from earlier runs,
	 * distinct.
	 */
	public final String name = "Test R" + UUID.randomUUID().toString().substring(0, 8);

	public TestRouters(int sources, int... levelIds) {
		this.sources = sources;
		LogicalRouter router = (LogicalRouter) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { LogicalRouter.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getRouterName": return name;
					case "getNumberOfSources": return this.sources;
					case "getLevelIds": return levelIds;
					case "getSourceLabels":
						// Labels are 1-based by source. With levels {0, 2} and two sources,
						// labels[1][1] is "L2S2".
						String[][] labels = new String[levelIds.length][this.sources];
						for (int l = 0; l < levelIds.length; l++) {
							for (int s = 0; s < this.sources; s++) {
								labels[l][s] = "L" + levelIds[l] + "S" + (s + 1);
							}
						}
						return labels;
					// Identity hashCode and equals let the manager keep the proxy in hashed
					// collections. Every other method answers null.
					case "hashCode": return System.identityHashCode(proxy);
					case "equals": return proxy == args[0];
					default: return null;
					}
				});
		RouterManager.getInstance().addLogicalRouter(router);
	}

	public String uri() {
		return "agent.9000://local/" + name.replace(" ", "%20");
	}
}
