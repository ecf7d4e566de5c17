// Stands in for the platform's router library: an in-memory logical router (levels, crosspoints, labels, aliases, locks, salvos, listeners).
package com.briberia.icontrol.routers.common.service;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import com.briberia.common.util.EventListenerList;
import com.briberia.icontrol.routers.common.Category;
import com.briberia.icontrol.routers.common.CategoryImpl;
import com.briberia.icontrol.routers.common.Crosspoint;
import com.briberia.icontrol.routers.common.CrosspointImpl;
import com.briberia.icontrol.routers.common.DestGroup;
import com.briberia.icontrol.routers.common.Exclusion;
import com.briberia.icontrol.routers.common.ExclusionImpl;
import com.briberia.icontrol.routers.common.Level;
import com.briberia.icontrol.routers.common.Lock;
import com.briberia.icontrol.routers.common.LockImpl;
import com.briberia.icontrol.routers.common.LogicalRouter;
import com.briberia.icontrol.routers.common.MonitoringOutput;
import com.briberia.icontrol.routers.common.RouterView;
import com.briberia.icontrol.routers.common.Salvo;
import com.briberia.icontrol.routers.common.SrcGroup;
import com.briberia.icontrol.routers.common.commands.CrosspointCommand;
import com.briberia.icontrol.routers.common.commands.CrosspointCommandImpl;
import com.briberia.icontrol.routers.common.commands.DestAliasCommand;
import com.briberia.icontrol.routers.common.commands.DestGroupCommand;
import com.briberia.icontrol.routers.common.commands.DestLabelCommand;
import com.briberia.icontrol.routers.common.commands.ExclusionCommand;
import com.briberia.icontrol.routers.common.commands.GroupCatCommand;
import com.briberia.icontrol.routers.common.commands.LevelLabelCommand;
import com.briberia.icontrol.routers.common.commands.LevelStateCommand;
import com.briberia.icontrol.routers.common.commands.LockCommand;
import com.briberia.icontrol.routers.common.commands.MonitorCommand;
import com.briberia.icontrol.routers.common.commands.RouterViewCommand;
import com.briberia.icontrol.routers.common.commands.SalvoCatCommand;
import com.briberia.icontrol.routers.common.commands.SalvoCommand;
import com.briberia.icontrol.routers.common.commands.SourceAliasCommand;
import com.briberia.icontrol.routers.common.commands.SourceLabelCommand;
import com.briberia.icontrol.routers.common.commands.SrcGroupCommand;
import com.briberia.icontrol.routers.common.listeners.CrosspointListener;
import com.briberia.icontrol.routers.common.listeners.DestAliasListener;
import com.briberia.icontrol.routers.common.listeners.DestGroupListener;
import com.briberia.icontrol.routers.common.listeners.DestLabelListener;
import com.briberia.icontrol.routers.common.listeners.ExclusionListener;
import com.briberia.icontrol.routers.common.listeners.GroupCatListner;
import com.briberia.icontrol.routers.common.listeners.LevelLabelListener;
import com.briberia.icontrol.routers.common.listeners.LevelStateListener;
import com.briberia.icontrol.routers.common.listeners.LockListener;
import com.briberia.icontrol.routers.common.listeners.LogicalRouterListener;
import com.briberia.icontrol.routers.common.listeners.MonitorListener;
import com.briberia.icontrol.routers.common.listeners.RouterViewListener;
import com.briberia.icontrol.routers.common.listeners.SalvoCatListener;
import com.briberia.icontrol.routers.common.listeners.SalvoListener;
import com.briberia.icontrol.routers.common.listeners.SourceAliasListener;
import com.briberia.icontrol.routers.common.listeners.SourceLabelListener;
import com.briberia.icontrol.routers.common.listeners.SrcGroupListener;
import com.briberia.icontrol.routers.configurator.LogicalLevelData;
import com.briberia.icontrol.routers.configurator.LogicalRouterData;
import com.briberia.icontrol.routers.exceptions.CategoryNotFoundException;
import com.briberia.icontrol.routers.exceptions.CrosspointExistsException;
import com.briberia.icontrol.routers.exceptions.DisabledLevelException;
import com.briberia.icontrol.routers.exceptions.ExclusionException;
import com.briberia.icontrol.routers.exceptions.LockException;
import com.briberia.icontrol.routers.exceptions.RouterException;
import com.briberia.icontrol.routers.exceptions.UnassignedDestException;
import com.briberia.icontrol.routers.exceptions.UnassignedSourceException;
import com.briberia.icontrol.system.Input;
import com.briberia.icontrol.system.Output;
import com.briberia.icontrol.system.SystemGraph;

/**
 * Levels mapped onto the system graph route through its equipment; levels without mappings keep their
 * status alone. Source -1 leaves a destination without source.
 */
public class LogicalRouterImpl implements LogicalRouter {
  protected Collection m_locks = new Vector();
  protected Collection m_monitors = new Vector();
  protected Collection m_exclusions = new Vector();
  /** LogicalLevelImpl, in level order. */
  protected Collection m_levels = new Vector();
  protected CrosspointListener m_crosspointListener;
  protected EventListenerList listeners = new EventListenerList();
  protected int LOCK_OPERATION = 0;
  protected int UNLOCK_OPERATION = 1;

  private String routerName;
  private int routerId;
  private String className;
  private int nbSources;
  private int nbDestinations;
  private volatile boolean autoUpdateLabels;
  private final Map<String, Category> salvoCategories = new LinkedHashMap<String, Category>();
  private final Map<String, Category> destGroupCategories = new LinkedHashMap<String, Category>();
  private final Map<String, Category> srcGroupCategories = new LinkedHashMap<String, Category>();
  private final Map<String, RouterView> routerViews = new LinkedHashMap<String, RouterView>();
  private SourceLabelListener sourceLabelListener;
  private DestLabelListener destLabelListener;
  /** Set while this router processes its own batch, so the graph's echo of it is not reported twice. */
  private volatile boolean processing;

  /** A route from an input to an output of an equipment of the system graph. */
  public class PhysicalCrosspointRequest {
    private final Input input;
    private final Output output;

    public PhysicalCrosspointRequest(Input input, Output output) {
      this.input = input;
      this.output = output;
    }
  }

  /** A route on a level that has no mappings. */
  private static class LevelCrosspointRequest {
    private final LogicalLevelImpl level;
    private final int source;
    private final int dest;

    LevelCrosspointRequest(LogicalLevelImpl level, int source, int dest) {
      this.level = level;
      this.source = source;
      this.dest = dest;
    }
  }

  /** Takes the name, sizes, levels, labels and aliases of the data; mappings name ports of the graph. */
  public void load(LogicalRouterData data, SystemGraph graph) {
    routerName = data.getName();
    routerId = data.getRouterId();
    className = data.getClassName();
    nbSources = data.getSources();
    nbDestinations = data.getDestinations();
    m_levels.clear();
    for (LogicalLevelData level : data.getLevels()) {
      m_levels.add(new LogicalLevelImpl(level, LogicalLevelImpl.inputs(level.getSourceMappings(), graph),
          LogicalLevelImpl.outputs(level.getDestMappings(), graph)));
    }
  }

  /** The configuration of the router as it is now. */
  public LogicalRouterData getLogicalRouterData() {
    LogicalRouterData data = new LogicalRouterData(routerId, routerName, className, nbSources, nbDestinations);
    for (LogicalLevelImpl level : levels()) {
      data.getLevels().add(level.getData());
    }
    return data;
  }

  /** Called once the router is loaded. */
  public void init() {
  }

  public void stop() {
  }

  @SuppressWarnings("unchecked")
  private List<LogicalLevelImpl> levels() {
    synchronized (m_levels) {
      return new ArrayList<LogicalLevelImpl>(m_levels);
    }
  }

  public Collection<LogicalLevel> getLogicalLevels() {
    return new ArrayList<LogicalLevel>(levels());
  }

  private LogicalLevelImpl level(int levelId) {
    Level level = getLevel(levelId);
    if (level != null) {
      return (LogicalLevelImpl) level;
    }
    throw new IllegalArgumentException("Router " + routerName + " has no level " + levelId);
  }

  public String getRouterName() {
    return routerName;
  }

  public void setRouterName(String name) {
    routerName = name;
  }

  public int getRouterId() {
    return routerId;
  }

  public void setRouterId(int id) {
    routerId = id;
  }

  public int getNumberOfSources() {
    return nbSources;
  }

  public int getNumberOfDestinations() {
    return nbDestinations;
  }

  public int[] getLevelIds() {
    List<LogicalLevelImpl> all = levels();
    int[] ids = new int[all.size()];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = all.get(i).getLevelId();
    }
    return ids;
  }

  public String[] getLevelLabels() {
    List<LogicalLevelImpl> all = levels();
    String[] labels = new String[all.size()];
    for (int i = 0; i < labels.length; i++) {
      labels[i] = all.get(i).getData().getLabel();
    }
    return labels;
  }

  public boolean[] getLevelsState() {
    List<LogicalLevelImpl> all = levels();
    boolean[] state = new boolean[all.size()];
    for (int i = 0; i < state.length; i++) {
      state[i] = all.get(i).getData().isEnabled();
    }
    return state;
  }

  public int[][] getAllCrosspointsStatus() {
    List<LogicalLevelImpl> all = levels();
    int[][] status = new int[all.size()][];
    for (int i = 0; i < status.length; i++) {
      status[i] = all.get(i).getStatus();
    }
    return status;
  }

  public int[] getCrosspointStatus(int dest) {
    List<LogicalLevelImpl> all = levels();
    int[] status = new int[all.size()];
    for (int i = 0; i < status.length; i++) {
      status[i] = all.get(i).getDestStatus(dest);
    }
    return status;
  }

  public Level getLevel(int levelId) {
    for (LogicalLevelImpl level : levels()) {
      if (level.getLevelId() == levelId) {
        return level;
      }
    }
    return null;
  }

  public Iterator getLocks() {
    expireLocks();
    return new ArrayList(m_locks).iterator();
  }

  public Iterator getExclusions() {
    return new ArrayList(m_exclusions).iterator();
  }

  public Iterator getMonitors() {
    return new ArrayList(m_monitors).iterator();
  }

  public synchronized Iterator getSalvoCategories() {
    return new ArrayList<Category>(salvoCategories.values()).iterator();
  }

  public synchronized Iterator getDestGroupCategories() {
    return new ArrayList<Category>(destGroupCategories.values()).iterator();
  }

  public synchronized Iterator getSrcGroupCategories() {
    return new ArrayList<Category>(srcGroupCategories.values()).iterator();
  }

  public synchronized Iterator getRouterViews() {
    return new ArrayList<RouterView>(routerViews.values()).iterator();
  }

  // ---- labels and aliases

  public String[][] getSourceLabels() {
    List<LogicalLevelImpl> all = levels();
    String[][] labels = new String[all.size()][];
    for (int i = 0; i < labels.length; i++) {
      labels[i] = all.get(i).getData().getSourceLabels().clone();
    }
    return labels;
  }

  public String[][] getDestLabels() {
    List<LogicalLevelImpl> all = levels();
    String[][] labels = new String[all.size()][];
    for (int i = 0; i < labels.length; i++) {
      labels[i] = all.get(i).getData().getDestLabels().clone();
    }
    return labels;
  }

  public String[] getSourceLabels(int levelId) {
    return level(levelId).getData().getSourceLabels().clone();
  }

  public String[] getDestLabels(int levelId) {
    return level(levelId).getData().getDestLabels().clone();
  }

  public String[] getSrcAliases(int levelId, int src) {
    String[] aliases = level(levelId).getData().getSourceAliases()[src];
    return aliases == null ? new String[0] : aliases.clone();
  }

  public String[] getDestAliases(int levelId, int dest) {
    String[] aliases = level(levelId).getData().getDestAliases()[dest];
    return aliases == null ? new String[0] : aliases.clone();
  }

  public void setSrcAliases(int levelId, int src, String[][] aliases) {
    String[][] table = level(levelId).getData().getSourceAliases();
    for (int i = 0; i < aliases.length; i++) {
      final SourceAliasCommand cmd = new SourceAliasCommand(levelId, src + i, aliases[i].clone(), 0);
      table[src + i] = aliases[i].clone();
      listeners.fireEvent(SourceAliasListener.class, l -> ((SourceAliasListener) l).handleSourceAlias(cmd));
    }
  }

  public void setDestAliases(int levelId, int dest, String[][] aliases) {
    String[][] table = level(levelId).getData().getDestAliases();
    for (int i = 0; i < aliases.length; i++) {
      final DestAliasCommand cmd = new DestAliasCommand(levelId, dest + i, aliases[i].clone(), 0);
      table[dest + i] = aliases[i].clone();
      listeners.fireEvent(DestAliasListener.class, l -> ((DestAliasListener) l).handleDestAlias(cmd));
    }
  }

  public void setSourceLabels(int levelId, String[] labels) {
    String[] row = level(levelId).getData().getSourceLabels();
    System.arraycopy(labels, 0, row, 0, Math.min(labels.length, row.length));
    fireSourceLabel(new SourceLabelCommand(levelId, null, row.clone(), 0));
  }

  public void setSourceLabel(int levelId, int source, String label) {
    level(levelId).getData().getSourceLabels()[source] = label;
    fireSourceLabel(new SourceLabelCommand(levelId, new int[] {source}, new String[] {label}, 0));
  }

  public void setDestLabels(int levelId, String[] labels) {
    String[] row = level(levelId).getData().getDestLabels();
    System.arraycopy(labels, 0, row, 0, Math.min(labels.length, row.length));
    fireDestLabel(new DestLabelCommand(levelId, null, row.clone(), 0));
  }

  public void setDestLabel(int levelId, int dest, String label) {
    level(levelId).getData().getDestLabels()[dest] = label;
    fireDestLabel(new DestLabelCommand(levelId, new int[] {dest}, new String[] {label}, 0));
  }

  private void fireSourceLabel(final SourceLabelCommand cmd) {
    if (sourceLabelListener != null) {
      sourceLabelListener.handleSourceLabel(cmd);
    }
    listeners.fireEvent(SourceLabelListener.class, l -> ((SourceLabelListener) l).handleSourceLabel(cmd));
  }

  private void fireDestLabel(final DestLabelCommand cmd) {
    if (destLabelListener != null) {
      destLabelListener.handleDestLabel(cmd);
    }
    listeners.fireEvent(DestLabelListener.class, l -> ((DestLabelListener) l).handleDestLabel(cmd));
  }

  public void setLevelLabel(int levelId, String label) {
    level(levelId).getData().setLabel(label);
    final LevelLabelCommand cmd = new LevelLabelCommand(levelId, label, 0);
    listeners.fireEvent(LevelLabelListener.class, l -> ((LevelLabelListener) l).handleLevelLabel(cmd));
  }

  public void setLevelEnabled(int levelId, boolean enabled) {
    level(levelId).getData().setEnabled(enabled);
    final LevelStateCommand cmd = new LevelStateCommand(levelId, enabled ? 0 : 1);
    listeners.fireEvent(LevelStateListener.class, l -> ((LevelStateListener) l).handleLevelState(cmd));
  }

  // ---- routing

  public void setCrosspoints(int source, int dest, int[] levels) throws DisabledLevelException, ExclusionException,
      LockException, UnassignedDestException, UnassignedSourceException {
    setCrosspoints(batch(source, new int[] {dest}, levels));
  }

  public void setCrosspoints(int source, int[] dests, int[] levels) throws DisabledLevelException,
      ExclusionException, LockException, UnassignedDestException, UnassignedSourceException {
    setCrosspoints(batch(source, dests, levels));
  }

  public void setCrosspoints(int source, int dest, int[] levels, String lockMessage, Calendar expiration)
      throws DisabledLevelException, ExclusionException, LockException, UnassignedDestException,
      UnassignedSourceException {
    setCrosspoints(batch(source, new int[] {dest}, levels), lockMessage, expiration);
  }

  public void setCrosspoints(int source, int[] dests, int[] levels, String lockMessage, Calendar expiration)
      throws DisabledLevelException, ExclusionException, LockException, UnassignedDestException,
      UnassignedSourceException {
    setCrosspoints(batch(source, dests, levels), lockMessage, expiration);
  }

  private static Collection batch(int source, int[] dests, int[] levels) {
    Collection batch = new ArrayList();
    for (int dest : dests) {
      batch.add(new CrosspointImpl(source, dest, levels));
    }
    return batch;
  }

  public void setCrosspoints(Collection crosspoints) throws DisabledLevelException, ExclusionException,
      LockException, UnassignedDestException, UnassignedSourceException {
    setCrosspoints(crosspoints, null, null, false);
  }

  public void setCrosspoints(Collection crosspoints, String lockMessage, Calendar expiration)
      throws DisabledLevelException, ExclusionException, LockException, UnassignedDestException,
      UnassignedSourceException {
    setCrosspoints(crosspoints, lockMessage, expiration, true);
  }

  private void setCrosspoints(Collection crosspoints, String lockMessage, Calendar expiration, boolean lock)
      throws DisabledLevelException, ExclusionException, LockException, UnassignedDestException,
      UnassignedSourceException {
    Collection batch = new ArrayList();
    Collection newLocks = new ArrayList();
    synchronized (m_locks) {
      synchronized (m_monitors) {
        synchronized (m_exclusions) {
          synchronized (m_levels) {
            for (Object item : crosspoints) {
              Crosspoint cp = (Crosspoint) item;
              Collection levels = getLevels(cp.getLevels());
              checkLevels(levels);
              checkExlusions(cp.getSource(), cp.getDest(), levels);
              checkLocks(cp.getDest(), levels);
              addCrosspointRequestToBatch(batch, cp.getSource(), cp.getDest(), levels);
              addMonitorCrosspoints(batch, cp.getSource(), cp.getDest(), levels);
              for (Object l : levels) {
                newLocks.add(new LockImpl(cp.getDest(), ((Level) l).getLevelId(), lockMessage, expiration));
              }
            }
            processCrosspointsBatch(batch);
            if (lock) {
              processLocksBatch(newLocks, LOCK_OPERATION);
            }
          }
        }
      }
    }
  }

  /** The levels of the IDs, in the router's order of the IDs given. */
  protected Collection getLevels(int[] levelIds) throws DisabledLevelException {
    Collection found = new ArrayList();
    for (int id : levelIds) {
      Level level = getLevel(id);
      if (level == null) {
        throw new DisabledLevelException("Router " + routerName + " has no level " + id);
      }
      found.add(level);
    }
    return found;
  }

  protected void checkLevels(Collection levels) throws DisabledLevelException {
    for (Object level : levels) {
      if (!((LogicalLevelImpl) level).getData().isEnabled()) {
        throw new DisabledLevelException("Level " + ((Level) level).getLevelId() + " of " + routerName + " is disabled");
      }
    }
  }

  protected void checkExlusions(int src, int dest, Collection levels) throws ExclusionException {
    for (Object item : m_exclusions) {
      Crosspoint cp = ((Exclusion) item).getCrosspoint();
      if (cp.getSource() == src && cp.getDest() == dest && shares(cp.getLevels(), levels)) {
        throw new ExclusionException("Source " + src + " may not go to destination " + dest + ": "
            + ((Exclusion) item).getComment());
      }
    }
  }

  protected void checkLocks(int dest, Collection levels) throws LockException {
    expireLocks();
    for (Object item : m_locks) {
      Lock lock = (Lock) item;
      if (lock.getDestId() == dest && shares(new int[] {lock.getLevelId()}, levels)) {
        throw new LockException("Destination " + dest + " of " + routerName + " is locked: " + lock.getComment());
      }
    }
  }

  private static boolean shares(int[] levelIds, Collection levels) {
    for (Object level : levels) {
      for (int id : levelIds) {
        if (((Level) level).getLevelId() == id) {
          return true;
        }
      }
    }
    return false;
  }

  private void expireLocks() {
    long now = System.currentTimeMillis();
    List<Object> expired = new ArrayList<Object>();
    for (Object item : new ArrayList(m_locks)) {
      Calendar end = ((Lock) item).getExpiration();
      if (end != null && end.getTimeInMillis() <= now) {
        expired.add(item);
      }
    }
    if (!expired.isEmpty()) {
      processLocksBatch(expired, UNLOCK_OPERATION);
    }
  }

  protected void addCrosspointRequestToBatch(Collection batch, int src, int dest, Collection levels)
      throws UnassignedDestException, UnassignedSourceException {
    checkDest(dest);
    if (src < -1 || src >= nbSources) {
      throw new UnassignedSourceException("Router " + routerName + " has no source " + src);
    }
    for (Object item : levels) {
      LogicalLevelImpl level = (LogicalLevelImpl) item;
      Output output = level.getLDestMapping(dest);
      if (output != null) {
        batch.add(new PhysicalCrosspointRequest(level.getLSourceMapping(src), output));
      } else {
        batch.add(new LevelCrosspointRequest(level, src, dest));
      }
    }
  }

  /** Monitors follow their destination's status; they need no routes of their own. */
  protected void addMonitorCrosspoints(Collection batch, int src, int dest, Collection levels) {
  }

  /** Routes each request, then reports the new crosspoint of each destination it changed. */
  protected void processCrosspointsBatch(Collection batch) throws DisabledLevelException, ExclusionException,
      LockException, UnassignedDestException, UnassignedSourceException {
    for (Object item : batch) {
      if (item instanceof LevelCrosspointRequest) {
        LevelCrosspointRequest request = (LevelCrosspointRequest) item;
        request.level.setDestStatus(request.dest, request.source);
        notifyNewCrosspoint(new CrosspointCommandImpl(request.source, request.dest, request.level.getLevelId()));
      } else if (item instanceof PhysicalCrosspointRequest) {
        PhysicalCrosspointRequest request = (PhysicalCrosspointRequest) item;
        processing = true;
        try {
          request.output.getEquipment().connect(request.input, request.output);
        } finally {
          processing = false;
        }
        sourceChanged(request.output, true);
      }
    }
  }

  /**
   * The equipment routed another input to the output: the levels mapping the output take the source
   * mapped to that input (-1 for none); with force, a crosspoint is reported even when it is unchanged.
   */
  public void sourceChanged(Output output, boolean force) {
    if (processing && !force) {
      return;
    }
    for (LogicalLevelImpl level : levels()) {
      int dest = level.getPDestMapping(output);
      if (dest < 0) {
        continue;
      }
      int source = level.getPSourceMapping(output.getEquipment().getInputAtOutput(output));
      boolean changed = level.getDestStatus(dest) != source;
      level.setDestStatus(dest, source);
      if (changed || force) {
        notifyNewCrosspoint(new CrosspointCommandImpl(source, dest, level.getLevelId()));
      }
    }
  }

  protected void notifyNewCrosspoint(CrosspointCommand cmd) {
    final CrosspointCommand command = cmd;
    if (m_crosspointListener != null) {
      m_crosspointListener.handleCrosspoint(command);
    }
    listeners.fireEvent(CrosspointListener.class, l -> ((CrosspointListener) l).handleCrosspoint(command));
  }

  /** Adds (LOCK_OPERATION) or removes the locks, and tells the listeners of each. */
  protected void processLocksBatch(Collection locks, int operation) {
    for (Object item : locks) {
      final Lock lock = (Lock) item;
      if (operation == LOCK_OPERATION) {
        m_locks.remove(lock);
        m_locks.add(lock);
      } else if (!m_locks.remove(lock)) {
        continue;
      }
      final LockCommand cmd = new LockCommand(lock, operation == LOCK_OPERATION ? 0 : 1);
      listeners.fireEvent(LockListener.class, l -> ((LockListener) l).handleLock(cmd));
    }
  }

  public void lockCrosspoints(int dest, int[] levels, String lockMessage, Calendar expiration)
      throws DisabledLevelException, LockException, UnassignedDestException {
    lockCrosspoints(new int[] {dest}, levels, lockMessage, expiration);
  }

  public void lockCrosspoints(int[] dests, int[] levels, String lockMessage, Calendar expiration)
      throws DisabledLevelException, LockException, UnassignedDestException {
    Collection found = getLevels(levels);
    checkLevels(found);
    Collection locks = new ArrayList();
    synchronized (m_locks) {
      for (int dest : dests) {
        checkDest(dest);
        checkLocks(dest, found);
        for (int id : levels) {
          locks.add(new LockImpl(dest, id, lockMessage, expiration));
        }
      }
      processLocksBatch(locks, LOCK_OPERATION);
    }
  }

  public void unlockCrosspoints(int dest, int[] levels) throws DisabledLevelException, UnassignedDestException {
    unlockCrosspoints(new int[] {dest}, levels);
  }

  public void unlockCrosspoints(int[] dests, int[] levels) throws DisabledLevelException, UnassignedDestException {
    getLevels(levels);
    Collection locks = new ArrayList();
    for (int dest : dests) {
      checkDest(dest);
      for (int id : levels) {
        locks.add(new LockImpl(dest, id, null, null));
      }
    }
    synchronized (m_locks) {
      processLocksBatch(locks, UNLOCK_OPERATION);
    }
  }

  private void checkDest(int dest) throws UnassignedDestException {
    if (dest < 0 || dest >= nbDestinations) {
      throw new UnassignedDestException("Router " + routerName + " has no destination " + dest);
    }
  }

  public void setExclusion(int source, int dest, int[] levels, String comment) throws CrosspointExistsException {
    final Exclusion exclusion = new ExclusionImpl(new CrosspointImpl(source, dest, levels), comment);
    synchronized (m_exclusions) {
      if (m_exclusions.contains(exclusion)) {
        throw new CrosspointExistsException("An exclusion is already set from " + source + " to " + dest);
      }
      m_exclusions.add(exclusion);
    }
    fireExclusion(new ExclusionCommand(exclusion, 0));
  }

  public void removeExclusion(int source, int dest) {
    final Exclusion exclusion = new ExclusionImpl(new CrosspointImpl(source, dest, new int[0]), null);
    if (m_exclusions.remove(exclusion)) {
      fireExclusion(new ExclusionCommand(exclusion, 1));
    }
  }

  private void fireExclusion(final ExclusionCommand cmd) {
    listeners.fireEvent(ExclusionListener.class, l -> ((ExclusionListener) l).handleExclusion(cmd));
  }

  // ---- salvos and groups: a category is made by its first member

  private synchronized Category category(Map<String, Category> categories, String name, boolean create)
      throws CategoryNotFoundException {
    Category category = categories.get(name);
    if (category == null && !create) {
      throw new CategoryNotFoundException("Router " + routerName + " has no category " + name);
    }
    if (category == null) {
      category = new CategoryImpl(name);
      categories.put(name, category);
    }
    return category;
  }

  public void addSalvo(String category, Salvo salvo) throws CategoryNotFoundException {
    if (!salvoCategories.containsKey(category)) {
      final SalvoCatCommand cat = new SalvoCatCommand(category, 0);
      category(salvoCategories, category, true);
      listeners.fireEvent(SalvoCatListener.class, l -> ((SalvoCatListener) l).handleSalvoCat(cat));
    }
    category(salvoCategories, category, false).addMember(salvo.getSalvoName(), salvo);
    final SalvoCommand cmd = new SalvoCommand(category, salvo, 0);
    listeners.fireEvent(SalvoListener.class, l -> ((SalvoListener) l).handleSalvo(cmd));
  }

  public void removeSalvo(String category, String salvoName) throws CategoryNotFoundException {
    Category cat = category(salvoCategories, category, false);
    Salvo salvo = (Salvo) cat.getMember(salvoName);
    if (salvo != null) {
      cat.removeMember(salvoName);
      final SalvoCommand cmd = new SalvoCommand(category, salvo, 1);
      listeners.fireEvent(SalvoListener.class, l -> ((SalvoListener) l).handleSalvo(cmd));
    }
  }

  /** Sets the salvo's crosspoints, locked when asked. */
  public void takeSalvo(String category, String salvoName, boolean lock, Calendar expiration)
      throws CategoryNotFoundException, DisabledLevelException, ExclusionException, LockException,
      UnassignedDestException, UnassignedSourceException {
    Salvo salvo = (Salvo) category(salvoCategories, category, false).getMember(salvoName);
    if (salvo == null) {
      throw new CategoryNotFoundException("Category " + category + " has no salvo " + salvoName);
    }
    if (lock) {
      setCrosspoints(salvo.getCrosspoints(), "Salvo " + salvoName, expiration);
    } else {
      setCrosspoints(salvo.getCrosspoints());
    }
  }

  public void addDestGroup(String category, DestGroup group) throws CategoryNotFoundException {
    if (!destGroupCategories.containsKey(category)) {
      final GroupCatCommand cat = new GroupCatCommand(category, 0);
      category(destGroupCategories, category, true);
      listeners.fireEvent(GroupCatListner.class, l -> ((GroupCatListner) l).handleGroupCat(cat));
    }
    category(destGroupCategories, category, false).addMember(group.getGroupName(), group);
    final DestGroupCommand cmd = new DestGroupCommand(category, group, 0);
    listeners.fireEvent(DestGroupListener.class, l -> ((DestGroupListener) l).handleDestGroup(cmd));
  }

  public void removeDestGroup(String category, String group) throws CategoryNotFoundException {
    Category cat = category(destGroupCategories, category, false);
    DestGroup member = (DestGroup) cat.getMember(group);
    if (member != null) {
      cat.removeMember(group);
      final DestGroupCommand cmd = new DestGroupCommand(category, member, 1);
      listeners.fireEvent(DestGroupListener.class, l -> ((DestGroupListener) l).handleDestGroup(cmd));
    }
  }

  public void addSrcGroup(String category, SrcGroup group) throws CategoryNotFoundException {
    category(srcGroupCategories, category, true).addMember(group.getGroupName(), group);
    final SrcGroupCommand cmd = new SrcGroupCommand(category, group, 0);
    listeners.fireEvent(SrcGroupListener.class, l -> ((SrcGroupListener) l).handleSrcGroup(cmd));
  }

  public void removeSrcGroup(String category, String group) throws CategoryNotFoundException {
    Category cat = category(srcGroupCategories, category, false);
    SrcGroup member = (SrcGroup) cat.getMember(group);
    if (member != null) {
      cat.removeMember(group);
      final SrcGroupCommand cmd = new SrcGroupCommand(category, member, 1);
      listeners.fireEvent(SrcGroupListener.class, l -> ((SrcGroupListener) l).handleSrcGroup(cmd));
    }
  }

  // ---- monitors and views

  public void addMonitor(MonitoringOutput monitor) throws LockException {
    checkLocks(monitor.getDest(), levelsOf(monitor));
    m_monitors.add(monitor);
    fireMonitor(new MonitorCommand(monitor, 0));
  }

  public void removeMonitor(MonitoringOutput monitor) {
    if (m_monitors.remove(monitor)) {
      fireMonitor(new MonitorCommand(monitor, 1));
    }
  }

  /** The monitor (as given, already following its new destination) replaces the one kept. */
  public void setMonitorCurrentDest(MonitoringOutput monitor, int newDest, int lockId) throws LockException {
    checkLocks(newDest, levelsOf(monitor));
    m_monitors.remove(monitor);
    m_monitors.add(monitor);
    fireMonitor(new MonitorCommand(monitor, 2));
  }

  /** Routes the source to the monitor's destination on its level. */
  public void setMonitorSource(MonitoringOutput monitor, int newSource, int lockId) throws LockException {
    try {
      setCrosspoints(newSource, monitor.getDest(), new int[] {monitor.getLevel()});
    } catch (LockException e) {
      throw e;
    } catch (RouterException e) {
      throw new LockException(e.getMessage());
    }
  }

  /** Locks or unlocks the monitor's destination on its level; returns the number of locks left on it. */
  public int setMonitorState(MonitoringOutput monitor, int lockId, boolean doLock) throws LockException {
    try {
      if (doLock) {
        lockCrosspoints(monitor.getDest(), new int[] {monitor.getLevel()}, monitor.getComment(), null);
      } else {
        unlockCrosspoints(monitor.getDest(), new int[] {monitor.getLevel()});
      }
    } catch (LockException e) {
      throw e;
    } catch (RouterException e) {
      throw new LockException(e.getMessage());
    }
    int left = 0;
    for (Object lock : m_locks) {
      left += ((Lock) lock).getDestId() == monitor.getDest() ? 1 : 0;
    }
    return left;
  }

  private Collection levelsOf(MonitoringOutput monitor) {
    Level level = getLevel(monitor.getLevel());
    return level == null ? Collections.emptyList() : Collections.singletonList(level);
  }

  private void fireMonitor(final MonitorCommand cmd) {
    listeners.fireEvent(MonitorListener.class, l -> ((MonitorListener) l).handleMonitor(cmd));
  }

  public void addRouterView(RouterView view) {
    synchronized (this) {
      routerViews.put(view.getViewName(), view);
    }
    final RouterViewCommand cmd = new RouterViewCommand(view, 0);
    listeners.fireEvent(RouterViewListener.class, l -> ((RouterViewListener) l).handleRouterView(cmd));
  }

  public void removeRouterView(RouterView view) {
    synchronized (this) {
      if (routerViews.remove(view.getViewName()) == null) {
        return;
      }
    }
    final RouterViewCommand cmd = new RouterViewCommand(view, 1);
    listeners.fireEvent(RouterViewListener.class, l -> ((RouterViewListener) l).handleRouterView(cmd));
  }

  // ---- misc

  public boolean isAutoUpdateLabels() {
    return autoUpdateLabels;
  }

  public void setAutoUpdateLabels(boolean autoUpdate) {
    autoUpdateLabels = autoUpdate;
  }

  public void connectFreeSource(int levelId, int dest) throws DisabledLevelException, ExclusionException,
      LockException, UnassignedDestException, UnassignedSourceException {
    checkDest(dest);
    setCrosspoints(level(levelId).getFreeSource(dest), dest, new int[] {levelId});
  }

  public int getFreeSourceId(int levelId, int dest) {
    return level(levelId).getFreeSource(dest);
  }

  public void setFreeSourceId(int levelId, int dest, int freeSourceId) {
    level(levelId).setFreeSource(dest, freeSourceId);
  }

  // ---- listeners

  public void addLogicalRouterListener(LogicalRouterListener listener) {
    listeners.add(listener);
  }

  public void removeLogicalRouterListener(LogicalRouterListener listener) {
    listeners.remove(listener);
  }

  public void setCrosspointListener(CrosspointListener listener) {
    m_crosspointListener = listener;
  }

  public void addCrosspointListener(CrosspointListener listener) {
    listeners.add(listener);
  }

  public void setSourceLabelListener(SourceLabelListener listener) {
    sourceLabelListener = listener;
  }

  public void setDestLabelListener(DestLabelListener listener) {
    destLabelListener = listener;
  }

  public void addDestAliasListener(DestAliasListener listener) {
    listeners.add(listener);
  }

  public void addSourceAliasListener(SourceAliasListener listener) {
    listeners.add(listener);
  }
}
