package com.briberia.adapters.inputmanager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Utils {

    private Utils() {
    }

    /**
     * A copy of the keys of a synchronized map, taken under the map's lock.
     */
    public static Set<String> getKeysCopy(Map<String, ?> map) {
        synchronized (map) {
            return new HashSet<String>(map.keySet());
        }
    }
}
