package com.briberia.adapters.cascade;

import com.briberia.monako.data.bean.head.HeadBean;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The configuration of the walls that span several frames, read once from the settings file named
 * by the system property CONFIGURATION_PROPERTY (default conf/cascade.properties; none: no wall):
 * <ul>
 * <li>frame.NAME=ADDRESS: the address of each frame of the walls;</li>
 * <li>head.ID=FRAME:HEADID,...: the layer heads of the head ID (HeadBean.getHeadID), in order,
 * "-" for an unassigned one.</li>
 * </ul>
 */
public class CascadeConfiguration {

    private static final Log log = LogFactory.getLog(CascadeConfiguration.class);

    public static final String CONFIGURATION_PROPERTY = "com.briberia.adapters.cascade.configuration";

    private static CascadeConfiguration instance;

    private final Map<Integer, HeadBean> heads = new HashMap<Integer, HeadBean>();

    private final Map<String, String> frameIps = new HashMap<String, String>();

    private CascadeConfiguration(Properties settings) {
        for (String name : settings.stringPropertyNames()) {
            String value = settings.getProperty(name).trim();
            if (name.startsWith("frame.")) {
                frameIps.put(name.substring(6), value);
            } else if (name.startsWith("head.")) {
                HeadBean head = new HeadBean();
                for (String layer : value.split(",")) {
                    String[] frameAndHead = layer.trim().split(":");
                    head.addLayerHead(frameAndHead.length == 2
                            ? new HeadBean.LayerHead(frameAndHead[0], Integer.parseInt(frameAndHead[1]))
                            : new HeadBean.LayerHead(null, -1));
                }
                heads.put(Integer.valueOf(name.substring(5)), head);
            }
        }
    }

    public static synchronized CascadeConfiguration getInstance() {
        if (instance == null) {
            Properties settings = new Properties();
            String file = System.getProperty(CONFIGURATION_PROPERTY, "conf/cascade.properties");
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            } catch (IOException e) {
                log.info("No cascade configuration in " + file + ": no wall spans several frames");
            }
            instance = new CascadeConfiguration(settings);
        }
        return instance;
    }

    /**
     * The head of the id, or null if no wall holds it.
     */
    public HeadBean getHeadBean(int headId) {
        return heads.get(headId);
    }

    /**
     * The address of the frame, or null if unknown.
     */
    public String getFrameIp(String frameName) {
        return frameIps.get(frameName);
    }
}
