// Stands in for the platform's router library: told of label and level changes of a router.
package com.briberia.icontrol.routers.common.listeners;

public interface RouterListener extends DestLabelListener, SourceLabelListener, LevelLabelListener, LevelStateListener {
}
