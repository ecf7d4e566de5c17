/*
 * Builds hierarchical URI strings under a fixed scheme prefix for stream sources, programs,
 * elementary streams, PSI tables and descriptors. Each level fetches its parent bean through the
 * DAO and puts the parent's URI first, so an elementary stream URI contains its program's URI,
 * which contains its source's URI. How a program, elementary stream or descriptor is picked out
 * inside its parent (index, number, PID, language) comes from StreamingUriRelativityManager at
 * call time unless the caller passes it. The generic Bean overloads dispatch on the concrete bean
 * type through createBeanUriPart. The shared instance is created lazily by getInstance.
 */
package com.briberia.adapters.streaming.resolver.uri;

import com.briberia.icontrol.asi.mpegts.Descriptor;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.streaming.DescriptorBean;
import com.briberia.monako.data.bean.streaming.DescriptorHolder;
import com.briberia.monako.data.bean.streaming.ElementaryStreamBean;
import com.briberia.monako.data.bean.streaming.ElementaryStreamType;
import com.briberia.monako.data.bean.streaming.ProgramBean;
import com.briberia.monako.data.bean.streaming.StreamSourceBean;
import com.briberia.monako.data.bean.streaming.StreamingUriRelativityConfigBean.DescriptorRelativity;
import com.briberia.monako.data.bean.streaming.StreamingUriRelativityConfigBean.ElementaryStreamRelativity;
import com.briberia.monako.data.bean.streaming.StreamingUriRelativityConfigBean.ProgramRelativity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 *
 * Stream URI In Streaming Layer Context
 * =====================================
 *
 * Stream URI should be mapped into beans located in Streaming layer. It should let
 * navigate the hierarchy of Stream source > Programs > Elementary streams.
 *
 * Beans:
 * Stream source - StreamSourceBean
 * -------------------------------
 * => Objects are related to address of physical stream referenced through resolver.
 *
 * Programs - ProgramBean
 * ----------------------
 * => All programs, relative to their type, that exist out of particular stream.
 *
 * Elementary Stream - ElementaryStreamBean
 * ----------------------------------------
 * => Ultimate payload (like video, audio, etc) in a Elementary stream
 *
 */

public class StreamingUriFactory {

    /**
     * Used for the fallback warning in getEsBeanIndex and the unknown descriptor relativity error.
     */
    private static final Logger log = Logger.getLogger(StreamingUriFactory.class);

    //--------------------------------------------------------------------
    // Singleton
    //--------------------------------------------------------------------
    private static StreamingUriFactory instance;


    //--------------------------------------------------------------------
    // Constants
    //--------------------------------------------------------------------
    public static final String STREAMING_URI_SCHEME = "miranda.streaming";
    public static final String STREAMING_URI_AUTHORITY = "local";
    /**
     * The prefix is the scheme, "://", the authority and a trailing slash; isStreamingUri checks
     * only the scheme part of it.
     */
    public static final String STREAMING_URI_PREFIX = STREAMING_URI_SCHEME + "://" + STREAMING_URI_AUTHORITY + "/";

    /**
     * Short type names compared against ElementaryStreamBean.getType() in the ES_LANGUAGE case;
     * only streams whose type string equals one of these two get a language part.
     */
    private static final String AUDIO_TYPE_TAG = ElementaryStreamType.AC3_AUDIO.getShortName();
    private static final String DVB_SUBTITLING_TYPE_TAG = ElementaryStreamType.DVB_SUBTITLING.getShortName();


    protected StreamingUriFactory()
    {

    }

    /**
     * The check and the assignment are not synchronized. The subclass has its own static
     * getInstance, so calling it through this class always yields the base factory.
     */
    public static StreamingUriFactory getInstance()
    {
        if (instance == null)
        {
            instance = new StreamingUriFactory();
        }
        return instance;
    }

    /**
     * The result is the prefix followed by "streamSource;uuid=" and the bean's UUID, e.g.
     * "...streamSource;uuid=abc" for UUID "abc"; no DAO lookup happens here.
     */
    public String createUri(StreamSourceBean streamSourceBean) throws DAOException, NotFoundException
    {
        StringBuilder result = new StringBuilder();
        result.append(STREAMING_URI_PREFIX);
        result.append("streamSource;");
        result.append("uuid=");
        result.append(streamSourceBean.getUUID());
        return result.toString();
    }

    /**
     * Uses the program relativity configured at the moment of the call.
     */
    public String createUri(ProgramBean programBean) throws DAOException, NotFoundException
    {
        ProgramRelativity programRelativity = StreamingUriRelativityManager.getInstance().getProgramRelativity();
        return createUri(programBean, programRelativity);
    }

    /**
     * Creates Uri for Program
     *
     * @param programBean
     * @param programRelativity
     * @return
     * @throws DAOException
     * @throws NotFoundException
     */
    public String createUri(ProgramBean programBean, ProgramRelativity programRelativity) throws DAOException, NotFoundException
    {
        // The parent source is looked up by the UUID stored in the program; a NotFoundException
        // from the DAO propagates to the caller.
        String streamSourceUuid = programBean.getStreamSource();
        BeanDAO<StreamSourceBean> streamSourceDAO = DAOManager.getFactory()
                .getBeanDAO(BeanClassEnum.STREAM_SOURCE_BEAN);
        StreamSourceBean streamSourceBean = streamSourceDAO.retrieve(streamSourceUuid);

        StringBuilder result = new StringBuilder();
        // This call is dispatched virtually, so on the GSM subclass the source part uses the
        // friendly-name form instead of the UUID.
        result.append(createUri(streamSourceBean));
        result.append("/");
        result.append("program;");

        // There is no default branch: a relativity outside these three leaves "program;" with no
        // key, and a null relativity throws NullPointerException. The value appended is the type's
        // URI key, "=", then the program index, number or PID.
        switch (programRelativity)
        {
            case PROGRAM_INDEX:
                result.append(ProgramRelativity.PROGRAM_INDEX.getUriType() + "=");
                result.append(programBean.getIndex());
                break;

            case PROGRAM_NUMBER:
                result.append(ProgramRelativity.PROGRAM_NUMBER.getUriType() + "=");
                result.append(programBean.getNumber());
                break;

            case PMT_PID:
                result.append(ProgramRelativity.PMT_PID.getUriType() + "=");
                result.append(programBean.getPid());
                break;

        }

        return result.toString();
    }

    /**
     * Reads the two relativities with two separate manager calls, so a concurrent setter can
     * change one between them.
     */
    public String createUri(ElementaryStreamBean esBean) throws DAOException, NotFoundException
    {
        ProgramRelativity programRelativity = StreamingUriRelativityManager.getInstance().getProgramRelativity();
        ElementaryStreamRelativity elementaryStreamRelativity = StreamingUriRelativityManager.getInstance().getElementaryStreamRelativity();
        return createUri(esBean, programRelativity, elementaryStreamRelativity);
    }

    /**
     * Creates Uri for Elementary Stream
     *
     * @param esBean
     * @param programRelativity
     * @param esRelativity
     * @return
     * @throws DAOException
     * @throws NotFoundException
     */
    public String createUri(ElementaryStreamBean esBean, ProgramRelativity programRelativity, ElementaryStreamRelativity esRelativity)
            throws DAOException, NotFoundException
    {
        // The helper's list is filtered in place below, so it must support Iterator.remove and
        // must not be a list other code relies on.
        String programSourceUuid = esBean.getProgram();
        BeanDAO<ProgramBean> programDAO = DAOManager.getFactory()
                .getBeanDAO(BeanClassEnum.PROGRAM_BEAN);
        ProgramBean programBean = programDAO.retrieve(programSourceUuid);
        List<ElementaryStreamBean> esBeans = StreamingUriHelper.getElementaryStreamBeansForProgram(programBean.getUUID());

        StringBuilder result = new StringBuilder();
        result.append(createUri(programBean, programRelativity));
        result.append("/");
        result.append("elementaryStream;");
        result.append("type=");
        result.append(esBean.getType());

        // Keeps only streams of the same type as esBean, so every index below counts within that
        // type. Example: video index 0, audio index 1, audio index 2; for the second audio the
        // list becomes [audio 1, audio 2] and its position is 1.
        Iterator<ElementaryStreamBean> itr = esBeans.iterator();
        while (itr.hasNext())
        {
            ElementaryStreamBean elementaryStreamBean = itr.next();
            if (!StringUtils.equals(elementaryStreamBean.getType(), esBean.getType()))
            {
                itr.remove();
            }
        }

        int index = -1;

        // No default branch: an unmatched relativity leaves the URI ending at the type, and null
        // throws NullPointerException.
        switch (esRelativity)
        {
            case ES_INDEX:
                result.append("&" + ElementaryStreamRelativity.ES_INDEX.getUriType() + "=");
                index = getEsBeanIndex(esBeans, esBean);
                result.append(index);
                break;

            case ES_LANGUAGE:
                // esBean's type must be non-null here. For audio and subtitling streams the
                // same-type list is narrowed to the same language (two null languages count as
                // equal), so the index counts among streams sharing the language; the index key
                // uses ES_INDEX's name and comes before the language key. Other types fall back to
                // the plain ES_INDEX form.
                if (esBean.getType().equals(StreamingUriFactory.AUDIO_TYPE_TAG) ||
                        esBean.getType().equals(StreamingUriFactory.DVB_SUBTITLING_TYPE_TAG))
                {
                    String lang = esBean.getLang();
                    itr = esBeans.iterator();

                    while (itr.hasNext())
                    {
                        ElementaryStreamBean elementaryStreamBean = itr.next();
                        if (!StringUtils.equals(elementaryStreamBean.getLang(), lang))
                        {
                            itr.remove();
                        }
                    }

                    index = getEsBeanIndex(esBeans, esBean);
                    result.append("&" + ElementaryStreamRelativity.ES_INDEX.getUriType() + "=");
                    result.append(index);

                    result.append("&" + ElementaryStreamRelativity.ES_LANGUAGE.getUriType() + "=");
                    result.append(lang);
                } else
                {
                    index = getEsBeanIndex(esBeans, esBean);
                    result.append("&" + ElementaryStreamRelativity.ES_INDEX.getUriType() + "=");
                    result.append(index);
                }
                break;

            // Uses the stream's own PID directly, so the filtered list is not consulted.
            case ES_PID:
                result.append("&" + ElementaryStreamRelativity.ES_PID.getUriType() + "=");
                result.append(esBean.getPid());
                break;

            // Position of the stream when the same-type streams are ordered by PID.
            case ES_PID_INDEX:
                result.append("&" + ElementaryStreamRelativity.ES_PID_INDEX.getUriType() + "=");
                index = getEsPidIndex(esBeans, esBean);
                result.append(index);
                break;

        }

        return result.toString();
    }


    /**
     * Sorts the caller's list in place by PID and returns the position whose UUID matches. If none
     * matches the result is 0, the same as a match at the first position.
     */
    private int getEsPidIndex(List<ElementaryStreamBean> esBeans, ElementaryStreamBean esBean)
    {
        int index = 0;
        Collections.sort(esBeans, new Comparator<ElementaryStreamBean>()
        {
            public int compare(ElementaryStreamBean o1, ElementaryStreamBean o2)
            {
                return (o1.getPid() - o2.getPid());
            }
        });

        for (int i = 0; i < esBeans.size(); i++)
        {
            if (esBeans.get(i).getUUID().equals(esBean.getUUID()))
            {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Sorts the caller's list in place by bean index and returns the matching UUID's position.
     * Example: indices [4, 1, 7] with target index 7 sort to [1, 4, 7], giving 2. If the UUID is
     * absent, the bean's own index is used and a warning is logged.
     */
    private int getEsBeanIndex(List<ElementaryStreamBean> esBeans, ElementaryStreamBean esBean)
    {
        int index = -1;

        Collections.sort(esBeans, new Comparator<ElementaryStreamBean>()
        {
            public int compare(ElementaryStreamBean o1, ElementaryStreamBean o2)
            {
                return (o1.getIndex() - o2.getIndex());
            }

        });

        for (int i = 0; i < esBeans.size(); i++)
        {
            if (esBeans.get(i).getUUID().equals(esBean.getUUID()))
            {
                index = i;
                break;
            }
        }

        if (index == -1)
        {
            log.warn("Could not find the ElementaryStreamBean index - Using the one in the bean.");
            index = esBean.getIndex();
        }

        return index;
    }

    /**
     * Expects a list already filtered to the descriptor's tag; the assert checks this only when
     * assertions are enabled. Returns the first entry whose data bytes equal the descriptor's by
     * content, so duplicates resolve to the earliest, and 0 when nothing matches.
     */
    private int getDescriptorBeanIndex(List<DescriptorBean> descriptorBeans, Descriptor descriptor)
    {
        int index = 0;

        for (int i = 0; i < descriptorBeans.size(); i++)
        {
            assert (descriptorBeans.get(i).getTag() == descriptor.getTag());
            if (Arrays.equals(descriptorBeans.get(i).getData(), descriptor.getData()))
            {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Same as the three-argument form with no extra path.
     */
    public String createUri(Bean bean, String fragment) throws DAOException, NotFoundException
    {
        return createUri(bean, null, fragment);
    }

    /**
     * Appends "/" and extraPath, then "#" and fragment, each only when non-null. Example: program
     * URI, "x" and "f" give "<program uri>/x#f".
     */
    public String createUri(Bean bean, String extraPath, String fragment)
            throws NotFoundException
    {
        String uri = createBeanUriPart(bean);

        if (extraPath != null)
        {
            uri += "/" + extraPath;
        }
        if (fragment != null)
        {
            uri += "#" + fragment;
        }

        return uri;
    }


    /**
     * With tableTextInfo set, addresses a table instead of the bean: a stream source gets PID 0,
     * which in MPEG-TS carries the program association table, and a program gets its own PID. Any
     * other bean type throws NotFoundException. A fragment is appended after "#" when non-null.
     */
    public String createUri(Bean bean, String fragment, boolean tableTextInfo) throws DAOException, NotFoundException
    {
        if (!tableTextInfo)
            return createUri(bean, fragment);
        String uri;
        if (bean instanceof StreamSourceBean)
        {
            uri = createUri((StreamSourceBean)bean);
            uri += "/table;pid=0";
        }
        else if (bean instanceof ProgramBean)
        {
            ProgramBean programBean = (ProgramBean)bean;
            uri = createUri(programBean);
            uri += "/table;pid=" + programBean.getPid();
        }
        else
        {
            throw new NotFoundException("Unsupported Bean Type. " + bean);
        }
        if (fragment != null)
        {
            uri += "#" + fragment;
        }
        return uri;
    }

    /**
     * Format: bean URI, "/descriptor;tag=N", the relativity key and index, then optionally
     * "#field" and "[i]". The holder is cast to Bean, so it must also be a StreamSource, Program
     * or ElementaryStream bean. The descriptor list is copied before filtering by tag, so the
     * holder's own list is left unchanged.
     */
    public String createUri(DescriptorHolder bean, Descriptor descriptor,
                            String fieldName, int internalValuesSetIndex, boolean tableDescriptor)
            throws NotFoundException
    {

        StringBuilder result = new StringBuilder();

        result.append(createBeanUriPart((Bean) bean));
        result.append("/");
        result.append("descriptor;");
        result.append("tag=");
        result.append(descriptor.getTag());

        DescriptorRelativity descriptorRelativity = StreamingUriRelativityManager.getInstance().getDescriptorRelativity();

        List<DescriptorBean> descriptorBeans = new ArrayList<DescriptorBean>(bean.getDescriptors());
        for (Iterator<DescriptorBean> itr = descriptorBeans.iterator(); itr.hasNext();)
        {
            DescriptorBean descriptorBean = itr.next();
            if (descriptorBean.getTag() != descriptor.getTag())
            {
                itr.remove();
            }
        }

        int index = -1;

        // Only DESCRIPTOR_INDEX adds a position; any other value logs an error and leaves the URI
        // ending at the tag.
        switch (descriptorRelativity)
        {
            case DESCRIPTOR_INDEX:
                index = getDescriptorBeanIndex(descriptorBeans, descriptor);
                result.append("&" + DescriptorRelativity.DESCRIPTOR_INDEX.getUriType() + "=");
                result.append(index);
                break;

            default:
                log.error("Unknown descriptor relativity type.");
                break;
        }

        // An internal index of 0 is omitted, so index 0 and no index give the same URI; field
        // "lang" with index 2 gives "#lang[2]".
        if (fieldName != null)
        {
            result.append("#");
            result.append(fieldName);
            if (internalValuesSetIndex != 0)
            {
                result.append("[");
                result.append(internalValuesSetIndex);
                result.append("]");
            }

        }

        return result.toString();
    }

    /**
     * Matches on the scheme text alone, so any string starting with it counts; null yields false.
     */
    public static boolean isStreamingUri(String uri)
    {
        if (uri == null)
        {
            return false;
        } else
        {
            return uri.startsWith(STREAMING_URI_SCHEME);
        }
    }

    /**
     * Uses the configured relativities for programs and streams. A null bean fails every
     * instanceof test and throws NullPointerException when the message reads its type.
     */
    private String createBeanUriPart(Bean bean) throws NotFoundException
    {
        String uri;
        if (bean instanceof StreamSourceBean)
        {
            uri = createUri((StreamSourceBean)bean);
        }
        else if (bean instanceof ProgramBean)
        {
            uri = createUri((ProgramBean)bean);
        }
        else if (bean instanceof ElementaryStreamBean)
        {
            uri = createUri((ElementaryStreamBean)bean);
        }
        else
        {
            throw new NotFoundException("Unsupported Bean Type. [" + bean.getBeanType() + "]");
        }
        return uri;
    }
}
