package com.briberia.adapters.channelupdater;

/**
 * The thread base of the channel updater and the creation agents: the input manager's task.
 */
public abstract class Task extends com.briberia.adapters.inputmanager.thread.Task {
}
