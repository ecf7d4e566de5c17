/*
 * Builds one merged router configuration for a frame from per-slot router configurations stored as
 * XML beans. getPortMappings and getPortIDs turn a frame-type code and hard slot IDs into port
 * identifiers, and getPortName gives display names from the same table. getMergedConfig loads and
 * parses each slot's stored config through getSlotConfig, getRouterConfig and getRouterConfigBean,
 * and pairs each parsed copy with a port. mergeRouterConfig then renumbers clashing physical level
 * IDs and logical router IDs, writes the port into serial physical routers, and joins everything
 * into a new RouterManagerData. The merge edits the parsed inputs in place, so each input must be
 * a separate parse.
 */
package com.briberia.adapters.agent.router.config;

import com.briberia.icontrol.routers.common.config.StaticRouterConfigParser;
import com.briberia.icontrol.routers.common.service.RouterManager;
import com.briberia.icontrol.routers.configurator.LogicalLevelData;
import com.briberia.icontrol.routers.configurator.LogicalRouterData;
import com.briberia.icontrol.routers.configurator.PhysicalLevelData;
import com.briberia.icontrol.routers.configurator.PhysicalPortData;
import com.briberia.icontrol.routers.configurator.PhysicalRouterData;
import com.briberia.icontrol.routers.configurator.RouterManagerData;
import com.briberia.icontrol.routers.exceptions.RouterException;
import com.briberia.icontrol.routers.system.PhysicalRouterLevelEquipmentData;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.router.RouterConfigBean;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds only static helpers and a static logger; no state is kept between calls, but the merge
 * helpers change the configs passed to them.
 */
public class RouterConfigUtil
{
	private static final Log log = LogFactory.getLog(RouterConfigUtil.class);

	/**
	 * Returns a map keyed by hard slot ID, each value being getPortIDs for that slot, so the slots
	 * listed per frame type must match the cases in getPortIDs or the call throws. For frame type
	 * "3" the keys are slots 10–13 and 26–29. An unknown frame type only logs an error and yields
	 * an empty map, which getMergedConfig turns into a null result; a null frameType throws
	 * NullPointerException.
	 */
	public static Map<Integer, List<String>> getPortMappings(String frameType)
	{
		Map<Integer, List<String>> portMappings = new HashMap<Integer, List<String>>();
		if (frameType.equals("12") || frameType.equals("15") || frameType.equals("19"))
		{
			portMappings.put(10, getPortIDs(frameType, 10));
		}
		else if (frameType.equals("6") || frameType.equals("30") || frameType.equals("35") || frameType.equals("31") || frameType.equals("34"))
		{
			portMappings.put(10, getPortIDs(frameType, 10));
		}
		else if (frameType.equals("13"))
		{
			portMappings.put(10, getPortIDs(frameType, 10));
			portMappings.put(11, getPortIDs(frameType, 11));
		}
		else if (frameType.equals("5") || frameType.equals("7"))
		{
			portMappings.put(10, getPortIDs(frameType, 10));
		}
		else if (frameType.equals("0"))
		{
			portMappings.put(13, getPortIDs(frameType, 13));
			portMappings.put(12, getPortIDs(frameType, 12));
		}
		else if (frameType.equals("2"))
		{
			portMappings.put(10, getPortIDs(frameType, 10));
			portMappings.put(11, getPortIDs(frameType, 11));
			portMappings.put(12, getPortIDs(frameType, 12));
			portMappings.put(13, getPortIDs(frameType, 13));
		}
		else if (frameType.equals("3"))
		{
			portMappings.put(10, getPortIDs(frameType, 10));
			portMappings.put(11, getPortIDs(frameType, 11));
			portMappings.put(12, getPortIDs(frameType, 12));
			portMappings.put(13, getPortIDs(frameType, 13));
			portMappings.put(26, getPortIDs(frameType, 26));
			portMappings.put(27, getPortIDs(frameType, 27));
			portMappings.put(28, getPortIDs(frameType, 28));
			portMappings.put(29, getPortIDs(frameType, 29));
		}
		else
		{
			log.error("Unknown frame type '" + frameType + "'");
		}
		return portMappings;
	}

	/**
	 * Picks one port ID for a slot. When getPortIDs gives a single ID it is returned and id is
	 * ignored; when it gives several (frame types "5" and "7"), the last character of id is read
	 * as a 1-based index, so an id ending in "2" yields "Port_2". A non-digit last character, an
	 * index of 0 or past the list, or an empty id all end in a RuntimeException.
	 */
	public static String getPortID(String id, String frameType, int hardSlotID)
	{
		List<String> idList = getPortIDs(frameType, hardSlotID);
		if (idList.size() == 0)
		{
			throw new RuntimeException("Unknown portID for frame type '" + frameType + "', hardSlotID " + hardSlotID);
		}
		else if (idList.size() == 1)
		{
			return idList.get(0);
		}
		else
		{
			try
			{
				String portIdString = id.substring(id.length() - 1);
				int portId = Integer.parseInt(portIdString);
				return idList.get(portId - 1);
			}
			catch (Exception e)
			{
				throw new RuntimeException("Unknown portID for frame type '" + frameType + "', hardSlotID " + hardSlotID);
			}
		}
	}

	/**
	 * Each known slot gets a fresh list; a frame type whose switch has no case for the slot falls
	 * out of the if-chain to the final throw, so every returned list holds at least one ID. Frame
	 * types "5" and "7" ignore hardSlotID and always give both Port_1 and Port_2.
	 */
	public static List<String> getPortIDs(String frameType, int hardSlotID)
	{
		List<String> idList = new ArrayList<String>();
		if (frameType.equals("12") || frameType.equals("15") || frameType.equals("19"))
		{
			switch (hardSlotID)
			{
				case 10:
					idList.add("RS-232");
					return idList;
			}
		}
		else if (frameType.equals("6") || frameType.equals("30") || frameType.equals("35") || frameType.equals("31") || frameType.equals("34"))
		{
			switch (hardSlotID)
			{
				case 10:
					idList.add("RS-422");
					return idList;
			}
		}
		else if (frameType.equals("13"))
		{
			switch (hardSlotID)
			{
				case 10:
					idList.add("RS-422");
					return idList;
				case 11:
					idList.add("RS-422");
					return idList;
			}
		}
		else if (frameType.equals("5") || frameType.equals("7"))
		{
			idList.add("Port_1");
			idList.add("Port_2");
			return idList;
		}
		else if (frameType.equals("0"))
		{
			switch (hardSlotID)
			{
				case 12:
					idList.add("Output_B");
					return idList;
				case 13:
					idList.add("Output_A");
					return idList;
			}
		}
		else if (frameType.equals("2"))
		{
			switch (hardSlotID)
			{
				case 10:
					idList.add("Output_A");
					return idList;
				case 11:
					idList.add("Output_B");
					return idList;
				case 12:
					idList.add("Output_C");
					return idList;
				case 13:
					idList.add("Output_D");
					return idList;
			}
		}
		else if (frameType.equals("3"))
		{
			switch (hardSlotID)
			{
				case 10:
					idList.add("Output_A");
					return idList;
				case 11:
					idList.add("Output_B");
					return idList;
				case 12:
					idList.add("Output_C");
					return idList;
				case 13:
					idList.add("Output_D");
					return idList;
				case 26:
					idList.add("Output_EXP_A");
					return idList;
				case 27:
					idList.add("Output_EXP_B");
					return idList;
				case 28:
					idList.add("Output_EXP_C");
					return idList;
				case 29:
					idList.add("Output_EXP_D");
					return idList;
			}
		}
		throw new RuntimeException("Unknown portID for frame type '" + frameType + "', hardSlotID " + hardSlotID);
	}

	/**
	 * Gives display names for the same table as getPortIDs. For frame types "5" and "7" the name
	 * comes from the last character of id rather than from the slot, so an id ending in neither
	 * "1" nor "2" throws. Frame type "3" prefixes "Frame A" for slots 10–13 and "Frame B" for
	 * slots 26–29.
	 */
	public static String getPortName(String id, String frameType, int hardSlotID)
	{
		if (frameType.equals("12") || frameType.equals("15") || frameType.equals("19"))
		{
			switch (hardSlotID)
			{
				case 10:
					return "RS-232";
			}
		}
		else if (frameType.equals("6") || frameType.equals("30") || frameType.equals("35") || frameType.equals("31") || frameType.equals("34"))
		{
			switch (hardSlotID)
			{
				case 10:
					return "RS-422";
			}
		}
		else if (frameType.equals("13"))
		{
			switch (hardSlotID)
			{
				case 10:
					return "RS-422";
				case 11:
					return "RS-422";
			}
		}
		else if (frameType.equals("5") || frameType.equals("7"))
		{
			if (id.endsWith("1"))
			{
				return "Port 1";
			}
			else if (id.endsWith("2"))
			{
				return "Port 2";
			}
		}
		else if (frameType.equals("0"))
		{
			switch (hardSlotID)
			{
				case 12:
					return "Output B";
				case 13:
					return "Output A";
			}
		}
		else if (frameType.equals("2"))
		{
			switch (hardSlotID)
			{
				case 10:
					return "Output A";
				case 11:
					return "Output B";
				case 12:
					return "Output C";
				case 13:
					return "Output D";
			}
		}
		else if (frameType.equals("3"))
		{
			switch (hardSlotID)
			{
				case 10:
					return "Frame A - Output A";
				case 11:
					return "Frame A - Output B";
				case 12:
					return "Frame A - Output C";
				case 13:
					return "Frame A - Output D";
				case 26:
					return "Frame B - Output A";
				case 27:
					return "Frame B - Output B";
				case 28:
					return "Frame B - Output C";
				case 29:
					return "Frame B - Output D";
			}
		}
		throw new RuntimeException("Unknown portID for frame type '" + frameType + "', hardSlotID " + hardSlotID);
	}

	/**
	 * Builds the merged config named configName from the slot-to-port map made by getPortMappings.
	 * Separate parses per port matter because renameComPorts later writes each entry's own port
	 * into its physical routers. Returns null when no slot yields a config.
	 */
	public static RouterManagerData getMergedConfig(Map<Integer, List<String>> portMappings, String configName)
	{
		List<KXRouterConfig> configs = new ArrayList<KXRouterConfig>();
		for (Map.Entry<Integer, List<String>> portMapping : portMappings.entrySet())
		{
			for (String comPort : portMapping.getValue())
			{
				// Each port of a slot gets an entry that holds its own parse of that slot's config.
				// Slots with no stored config, or one that fails to parse, are skipped.
				RouterManagerData slotConfig = getSlotConfig(portMapping.getKey());
				if (slotConfig != null)
				{
					configs.add(new KXRouterConfig(comPort, slotConfig));
				}
			}
		}
		if (configs.size() == 0)
		{
			return null;
		}
		RouterManagerData newConfig = mergeRouterConfig(configs, configName);
		// Validation failures are only logged; the caller still receives the merged config even
		// when it is invalid.
		try
		{
			newConfig.checkValidity();
		}
		catch (RouterException e)
		{
			log.error("The merged config contains error.", e);
		}
		return newConfig;
	}

	/**
	 * Loads the config stored under the fixed UUID "RouterConfigTemplate"; null when it is missing
	 * or cannot be parsed.
	 */
	public static RouterManagerData getDefaultConfig()
	{
		return getRouterConfig("RouterConfigTemplate");
	}

	public static RouterManagerData getFrameConfig()
	{
		return getRouterConfig("RouterConfig");
	}

	/**
	 * Reads the same "RouterConfig" bean as getFrameConfig, but through a DAO bound to the frame
	 * at frameIpAddress.
	 */
	public static RouterManagerData getRemoteFrameConfig(String frameIpAddress)
	{
		return getRouterConfig("RouterConfig", frameIpAddress);
	}

	/**
	 * Looks up a slot's config under the UID that RouterConfigBean derives from the slot number
	 * written as a decimal string.
	 */
	public static RouterManagerData getSlotConfig(int slotID)
	{
		String beanUUID = RouterConfigBean.getUID("" + slotID);
		return getRouterConfig(beanUUID);
	}

	public static RouterManagerData getRouterConfig(String configUUID)
	{
		return getRouterConfig(configUUID, null);
	}

	/**
	 * Loads the bean, reads its text as XML and parses it with a new StaticRouterConfigParser on
	 * every call. A null frameIpAddress reads through the local DAO. Returns null both when the
	 * bean is missing and when parsing throws; only the parse failure is logged here, with the
	 * UUID.
	 */
	public static RouterManagerData getRouterConfig(String configUUID, String frameIpAddress)
	{
		RouterConfigBean routerConfig = getRouterConfigBean(configUUID, frameIpAddress);
		if (routerConfig == null)
		{
			return null;
		}
		String xml = routerConfig.getText().getString();
		// The guard skips building the message, which carries the whole XML, when debug logging is
		// off.
		if (log.isDebugEnabled())
		{
			log.debug("Got router config : " + xml);
		}
		StringReader in = new StringReader(xml);
		try
		{
			StaticRouterConfigParser parser = new StaticRouterConfigParser();
			parser.doParse(in);
			return parser.getRouterManagerData();
		}
		catch (Exception e)
		{
			log.error("Error parsing router config with UUID='" + configUUID + "'", e);
			return null;
		}
	}

	public static RouterConfigBean getRouterConfigBean(String configUUID)
	{
		return getRouterConfigBean(configUUID, null);
	}

	/**
	 * Uses the local ROUTER_CONFIG DAO when frameIpAddress is null, otherwise one for that remote
	 * frame. NotFoundException returns null without logging; any other failure, including errors
	 * obtaining the DAO, is logged and also returns null, so callers see the same null for both.
	 */
	public static RouterConfigBean getRouterConfigBean(String configUUID, String frameIpAddress)
	{
		try
		{
			log.debug("Loading router config '" + configUUID + "'");
			BeanDAO<RouterConfigBean> dao;
			if (frameIpAddress == null)
			{
				dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.ROUTER_CONFIG);
			}
			else
			{
				dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.ROUTER_CONFIG, frameIpAddress);
			}
			return dao.retrieve(configUUID);
		}
		catch (NotFoundException e)
		{
			return null;
		}
		catch (Exception e)
		{
			log.error("Error loading router config with UUID='" + configUUID + "'", e);
			return null;
		}
	}

	/**
	 * All three renaming steps change the configs in the list in place. Frame types are merged
	 * with putAll in list order, so where two configs share a key the later one wins. Drivers and
	 * redundancy drivers come from the RouterManager singleton, not from the inputs.
	 */
	public static RouterManagerData mergeRouterConfig(List<KXRouterConfig> configs, String newConfigName)
	{
		makePhysicalLevelIDUnique(configs);
		renameComPorts(configs);
		makeLogicalRouterIDUnique(configs);

		Map frameTypes = new HashMap();
		for (KXRouterConfig config : configs)
		{
			frameTypes.putAll(config.routerConfig.getFrameTypes());
		}

		RouterManagerData newConfig = new RouterManagerData(newConfigName);
		newConfig.getFrameTypes().putAll(frameTypes);
		newConfig.setDrivers(RouterManager.getInstance().getRegisteredDrivers());
		newConfig.setRedundancyDrivers(RouterManager.getInstance().getRedundancyDrivers());
		for (KXRouterConfig config : configs)
		{
			newConfig.getPhysicalRouters().addAll(config.routerConfig.getPhysicalRouters());
			newConfig.getLogicalRouters().addAll(config.routerConfig.getLogicalRouters());
		}
		return newConfig;
	}

	/**
	 * For each physical level of each config, looks only at later configs for a level with the
	 * same ID, moves that level to the lowest ID unused across all configs, and rewrites that
	 * later config's logical levels that pointed at the old "local" equipment UUID. Example:
	 * config A has level 1 and config B has levels 1 and 2; used IDs are {1,1,2}, so findUnusedID
	 * gives 0, B's level becomes 0 and B's references to the equipment UUID for ("local",1) become
	 * the one for ("local",0). Levels sharing an ID within one config are not compared.
	 */
	private static void makePhysicalLevelIDUnique(List<KXRouterConfig> configs)
	{
		for (int currentConfigIndex = 0; currentConfigIndex < configs.size(); currentConfigIndex++)
		{
			KXRouterConfig config = configs.get(currentConfigIndex);
			for (PhysicalRouterData physicalRouter : config.routerConfig.getPhysicalRouters())
			{
				for (PhysicalLevelData level : physicalRouter.getLevels())
				{
					for (int nextConfigIndex = currentConfigIndex + 1; nextConfigIndex < configs.size(); nextConfigIndex++)
					{
						KXRouterConfig possiblyConflictingConfig = configs.get(nextConfigIndex);
						PhysicalLevelData conflictingLevel = findConflictingPhysicalLevelID(possiblyConflictingConfig, level.getLevelId());
						if (conflictingLevel != null)
						{
							int oldLevelID = conflictingLevel.getLevelId();
							int newLevelID = getUnusedPhysicalLevelID(configs);
							conflictingLevel.setLevelId(newLevelID);
							// Only the config whose level was renumbered is updated; the earlier
							// config keeps the old ID, so its references stay pointing at its own
							// level.
							String oldEquipmentUUID = PhysicalRouterLevelEquipmentData.getEquipmentUUID("local", oldLevelID);
							String newEquipmentUUID = PhysicalRouterLevelEquipmentData.getEquipmentUUID("local", newLevelID);
							updateLogicalLevels(possiblyConflictingConfig.routerConfig, oldEquipmentUUID, newEquipmentUUID);
						}
					}
				}
			}
		}
	}

	/**
	 * Collects every physical level ID in every config, duplicates included, and returns the
	 * smallest non-negative one not among them.
	 */
	private static int getUnusedPhysicalLevelID(List<KXRouterConfig> configs)
	{
		List<Integer> usedIDList = new ArrayList<Integer>();
		for (KXRouterConfig config : configs)
		{
			Collection<PhysicalRouterData> physicalRouters = config.routerConfig.getPhysicalRouters();
			for (PhysicalRouterData physicalRouter : physicalRouters)
			{
				Collection<PhysicalLevelData> levels = physicalRouter.getLevels();
				for (PhysicalLevelData level : levels)
				{
					usedIDList.add(level.getLevelId());
				}
			}
		}
		return findUnusedID(usedIDList);
	}

	/**
	 * Returns the first level carrying levelID in iteration order, or null when none does.
	 */
	private static PhysicalLevelData findConflictingPhysicalLevelID(KXRouterConfig config, int levelID)
	{
		for (PhysicalRouterData physicalRouter : config.routerConfig.getPhysicalRouters())
		{
			for (PhysicalLevelData level : physicalRouter.getLevels())
			{
				if (level.getLevelId() == levelID)
				{
					return level;
				}
			}
		}
		return null;
	}

	/**
	 * Touches only logical levels whose equipment UUID array holds oldEquipmentUUID: the first
	 * match in that array is replaced, and every source and destination mapping on the old UUID is
	 * rebuilt on the new one. The edited arrays are written back through the setters.
	 */
	private static void updateLogicalLevels(RouterManagerData config, String oldEquipmentUUID, String newEquipmentUUID)
	{
		Collection<LogicalRouterData> logicalRouters = config.getLogicalRouters();
		for (LogicalRouterData router : logicalRouters)
		{
			Collection<LogicalLevelData> levels = router.getLevels();
			for (LogicalLevelData level : levels)
			{
				String[] equipmentUUIDs = level.getEquipmentUUIDs();
				int index = ArrayUtils.indexOf(equipmentUUIDs, oldEquipmentUUID);
				if (index != -1)
				{
					equipmentUUIDs[index] = newEquipmentUUID;
					level.setEquipmentUUIDs(equipmentUUIDs);

					PhysicalPortData[] sourceMappings = level.getSourceMappings();
					replaceEquipmentUUID(sourceMappings, oldEquipmentUUID, newEquipmentUUID);
					level.setSourceMappings(sourceMappings);

					PhysicalPortData[] destMappings = level.getDestMappings();
					replaceEquipmentUUID(destMappings, oldEquipmentUUID, newEquipmentUUID);
					level.setDestMappings(destMappings);
				}
			}
		}
	}

	/**
	 * Matching entries are replaced with new PhysicalPortData objects that keep the port ID,
	 * rather than being altered. The array and each entry's equipment UID must be non-null or this
	 * throws NullPointerException.
	 */
	private static void replaceEquipmentUUID(PhysicalPortData[] portMappings, String oldEquipmentUUID, String newEquipmentUUID)
	{
		for (int x = 0; x < portMappings.length; x++)
		{
			if (portMappings[x].getEquipmentUID().equals(oldEquipmentUUID))
			{
				portMappings[x] = new PhysicalPortData(newEquipmentUUID, portMappings[x].getPortID());
			}
		}
	}

	/**
	 * Sets the "port" property of each physical router whose port type is "serial", in any letter
	 * case, to the port paired with its config; other port types are left untouched.
	 */
	private static void renameComPorts(List<KXRouterConfig> configs)
	{
		for (KXRouterConfig config : configs)
		{
			for (PhysicalRouterData physicalRouter : config.routerConfig.getPhysicalRouters())
			{
				if (physicalRouter.getPortType().equalsIgnoreCase("serial"))
				{
					physicalRouter.setPortProperty("port", config.comPort);
				}
			}
		}
	}

	/**
	 * First maps every router ID of -1 to 0, so such routers take part in the clash check as 0.
	 * Then each logical router is compared with routers in its own config and in every later
	 * config; while another router shares its ID, that other router gets the lowest ID unused
	 * across all configs. Example: one config with IDs -1 and 0 becomes 0 and 0, used IDs {0,0}
	 * give 1, so the second router becomes 1.
	 */
	private static void makeLogicalRouterIDUnique(List<KXRouterConfig> configs)
	{
		for (int currentConfigIndex = 0; currentConfigIndex < configs.size(); currentConfigIndex++)
		{
			KXRouterConfig config = configs.get(currentConfigIndex);
			for (LogicalRouterData logicalRouter : config.routerConfig.getLogicalRouters())
			{
				if (logicalRouter.getRouterId() == -1)
				{
					logicalRouter.setRouterId(0);
				}
			}
		}

		for (int currentConfigIndex = 0; currentConfigIndex < configs.size(); currentConfigIndex++)
		{
			KXRouterConfig config = configs.get(currentConfigIndex);
			for (LogicalRouterData logicalRouter : config.routerConfig.getLogicalRouters())
			{
				for (int nextConfigIndex = currentConfigIndex; nextConfigIndex < configs.size(); nextConfigIndex++)
				{
					LogicalRouterData conflictingLogicalRouter;
					// Loops because one config can hold several routers clashing with this one;
					// each pass renames one, and since the new ID is unused the loop ends once
					// none remain.
					while ((conflictingLogicalRouter = findConflictingLogicalRouterID(configs.get(nextConfigIndex), logicalRouter)) != null)
					{
						conflictingLogicalRouter.setRouterId(findUnusedLogicalRouterID(configs));
					}
				}
			}
		}
	}

	/**
	 * The identity check skips the router being compared, so it never clashes with itself when its
	 * own config is scanned.
	 */
	private static LogicalRouterData findConflictingLogicalRouterID(KXRouterConfig config, LogicalRouterData routerToSkip)
	{
		for (LogicalRouterData logicalRouter : config.routerConfig.getLogicalRouters())
		{
			if (logicalRouter != routerToSkip && logicalRouter.getRouterId() == routerToSkip.getRouterId())
			{
				return logicalRouter;
			}
		}
		return null;
	}

	/**
	 * Gathers every logical router ID in all configs, duplicates included, and returns the lowest
	 * non-negative ID not among them.
	 */
	private static int findUnusedLogicalRouterID(List<KXRouterConfig> configs)
	{
		List<Integer> usedID = new ArrayList<Integer>();
		for (KXRouterConfig config : configs)
		{
			Collection<LogicalRouterData> logicalRouters = config.routerConfig.getLogicalRouters();
			for (LogicalRouterData logicalRouter : logicalRouters)
			{
				usedID.add(Integer.valueOf(logicalRouter.getRouterId()));
			}
		}
		return findUnusedID(usedID);
	}

	/**
	 * Sorts the caller's list in place, then returns the smallest non-negative ID missing from it.
	 * For each candidate it rescans the sorted list: a match moves to the next candidate and
	 * restarts, a larger ID proves the candidate free. Example: [3,0,1] sorts to [0,1,3]; 0 and 1
	 * match, then 3 > 2 returns 2. Negative IDs are passed over, an empty list gives 0, and -1
	 * comes back only if every candidate below Integer.MAX_VALUE is taken. A null element throws
	 * on unboxing.
	 */
	static int findUnusedID(List<Integer> usedIDList)
	{
		Collections.sort(usedIDList);
		int candidateID = 0;
		while (candidateID < Integer.MAX_VALUE)
		{
			boolean candidateUsed = false;
			for (Integer id : usedIDList)
			{
				if (id == candidateID)
				{
					candidateID++;
					candidateUsed = true;
					break;
				}
				else if (id > candidateID)
				{
					return candidateID;
				}
			}
			// the whole list was scanned without hitting the candidate
			if (!candidateUsed)
			{
				return candidateID;
			}
		}
		return -1;
	}

	/**
	 * Pairs a parsed slot config with the port written into its serial physical routers; the outer
	 * class reads both private fields directly.
	 */
	public static class KXRouterConfig
	{
		private final String comPort;
		private final RouterManagerData routerConfig;

		public KXRouterConfig(String comPort, RouterManagerData routerConfig)
		{
			this.comPort = comPort;
			this.routerConfig = routerConfig;
		}
	}
}
