package com.briberia.adapters.streaming.resolver.uri;

import com.briberia.commons.util.NumericalStringComparator;
import com.briberia.icontrol.asi.mpegts.Descriptor;
import com.briberia.icontrol.asi.mpegts.DescriptorFactory;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.streaming.ElementaryStreamBean;
import com.briberia.monako.data.bean.streaming.ElementaryStreamType;
import com.briberia.monako.data.bean.streaming.ProgramBean;
import com.briberia.monako.data.bean.streaming.StreamSourceBean;
import com.briberia.monako.data.bean.streaming.StreamingUriRelativityConfigBean;
import com.briberia.monako.data.bean.streaming.StreamingUriRelativityConfigBean.ElementaryStreamRelativity;
import com.briberia.monako.data.bean.streaming.StreamingUriRelativityConfigBean.ProgramRelativity;
import com.briberia.monako.data.bean.streaming.configbean.NetworkStreamConfigBean;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class StreamingUriHelper {
   private static final Logger log = Logger.getLogger(StreamingUriHelper.class);

   /**
    * Only the shape is checked: 1 to 3 digits per part, with no 0-255 range check.
    */
   private static final String IP_SNIPPET = "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}";

   private static final String SCHEME_SNIPPET = "miranda\\.streaming://(?:local|" + IP_SNIPPET + ")";

   /**
    * Parameters run from ';' to the next '/' or '#', so a value cannot contain either character.
    */
   private static final String PARAMETER_SNIPPET = "(?:;[^/#]*)?";

   private static final String STREAM_SOURCE_SEGMENT = "/streamSource" + PARAMETER_SNIPPET;

   private static final String PROGRAM_SEGMENT = "/program" + PARAMETER_SNIPPET;

   private static final String TABLE_SEGMENT = "/table" + PARAMETER_SNIPPET;

   private static final String ELEMENTARY_STREAM_SEGMENT = "/elementaryStream" + PARAMETER_SNIPPET;

   private static final String DESCRIPTOR_SEGMENT = "/descriptor" + PARAMETER_SNIPPET;

   private static final String ANY_SEGMENT = "/[^;/#]*" + PARAMETER_SNIPPET;

   public static final String KEY_UUID = "uuid";

   public static final String KEY_SOURCE_FRIENDLY_NAME = "sourceFriendlyName";

   public static final String KEY_PID = "pid";

   public static final String KEY_INDEX = "index";

   public static final String KEY_INDEX_CAPITAL = "Index";

   public static final String KEY_PID_INDEX = "pidIndex";

   public static final String KEY_TYPE = "type";

   public static final String KEY_NUMBER = "number";

   public static final String KEY_LANG = "lang";

   public static final String KEY_TABLE_ID = "table_id";

   public static final String KEY_TAG = "tag";

   public static final String TYPE_VIDEO = "video";

   public static final String TYPE_AUDIO = "audio";

   public static final String TYPE_DVB = "dvb";

   /**
    * Each pattern must match the whole string. Group 1 is the prefix up to and including its own
    * segment and that segment's parameters, and ".*" absorbs the rest. For example,
    * ".../streamSource;uuid=A/program;index=0/elementaryStream;type=video" yields
    * ".../streamSource;uuid=A/program;index=0" for PROGRAM.
    */
   private static final Pattern STREAM_SOURCE_PATTERN = Pattern.compile("(" + SCHEME_SNIPPET + STREAM_SOURCE_SEGMENT
         + ").*");

   /**
    * STREAM_SOURCE_PATTERN + "/program".
    */
   private static final Pattern PROGRAM_PATTERN = Pattern.compile("(" + SCHEME_SNIPPET + STREAM_SOURCE_SEGMENT
         + PROGRAM_SEGMENT + ").*");

   /**
    * STREAM_SOURCE_PATTERN + "/table"
    */
   private static final Pattern TABLE_PATTERN = Pattern.compile("(" + SCHEME_SNIPPET + STREAM_SOURCE_SEGMENT
         + TABLE_SEGMENT + ").*");

   /**
    * PROGRAM_PATTERN + "/elementaryStream".
    */
   private static final Pattern ELEMENTARY_STREAM_PATTERN = Pattern.compile("(" + SCHEME_SNIPPET + STREAM_SOURCE_SEGMENT
         + PROGRAM_SEGMENT + ELEMENTARY_STREAM_SEGMENT + ").*");

   /**
    * ELEMENTARY_STREAM_PATTERN + ".../someEntity".
    */
   private static final Pattern ELEMENTARY_STREAM_SUB_ENTITY_PATTERN = Pattern.compile("(" + SCHEME_SNIPPET
         + STREAM_SOURCE_SEGMENT + PROGRAM_SEGMENT + ELEMENTARY_STREAM_SEGMENT + ANY_SEGMENT + ").*");

   /**
    * The greedy repeat lets any segments sit between streamSource and descriptor. Backtracking
    * makes group 1 end at the last "/descriptor" segment in the URI.
    */
   private static final Pattern DESCRIPTOR_PATTERN = Pattern.compile("(" + SCHEME_SNIPPET + STREAM_SOURCE_SEGMENT
         + "(?:" + ANY_SEGMENT + ")*" + DESCRIPTOR_SEGMENT + ").*");

   /**
    * Group 1 is the prefix before the index word: "index" gives an empty prefix and "pidIndex"
    * gives "pid".
    */
   private static final Pattern INDEX_PATTERN = Pattern.compile("(.*)(index|Index){1}$");

   /**
    * Get the {@link StreamingUriHelper.UriLevel#ELEMENTARY_STREAM} sub URI from the <code>uri</code>.
    *
    * @param uri
    * @return the {@link StreamingUriHelper.UriLevel#ELEMENTARY_STREAM} sub URI, or <code>null</code> if it cannot be
    * extracted.
    */
   public static String getElementaryStreamUri(String uri) {
      return getSubUri(uri, UriLevel.ELEMENTARY_STREAM);
   }

   public static String getElementaryStreamSubEntityUri(String uri) {
      return getSubUri(uri, UriLevel.ELEMENTARY_STREAM_SUB_ENTITY);
   }

   /**
    * Get the {@link StreamingUriHelper.UriLevel#PROGRAM} sub URI from the <code>uri</code>.
    *
    * @param uri
    * @return the {@link StreamingUriHelper.UriLevel#PROGRAM} sub URI, or <code>null</code> if it cannot be extracted.
    */
   public static String getProgramUri(String uri) {
      return getSubUri(uri, UriLevel.PROGRAM);
   }

   /**
    * Get the {@link StreamingUriHelper.UriLevel#TABLE} sub URI from the <code>uri</code>.
    *
    * @param uri
    * @return the {@link StreamingUriHelper.UriLevel#TABLE} sub URI, or <code>null</code> if it cannot be extracted.
    */
   public static String getTableUri(String uri) {
      return getSubUri(uri, UriLevel.TABLE);
   }

   /**
    * Get the {@link StreamingUriHelper.UriLevel#STREAM_SOURCE} sub URI from the <code>uri</code>.
    *
    * @param uri
    * @return the {@link StreamingUriHelper.UriLevel#STREAM_SOURCE} sub URI, or <code>null</code> if it cannot be
    * extracted.
    */
   public static String getStreamSourceUri(String uri) {
      return getSubUri(uri, UriLevel.STREAM_SOURCE);
   }

   /**
    * Get the {@link StreamingUriHelper.UriLevel#DESCRIPTOR} sub URI from the <code>uri</code>.
    *
    * @param uri
    * @return the {@link StreamingUriHelper.UriLevel#DESCRIPTOR} sub URI, or <code>null</code> if it cannot be extracted.
    */
   public static String getDescriptorUri(String uri) {
      return getSubUri(uri, UriLevel.DESCRIPTOR);
   }

   /**
    * Get the source UUID from the <code>uri</code>.
    *
    * @param uri
    * @return the source UUID, or <code>null</code> if it cannot be extracted.
    */
   public static String getSourceUuidFromUri(String uri) {
      String streamSource = getStreamSourceUri(uri);
      if (streamSource == null) {
         return null;
      }
      // The check covers the whole stream source sub-URI text, not only parameter keys.
      if (streamSource.contains(KEY_SOURCE_FRIENDLY_NAME)) {
         String sourceFriendlyName = getParameter(uri, UriLevel.STREAM_SOURCE, KEY_SOURCE_FRIENDLY_NAME);
         return getSourceUuidFromFriendlyName(sourceFriendlyName);
      } else {
         return getParameter(uri, UriLevel.STREAM_SOURCE, KEY_UUID);
      }
   }

   private static String getSourceUuidFromFriendlyName(String sourceFriendlyName) {
      try {
         // The name is URL-decoded before the lookup. If decoding fails, the raw text is used.
         sourceFriendlyName = URLDecoder.decode(sourceFriendlyName, "UTF-8");
      } catch (UnsupportedEncodingException | IllegalArgumentException e) {
         log.error("Unable to decode the sourceFriendlyName.", e);
      }
      BeanDAO<NetworkStreamConfigBean> sourceDAO = DAOManager.getFactory().getBeanDAO(
            BeanClassEnum.NETWORK_STREAM_CONFIG_BEAN);
      // Quotes are doubled so the name stays a SQL string literal
      List<NetworkStreamConfigBean> configBeans = sourceDAO.getAllBeans(" and friendlyname='"
            + StringUtils.replace(sourceFriendlyName, "'", "''") + "'");
      int configAmount = configBeans.size();
      // An ambiguous or unknown friendly name resolves to null rather than to one of the
      // candidates. The same applies to the stream source lookup below.
      if (configAmount == 0 || configAmount > 1) {
         log.info("There are: '" + configAmount + "'" + " NetworkStreamConfigBean(s) with friendlyname: '"
               + sourceFriendlyName + "'");
         return null;
      } else {
         NetworkStreamConfigBean configBean = configBeans.get(0);
         BeanDAO<StreamSourceBean> configDAO = DAOManager.getFactory().getBeanDAO(BeanClassEnum.STREAM_SOURCE_BEAN);
         // The source is found by matching the config UUID inside the serialized XML of each
         // StreamSourceBean.
         List<StreamSourceBean> sourceBeans = configDAO.getAllBeans(" and xmlstring like '%streamConfigBean=\""
               + configBean.getUUID() + "\"%'");
         int sourceAmount = sourceBeans.size();
         if (sourceAmount == 0 || sourceAmount > 1) {
            log.info("There are: '" + sourceAmount + "'" + " StreamSourceBean(s) with NetworkStreamConfigBean uuid: '"
                  + sourceFriendlyName + "' in the path.");
            return null;
         } else {
            return sourceBeans.get(0).getUUID();
         }
      }
   }

   public static final String getSubEntityIdFromUri(String uri) {
      return getSegmentId(getElementaryStreamSubEntityUri(uri));
   }

   public static final String getSegmentId(String uri) {
      if (uri == null) {
         return null;
      }
      // Get last segment
      int lastSlash = uri.lastIndexOf('/');
      if (lastSlash == -1) {
         return null;
      } else {
         String segment = uri.substring(lastSlash + 1);
         // When a ';' is present the name ends there. Otherwise it ends at '#'. An empty name
         // gives null.
         int nextSemiColumn = segment.indexOf(';');
         if (nextSemiColumn != -1) {
            segment = segment.substring(0, nextSemiColumn);
         } else {
            int nextPound = segment.indexOf('#');
            if (nextPound != -1) {
               segment = segment.substring(0, nextPound);
            }
         }
         if (StringUtils.isEmpty(segment)) {
            return null;
         }
         return segment;
      }
   }

   public static final String getParameterString(String uri) {
      if (uri == null) {
         return null;
      }
      // Get last segment
      int lastSlash = uri.lastIndexOf('/');
      if (lastSlash == -1) {
         return null;
      }

      // Parameters are taken only from the last segment. The cut is at the last '#', while
      // getFragmentFromUri splits at the first '#'.
      int lastSemiColumn = uri.indexOf(';', lastSlash);
      if (lastSemiColumn == -1) {
         return null;
      }

      uri = uri.substring(lastSemiColumn + 1);

      int lastPoundIndex = uri.lastIndexOf('#');
      if (lastPoundIndex != -1) {
         uri = uri.substring(0, lastPoundIndex);
      }
      return uri;
   }

   public static final Map<String, String> getParameters(String uri) {
      if (uri == null) {
         return null;
      }
      Map<String, String> parameters = new HashMap<String, String>();
      String parameterString = getParameterString(uri);
      if (StringUtils.isEmpty(parameterString)) {
         return parameters;
      }
      // StringUtils.split skips empty tokens, so "a&&b" is the same as "a&b". Both "flag" and
      // "flag=" map to "true". "a=b=c" is logged and left out. The result is an empty map, not
      // null, when no parameters exist.
      String[] splittedParameters = StringUtils.split(parameterString, '&');
      for (String parameter : splittedParameters) {
         String[] keyValue = StringUtils.split(parameter, '=');
         if (keyValue.length == 1) {
            parameters.put(keyValue[0], "true");
         } else if (keyValue.length == 2) {
            parameters.put(keyValue[0], keyValue[1]);
         } else {
            log.error("Invalid parameter: " + parameter);
         }
      }
      return parameters;
   }

   public static String getProgramUuidFromUri(String uri) {
      ProgramBean program = getProgramFromUri(uri);
      if (program == null) {
         return null;
      }
      return program.getUUID();
   }

   /**
    * Reads the bean property through its public getter "get" + capitalized name. Any reflection
    * failure is logged and gives null, so an unknown URI key never matches a non-null value.
    */
   public static String getBeanAttribute(Object object, String attribute) {
      if (object == null) {
         return null;
      }
      Class<?> clazz = object.getClass();
      try {
         String methodName = "get" + StringUtils.capitalize(attribute);
         Method method = clazz.getMethod(methodName);
         Object value = method.invoke(object);
         if (value == null) {
            return null;
         }
         return value.toString();
      } catch (Exception e) {
         log.error("Reflexion error: Unable to get attribute from class: " + "class=" + clazz.getName() + ", attribute="
               + attribute, e);
         return null;
      }
   }

   public static ProgramBean getProgramFromUri(String uri) {
      // Get the stream source UUID
      String sourceUuid = getSourceUuidFromUri(uri);
      if (sourceUuid == null) {
         return null;
      }

      // Get the program part of the URI
      String programUri = getProgramUri(uri);
      if (programUri == null) {
         return null;
      }
      Map<String, String> programParameters = getParameters(programUri);

      List<ProgramBean> programBeans = getProgramBeansForStreamSource(sourceUuid);

      // The first bean in DAO order whose getters equal every program parameter wins. With no
      // parameters, that is simply the first bean.
      for (ProgramBean programBean : programBeans) {
         // Match each bean
         boolean parametersFound = true;
         for (String key : programParameters.keySet()) {
            String value = programParameters.get(key);

            String beanValue = getBeanAttribute(programBean, key);
            if (!StringUtils.equals(beanValue, value)) {
               parametersFound = false;
               break;
            }
         }
         if (!parametersFound) {
            continue;
         }
         return programBean;
      }
      return null;
   }

   public static List<ProgramBean> getProgramBeansForStreamSource(String streamSourceUuid) throws DAOException {
      String path = "/" + streamSourceUuid;

      BeanDAO<ProgramBean> programDAO = DAOManager.getFactory().getBeanDAO(BeanClassEnum.PROGRAM_BEAN);
      try {
         // A missing path is not an error here: it gives an empty list, so callers see "no
         // programs".
         return programDAO.retrieveFromPath(path);
      } catch (NotFoundException e) {
         log.warn("ProgramBean list for path '" + path + "' not found in the database.", e);
         return new ArrayList<ProgramBean>();
      }
   }

   public static List<ElementaryStreamBean> getElementaryStreamBeansForProgram(String programUuid) throws DAOException {
      String path = "/" + programUuid;

      BeanDAO<ElementaryStreamBean> esBeanDAO = DAOManager.getFactory().getBeanDAO(
            BeanClassEnum.ELEMENTARY_STREAM_BEAN);
      try {
         // The DAO result is copied into a new ArrayList so callers such as
         // getAvailableDvbLanguages can sort it.
         List<ElementaryStreamBean> esBeans = new ArrayList<ElementaryStreamBean>();
         esBeans.addAll(esBeanDAO.retrieveFromPath(path));
         return esBeans;
      } catch (NotFoundException e) {
         log.warn("ElementaryStreamBean list for path '" + path + "' not found in the database.", e);
         return new ArrayList<ElementaryStreamBean>();
      }
   }

   public static String getElementaryStreamUuidFromUri(String uri) {
      ElementaryStreamBean elementaryStreamBean = getElementaryStreamFromUri(uri);
      if (elementaryStreamBean == null) {
         return null;
      }
      return elementaryStreamBean.getUUID();
   }

   public static ElementaryStreamBean getElementaryStreamFromUri(String uri) {
      String elementaryStreamUri = getElementaryStreamUri(uri);
      if (elementaryStreamUri == null) {
         return null;
      }
      String programUuid = getProgramUuidFromUri(uri);
      if (programUuid == null) {
         return null;
      }

      Map<String, String> elementaryStreamParameters = getParameters(elementaryStreamUri);

      // This must run before the loop below, because it rewrites elementaryStreamParameters into
      // filters plus null-valued sort keys.
      int index = getIndexParameter(elementaryStreamParameters); // could be index,
      // Index

      String beanAttribute = "index";

      List<ElementaryStreamBean> allElementaryStreamBeans = getElementaryStreamBeansForProgram(programUuid);
      List<ElementaryStreamBean> selectedElementaryStreamBeans = new ArrayList<ElementaryStreamBean>();

      for (ElementaryStreamBean elementaryStreamBean : allElementaryStreamBeans) {
         boolean parametersFound = true;
         int matchingOccurrences = 1;

         for (String key : elementaryStreamParameters.keySet()) {
            String value = elementaryStreamParameters.get(key);

            // A null value only comes from the index prefix above. It marks the attribute to sort
            // by, and the bean is not filtered on it.
            if (value == null) {
               beanAttribute = key;
            }

            String beanValue = getBeanAttribute(elementaryStreamBean, key);

            if ((value != null && beanValue == null)
                  || (value != null && beanValue != null
                        && !Arrays.asList(beanValue.split(",")).contains(value))) {
               parametersFound = false;
               break;
            } else if (value != null) {
               // A bean whose comma-separated attribute holds the value several times is counted
               // once per occurrence. For example, lang "eng,fra,eng" with lang=eng adds the bean
               // twice, so langIndex can address each occurrence.
               matchingOccurrences = Math.max(matchingOccurrences, Collections.frequency(Arrays.asList(beanValue
                     .split(",")), value));
            }
         }
         if (parametersFound) {
            for (int i = 0; i < matchingOccurrences; i++) {
               selectedElementaryStreamBeans.add(elementaryStreamBean);
            }
         }
      }
      // Sorting defaults to the "index" attribute unless an index prefix named another one.
      // Collections.sort is stable, so the duplicates added above stay next to each other.
      final String filterBeanCriteria = beanAttribute;
      final NumericalStringComparator<String> numComparator = new NumericalStringComparator<String>();

      // Sort the filtered list in case we use non-absolute attribute values like language, type etc
      // The retrieved list is randomly sorted so we have to ensure predictable order when using those parameters
      Collections.sort(selectedElementaryStreamBeans, new Comparator<ElementaryStreamBean>() {
         public int compare(ElementaryStreamBean o1, ElementaryStreamBean o2) {
            return numComparator.compare(getBeanAttribute(o1, filterBeanCriteria), getBeanAttribute(o2,
                  filterBeanCriteria));
         }
      });

      // An index at or past the number of matches gives null rather than an exception. For
      // example, 2 matches with index=2 gives null.
      if (selectedElementaryStreamBeans.size() <= index) {
         return null;
      }
      return selectedElementaryStreamBeans.get(index);
   }

   /**
    * Removes every key ending in "index" or "Index" from esParameters, so the caller's map is
    * changed. For "langIndex=1" it returns 1 and puts "lang" with a null value, which the caller
    * then treats as the sort key, not as a filter. If several index keys are present, the last one
    * in HashMap iteration order sets the result.
    */
   private static int getIndexParameter(final Map<String, String> esParameters) {
      int index = 0;

      // Get if exist second filter criteria
      final Map<String, String> paramsToAdd = new HashMap<String, String>();
      // iterate the criteria and look for keys ending with index or Index
      Iterator itr = esParameters.keySet().iterator();
      while (itr.hasNext()) {
         String key = (String) itr.next();
         Matcher m = INDEX_PATTERN.matcher(key);
         if (m.matches()) {
            String indexString = esParameters.get(key);
            try {
               // A non-numeric value throws before the prefix is stored, so the key is still
               // removed, no sort criterion is added and the index stays at its previous value (0
               // if none).
               index = Integer.parseInt(indexString);
               // But if the key is langIndex (e.g) we have to save the criteria in
               // order
               // to make our filtered list picking the proper ElementaryStreamBean.
               // For those cases the prefix of the key becomes a criteria i.e "lang" (e.g)
               if (!StringUtils.isEmpty(m.group(1))) {
                  paramsToAdd.put(m.group(1), null);
               }
            } catch (NumberFormatException e) {
               log.error("Invalid index value in URI: " + indexString);
            }
            // if matched remove the index criteria from the original list
            itr.remove();
         }
      }

      // add if any second filter criteria eg: "LanguageIndex=0"
      esParameters.putAll(paramsToAdd);

      return index;
   }

   public static int getProgramIndexFromUri(String uri) {
      return getIntParameter(uri, UriLevel.PROGRAM, KEY_INDEX);
   }

   public static int getProgramNumberFromUri(String uri) {
      return getIntParameter(uri, UriLevel.PROGRAM, KEY_NUMBER);
   }

   public static int getProgramPidFromUri(String uri) {
      return getIntParameter(uri, UriLevel.PROGRAM, KEY_PID);
   }

   public static int getElementaryStreamIndexFromUri(String uri) {
      return getIntParameter(uri, UriLevel.ELEMENTARY_STREAM, KEY_INDEX);
   }

   public static int getElementaryStreamPidIndexFromUri(String uri) {
      return getIntParameter(uri, UriLevel.ELEMENTARY_STREAM, KEY_PID_INDEX);
   }

   public static String getElementaryStreamLanguageFromUri(String uri) {
      return getParameter(uri, UriLevel.ELEMENTARY_STREAM, KEY_LANG);
   }

   public static int getElementaryStreamPidFromUri(String uri) {
      return getIntParameter(uri, UriLevel.ELEMENTARY_STREAM, KEY_PID);
   }

   public static int getTablePidFromUri(String uri) {
      return getIntParameter(uri, UriLevel.TABLE, KEY_PID);
   }

   public static int getTableIdFromUri(String uri) {
      return getIntParameter(uri, UriLevel.TABLE, KEY_TABLE_ID);
   }

   public static String getFragmentFromUri(String uri) {
      if (uri == null) {
         return null;
      }
      int firstPound = uri.indexOf('#');
      if (firstPound == -1) {
         return null;
      }
      return uri.substring(firstPound + 1);
   }

   /**
    * Get the program relativity from the <code>uri</code>.
    *
    * @param uri
    * @return the name of the program relativity or <code>null</code> if the relativity cannot be found
    */
   public static ProgramRelativity getProgramRelativity(final String uri) {
      return ProgramRelativity.getValue(getProgramRelativityTypeFromUri(uri));
   }

   /**
    * Get the elementary stream relativity from the <code>uri</code>.
    *
    * @param uri
    * @return the name of the elementary stream relativity or <code>null</code> if the relativity cannot be found
    */
   public static ElementaryStreamRelativity getElementaryStreamRelativity(String uri) {
      String elementaryStreamUri = getElementaryStreamUri(uri);
      if (elementaryStreamUri == null) {
         return null;
      }
      Map<String, String> parameters = getParameters(elementaryStreamUri);
      boolean indexPresent = false;
      // "type" never decides relativity. Any other known key is returned at once (the first in
      // HashMap order if several), and ES_INDEX only when no other known key is present.
      for (String key : parameters.keySet()) {
         if (KEY_TYPE.equals(key)) {
            continue;
         }
         ElementaryStreamRelativity relativity = ElementaryStreamRelativity.getValue(key);
         if (relativity == null) {
            log.warn("Unknown key: " + key);
            continue;
         }
         if (relativity == ElementaryStreamRelativity.ES_INDEX) {
            indexPresent = true;
         } else {
            return relativity;
         }
      }
      if (indexPresent) {
         return ElementaryStreamRelativity.ES_INDEX;
      }
      return null;
   }

   public static int getDescriptorTagFromUri(String uri) {
      return getIntParameter(uri, UriLevel.DESCRIPTOR, KEY_TAG);
   }

   public static boolean isProgramUri(String uri) {
      return getProgramUri(uri) != null;
   }

   public static boolean isTableUri(String uri) {
      return getTableUri(uri) != null;
   }

   public static boolean isDescriptorUri(String uri) {
      return getDescriptorUri(uri) != null;
   }

   /**
    * Return <code>true</code> if <code>uri</code> is a URI to an elementary stream.
    *
    * @param uri
    * @return <code>true</code> if <code>uri</code> is a URI to an elementary stream or <code>false</code> otherwise
    */
   public static boolean isElementaryStreamUri(String uri) {
      return getElementaryStreamUri(uri) != null;
   }

   /**
    * Return <code>true</code> if <code>uri</code> is a URI to a video related elementary stream.
    *
    * @param uri
    * @return <code>true</code> if <code>uri</code> is a URI to a video related elementary stream or <code>false</code>
    * otherwise
    */
   public static boolean isVideoElementaryStreamUri(String uri) {
      return isElementaryStreamUri(uri) && TYPE_VIDEO.equals(getParameter(uri, UriLevel.ELEMENTARY_STREAM, KEY_TYPE));
   }

   /**
    * Return <code>true</code> if <code>uri</code> is a URI to a Stream Source.
    *
    * @param uri
    * @return <code>true</code> if <code>uri</code> is a URI to a Stream Source or <code>false</code> otherwise
    */
   public static boolean isStreamSourceUri(String uri) {
      return getStreamSourceUri(uri) != null;
   }

   /**
    * Return <code>true</code> if <code>uri</code> is a URI to an elementary stream with a language.
    *
    * @param uri
    * @return <code>true</code> if <code>uri</code> is a URI to an elementary stream with a language or
    * <code>false</code> otherwise
    */
   public static boolean isLanguageElementaryStreamUri(String uri) {
      return getParameter(uri, UriLevel.ELEMENTARY_STREAM, KEY_LANG) != null;
   }

   /**
    * Return <code>true</code> if <code>uri</code> is a URI containing a fragment.
    *
    * @param uri
    * @return <code>true</code> if <code>uri</code> is a URI containing a fragment or <code>false</code> otherwise
    */
   public static boolean isFragmentUri(String uri) {
      // A trailing '#' with nothing after it does not count as a fragment.
      return !StringUtils.isEmpty(getFragmentFromUri(uri));
   }

   /**
    * @param uri
    * @return the type of relativity that this uri has for example, index, number or pid
    */
   public static String getProgramRelativityTypeFromUri(final String uri) {
      String programUri = getProgramUri(uri);
      if (programUri == null) {
         return null;
      }
      Map<String, String> programParameters = getParameters(programUri);
      if (programParameters.size() == 0) {
         return null;
      }
      // With more than one program parameter, the key returned depends on HashMap iteration order.
      return programParameters.keySet().iterator().next();
   }

   /**
    * Returns the value of the program relativity parameter
    *
    * @param uri
    * @return the value, or -1 if it cannot be parsed
    */
   public static Integer getProgramRelativityValue(String uri) {
      // A null key makes the lookup return null, so parseInt fails and the result is -1.
      String key = getProgramRelativityTypeFromUri(uri);
      return getIntParameter(uri, UriLevel.PROGRAM, key);
   }

   public static String getDescriptorNameFromUri(final String uri) {
      int descriptorTag = getDescriptorTagFromUri(uri);
      if (descriptorTag == -1) {
         return null;
      } else {
         DescriptorFactory descriptorFactory = new DescriptorFactory();
         // The tag is narrowed to short, and an empty payload is passed only to obtain the type
         // name.
         Descriptor descriptor = descriptorFactory.getDescriptor((short) descriptorTag, new byte[] {});
         return descriptor.getTypeName();
      }
   }

   public static String getElementaryStreamTypeFromUri(String uri) {
      return getParameter(uri, UriLevel.ELEMENTARY_STREAM, KEY_TYPE);
   }

   public enum UriLevel {
      STREAM_SOURCE, PROGRAM, TABLE, DESCRIPTOR, ELEMENTARY_STREAM, ELEMENTARY_STREAM_SUB_ENTITY
   }

   public static String getSubUri(String uri, UriLevel level) {
      if (uri == null) {
         return null;
      }
      Pattern pattern = null;
      // A null level throws NullPointerException at the switch. The default branch cannot be
      // reached for the listed values.
      switch (level) {
         case STREAM_SOURCE:
            pattern = STREAM_SOURCE_PATTERN;
            break;
         case PROGRAM:
            pattern = PROGRAM_PATTERN;
            break;
         case TABLE:
            pattern = TABLE_PATTERN;
            break;
         case DESCRIPTOR:
            pattern = DESCRIPTOR_PATTERN;
            break;
         case ELEMENTARY_STREAM:
            pattern = ELEMENTARY_STREAM_PATTERN;
            break;
         case ELEMENTARY_STREAM_SUB_ENTITY:
            pattern = ELEMENTARY_STREAM_SUB_ENTITY_PATTERN;
            break;
         default:
            throw new RuntimeException("Unknown level: " + level);
      }
      Matcher matcher = pattern.matcher(uri);
      if (matcher.matches()) {
         return matcher.group(1);
      }
      return null;
   }

   public static String getParameter(String uri, UriLevel level, String key) {
      uri = getSubUri(uri, level);
      try {
         // A null sub-URI makes getParameters return null, and the resulting exception is caught
         // and reported as a missing parameter.
         return getParameters(uri).get(key);
      } catch (Exception e) {
         return null;
      }
   }

   public static int getIntParameter(String uri, UriLevel level, String key) {
      try {
         // -1 stands for missing, unparsable or out-of-int-range values alike, so a real value of
         // -1 cannot be told apart.
         return Integer.parseInt(getParameter(uri, level, key));
      } catch (Exception e) {
         return -1;
      }
   }

   public static boolean isUriOfLevel(String uri, UriLevel level) {
      // True only when nothing follows this level's segment, for example a program URI with no
      // elementaryStream segment after it.
      return uri != null && uri.equals(getSubUri(uri, level));
   }

   public static boolean isRelativeUri(String uri) {
      if (uri == null) {
         return false;
      }

      StreamingUriRelativityConfigBean.ProgramRelativity programRelativity = getProgramRelativity(uri);
      ElementaryStreamRelativity elementaryStreamRelativity = getElementaryStreamRelativity(uri);

      // A URI counts as relative unless the program is addressed by PMT PID or the elementary
      // stream by ES PID. A missing relativity also counts as relative.
      return programRelativity != ProgramRelativity.PMT_PID && elementaryStreamRelativity != ElementaryStreamRelativity
            .ES_PID;
   }

   public static String getStreamSourceFriendlyName(String uri) {
      // First check if we have the friendlyName in the query path
      String sourceFriendlyName = getParameter(uri, UriLevel.STREAM_SOURCE, StreamingUriHelper.KEY_SOURCE_FRIENDLY_NAME);

      // This returns the parameter exactly as it appears in the URI, without the URL decoding
      // applied in getSourceUuidFromFriendlyName.
      if (sourceFriendlyName != null) {
         return sourceFriendlyName;
      }

      // Otherwise get it from DB
      StreamSourceBean streamSourceBean = getStreamSourceBean(uri);

      if (streamSourceBean == null) {
         return null;
      }

      String networkStreamConfigUuid = streamSourceBean.getNetworkStreamConfig();

      if (networkStreamConfigUuid == null) {
         return null;
      }

      NetworkStreamConfigBean networkStreamConfigBean = getNetworkStreamConfigBean(networkStreamConfigUuid);

      if (networkStreamConfigBean == null) {
         return null;
      }

      return networkStreamConfigBean.getFriendlyName();
   }

   public static StreamSourceBean getStreamSourceBean(String uri) {
      String streamSourceUuid = getSourceUuidFromUri(uri);

      if (streamSourceUuid == null) {
         return null;
      }

      try {
         BeanDAO<StreamSourceBean> streamSourceDao = DAOManager.getFactory().getBeanDAO(
               BeanClassEnum.STREAM_SOURCE_BEAN);
         // Any DAO failure, including a missing bean, is logged and gives null.
         return streamSourceDao.retrieve(streamSourceUuid);
      } catch (Exception e) {
         log.error("Unable to find StreamSourceBean from URI: " + uri, e);
      }

      return null;
   }

   public static NetworkStreamConfigBean getNetworkStreamConfigBean(String networkStreamConfigUuid) {
      try {
         BeanDAO<NetworkStreamConfigBean> networkStreamConfigDao = DAOManager.getFactory().getBeanDAO(
               BeanClassEnum.NETWORK_STREAM_CONFIG_BEAN);
         return networkStreamConfigDao.retrieve(networkStreamConfigUuid);
      } catch (Exception e) {
         log.error("Unable to find NetworkStreamConfigBean with UUID: " + networkStreamConfigUuid, e);
      }

      return null;
   }

   /**
    * Build a logical URI to refer to a DVB subtitling elementary stream from a video elementary stream
    *
    * @param videoSource
    * logic URI of the video elementary stream
    * @param pidIndex
    * pid index of the subtitling elementary
    * @param langIsoCode
    * language label (expressed as a ISO-639 code) of the subtitling elementary. Could be <code>null</code>
    * @return logic URI to the DVB subtitling elementary stream
    */
   public static String buildDvbSubtitlingUri(String videoSource, int pidIndex, String langIsoCode) {
      // The assert runs only when assertions are enabled.
      assert (StreamingUriHelper.isVideoElementaryStreamUri(videoSource)) : "Invalid video source: " + videoSource;
      // Every "type=video" is replaced, and the string is then cut right after the last
      // "type=dvb". Any later parameters, segments and fragment are dropped before lang and
      // pidIndex are appended. For example, "...;type=video&index=0" with pidIndex 1 and "eng"
      // gives "...;type=dvb&lang=eng&pidIndex=1".
      String subtitlingSrc = videoSource.replace("type=" + StreamingUriHelper.TYPE_VIDEO, "type="
            + StreamingUriHelper.TYPE_DVB);
      int index = subtitlingSrc.lastIndexOf("type=" + StreamingUriHelper.TYPE_DVB)
            + ("type=" + StreamingUriHelper.TYPE_DVB).length();
      subtitlingSrc = subtitlingSrc.substring(0, index);
      if (langIsoCode != null) {
         subtitlingSrc += "&lang=" + langIsoCode;
      }
      subtitlingSrc += "&pidIndex=" + pidIndex;

      return subtitlingSrc;
   }

   public static List<String> getAvailableDvbLanguages(final String sourceUri) {
      final List<String> availableDvbLanguages = new ArrayList<String>();
      if (StringUtils.isNotEmpty(sourceUri)) {
         String sourceUUID = getSourceUuidFromUri(sourceUri);
         if (sourceUUID != null) {

            final ProgramBean programBean = getProgramFromUri(sourceUri);
            if (programBean == null) {
               log.error("Program bean not found for sourceUri: " + sourceUri);
            } else {
               List<ElementaryStreamBean> esBeans = getElementaryStreamBeansForProgram(programBean.getUUID());
               // order the array so that when we build the subtitleing uri based on the pidIndex it is the same one
               // mpegts returns
               Collections.sort(esBeans, new Comparator<ElementaryStreamBean>() {
                  public int compare(ElementaryStreamBean es1, ElementaryStreamBean es2) {
                     int pid1 = es1.getPid();
                     int pid2 = es2.getPid();
                     return pid1 - pid2;
                  }
               });
               for (ElementaryStreamBean esBean : esBeans) {
                  if (esBean.getElementaryStreamType() == ElementaryStreamType.DVB_SUBTITLING) {
                     availableDvbLanguages.add(esBean.getLang());
                  }
               }
            }
         }
      }
      return availableDvbLanguages;
   }
}
