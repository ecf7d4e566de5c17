// Stands in for the platform's router library: the service that the router manager runs for each logical router.
package com.briberia.icontrol.routers.common.service;

/** The class (named by -Dcom.briberia.RouterServiceClass) has a (LogicalRouter) constructor, init(String, String) and stopService(). */
public interface RouterService {
}
