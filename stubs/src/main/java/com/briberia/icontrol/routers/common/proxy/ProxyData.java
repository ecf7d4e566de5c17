// Stands in for the platform's router library: a snapshot of a logical router sent to its clients.
package com.briberia.icontrol.routers.common.proxy;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import com.briberia.icontrol.routers.common.Category;
import com.briberia.icontrol.routers.common.RouterView;

public class ProxyData implements Serializable {
  private static final long serialVersionUID = 1L;

  public int m_routerId;
  public String m_routerName;
  public int m_nbSources;
  public int m_nbDestinations;
  public int[] m_levelIds;
  public String[] m_levelLabels;
  /** [level index][dest] = source. */
  public int[][] m_status;
  public boolean[] m_levelsState;
  public Collection m_locks;
  public Collection m_exclusions;
  public Collection m_monitors;
  public Map<String, Category> m_salvoCategories;
  public Map<String, Category> m_dstGroupCategories;
  public Map<String, Category> m_srcGroupCategories;
  public String[][] m_sourceLabels;
  public String[][] m_destLabels;
  public Map<String, RouterView> m_routerViews;
  /** [level index][dest or source][alias]. */
  public String[][][] m_destAliasLabels;
  public String[][][] m_sourceAliasLabels;
}
