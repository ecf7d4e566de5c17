/*
 * Generates, for each of several frame-model ids, an XML file mapping SNMP OIDs to URI fragments,
 * handlers and notifications. main sets the FrameModelId system property, builds a generator and
 * calls generate, which parses the MIB and rule XML from the classpath, adds a sysUpTime scalar,
 * fills an OidRegistryImpl and writes it out. buildOidUriMapings first records entry names against
 * scalar OIDs and table column numbers in typeToOid, then uses that map to give notification
 * objects concrete OIDs. Table row counts and row URIs come from UriBundleUtil, which main resets
 * between runs; the static output directory and table-type properties are shared by all instances.
 */
package com.briberia.adapters.agent.snmp.generator;

import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.briberia.adapters.agent.snmp.oidmapper.OidRegistryImpl;
import com.briberia.adapters.agent.snmp.oidmapper.OidToMonakoMapping;
import com.briberia.adapters.agent.snmp.parsers.AbstractMibEntry;
import com.briberia.adapters.agent.snmp.parsers.Mib;
import com.briberia.adapters.agent.snmp.parsers.MibKaleidoMappingsFastXmlConverter;
import com.briberia.adapters.agent.snmp.parsers.MibXmlConverter;
import com.briberia.adapters.agent.snmp.parsers.Notification;
import com.briberia.adapters.agent.snmp.parsers.NotificationObject;
import com.briberia.adapters.agent.snmp.parsers.Rule;
import com.briberia.adapters.agent.snmp.parsers.Rules;
import com.briberia.adapters.agent.snmp.parsers.RulesXmlConverter;
import com.briberia.adapters.agent.snmp.parsers.Scalar;
import com.briberia.adapters.agent.snmp.parsers.Table;
import com.briberia.adapters.agent.snmp.parsers.Type;
import com.briberia.monako.data.bean.XmlParserException;
import com.briberia.monako.map.bundle.UriBundleUtil;
import com.briberia.monako.map.bundle.UriBundleUtil.UriType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AgentOidUriMappingGenerator
{
  private static final Log log = LogFactory
      .getLog(AgentOidUriMappingGenerator.class);

  private static final String MAPPING_FILE_NAME = "mibKaleidoMappings.xml";

  /**
   * Static, so each constructor call overwrites it for every instance; writeOidUriMapings reads it
   * when building the output file name.
   */
  private static String mappingFileDirectory = null;

  /**
   * Holds "table.<tableName>" keys whose values are UriType names; tables without a valid entry
   * get no mappings.
   */
  private static Properties tableMappings = new java.util.Properties();

  /**
   * Collects every mapping built for one run; writeOidUriMapings serialises it.
   */
  private OidRegistryImpl oidRegistry = new OidRegistryImpl();

  /**
   * Keyed by MIB entry name: scalars store their full dotted OID, table columns only their last
   * arc (e.g. "7"), and the presence of a dot later decides how a notification object's OID is
   * built.
   */
  private Map<String,String> typeToOid = new HashMap<String,String>();

  /**
   * Parsed from mibRules.xml; a missing rule for an entry means no mapping is produced for it.
   */
  private Rules rules;
  private Mib mib;
  

  /**
   * loads the mappings between mib types and Uri types
   */
  static
  {
    final InputStream in = ClassLoader
        .getSystemResourceAsStream("mibMappings/mappings.properties");
    // If loading fails the properties stay empty, so every table is then reported as unhandled and
    // skipped.
    try
    {
      tableMappings.load(in);
    }
    catch (final IOException e)
    {
    }
  }

  public AgentOidUriMappingGenerator(String dir)
  {
    mappingFileDirectory = dir;
  }
  
  /**
   * Runs the generator once per listed model id; the default directory is target/classes and
   * args[0] overrides it. The property must be set before generate, because the output file name
   * is prefixed with it.
   */
  public static void main(final String[] args) throws IOException, IllegalAccessException, InvocationTargetException, XmlParserException
  {
    String dir="target/classes";
    if(args.length > 0)
    {
      System.out.println("GENERATING IN DIRECTORY : "+args[0]);
      dir=args[0];
    }
    
    System.setProperty("com.briberia.monako.konnector.FrameModelId", "2");
    AgentOidUriMappingGenerator generator = new AgentOidUriMappingGenerator(dir);
    generator.generate();
    // Reset after each run so the next model id starts from fresh UriBundleUtil state; the final
    // run is not followed by a reset.
    UriBundleUtil.reset();

    System.setProperty("com.briberia.monako.konnector.FrameModelId", "0");
    generator = new AgentOidUriMappingGenerator(dir);
    generator.generate();
    UriBundleUtil.reset();
    
    System.setProperty("com.briberia.monako.konnector.FrameModelId", "3");
    generator = new AgentOidUriMappingGenerator(dir);
    generator.generate();
    UriBundleUtil.reset();

    System.setProperty("com.briberia.monako.konnector.FrameModelId", "5");
    generator = new AgentOidUriMappingGenerator(dir);
    generator.generate();
    UriBundleUtil.reset();

    System.setProperty("com.briberia.monako.konnector.FrameModelId", "7");
    generator = new AgentOidUriMappingGenerator(dir);
    generator.generate();
    UriBundleUtil.reset();

    System.setProperty("com.briberia.monako.konnector.FrameModelId", "6");
    generator = new AgentOidUriMappingGenerator(dir);
    generator.generate();
    UriBundleUtil.reset();

    System.setProperty("com.briberia.monako.konnector.FrameModelId", "30");
    generator = new AgentOidUriMappingGenerator(dir);
    generator.generate();
    UriBundleUtil.reset();

    System.setProperty("com.briberia.monako.konnector.FrameModelId", "35");
    generator = new AgentOidUriMappingGenerator(dir);
    generator.generate();
    UriBundleUtil.reset();

    System.setProperty("com.briberia.monako.konnector.FrameModelId", "31");
    generator = new AgentOidUriMappingGenerator(dir);
    generator.generate();
    UriBundleUtil.reset();

    System.setProperty("com.briberia.monako.konnector.FrameModelId", "13");
    generator = new AgentOidUriMappingGenerator(dir);
    generator.generate();
    UriBundleUtil.reset();

    System.setProperty("com.briberia.monako.konnector.FrameModelId", "12");
    generator = new AgentOidUriMappingGenerator(dir);
    generator.generate();
    UriBundleUtil.reset();

    System.setProperty("com.briberia.monako.konnector.FrameModelId", "15");
    generator = new AgentOidUriMappingGenerator(dir);
    generator.generate();
    UriBundleUtil.reset();

    System.setProperty("com.briberia.monako.konnector.FrameModelId", "19");
    generator = new AgentOidUriMappingGenerator(dir);
    generator.generate();
  }

  /**
   * Steps must run in this order: rules and MIB are parsed before mappings are built, and the
   * extra scalar must be in the Mib before buildOidUriMapings reads its scalar list.
   */
  private void generate() throws XmlParserException, IllegalAccessException, InvocationTargetException
  {
		// Sets the library-wide OID prefix before any SnmpOID is built from the MIB's OID strings.
		SnmpAPI.setOIDPrefix(new SnmpOID("."));

	    InputStream fis = ClassLoader.getSystemResourceAsStream("mib/KALEIDO-KX-MIB.xml");
	    Reader mreader = new InputStreamReader(fis);
	    MibXmlConverter mconverter = new MibXmlConverter();
	
	    fis = ClassLoader.getSystemResourceAsStream("mibMappings/mibRules.xml");
	    Reader rreader = new InputStreamReader(fis);
	    RulesXmlConverter rconverter = new RulesXmlConverter();
	    rules = (Rules)rconverter.parse(rreader);
	
	    mib = (Mib)mconverter.parse(mreader);
	
	    // sysUpTime is added by hand so it gets a mapping like the parsed scalars, with instance
	    // OID 1.3.6.1.2.1.1.3.0.
	    Scalar s = new Scalar();
	    s.setName("sysUpTime");
	    s.setOid("1.3.6.1.2.1.1.3");
	    s.setType(new Type("TimeTicks"));
	    mib.addScalar(s);

	    buildOidUriMapings(mib);
	
	    writeOidUriMapings();
  }

  @SuppressWarnings("unchecked")
  public void buildOidUriMapings(Mib mib) throws IllegalAccessException, InvocationTargetException
  {
    String uri = "";
    List<Scalar> scalars = mib.getScalars();
    // All scalar OIDs are recorded before any notification is resolved, so a notification object
    // may name a scalar later in the list.
    for(Scalar ent : scalars)
    {
      SnmpOID oid = new SnmpOID(ent.getOid());
      String name = ent.getName();
      typeToOid.put(name, oid.toString());
    }

    for(Scalar scalar : scalars)
    {
      String name = scalar.getName();
      SnmpOID oid = new SnmpOID(scalar.getOid());
      Rule rule = rules.getRuleByMibAttr(name);

      // A scalar with no rule is skipped, and a suggested rule element for it is printed to stdout
      // instead.
      if(rule == null)
      {
        System.out.println("<rule mibAttr=\""+scalar.getName()+"\" handler=\"Mib2Handler\" arg1=\""+scalar.getName()+"\"/>");
        continue;
      }

      // The notification is found by naming convention: scalar "fanSpeed" looks up
      // "statusFanSpeed".
      String status = "status"+StringUtils.capitalize(name);
      Notification not = mib.getNotification(status);
      if(not != null)
      {
        // BeanUtils.copyProperties copies references, so the list is replaced with a new one;
        // otherwise setting OIDs on the copies would alter the MIB's shared notification objects.
        Notification nnot = new Notification();
        BeanUtils.copyProperties(nnot, not);

        nnot.setNotificationObjects(new ArrayList<NotificationObject>());
        List<NotificationObject> nnotList = nnot.getNotificationObjects();
        List<NotificationObject> notificationObjects = not.getNotificationObjects();

        for(NotificationObject object : notificationObjects)
        {
          NotificationObject nobj = new NotificationObject();
          BeanUtils.copyProperties(nobj, object);
          nnotList.add(nobj);

          String oname = nobj.getName();
          if(oname.equals("kxTrapFriendlyName"))
          {
            log.debug("trap frendly");
          }
          String oidS = typeToOid.get(oname);
          if(oidS != null)
          {
            // No dot means a table column number, so the column arc of this entry's OID is
            // swapped; a dotted value is a scalar OID and gets the ".0" instance suffix.
            if(oidS.indexOf(".") == -1)
            {
              oidS = getOidWithColumn(oid, oidS);

              nobj.setOid(oidS);
            }
            else
            {
              nobj.setOid(oidS+".0");
            }
            
          }
          else
          {
            // The object keeps whatever OID was copied from the MIB.
            log.error("no OID found !");
          }
        }
        not = nnot;
      }

      String uriFragment = rule.getUriFragment();
      // Scalar mappings use the ".0" instance OID; uri is still empty here, so the URI is just the
      // rule's fragment.
      OidToMonakoMapping oidMapping = new OidToMonakoMapping(oid.toString()+".0",
                                                             uri+uriFragment, scalar.getType().getName(),
                                                             rule.getHandler(), rule.getArg1(), not);
      oidRegistry.addMapping(oidMapping);
    }

    // Third pass: a table is handled only if "table.<name>" names a UriType; a missing key makes
    // valueOf throw on null and a bad name throws too, and both cases print the table and its
    // columns and skip it.
    List tables = mib.getTables();
    for (Iterator iter = tables.iterator(); iter.hasNext();)
    {
      Table table = (Table)iter.next();
      try
      {
        final String typeName = (String)tableMappings.get("table."+table.getName());
        UriType.valueOf(typeName);

      }
      catch (Exception e)
      {
        System.out.println("unhandled table: "+table);
        List col = table.getColumns();
        for (Iterator iterator = col.iterator(); iterator.hasNext();)
        {
          AbstractMibEntry ent = (AbstractMibEntry)iterator.next();
          System.out.println("\tcolumn: "+ent);
        }
        continue;
      }
      List col = table.getColumns();
      for (Iterator iterator = col.iterator(); iterator.hasNext();)
      {
        AbstractMibEntry ent = (AbstractMibEntry)iterator.next();
        SnmpOID oid = new SnmpOID(ent.getOid());
        String name = ent.getName();
        int[] ia = oid.toIntArray();
        typeToOid.put(name, ""+ia[ia.length-1]);
      }
    }

    // Fourth pass runs after column numbers from every handled table are known, so notifications
    // can refer to columns of other tables.
    for (Iterator iter = tables.iterator(); iter.hasNext();)
    {
      Table table = (Table)iter.next();
      UriType type;
      try
      {
        final String typeName = (String)tableMappings.get("table."+table.getName());
        type = UriType.valueOf(typeName);
        
      }
      catch (Exception e)
      {
        continue;
      }

      List col = table.getColumns();
      // One mapping per column per row: rows run 1..max, each row index is appended to the column
      // OID and also passed to getUri for that row's URI.
      int max = UriBundleUtil.getInstance().getCount(type);

      for (int i = 1; i <= max; i++)
      {
        for (Iterator iterator = col.iterator(); iterator.hasNext();)
        {
          AbstractMibEntry ent = (AbstractMibEntry)iterator.next();
          SnmpOID oid = new SnmpOID(ent.getOid());
          String name = ent.getName();
          oid = new SnmpOID(oid.toString()+"."+i);

          Notification not=null;
          Rule rule = rules.getRuleByMibAttr(name);
          // Columns without a rule are mapped only if named "<target>TrapEnabled": the target
          // column's number replaces the column arc, so "fanTrapEnabled" at 1.2.5.9.4 with "fan"
          // as column 3 gets arg 1.2.5.3.4, handler trapEnableHandler, an empty URI and no
          // notification.
          if(rule == null)
          {
            if(name.endsWith("TrapEnabled"))
            {
              String nameSub=StringUtils.chomp(name,"TrapEnabled");
              String t = typeToOid.get(nameSub);
              if(t==null)
              {
                log.error("no target found for trap enable");
                continue;
              }
              int c = Integer.parseInt(t);
              SnmpOID oid2 = new SnmpOID(oid.toString());
              int[] ia2 = oid2.toIntArray();
              ia2[ia2.length-2]=c;
              oid2 = new SnmpOID(ia2);
              OidToMonakoMapping oidMapping = new OidToMonakoMapping(oid.toString(),
                                                                     "", ent.getType().getName(), "trapEnableHandler", oid2.toString(), not);
              oidRegistry.addMapping(oidMapping);
              continue;
            }
            // Any other column without a rule is logged and skipped.
            log.error("no rules defined");
            continue;
          }
          else
          {

            // Same notification copy and OID resolution as for scalars, but column references
            // resolve within this row's OID.
            String status = "status"+StringUtils.capitalize(name);
            not = mib.getNotification(status);
            if(not != null)
            {
              Notification nnot = new Notification();
              BeanUtils.copyProperties(nnot, not);

              nnot.setNotificationObjects(new ArrayList<NotificationObject>());
              List<NotificationObject> nnotList = nnot.getNotificationObjects();
              List<NotificationObject> notificationObjects = not.getNotificationObjects();

              for(NotificationObject object : notificationObjects)
              {
                NotificationObject nobj = new NotificationObject();
                BeanUtils.copyProperties(nobj, object);
                nnotList.add(nobj);

                String oname = nobj.getName();
                if(oname.equals("kxTrapFriendlyName"))
                {
                  log.debug("trap frendly");
                }
                String oidS = typeToOid.get(oname);
                if(oidS != null)
                {
                  if(oidS.indexOf(".") == -1)
                  {
                    oidS = getOidWithColumn(oid, oidS);

                    nobj.setOid(oidS);
                  }
                  else
                  {
                    nobj.setOid(oidS+".0");
                  }
                  
                }
                else
                {
                  log.error("no OID found !");
                }
              }
              not = nnot;
            }
          }
          String uriFragment = rule.getUriFragment();
          // Row URIs come from UriBundleUtil for this table's type and row index, and the rule's
          // fragment is appended.
          uri = UriBundleUtil.getInstance().getUri(type,i);
          OidToMonakoMapping oidMapping = new OidToMonakoMapping(oid.toString(),
                                                                 uri+uriFragment,
                                                                 ent.getType().getName(), rule.getHandler(), rule.getArg1(), not);
          oidRegistry.addMapping(oidMapping);
        }
      }
    }
  }

  /**
   * Expects an OID of the form entry.column.row and replaces the second-to-last arc: 1.2.5.7.4
   * with column "3" gives 1.2.5.3.4. The column string must parse as an int.
   */
  private String getOidWithColumn(SnmpOID oid, String column)
  {
    int[] ia = oid.toIntArray();
    ia[ia.length-2]=Integer.parseInt(column);
    return new SnmpOID(ia).toString();
  }

  /**
   * Writes to <dir>/<modelId>_mibKaleidoMappings.xml, with model id "2" when the property is
   * unset, e.g. target/classes/2_mibKaleidoMappings.xml; an unopenable file is logged and rethrown
   * as IllegalStateException.
   */
  private void writeOidUriMapings()
  {
    try
    {
      final String fname = mappingFileDirectory+File.separatorChar
          +System.getProperty("com.briberia.monako.konnector.FrameModelId","2")+"_"+MAPPING_FILE_NAME;
      FileOutputStream of = new java.io.FileOutputStream(fname);
      MibKaleidoMappingsFastXmlConverter conv = new MibKaleidoMappingsFastXmlConverter();
      conv.write(oidRegistry, of);
    }
    catch (FileNotFoundException e)
    {
      log.error("cannot write resource file", e);
      throw new IllegalStateException("cannot write resource file", e);
    }
  }

  /**
   * Builds target/generatedHandlers/<Handler>.java from the TemplateHandler template, creating the
   * directory if it does not exist; handler "fanHandler" yields FanHandler.java.
   */
  private void buildHandlers(String handler)
  {
    String handlerFile = StringUtils.capitalize(handler)+".java";
    try
    {
      File ghd = new File("target/generatedHandlers/");
      if(!ghd.exists())
        ghd.mkdir();
      copy(new File("target/test-classes/TemplateHandler"),
           new java.io.File("target/generatedHandlers/"+handlerFile),
           handler);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  /**
   * Reads the whole template, then replaces "DefaultHandler" with the capitalized name and
   * "defaultHandler" with the name as given; the matches are case-sensitive, so each placeholder
   * is replaced only by its own call.
   */
  void copy(File src, File dst, String handler) throws IOException
  {
    FileInputStream fis = new FileInputStream(src);
    int x = fis.available();
    byte[] b = new byte[x];
    fis.read(b);
    String content = new String(b);
    fis.close();

    content = content.replaceAll("DefaultHandler", StringUtils.capitalize(handler));
    content = content.replaceAll("defaultHandler", handler);

    FileOutputStream of = new FileOutputStream(dst);
    PrintWriter q = new PrintWriter(of);
    q.print(content);
    q.close();
  }
}
