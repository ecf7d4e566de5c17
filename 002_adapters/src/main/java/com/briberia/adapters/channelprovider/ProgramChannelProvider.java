/*
 * Supplies channel data for streaming URIs. It decides which relative URIs it owns, builds a
 * default channel template, and turns a stream-source, program or video elementary-stream URI into
 * the video URIs that channels are built from. The video_1 item of the configured template, or of
 * the default template, fixes the program and elementary-stream relativity used to rebuild each
 * URI. Channel names come from the program name or number, and paths come from the stream-source
 * friendly name. getNextVideoUri steps through the sorted video URIs of one stream source.
 */
package com.briberia.adapters.channelprovider;

import com.briberia.adapters.channelmanager.AbstractChannelManager;
import com.briberia.adapters.channelmanager.ChannelManagerFactory;
import com.briberia.adapters.streaming.resolver.uri.StreamingUriFactory;
import com.briberia.adapters.streaming.resolver.uri.StreamingUriHelper;
import com.briberia.adapters.streaming.resolver.uri.StreamingUriHelper.UriLevel;
import com.briberia.commons.util.NumericalStringComparator;
import com.briberia.monako.data.bean.channel.ChannelBean;
import com.briberia.monako.data.bean.channel.ChannelItemBean;
import com.briberia.monako.data.bean.streaming.ElementaryStreamBean;
import com.briberia.monako.data.bean.streaming.ProgramBean;
import com.briberia.monako.data.bean.streaming.StreamingUriRelativityConfigBean.ElementaryStreamRelativity;
import com.briberia.monako.data.bean.streaming.StreamingUriRelativityConfigBean.ProgramRelativity;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProgramChannelProvider extends AbstractChannelProvider {
	private static final Log log = LogFactory.getLog(ProgramChannelProvider.class);
	
	/**
	 * The template URIs name a placeholder stream source and program number 1;
	 * getTemplateVideo1Uri falls back to the video one whenever the configured template gives no
	 * usable value.
	 */
	private static final String DEFAULT_TEMPLATE_VIDEO1 = "miranda.streaming://local/streamSource;uuid=0000/program;number=1/elementaryStream;type=video&pidIndex=0";
	private static final String DEFAULT_TEMPLATE_AUDIO1 = "miranda.streaming://local/streamSource;uuid=0000/program;number=1/elementaryStream;type=audio&pidIndex=0";
	private static final String DEFAULT_TEMPLATE_TEXT1 = "miranda.streaming://local/streamSource;uuid=0000/program;number=1#programNumber";
	private static final String DEFAULT_TEMPLATE_TEXT2 = "miranda.streaming://local/streamSource;uuid=0000/program;number=1#programName";
	
	private static final String DEFAULT_TEMPLATE_NAME = "miranda.streaming://local/streamSource;uuid=0000/program;number=1#programName";
	private static final String DEFAULT_TEMPLATE_PATH = "miranda.streaming://local/streamSource;uuid=0000#streamName";
	
	@Override
	public boolean isOwner(String elementUri) {
		// Only relative URIs are owned, and only if they are at stream-source or program level or
		// are video elementary streams.
		if (elementUri == null) { return false; }
		
		if (!StreamingUriHelper.isRelativeUri(elementUri)) { return false; }
		
		// Any level other than these three yields false.
		if (StreamingUriHelper.isUriOfLevel(elementUri, UriLevel.ELEMENTARY_STREAM)) {
			// Only the video stream is supported
			return "video".equals(StreamingUriHelper.getParameter(elementUri, UriLevel.ELEMENTARY_STREAM, "type"));
		} else if (StreamingUriHelper.isUriOfLevel(elementUri, UriLevel.PROGRAM)) {
			return true;
		} else if (StreamingUriHelper.isUriOfLevel(elementUri, UriLevel.STREAM_SOURCE)) {
			return true;
		}
		
		return false;
	}

	@Override
	public ChannelBean getDefaultTemplate() {
		final ChannelBean defaultTemplate = new ChannelBean();
		defaultTemplate.setNameUri(DEFAULT_TEMPLATE_NAME);
		defaultTemplate.setPathUri(DEFAULT_TEMPLATE_PATH);
		
		defaultTemplate.addChannelItem(new ChannelItemBean("video_1", DEFAULT_TEMPLATE_VIDEO1));
		defaultTemplate.addChannelItem(new ChannelItemBean("audio_1", DEFAULT_TEMPLATE_AUDIO1));
		defaultTemplate.addChannelItem(new ChannelItemBean("text_1", DEFAULT_TEMPLATE_TEXT1));
		defaultTemplate.addChannelItem(new ChannelItemBean("text_2", DEFAULT_TEMPLATE_TEXT2));
		return defaultTemplate;
	}

	@Override
	public List<String> getVideoUriList(String elementUri) {
		// Relativity is read from the template's video item on every call, so a changed template
		// affects the next listing.
		final String templateVideo1Uri = getTemplateVideo1Uri();
		final ProgramRelativity templateProgramRelativity = StreamingUriHelper.getProgramRelativity(templateVideo1Uri);
		final ElementaryStreamRelativity templateElementaryStreamRelativity = StreamingUriHelper.getElementaryStreamRelativity(templateVideo1Uri);
		
		// isOwner already rejects null, so the level checks below never receive null.
		if (isOwner(elementUri)) {
			if (StreamingUriHelper.isUriOfLevel(elementUri, UriLevel.ELEMENTARY_STREAM)) {
				// The single-element list may hold null when the URI cannot be resolved or
				// rebuilt.
				return Arrays.asList(getRelativeVideoUri(elementUri, templateProgramRelativity, templateElementaryStreamRelativity));
			} else if (StreamingUriHelper.isUriOfLevel(elementUri, UriLevel.PROGRAM)) {
				return Arrays.asList(getVideoUriForProgram(elementUri, templateVideo1Uri, templateProgramRelativity));
			} else if (StreamingUriHelper.isUriOfLevel(elementUri, UriLevel.STREAM_SOURCE)) {
				return getVideoUriListForTransportStream(elementUri, templateVideo1Uri, templateProgramRelativity);
			} else {
				return null;
			}
		} else {
			log.error("Not owner of the given element URI: " + elementUri);
			return null;
		}
	}

	/**
	 * Never returns null or empty. It falls back to the default video URI when no template item
	 * exists, when its value is empty, or when reading the template throws.
	 */
	private String getTemplateVideo1Uri() {
		try {
			ChannelBean template = ChannelManagerFactory.getInstance().getChannelTemplate(this);
			if (template == null) {
				template = getDefaultTemplate();
			}
			
			final ChannelItemBean video1Item = template.getChannelItem("video_1");
			if (video1Item == null) { 
				return DEFAULT_TEMPLATE_VIDEO1; 
			}
			
			final String video1Uri = video1Item.getValue();
			if (StringUtils.isEmpty(video1Uri)) {
				return DEFAULT_TEMPLATE_VIDEO1;
			}
			
			return video1Uri;
		} catch (Exception e) {
			log.error("Unable to get the video1 URI of the template.", e);
			return DEFAULT_TEMPLATE_VIDEO1;
		}
	}

	/**
	 * Resolves the URI to its bean and rebuilds it in the template's relativity; an unresolvable
	 * URI or a failing factory gives null.
	 */
	private String getRelativeVideoUri(String videoUri, ProgramRelativity programRelativity, ElementaryStreamRelativity elementaryStreamRelativity) {
		final ElementaryStreamBean videoBean = StreamingUriHelper.getElementaryStreamFromUri(videoUri);
		if (videoBean == null) { return null; }
		
		try {
			return StreamingUriFactory.getInstance().createUri(videoBean, programRelativity, elementaryStreamRelativity);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Resolves the program and re-expresses its URI in the template's program relativity.
	 * generateChannelItem then combines that URI with the template's program URI and video_1 URI
	 * to produce the video URI. Any failure gives null.
	 */
	private String getVideoUriForProgram(String programUri, String templateVideo1Uri,
			ProgramRelativity programRelativity) {
		final String templateProgramUri = StreamingUriHelper.getProgramUri(templateVideo1Uri);
	
		final ProgramBean programBean = StreamingUriHelper.getProgramFromUri(programUri);
		if (programBean == null) { return null; }
		
		try {
			final String relativeProgramUri = StreamingUriFactory.getInstance().createUri(programBean, programRelativity);
			final String videoUri = generateChannelItem(templateProgramUri, relativeProgramUri, templateVideo1Uri);
			
			return videoUri;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns an empty list, not null, when no source UUID can be read. Each program contributes
	 * at most one video URI, and programs whose URI or video URI fails are left out.
	 */
	private List<String> getVideoUriListForTransportStream(String transportStreamUri, String templateVideo1Uri, ProgramRelativity programRelativity) {
		final List<String> videoUriList = new ArrayList<String>();
		
		final String streamSourceUuid = StreamingUriHelper.getSourceUuidFromUri(transportStreamUri);
		if (streamSourceUuid == null) { return videoUriList; }
		
		final List<ProgramBean> programs = StreamingUriHelper.getProgramBeansForStreamSource(streamSourceUuid);
		for (ProgramBean program : programs) {
			try {
				// getVideoUriForProgram resolves this freshly built URI back to a bean before
				// rebuilding it.
				final String programUri = StreamingUriFactory.getInstance().createUri(program, programRelativity);
				final String videoUri = getVideoUriForProgram(programUri, templateVideo1Uri, programRelativity);
				if (videoUri != null) { videoUriList.add(videoUri); }
			} catch (Exception ex) {
				// Programs whose URI cannot be created are skipped
			}
		}
		
		return videoUriList;
	}

	@Override
	public Color getProviderColor() {
		return Color.WHITE;
	}

	@Override
	public String generateChannelName(String videoUri) {
		final ProgramBean program = StreamingUriHelper.getProgramFromUri(videoUri);
		if (program == null) { return null; }
		
		final String name = program.getName();
		if (!StringUtils.isEmpty(name)) {
			return AbstractChannelManager.filterChannelName(name);
		}
		
		final int programNumber = program.getNumber();
		// For example, an unnamed program with number 5 is named PG-NUM5.
		return "PG-NUM" + programNumber;
	}

	@Override
	public String generateChannelPath(String videoUri) {
		return StreamingUriHelper.getStreamSourceFriendlyName(videoUri);
	}

	/**
	 * Lists every video URI of the template's stream source in the template's own relativity,
	 * sorts them, and returns the one delta places away. For example, with a sorted list [a, b, c]
	 * and the template at index 1, delta 1 gives c and delta 2 gives null.
	 */
	public String getNextVideoUri(String templateVideoUri, int delta) {
		final String streamSourceUri = StreamingUriHelper.getStreamSourceUri(templateVideoUri);
		if (streamSourceUri == null) { return null; }
		
		final ProgramRelativity programRelativity = StreamingUriHelper.getProgramRelativity(templateVideoUri);
		if (programRelativity == null) { return null; }
		
		final List<String> videoUrisForStreamSource = getVideoUriListForTransportStream(streamSourceUri, templateVideoUri, programRelativity);
		// Sorting gives a fixed order, so the same delta from the same template leads to the same
		// neighbour between calls.
		Collections.sort(videoUrisForStreamSource, new NumericalStringComparator());
		
		// This is an exact string match; if the template is not among the generated URIs, no
		// neighbour can be found.
		final int templateIndex = videoUrisForStreamSource.indexOf(templateVideoUri);
		if (templateIndex == -1) {
			return null;
		}
		
		final int resultIndex = templateIndex + delta;
		// Steps past either end give null rather than wrapping around.
		if (resultIndex >= 0 &&
				resultIndex < videoUrisForStreamSource.size()) {
			return videoUrisForStreamSource.get(resultIndex);
		} else {
			return null;
		}
	}

}
