/*
 * Management interface for the input manager. It combines poke and JMX notification support with
 * checks on whether an input or a router level output is assigned, debug triggers, status text and
 * a list of input statuses.
 */
package com.briberia.adapters.inputmanager.remote;

import com.briberia.adapters.inputmanager.InputStatus;
import com.briberia.commons.management.Pokable;

import java.util.List;

import javax.management.NotificationEmitter;

import org.apache.commons.lang.ClassUtils;

public interface InputManagerServerMBean extends Pokable, NotificationEmitter {

    /**
     * The object name is this interface's package name followed by ":name=InputManager".
     */
    public static final String MBEAN_NAME = ClassUtils.getPackageName(InputManagerServerMBean.class) + ":name=InputManager";

    public boolean isInputAssigned(String inputName);

    public boolean isRouterOutputAssigned(String logicalRouterName, int levelId, int destinationId);

    public void debugResolveNow();

    public String debugGetRoutersStatus();

    public int debugGetUnresolvedDestinationsCount();

    public String debugGetUnresolvedDestinations();

    public String debugGetInputsStatus();

    public List<InputStatus> viewInputStatuses();

}
