// Stands in for the platform's site framework: makes the site factory that the settings name and opens bean URLs.
package com.briberia.icontrol.web.site;

import com.briberia.icontrol.web.site.impl.ICWSiteFactory;
import com.briberia.monako.dao.DaoUrlHandler;

public final class SiteFactoryManager {
  /** Class name of the site factory (conf/system.properties); the file-based one by default. */
  public static final String FACTORY_PROPERTY = "com.briberia.icontrol.web.site.factory";

  private static SiteFactoryManager instance;

  private SiteFactory factory;

  private SiteFactoryManager() {
  }

  public static synchronized SiteFactoryManager getInstance() {
    if (instance == null) {
      instance = new SiteFactoryManager();
    }
    return instance;
  }

  /** Installs the handler of bean URLs and makes the site factory. */
  public synchronized void start() throws Exception {
    DaoUrlHandler.install();
    String name = System.getProperty(FACTORY_PROPERTY, ICWSiteFactory.class.getName());
    factory = (SiteFactory) Class.forName(name).getDeclaredConstructor().newInstance();
  }

  public synchronized void stop() {
    factory = null;
  }

  /** The site factory, null until started. */
  public synchronized SiteFactory getSiteFactory() {
    return factory;
  }
}
