// Run by the script engine at start (conf/agents.conf). The script objects: KXNavigator, GPIManager, DSI, ChannelManager.
KXNavigator.log('info', 'Scripts ready');
