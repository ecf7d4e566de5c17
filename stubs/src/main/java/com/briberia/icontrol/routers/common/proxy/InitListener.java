// Stands in for the platform's router library: a listener type the router proxies accept.
package com.briberia.icontrol.routers.common.proxy;

public interface InitListener {
}
