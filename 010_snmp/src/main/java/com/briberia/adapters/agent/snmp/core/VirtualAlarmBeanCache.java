/*
 * Keeps an indexed in-memory copy of every VirtualAlarmBean read from the bean DAO, so callers can
 * fetch a bean by position or find the position of a UUID. The single instance loads the full list
 * when it is first requested and registers a DAO listener whose update events trigger a complete
 * reload. All reads and the reload lock beanList, so the list and the UUID map change together and
 * a reader never sees one cleared without the other.
 */
package com.briberia.adapters.agent.snmp.core;

import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.DAOManagerException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.alarm.VirtualAlarmBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class VirtualAlarmBeanCache
{
    private final static Logger log = Logger.getLogger(VirtualAlarmBeanCache.class);


    private static VirtualAlarmBeanCache instance;

    /**
     * Synchronized so that two concurrent first callers cannot each build an instance and bind two
     * listeners.
     */
    public synchronized static VirtualAlarmBeanCache getInstance()
    {
        if (instance == null)
            instance = new VirtualAlarmBeanCache();
        return instance;
    }

    /**
     * List of the virtual alarm beans.
     */
    private final ArrayList<VirtualAlarmBean> beanList = new ArrayList<VirtualAlarmBean>();

    /**
     * Map of bean UUID to bean index.
     */
    private final HashMap<String, Integer> beanIndexMap = new HashMap<String, Integer>();


    private VirtualAlarmBeanCache()
    {
        BeanDAO beanDAO;

        try
        {
            // The DAO is fetched and the first load is done before the listener is bound; any
            // failure becomes an IllegalStateException that getInstance passes on to its caller.
            beanDAO = DAOManager.getFactory().getBeanDAO(BeanClassEnum.VIRTUAL_ALARM);
            reloadAllBeans();
        }
        catch (Exception x)
        {
            throw new IllegalStateException("failed to initialize DAO", x);
        }

        beanDAO.bindDAOListener(new VirtualAlarmDAOListener());
    }



    public int getBeanCount()
    {
        int result;

        synchronized (beanList)
        {
            result = beanList.size();
        }

        return result;
    }



    public VirtualAlarmBean getBeanAt(int index)
    {
        VirtualAlarmBean result;

        synchronized (beanList)
        {
            // An index equal to getBeanCount(), or any negative index, returns null instead of
            // throwing.
            if ((index < 0) || (index >= beanList.size()))
                result = null;
            else
                result = beanList.get(index);
        }

        return result;
    }



    public int getBeanIndex(String uuid)
    {
        int result;

        synchronized (beanList)
        {
            Integer index = beanIndexMap.get(uuid);

            // -1 means the UUID is not in the current list.
            if (index == null)
                result = -1;
            else
                result = index.intValue();
        }

        return result;
    }



    /**
     * Reloads all definitions from the DAO and updates the bean cache.
     */
    @SuppressWarnings("unchecked")
    private void reloadAllBeans()
    throws DAOException, DAOManagerException
    {
        if (log.isInfoEnabled())
            log.info("reloading");

        BeanDAO beanDAO = DAOManager.getFactory().getBeanDAO(BeanClassEnum.VIRTUAL_ALARM);
        List allBeans = beanDAO.getAllBeans();

        synchronized (beanList)
        {
            // The map value is the list position, so the third bean loaded maps to 2; if a UUID
            // appears twice, the later index overwrites the earlier one.
            beanIndexMap.clear();
            beanList.clear();

            int i = 0;

            for (Iterator iter=allBeans.iterator(); iter.hasNext(); i++)
            {
                VirtualAlarmBean bean = (VirtualAlarmBean)iter.next();

                beanList.add(bean);
                beanIndexMap.put(bean.getUUID(), i);
            }

        }

    }


    private final class VirtualAlarmDAOListener
    extends AbstractDAOListener
    {

        /**
         * Every update event triggers a full reload, whatever the event contains.
         */
        @Override
        protected synchronized void processUpdateData(Collection events)
        throws DAOException, DAOManagerException
        {
            reloadAllBeans();
        }

    }

}
