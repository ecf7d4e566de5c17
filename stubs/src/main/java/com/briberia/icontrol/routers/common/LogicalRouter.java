// Stands in for the platform's router library: a logical router, its levels, sources, destinations and what is set on them.
package com.briberia.icontrol.routers.common;

import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

import com.briberia.icontrol.routers.common.listeners.CrosspointListener;
import com.briberia.icontrol.routers.common.listeners.DestAliasListener;
import com.briberia.icontrol.routers.common.listeners.DestLabelListener;
import com.briberia.icontrol.routers.common.listeners.LogicalRouterListener;
import com.briberia.icontrol.routers.common.listeners.SourceAliasListener;
import com.briberia.icontrol.routers.common.listeners.SourceLabelListener;
import com.briberia.icontrol.routers.exceptions.CategoryNotFoundException;
import com.briberia.icontrol.routers.exceptions.CrosspointExistsException;
import com.briberia.icontrol.routers.exceptions.DisabledLevelException;
import com.briberia.icontrol.routers.exceptions.ExclusionException;
import com.briberia.icontrol.routers.exceptions.LockException;
import com.briberia.icontrol.routers.exceptions.UnassignedDestException;
import com.briberia.icontrol.routers.exceptions.UnassignedSourceException;
import com.briberia.icontrol.service.ParameterException;

/** Levels are named by their ID; tables indexed by level ([level][...]) follow the order of getLevelIds(). */
public interface LogicalRouter {
  String getRouterName();

  void setRouterName(String name);

  int getRouterId();

  void setRouterId(int id);

  int getNumberOfSources();

  int getNumberOfDestinations();

  int[] getLevelIds();

  String[] getLevelLabels();

  boolean[] getLevelsState();

  /** [level][dest] = source, -1 for none. */
  int[][] getAllCrosspointsStatus();

  /** The source of the destination on each level. */
  int[] getCrosspointStatus(int dest);

  Level getLevel(int levelId);

  Iterator getLocks();

  Iterator getExclusions();

  Iterator getMonitors();

  Iterator getSalvoCategories();

  Iterator getDestGroupCategories();

  Iterator getSrcGroupCategories();

  Iterator getRouterViews();

  String[][] getSourceLabels();

  String[][] getDestLabels();

  String[] getSourceLabels(int levelId) throws ParameterException;

  String[] getDestLabels(int levelId);

  String[] getSrcAliases(int levelId, int src);

  String[] getDestAliases(int levelId, int dest);

  /** aliases[i] are the aliases of source src + i. */
  void setSrcAliases(int levelId, int src, String[][] aliases);

  /** aliases[i] are the aliases of destination dest + i. */
  void setDestAliases(int levelId, int dest, String[][] aliases);

  void setSourceLabels(int levelId, String[] labels);

  void setSourceLabel(int levelId, int source, String label);

  void setDestLabels(int levelId, String[] labels);

  void setDestLabel(int levelId, int dest, String label);

  void setLevelLabel(int levelId, String label);

  void setLevelEnabled(int levelId, boolean enabled);

  void takeSalvo(String category, String salvoName, boolean lock, Calendar expiration) throws CategoryNotFoundException,
      DisabledLevelException, ExclusionException, LockException, UnassignedDestException, UnassignedSourceException;

  void setCrosspoints(int source, int dest, int[] levels) throws DisabledLevelException, ExclusionException,
      LockException, UnassignedDestException, UnassignedSourceException;

  void setCrosspoints(int source, int[] dests, int[] levels) throws DisabledLevelException, ExclusionException,
      LockException, UnassignedDestException, UnassignedSourceException;

  /** A batch of Crosspoint. */
  void setCrosspoints(Collection batch) throws DisabledLevelException, ExclusionException, LockException,
      UnassignedDestException, UnassignedSourceException;

  /** Sets the crosspoints, then locks their destinations with the message until the expiration (null: never). */
  void setCrosspoints(int source, int dest, int[] levels, String lockMessage, Calendar expiration)
      throws DisabledLevelException, ExclusionException, LockException, UnassignedDestException,
      UnassignedSourceException;

  void setCrosspoints(int source, int[] dests, int[] levels, String lockMessage, Calendar expiration)
      throws DisabledLevelException, ExclusionException, LockException, UnassignedDestException,
      UnassignedSourceException;

  void setCrosspoints(Collection batch, String lockMessage, Calendar expiration) throws DisabledLevelException,
      ExclusionException, LockException, UnassignedDestException, UnassignedSourceException;

  void lockCrosspoints(int dest, int[] levels, String lockMessage, Calendar expiration)
      throws DisabledLevelException, LockException, UnassignedDestException;

  void lockCrosspoints(int[] dests, int[] levels, String lockMessage, Calendar expiration)
      throws DisabledLevelException, LockException, UnassignedDestException;

  void unlockCrosspoints(int dest, int[] levels) throws DisabledLevelException, UnassignedDestException;

  void unlockCrosspoints(int[] dests, int[] levels) throws DisabledLevelException, UnassignedDestException;

  void setExclusion(int source, int dest, int[] levels, String comment) throws CrosspointExistsException;

  void removeExclusion(int source, int dest);

  void addDestGroup(String category, DestGroup group) throws CategoryNotFoundException;

  void addSrcGroup(String category, SrcGroup group) throws CategoryNotFoundException;

  void removeDestGroup(String category, String group) throws CategoryNotFoundException;

  void removeSrcGroup(String category, String group) throws CategoryNotFoundException;

  void addSalvo(String category, Salvo salvo) throws CategoryNotFoundException;

  void removeSalvo(String category, String salvoName) throws CategoryNotFoundException;

  void addMonitor(MonitoringOutput monitor) throws LockException;

  void removeMonitor(MonitoringOutput monitor);

  void setMonitorCurrentDest(MonitoringOutput monitor, int newDest, int lockId) throws LockException;

  void setMonitorSource(MonitoringOutput monitor, int newSource, int lockId) throws LockException;

  int setMonitorState(MonitoringOutput monitor, int lockId, boolean doLock) throws LockException;

  void addRouterView(RouterView view);

  void removeRouterView(RouterView view);

  boolean isAutoUpdateLabels();

  void setAutoUpdateLabels(boolean autoUpdate);

  /** Routes the destination's free source (see setFreeSourceId), or leaves the destination without source. */
  void connectFreeSource(int levelId, int dest) throws DisabledLevelException, ExclusionException, LockException,
      UnassignedDestException, UnassignedSourceException;

  int getFreeSourceId(int levelId, int dest);

  void setFreeSourceId(int levelId, int dest, int freeSourceId);

  void addLogicalRouterListener(LogicalRouterListener listener);

  void removeLogicalRouterListener(LogicalRouterListener listener);

  /** The one crosspoint listener told before the others; null clears it. */
  void setCrosspointListener(CrosspointListener listener);

  void addCrosspointListener(CrosspointListener listener);

  void setSourceLabelListener(SourceLabelListener listener);

  void setDestLabelListener(DestLabelListener listener);

  void addDestAliasListener(DestAliasListener listener);

  void addSourceAliasListener(SourceAliasListener listener);
}
