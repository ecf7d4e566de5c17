package com.briberia.adapters.gateway.commands;

/**
 * Disables an alarm group of the room: cdata = [room/]group.
 */
public final class SetKDisableAlarmGroup extends SetKEnableAlarmGroup {

    public SetKDisableAlarmGroup() {
        super(false);
    }
}
