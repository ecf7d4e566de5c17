/*
 * Persists one XML document per proxy token in an IcontrolXmlResourceBean found under the path "/"
 * + token, for example "/abc" for token "abc". The read methods return the stored XML either raw,
 * as a SAX InputSource, or parsed into PersistentData by ServiceSAXHandler. The write methods try
 * to update an existing bean and, on NotFoundException, create one. Every method catches its own
 * exceptions and reports failure as null or false, so callers never see the cause.
 */
package com.briberia.adapters.jini.service;

import com.briberia.icontrol.service.PersistentData;
import com.briberia.icontrol.service.ServiceAttributesDAO;
import com.briberia.icontrol.service.ServiceSAXHandler;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.StringHolder;
import com.briberia.monako.data.bean.icontrol.IcontrolXmlResourceBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;

/**
 * Reads and writes the {@link IcontrolXmlResourceBean} stored under the path
 * "/" + proxy token.
 * 
 */
public class KxServiceAttributesDAO implements ServiceAttributesDAO {

	private final static Log log = LogFactory
			.getLog(KxServiceAttributesDAO.class);

	/**
	 * Set once in the constructor; every read and write addresses the bean at "/" + this value, so
	 * two instances with the same token share one stored document.
	 */
	private String proxyToken;

	public KxServiceAttributesDAO(String proxyToken) {
		this.proxyToken = proxyToken;
	}

	/**
	 * 
	 * @return InputSource if a bean is found. null if not found.
	 */
	public InputSource getInputSource() {
		try {
			BeanDAO<IcontrolXmlResourceBean> dao = DAOManager.getFactory()
					.getBeanDAO(BeanClassEnum.ICONTROL_XML_RESOURCE_BEAN);
			// Checking exists before retrieve gives null for a missing bean without needing the
			// NotFoundException branch.
			String uuid = dao.getUUID("/" + this.proxyToken);
			if (!dao.exists(uuid)) {
				return null;
			}
			IcontrolXmlResourceBean bean = dao.retrieve(uuid, false);
			String xml = bean.getXmlResourceContent().getString();
			log.debug("getInputSource - read DB xml " + xml);

			// The string is re-encoded as UTF-8 bytes, so a parser reading this source must treat
			// the stream as UTF-8.
			InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			return new InputSource(is);
		} catch (NotFoundException nfe) {
			log.info("getInputSource - the bean dao is not found. Proberly it is not created yet."
					+ this.proxyToken);
			return null;
		} catch (Exception e) {
			log.error("getInputSource - problem reading from service attributes bean ",
					e);
			return null;
		}
	}

	public String getProxyToken() {
		return this.proxyToken;
	}

	/**
	 * Stores xmlString as given, without parsing it, and returns true on update or create and
	 * false if any step throws.
	 */
	public boolean writeData(String xmlString) {

		try {
			StringHolder holder = new StringHolder();
			holder.setString(xmlString);

			BeanDAO<IcontrolXmlResourceBean> dao = DAOManager.getFactory()
					.getBeanDAO(BeanClassEnum.ICONTROL_XML_RESOURCE_BEAN);
			// If lookup or retrieval throws NotFoundException, the create branch runs instead; an
			// updated bean keeps its path, while a new one has the path set explicitly. Both
			// branches set the friendly name to the token.
			try { // try update
				String uuid = dao.getUUID("/" + proxyToken);
				IcontrolXmlResourceBean bean = dao.retrieve(uuid, false);
				bean.setXmlResourceContent(holder);
				String name = proxyToken;
				bean.setFriendlyName(name);
				dao.update(bean);
			} catch (NotFoundException nfe) {

				IcontrolXmlResourceBean bean = new IcontrolXmlResourceBean();
				bean.setXmlResourceContent(holder);
				String name = proxyToken;
				bean.setFriendlyName(name);
				String path = "/" + proxyToken;
				bean.setPath(path);
				dao.create(bean);
			}
		} catch (Exception e) {
			log.error(
					"writeData - problem creating KX service attributes bean ",
					e);
			return false;
		}

		return true;
	}

	/**
	 * Same lookup as getInputSource, but the XML is parsed into PersistentData; a parse failure
	 * falls into the general catch and returns null.
	 */
	public PersistentData readServiceAttributes() {
		try {
			BeanDAO<IcontrolXmlResourceBean> dao = DAOManager.getFactory()
					.getBeanDAO(BeanClassEnum.ICONTROL_XML_RESOURCE_BEAN);
			String uuid = dao.getUUID("/" + this.proxyToken);
			if (!dao.exists(uuid)) {
				return null;
			}
			IcontrolXmlResourceBean bean = dao.retrieve(uuid);
			String xml = bean.getXmlResourceContent().getString();
			log.debug("readServiceAttributes - read DB xml " + xml);

			ServiceSAXHandler stc = new ServiceSAXHandler();

			InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			PersistentData state = stc.parse(new InputSource(is));

			return state;
		} catch (NotFoundException nfe) {
			log.info("readServiceAttributes - the bean dao is not found. Proberly it is not created yet."
					+ this.proxyToken);
			return null;
		} catch (Exception e) {
			log
					.error("readServiceAttributes - problem reading from service attributes bean "
							+ this.proxyToken);
			return null;
		}
	}

	/**
	 * The state is written into an in-memory object stream, but only state.toXML() is stored. A
	 * null state makes toXML throw, and a state that cannot be serialized makes writeObject throw;
	 * both return false.
	 */
	public boolean writeServiceAttributes(PersistentData state) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(state);
			StringHolder holder = new StringHolder();

			holder.setString(state.toXML());

			oos.flush();
			oos.close();

			// The XML string is already captured in the holder, so the update-or-create logic
			// below matches writeData.
			BeanDAO<IcontrolXmlResourceBean> dao = DAOManager.getFactory()
					.getBeanDAO(BeanClassEnum.ICONTROL_XML_RESOURCE_BEAN);
			try { // try update
				String uuid = dao.getUUID("/" + proxyToken);
				IcontrolXmlResourceBean bean = dao.retrieve(uuid);
				bean.setXmlResourceContent(holder);
				String name = proxyToken;
				bean.setFriendlyName(name);
				dao.update(bean);
			} catch (NotFoundException nfe) {

				log.debug("writeServiceAttributes - adding IcontrolXmlResourceBean");
				IcontrolXmlResourceBean bean = new IcontrolXmlResourceBean();
				bean.setXmlResourceContent(holder);
				String name = proxyToken;
				bean.setFriendlyName(name);
				String path = "/" + proxyToken;
				bean.setPath(path);
				dao.create(bean);
			}
		} catch (Exception ex) {
			log
					.debug("writeServiceAttributes - problem adding IcontrolXmlResourceBean");
			// Failures are logged at debug level only and without the exception, so they stay
			// silent under normal logging.
			return false;
		}

		return true;
	}
}
