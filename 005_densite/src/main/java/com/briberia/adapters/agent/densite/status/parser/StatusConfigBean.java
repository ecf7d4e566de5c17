package com.briberia.adapters.agent.densite.status.parser;

import java.util.Map;
import java.util.TreeMap;

/**
 * The status mapping: its entries by first property id.
 */
public class StatusConfigBean {
    private final Map<Integer, StatusInfoBean> statusInfos = new TreeMap<Integer, StatusInfoBean>();

    public Map<Integer, StatusInfoBean> getStatusInfos() {
        return statusInfos;
    }

    public void addStatusInfo(StatusInfoBean info) {
        statusInfos.put(info.getId(), info);
    }

    /**
     * @return the entry whose ids (id … id+count-1) hold the property id, or null
     */
    public StatusInfoBean getStatusInfo(int propertyId) {
        for (StatusInfoBean info : statusInfos.values()) {
            if (propertyId >= info.getId() && propertyId < info.getId() + info.getCount()) {
                return info;
            }
        }
        return null;
    }
}
