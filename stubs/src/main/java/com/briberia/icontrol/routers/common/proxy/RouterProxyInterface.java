// Stands in for the platform's router library: a client-side proxy of a logical router.
package com.briberia.icontrol.routers.common.proxy;

import com.briberia.icontrol.generalAVInterfaces.RoutingSwitcherAliasInterface;
import com.briberia.icontrol.generalAVInterfaces.RoutingSwitcherInterface;
import com.briberia.icontrol.routers.common.LogicalRouter;

public interface RouterProxyInterface extends LogicalRouter, RoutingSwitcherInterface, RoutingSwitcherAliasInterface {
}
