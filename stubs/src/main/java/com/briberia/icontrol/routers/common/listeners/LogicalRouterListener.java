// Stands in for the platform's router library: told of every change of a logical router.
package com.briberia.icontrol.routers.common.listeners;

public interface LogicalRouterListener extends RouterListener, CrosspointListener, LockListener, MonitorListener,
    ExclusionListener, SalvoListener, GroupCatListner, SalvoCatListener, DestGroupListener, DestMapListener,
    SourceMapListener, RouterViewListener, SrcGroupListener, SourceAliasListener, DestAliasListener {
}
