// Stands in for the platform's router library: a listener type the clients accept.
package com.briberia.icontrol.routers.common.listeners;

import java.util.EventListener;

public interface TextMessageCommandListener extends EventListener {
}
