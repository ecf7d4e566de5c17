/*
 * Replaces the stream source part of every URI with the source's URL-encoded friendly name, taken
 * from the network stream config that the stream source bean references. Because the base class
 * builds program and elementary stream URIs through a virtual call to createUri(StreamSourceBean),
 * those URIs also start with the friendly-name form when built through this instance. The instance
 * is created eagerly when the class loads.
 */
package com.briberia.adapters.streaming.resolver.uri;

import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.streaming.StreamSourceBean;
import com.briberia.monako.data.bean.streaming.configbean.NetworkStreamConfigBean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

public class StreamingUriFactoryForGSM extends StreamingUriFactory
{
    
    private static final Logger log = Logger.getLogger(StreamingUriFactoryForGSM.class);
    
    //-------------------------------------------------------
    
    private static final StreamingUriFactoryForGSM instance = new StreamingUriFactoryForGSM();
    
    /**
     * Hides the base getInstance; callers must use this class name to get the GSM form.
     */
    public static StreamingUriFactoryForGSM getInstance()
    {
        return instance;
    }
 
    /**
     * The config is looked up by the source's config reference; a NotFoundException from the DAO
     * propagates.
     */
    @Override
    public String createUri(StreamSourceBean streamSourceBean) throws DAOException, NotFoundException
    {
        StringBuilder sb = new StringBuilder();
        
        // Use the related Network Stream config
         BeanDAO<NetworkStreamConfigBean> configBeanDAO = DAOManager.getFactory().getBeanDAO(BeanClassEnum.NETWORK_STREAM_CONFIG_BEAN);
         NetworkStreamConfigBean configBean = configBeanDAO.retrieve(streamSourceBean.getNetworkStreamConfig());
         
         sb.append(createUri(configBean));
        
        return sb.toString();
    }
    
    public String createUri(NetworkStreamConfigBean networkConfigBean)
    {
        StringBuilder sb = new StringBuilder();
        
        // A null config yields an empty string, not a bare prefix.
        if (networkConfigBean != null)
        {
            sb.append(STREAMING_URI_PREFIX);
            sb.append("streamSource;");
            sb.append("sourceFriendlyName").append("=");
            String friendlyName = networkConfigBean.getSourceFriendlyName();
        
            // Need to encode the name - name can contain spaces
            try
            {
                // Form encoding turns spaces into "+", e.g. "Feed A" becomes "Feed+A". UTF-8 is a
                // charset every Java platform must support; if encoding still failed, the raw name
                // would be appended.
                friendlyName = URLEncoder.encode(friendlyName,"UTF-8");
            } catch (UnsupportedEncodingException ex)
            {
                log.error("Unable to encode the friendlyName.", ex);
            }

            sb.append(friendlyName);
        }
        
        return sb.toString();
    }


}
