/*
 * Persists each queued PCodeSinkItem as a type-1 calibration bean holding the pcode's raw bytes,
 * under a UUID built from the pcode key and the card id. Each item is looked up first: found beans
 * are updated in place and unknown ones are created new. Both kinds are collected and written in
 * at most one create call and one update call per batch. If no DAO can be obtained, the whole
 * batch is logged and dropped.
 */
package com.briberia.adapters.agent.calibration.queue;

import com.briberia.commons.util.queue.TickQueueDataSink;
import com.briberia.monako.command.PCode;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.DAOManagerException;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.BinaryHolder;
import com.briberia.monako.data.bean.calibration.CalibrationBean;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PCodeDatabaseDataSink implements TickQueueDataSink
{
	// ---------- Private static attributes
	private static final Log log = LogFactory.getLog(PCodeDatabaseDataSink.class);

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
			final PCodeSinkItem sinkItem = (PCodeSinkItem) itemsIterator.next();
			final PCode pcode = sinkItem.pcode;

			final String uid = CalibrationBean.getBeanUUID(pcode.getKey(), sinkItem.cardID);
			// Checked only when the JVM runs with assertions enabled; otherwise items of that
			// opcode class are stored like any other.
			assert (pcode.getOpcodeClass() != 30);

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
					newBean = true;
					bean = new CalibrationBean();
				}

				bean.setUUID(uid);
				updateBean(bean, pcode);

				if (newBean)
					toCreate.add(bean);
				else
					toUpdate.add(bean);
			}
			catch (DAOException e)
			{
				// A DAOException here drops only this item; the rest of the batch is still
				// collected and written.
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
				// A failed create is logged and does not prevent the update call below.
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

	private void updateBean(final CalibrationBean bean, final PCode pcode)
	{
		bean.setType(1);

		BinaryHolder binary = bean.getPcode();
		// An existing holder is reused, so only its bytes are replaced.
		binary = binary == null ? new BinaryHolder() : binary;

		if (log.isDebugEnabled())
		{
			log.debug("Saved  raw pcode: "
					+ ArrayUtils.toString(pcode.getBinary().array(), ","));
		}

		binary.setBinaryData(pcode.getBinary().array());
		bean.setPcode(binary);
	}
}
