package com.briberia.adapters.agent.router;

import com.briberia.icontrol.gsm.common.RouterInterface;

/**
 * A router as RouterDiscoveryKx hands it to the GSM: its long ID (from the router name), and the
 * crosspoints, labels and aliases loaded from its client. Building one has no side effect, so one can
 * be made only to look another up by its long ID.
 */
public class RouterKx implements RouterInterface {

    public final String longID;

    /** False until the first load of the router is done. */
    public volatile boolean ready;

    public String routerName;

    public int routerMatrixID;

    public String routerType;

    /** [level index][output] = input. */
    public int[][] statuses;

    public int numLevels;

    public int numOutputs;

    public int numInputs;

    public String[] levelNames;

    public String[][] sourceLabels;

    public String[][] destinationLabels;

    public int[] levelIDs;

    /** [level index][source or destination][alias]. */
    public String[][][] sourceAlias;

    public String[][][] destinationAlias;

    public RouterKx(RouterClientJMX client) {
        this.longID = getLongID(client);
        this.routerName = client.getRouterName();
    }

    public static String getLongID(RouterClientJMX client) {
        return "RouterKx_" + client.getRouterName();
    }

    /**
     * @return the position of the level ID in levelIDs, -1 when absent
     */
    public int levelIDToIndex(int levelId) {
        for (int i = 0; levelIDs != null && i < levelIDs.length; i++) {
            if (levelIDs[i] == levelId) {
                return i;
            }
        }
        return -1;
    }
}
