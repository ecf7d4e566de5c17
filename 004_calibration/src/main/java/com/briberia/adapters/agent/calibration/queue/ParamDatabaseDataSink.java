/*
 * Persists each queued ParamQueueItem as a type-2 calibration bean keyed directly by the item's
 * key, storing its value as text along with its unit. It follows the same batch pattern as the
 * pcode sink. The DAO is fetched once, each key is looked up, beans are sorted into create and
 * update lists, and each list is written in one call.
 */
package com.briberia.adapters.agent.calibration.queue;

import com.briberia.commons.util.queue.TickQueueDataSink;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.DAOManagerException;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.calibration.CalibrationBean;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ParamDatabaseDataSink implements TickQueueDataSink
{
	// ---------- Private static attributes
	private static final Log log = LogFactory.getLog(ParamDatabaseDataSink.class);

	// ---------- Public implementation
	public void unqueue(List items)
	{
		List<Bean> toCreate = new Vector<Bean>();
		List<Bean> toUpdate = new Vector<Bean>();

		BeanDAO dao;
		try
		{
			dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.CALIBRATION);
		}
		catch (DAOException e)
		{
			log.error("Cannot save calibration bean", e);
			return;
		}
		catch (DAOManagerException e)
		{
			log.error("Cannot save calibration bean", e);
			return;
		}

		for (Iterator itemsIterator = items.iterator(); itemsIterator.hasNext();)
		{
			final ParamQueueItem item = (ParamQueueItem) itemsIterator.next();
			// Unlike the pcode sink, the key is used unchanged as the bean UUID, with no card id
			// mixed in.
			final String uid = item.getKey();
			CalibrationBean bean;
			boolean newBean;

			try
			{
				try
				{
					bean = (CalibrationBean) dao.retrieve(uid);
					newBean = false;
				}
				catch (NotFoundException e)
				{
					// A NotFoundException means a new bean is created; any other DAOException
					// skips this item only.
					newBean = true;
					bean = new CalibrationBean();
				}

				bean.setUUID(uid);
				updateBean(bean, item);

				if (newBean)
					toCreate.add(bean);
				else
					toUpdate.add(bean);
			}
			catch (DAOException e)
			{
				log.error("Cannot save calibration bean", e);
			}
		}

		// create and update
		if (toCreate.size() > 0)
		{
			try
			{
				dao.create(toCreate);
			}
			catch (Exception e)
			{
				log.error("Cannot create calibration bean", e);
			}
		}

		if (toUpdate.size() > 0)
		{
			try
			{
				dao.update(toUpdate);
			}
			catch (Exception e)
			{
				log.error("Cannot update calibration bean", e);
			}
		}
	}

	private void updateBean(final CalibrationBean bean, ParamQueueItem item)
	{
		bean.setType(2);
		// Double.toString renders 2.5 as "2.5" and a whole value 3 as "3.0".
		bean.setValue(Double.toString(item.getValue()));
		bean.setUnit(item.getUnit());
	}
}
