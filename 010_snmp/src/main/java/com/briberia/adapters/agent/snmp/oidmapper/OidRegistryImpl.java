package com.briberia.adapters.agent.snmp.oidmapper;

import com.briberia.adapters.agent.snmp.core.KxOidRequestHandler;
import com.briberia.adapters.agent.snmp.handlers.AbstractMultiUriStatusHandler;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javolution.xml.XMLFormat;
import javolution.xml.XMLSerializable;
import javolution.xml.stream.XMLStreamException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implement mapping between SNMP OID's and Monako URI's.
 * The OID's and URIs must be filled in before they are used, otherwise a handler
 * cannot be invoked.
 */
public class OidRegistryImpl implements OidMapperRegistry, XMLSerializable{
    private static final Log log = LogFactory.getLog(OidRegistryImpl.class);

    /**
     * Maps oid string (e.g. ".1.3.6.21.3") to OidToMonakoMapping instances.
     */
    private TreeMap<String, OidToMonakoMapping> oids = new TreeMap<String,OidToMonakoMapping>(new StringOidComparator());

    /**
     * Maps Monako URI string (e.g. "/data/master#pip") to OidToMonakoMapping instances.
     */
    private Map<String, OidToMonakoMapping> uris  = new HashMap<String, OidToMonakoMapping>();
    
    /**
     * The map used to store registered handlers.
     * keyed on the handler's getTag() return.
     */
    private final Map<String, KxOidRequestHandler> handlerRegistry = new HashMap<String, KxOidRequestHandler>();
    
    /**
     * Maps the handler name of each mapping to the mappings using it.
     */
    private final Map<String, Set<OidToMonakoMapping>> handlerToMapping = new HashMap<String, Set<OidToMonakoMapping>>();
    
    /**
     * all dynamic mappers to search
     */
    private final ArrayList<DynamicOidMapper> extraMappers = new ArrayList<DynamicOidMapper>();

    /**
     * the path to the handlers.properties resource
     * will be used to locate all handlers to be loaded
     */
    private static final String RESOURCE_NAME = "mibMappings/handlers.properties";

    
    /**
     * Add a dynamic mapper
     * 
     * @param mapper
     * @see DynamicOidMapper
     */
    void addExtraMapper(DynamicOidMapper mapper) {
        // Null mappers are refused so the lookup loops can call mappers without checks.
        if (mapper != null) {
            this.extraMappers.add(mapper);
        } else {
            log.error("addExtraMapper - null mapper not added");
        }
    }
    
    
    /**
     * Add mapping to internal collections.
     * 
     * @param mapping The OidToMonakoMapping which implements the handling of the OID/URI.
     */
    public void addMapping(OidToMonakoMapping mapping) {
        // A duplicate OID replaces the earlier mapping in oids only; the earlier one stays in
        // handlerToMapping and keeps its URI entry unless the URIs are equal.
        this.oids.put(mapping.getOid(), mapping);
        // Only mappings with a notification are reachable by URI.
        if (mapping.getNotification() != null) {
            this.uris.put(mapping.retreiveResolvedUri(), mapping);
        }
        String handlerName = mapping.getHandler();
        if (StringUtils.isNotBlank(handlerName)) {
            // keep mapping to a component
            Set<OidToMonakoMapping> mappings = this.handlerToMapping.get(handlerName);
            if (null == mappings) {
                mappings = new HashSet<OidToMonakoMapping>();
                this.handlerToMapping.put(handlerName, mappings);
            }
            mappings.add(mapping);
        }
    }


    public OidToMonakoMapping removeMapping(String oid) {
        // Removes only the OID entry and the mapping's own URI; handlerToMapping and
        // handler-derived URIs are left as they are.
        OidToMonakoMapping mapping = this.oids.remove(oid);
        if ((mapping != null) && (mapping.getNotification() != null)) {
            this.uris.remove(mapping.retreiveResolvedUri());
        }
        return mapping;
    }

    
    /**
     * Get the OidToMonakoMapping given the OID string
     */
    public OidToMonakoMapping getMappingFromOid(String oid, Object subject) {
        // Static mappings win. The first dynamic mapper whose hasMapping matches answers even if
        // it returns null, and later mappers are not tried.
        OidToMonakoMapping mapping = this.oids.get(oid);
        if (null == mapping) {
            // not found, use the dynamic mappers if the OID matches
            for (DynamicOidMapper mapper : this.extraMappers) {
                if (mapper.hasMapping(oid)) {
                    mapping = mapper.getMappingFromOid(oid, subject);
                    break;
                }
            }
        }
        return mapping;
    }

    /**
     * Get the OidToMonakoMapping given the mapped URI
     */
    public OidToMonakoMapping getMappingFromUri(String uri, Object subject) {
        OidToMonakoMapping mapping = this.uris.get(uri);
        if (null == mapping) {
            // not found, try the dynamic mappers
            for (DynamicOidMapper mapper : this.extraMappers) {
                // Unlike OID lookup, every mapper is asked until one returns non-null.
                mapping = mapper.getMappingFromUri(uri, subject);
                if (mapping != null) {
                    break;
                }
            }
        }
        return mapping;
    }

    /**
     * Get the next defined OID after the argument oid.
     * Returns null if there is no "next". 
     */
    public String getNextOid(String oid) {
        String result = null;
        try {
            // search dynamic mappers first
            if (!this.oids.containsKey(oid)) {
                for (DynamicOidMapper mapper : this.extraMappers) {
                    if (mapper.hasMapping(oid)) {
                        result = mapper.getNextDynamicOid(oid);
                        break;
                    }
                }
            }
            // not found in dynamic mappers, try the static list
            if (null == result) {
                // The first OID after oid in OID order, so an object OID is followed by its ".0"
                // instance; null at the end.
                result = this.oids.higherKey(oid);
                // A table of a dynamic mapper that starts before that OID comes first.
                for (DynamicOidMapper mapper : this.extraMappers) {
                    String first = mapper.getNextDynamicOid(oid);
                    if (first != null && (result == null || this.oids.comparator().compare(first, result) < 0)) {
                        result = first;
                    }
                }
            }
        } catch (NoSuchElementException e) {
            if (log.isDebugEnabled()) {
                log.debug("getNextOid - nothing for "+oid);
            }
        }
        return result;
    }

   /**
    * Get the handler component specialized to handle the mapping.
    */
   public KxOidRequestHandler getHandler(String handler) {
       return this.handlerRegistry.get(handler);
   }

   
   
   /**
    * Dynamically load all handler classes found in the auto generated 
    * property file, and instantiate them.
    * 
    * Note: don't call this method twice or every handler will be instantiated twice
    * and registered over top of itself with the same key.
    * 
    * @throws ClassNotFoundException
    * @throws IOException
    */
   void loadHandlers() throws ClassNotFoundException, IOException {
       // An unknown class name throws here and aborts the whole load; per-class instantiation
       // failures below are only logged.
       List<Class<KxOidRequestHandler>> classes = getClasses();
       
       // interate over the classes and instantiate
       for (Class<KxOidRequestHandler> handlerClass : classes) {
           try {
               if ((handlerClass.getModifiers() & Modifier.ABSTRACT) == Modifier.ABSTRACT) {
                   // skip abstract classes
                   continue;
               }
               
               // Needs a public no-argument constructor, otherwise the class is logged and
               // skipped.
               Constructor<KxOidRequestHandler> constructor = handlerClass.getConstructor();
               KxOidRequestHandler handler = constructor.newInstance();
               // A second handler with the same tag replaces the first. Properties enumeration has
               // no fixed order, so which one wins is not fixed either.
               this.handlerRegistry.put(handler.getTag(), handler);
               log.info("LOADED handler: "+handler.getTag());
               
               // now assign the uri's to the mapping if necesary
               if (handler instanceof AbstractMultiUriStatusHandler) {
                   Set<OidToMonakoMapping> mappings = this.handlerToMapping.get(handler.getTag());
                   if ((mappings != null) && (mappings.size() > 0)) {
                       String[] uris = ((AbstractMultiUriStatusHandler)handler).getUris();
                       String[] fragments = ((AbstractMultiUriStatusHandler)handler).getFragments();
                       
                       // A non-empty URI list takes precedence, and fragments are then ignored.
                       if (!ArrayUtils.isEmpty(uris)) {
                           // a list of uris on the host component of the mapping
                           if (mappings.size() != 1) {
                               log.warn("Handler ["+handler.getTag()+"] supports multiple uris, but have "
                                       + mappings.size() + " mappings where there should have been 1.");
                               continue;
                           }
                           // handlers with a list of uris must have exactly one mapping
                           OidToMonakoMapping mapping = mappings.iterator().next();
                           // register each uri under the mapping's base uri
                           if (mapping.getNotification() != null) {
                               // For example, base "/x" plus "/data/master/9/card#duplicateIP" is
                               // registered as "/x/data/master/9/card#duplicateIP".
                               String baseUri = mapping.retreiveResolvedUri();
                               for (String uri : uris) {
                                   this.uris.put(baseUri + uri, mapping);
                               }
                           }
                           
                       } else if (!ArrayUtils.isEmpty(fragments)) {
                           // each mapping uses the same list of fragments
                           //
                           // multiple mappings are OK, but uri is not required
                           for (OidToMonakoMapping mapping : mappings) {
                               if (mapping.getNotification() != null) {
                                   // build the list if uris from each fragment
                                   String baseUri = mapping.retreiveResolvedUri();
                                   for (String fragment : fragments) {
                                       String uri = baseUri + fragment;
                                       this.uris.put(uri, mapping);
                                   }
                               }
                           }
                       }
                   }
               }
               
           } catch (Exception e) {
               log.warn("trying to load class: "+handlerClass, e);
           }
       }
   }
  
   /**
    * Use java reflection to inspect the strings in the auto-generated
    * property file of simple handler references
    * 
    * @return the List of KxOidRequestHandler subclasses
    * @throws ClassNotFoundException
    * @throws IOException
    */
   private List<Class<KxOidRequestHandler>> getClasses() throws ClassNotFoundException, IOException {
       
       ArrayList<Class<KxOidRequestHandler>> classes = new ArrayList<Class<KxOidRequestHandler>>();

       Properties prop = new Properties();
       ClassLoader cl = this.getClass().getClassLoader();
       // A missing resource yields an empty list, so no handlers load and no error is raised.
       URL url = cl.getResource(RESOURCE_NAME); 

       if (url != null) {
           InputStream in = url.openStream();
           try {
               prop.load(in);
           } finally {
               in.close();
           }

           // Enumer-ifying them.
           Enumeration<?> e = prop.propertyNames();

           while (e.hasMoreElements()) {
               String handlerTag = (String) e.nextElement();
               // Values are class names and keys are ignored. The cast is unchecked, so a class
               // that is not a KxOidRequestHandler fails only when loadHandlers instantiates it,
               // where the error is logged and skipped.
               Class<KxOidRequestHandler> clazz = (Class<KxOidRequestHandler>)Class.forName((String) prop.get(handlerTag));
               classes.add(clazz);
           }
       }
       return classes;
   }


   /**
    * Get all mapping from the uri registry
    */
  public Set<Map.Entry<String, OidToMonakoMapping>> getAllUriMappings() {
      // Live view: later registry changes show through, and removals through the set alter the
      // registry.
      return this.uris.entrySet();
  }

  
  /**
   * Get all mappings from the oid registry.
   * Returns a sorted Set.
   */
 public Set<Map.Entry<String, OidToMonakoMapping>> getAllOidMappings() {
     // Live view ordered by the OID comparator.
     return this.oids.entrySet();
 }

 
 public void resetRegistry(){
     oids.clear();
     uris.clear();
     this.handlerRegistry.clear();
     this.handlerToMapping.clear();
     this.extraMappers.clear();
     OidToMonakoMapping.resetUriPrefix();
 }

    public static final String XML_TAG = "mibOidMappings";


    protected static final XMLFormat<OidRegistryImpl> XML_FORMAT = new XMLFormat<OidRegistryImpl>(OidRegistryImpl.class) {
        
        @Override
        public void read(InputElement xml, OidRegistryImpl oidRegistry) throws XMLStreamException {

            while (xml.hasNext()) {
                // A repeated OID in the XML replaces the earlier mapping, as in addMapping.
                OidToMonakoMapping mapping = xml.get("OidToMonakoMapping", OidToMonakoMapping.class);
                oidRegistry.addMapping(mapping);
            }
        }


        @Override
        public void write(OidRegistryImpl oidRegistry, OutputElement xml) throws XMLStreamException {
            // The output is ordered by the mappings' natural order, not the TreeMap comparator.
            // Only static mappings are written; handler URIs and dynamic mappers are not.
            List<OidToMonakoMapping> sortedList = new ArrayList<OidToMonakoMapping>(oidRegistry.oids.values());
            Collections.sort(sortedList);
            for (OidToMonakoMapping ssm : sortedList){
                xml.add(ssm);
            }
        }
    };    
}
