/*
 * Keeps one shared relativity config bean that decides how URIs identify programs, elementary
 * streams and descriptors. The bean is first loaded by a field initializer when the singleton is
 * built, then reloaded by init(), which the DAO listener calls whenever the DAO reports a content
 * change. Getters and setters lock on the instance; each setter changes the in-memory bean and
 * then writes it back. Field initializers run in textual order before the constructor body, so
 * configurationLoaded must stay without an initializer, or be declared above configurationBean;
 * otherwise its initializer would run after the first load and overwrite the flag.
 */
package com.briberia.adapters.streaming.resolver.uri;

import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOListener;
import com.briberia.monako.dao.DAOListenerMediator;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.streaming.StreamingUriRelativityConfigBean;
import com.briberia.monako.data.bean.streaming.StreamingUriRelativityConfigBean.DescriptorRelativity;
import com.briberia.monako.data.bean.streaming.StreamingUriRelativityConfigBean.ElementaryStreamRelativity;
import com.briberia.monako.data.bean.streaming.StreamingUriRelativityConfigBean.ProgramRelativity;

import org.apache.log4j.Logger;

/**
 * Holds the one shared relativity config bean. It is loaded from the DAO, reloaded on DAO content
 * changes, and written back on every setter once it has been read from the DAO or found absent.
 */
public class StreamingUriRelativityManager
{
    
    /**
     * Logs DAO read, create and update failures.
     */
    private static final Logger log = Logger.getLogger(StreamingUriRelativityManager.class);
    
    // ------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------
    
    /** Listens to the DAO containing the streaming URI relativity configuration bean */
    private final DAOListenerMediator<StreamingUriRelativityConfigBean> daoListenerMediator = 
                        new DAOListenerMediator<StreamingUriRelativityConfigBean>(BeanClassEnum.STREAMING_URI_RELATIVITY_CONFIG_BEAN);
    
    /** Whether the bean in use was read from the DAO or the record was found absent */
    private boolean configurationLoaded;
    
    /** The configuration bean in use */
    private StreamingUriRelativityConfigBean configurationBean = getUriRelativityConfig();
    
    // ------------------------------------------------------------------------
    // Construction
    // ------------------------------------------------------------------------
    
    /** Static instance of the singleton */
    private static StreamingUriRelativityManager instance;
      
    /**
     * Runs after the first load from the field initializer, so changes made before this point are
     * not seen by the listener.
     */
    private StreamingUriRelativityManager()
    {
        daoListenerMediator.addDAOListener(new StreamingUriRelativityConfigListener(), true);
    }
    
    // ----------------------------------------------------------------------

    public static synchronized StreamingUriRelativityManager getInstance() 
    {
        // Locks on the class, so only one instance is built even when first called concurrently.
        if (instance == null)
        {
            instance = new StreamingUriRelativityManager();
        }
        
        return instance;
    }
    
    /**
     * On a read failure other than NotFoundException this replaces the bean with a fresh default
     * and clears configurationLoaded, which stops later setters from writing.
     */
    public synchronized void init()
    {
        configurationBean = getUriRelativityConfig();
    }
    
    // ------------------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------------------
    
    public synchronized ProgramRelativity getProgramRelativity()
    {
        // Returns whatever the current bean holds, including the defaults of a new bean when the
        // load failed.
        return configurationBean.getProgramRelativity();
    }
    
    public synchronized ElementaryStreamRelativity getElementaryStreamRelativity()
    {
        return configurationBean.getElementaryStreamRelativity();
    }
    
    public synchronized DescriptorRelativity getDescriptorRelativity()
    {
        return configurationBean.getDescriptorRelativity();
    }
    
    /**
     * The in-memory change stays even when writing back is skipped or fails.
     */
    public synchronized void setProgramRelativity(ProgramRelativity pgmRelativity)
    {
        configurationBean.setProgramRelativity(pgmRelativity);
        setUriRelativityConfig();
    }
    
    public synchronized void setElementaryStreamRelativity(ElementaryStreamRelativity esRelativity)
    {
        configurationBean.setElementaryStreamRelativity(esRelativity);
        setUriRelativityConfig();
    }
    
    public synchronized void setDescriptorRelativity(DescriptorRelativity descriptorRelativity)
    {
        configurationBean.setDescriptorRelativity(descriptorRelativity);
        setUriRelativityConfig();
    }
    
    // ------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------
    
    private StreamingUriRelativityConfigBean getUriRelativityConfig()
    {
        // Starts from a default bean and reads the record stored under a fixed identifier. If it
        // is absent, the default is created in the DAO and returned; any other failure returns the
        // default without storing it. The flag is set as a side effect, while the bean is returned
        // for the caller to assign.
        StreamingUriRelativityConfigBean configurationBean = new StreamingUriRelativityConfigBean();
        BeanDAO<StreamingUriRelativityConfigBean> relativityConfigDao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.STREAMING_URI_RELATIVITY_CONFIG_BEAN);;
        
            try 
            {
                configurationBean = relativityConfigDao.retrieve("StreamingUriRelativityConfigBean");
                configurationLoaded = true;
            } catch (NotFoundException e) {
                // Set even when the create below fails, so later setters retry with update and
                // then create.
                configurationLoaded = true;
                
                try {
                    relativityConfigDao.create(configurationBean);
                } catch (Exception e1) {
                    log.error("Cannot create the StreamingUriRelativityConfigBean.",e1);
                } 
                
            }
            catch (Exception e1) 
            {
                configurationLoaded = false;
                log.error("Cannot retrieve the StreamingUriRelativityConfigBean.",e1);
            }
        
        
        return configurationBean;
    }
    
    /**
     * Writes back with update, falling back to create when the record is missing. It is skipped
     * after a failed read, so a default built after such a failure never overwrites the stored
     * record.
     */
    private void setUriRelativityConfig()
    {
        if (configurationBean != null && configurationLoaded)
        {
            BeanDAO<StreamingUriRelativityConfigBean> relativityConfigDao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.STREAMING_URI_RELATIVITY_CONFIG_BEAN);;
            
                try 
                {
                    relativityConfigDao.update(configurationBean);
                } catch (NotFoundException e) {
                    
                    try {
                        relativityConfigDao.create(configurationBean);
                    } catch (Exception e1) {
                        log.error("Cannot create the StreamingUriRelativityConfigBean.", e1);
                    } 
                    
                }
                catch (Exception e1) 
                {
                    log.error("Couldn't update the StreamingUriRelativityConfigBean.", e1);
                }
        }
    }

    // ----------------------------------------------------------------------
    // Inner classes
    // ----------------------------------------------------------------------
    
    private class StreamingUriRelativityConfigListener implements DAOListener<StreamingUriRelativityConfigBean>
    {

        /**
         * Single-bean events are ignored; reloads happen only through daoContentChanged.
         */
        @Override
        public void beanAdded(StreamingUriRelativityConfigBean Bean) 
        {
            // Do Nothing
        }

        @Override
        public void beanRemoved(String uuid) 
        {
            // Do Nothing
        }

        @Override
        public void beanUpdated(StreamingUriRelativityConfigBean Bean) 
        {
            // Do Nothing  
        }

        /**
         * Reloads through init, which takes the manager's lock, so it waits for any getter or
         * setter in progress.
         */
        @Override
        public void daoContentChanged() 
        {
            init();
        }
        
    }
}
