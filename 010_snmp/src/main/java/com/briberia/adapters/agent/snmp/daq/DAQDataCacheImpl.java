package com.briberia.adapters.agent.snmp.daq;

import com.adventnet.snmp.snmp2.SnmpOID;
import com.briberia.adapters.agent.snmp.oidmapper.OidMapperManager;
import com.briberia.adapters.agent.snmp.oidmapper.OidMapperRegistry;
import com.briberia.adapters.agent.snmp.oidmapper.OidToMonakoMapping;
import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQException;
import com.briberia.monako.daq.spi.local.LocalDAQBridge;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Cache data from DAQ
 * 
 */
public class DAQDataCacheImpl implements DAQDataCache, DataListener
{
    private static final Log log = LogFactory.getLog(DAQDataCacheImpl.class);

    // Minimum is 2 entries
    private static final int MIN_DATA_FETCH_PER_GET = 2;

    // How many items are pre-fetched for a batch request.
    private static final int MAX_DATA_FETCH_FOR_BATCH = 2;

    /**
     * Entries this many ms old or older count as stale. The value is static and shared by every
     * cache instance.
     */
    private static volatile long validTimePeriodMS = 5000;
    
    private DAQBridge daq;
    // register of cached entries
    private Map<URINode, CachedData> reg = Collections.synchronizedMap(new HashMap<URINode, CachedData>());

    protected final OidMapperRegistry oidRegistry;
    // listeners that are still waiting for data
    private Map<URINode, URINode> listeners = new HashMap<URINode, URINode>();
    
    /**
     * How many following OIDs are prefetched after each get. The value is shared across instances
     * and changed by setBatchHint.
     */
    private static volatile int fillCountPerGet = MIN_DATA_FETCH_PER_GET;
    
    
    public DAQDataCacheImpl(DAQBridge daq)
    {
        this.daq = daq;
        oidRegistry = OidMapperManager.getInstance();
    }
    
    /**
     * Get data from DAQ. Try serving data from cache otherwise ask DAQ
     */
    public Data getData(URINode uri, SnmpOID oid) throws DAQException
    {
        CachedData cdata = reg.get(uri);
        // A key mapped to null after eviction takes the same path as a missing key.
        if (cdata != null)
        {
            if (isCurrent(cdata))
            {
                log.debug("got from cache: uri "+uri);
                Data data = cdata.getData();
                // add OIDs that should be added to the cache.
                // if DAQ delivers data for those, they go in the cache too
                fillCache(oid);
                return data;
            }
            // evict
            evict(uri);
        }
        
        // get from DAQ
        Data data = daq.getData(uri);
        // add to cache
        addCacheEntry(uri, new CachedData(data, System.currentTimeMillis()));
        
        fillCache(oid);
        
        return data;
    }

    private void addCacheEntry(URINode uri, CachedData data)
    {
        reg.put(uri, data);
        log.debug("  add to cache for uri: "+uri);
    }
    
    /**
     * Evict cache entries
     */
    private void evict(URINode uri)
    {
        log.debug("eviction: uri "+uri);
        // The key is kept with a null value, and lookups treat null as absent.
        reg.put(uri, null);
    }
    
    /**
     * Add OIDs for which data is probably requested and fill the cache.
     */
    private void fillCache(SnmpOID oid)
    {
        if (oid == null)
            return;
        String oidS = oid.toString();
        // Walks forward from the requested OID in registry order. With fillCountPerGet 2, the next
        // two OIDs are considered, and unmapped or unresolvable ones still use up one of the
        // count.
        for (int i=0; i<fillCountPerGet; i++)
        {
            // next oid in line for caching
            oidS = oidRegistry.getNextOid(oidS);
            // The end of the registry stops the walk.
            if (oidS == null)
            {
                log.info("OID is null");
                break;
            }
            OidToMonakoMapping mapping = oidRegistry.getMappingFromOid(oidS, null);
            if (mapping == null)
            {
                log.info("mapping is null for OID "+oidS);
                continue;
            }
            
            // get fully resolved mapping
            String uriString = mapping.retreiveResolvedUri();
            URINode uri = URITreeNode.create(uriString);
            if (uri == null)
            {
                log.info("uri is null for OID "+oidS+"  mapping: "+mapping);
                continue;
            }
            
            // Check for cached entries
            CachedData cdata = reg.get(uri);
            if (cdata != null)
            {
                // Current entries are left alone. Stale ones are evicted and requested again.
                if (isCurrent(cdata))
                {
                    log.info("  fill cache found cached data. ignoring");
                    continue;
                }
                else
                {
                    // evict
                    log.info("  fill cache found old cached data. evicting");
                    evict(uri);
                }
            }
            // add DAQ listener
            addListener(uri);
        }
    }
    
    /**
     * Add a DAQ listener to fill the cache
     */
    private void addListener(URINode uri)
    {
        synchronized (listeners)
        {
            // At most one pending request per URI. handle() removes the mark.
            if (listeners.get(uri) != null)
            {
                log.debug(" add listener: already listener. ignored");
                return;
            }
            
            listeners.put(uri, uri);
        }
        
        log.debug("  bind "+uri);
        // Requires daq to be a LocalDAQBridge. Data returned at once is cached here, and anything
        // else arrives later through handle().
        Data data = ((LocalDAQBridge)daq).getData(this, uri);
        if (data != null)
        {
            handle(data, null);
        }
    }
    
    
    public static long getValidTimePeriodMS()
    {
        return validTimePeriodMS;
    }

    public static void setValidTimePeriodMS(long validTimePeriodMS)
    {
        DAQDataCacheImpl.validTimePeriodMS = validTimePeriodMS;
    }

    private boolean isCurrent(CachedData cdata)
    {
        long delta = System.currentTimeMillis()-cdata.getTimestamp();
        
        // The comparison is strict: with 5000 ms, an entry exactly 5000 ms old is stale.
        return delta < validTimePeriodMS;
    }
    
    // ----------- DataListener interface implementation -------
    
    public void handle(Data data, Object theArgument)
    {
        log.debug("  add to cache for uri: "+data.getURI());
        synchronized (listeners)
        {
            // Clears the pending mark so the URI can be requested again. The data is cached
            // whether or not addListener asked for it.
            listeners.remove(data.getURI());
        }
        addCacheEntry(data.getURI(), new CachedData(data, System.currentTimeMillis()));
    }

    public void handleDataLoss(Data data)
    {
    }

    @Override
    public void setBatchHint(int count)
    {
        // Hints outside 1..49 leave fillCountPerGet unchanged.
        if (count > 0 && count < 50)
        {
            // try to follow the max defined number of cached entries.
            int fillCountPerRequest = MAX_DATA_FETCH_FOR_BATCH/count;
            // Example: count 1 gives 2/1 = 2. Count 4 gives 0, which is raised to the minimum of
            // 2.
            if (fillCountPerRequest < MIN_DATA_FETCH_PER_GET)
            {
                fillCountPerRequest = MIN_DATA_FETCH_PER_GET;
            }
            
            fillCountPerGet = fillCountPerRequest;
        }
    }

}
