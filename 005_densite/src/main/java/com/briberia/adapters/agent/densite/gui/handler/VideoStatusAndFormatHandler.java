/*
 * Shows the entry's video format, or NO CARRIER, on the LCD and redraws it whenever the bound
 * carrierDetect or videoFormat data change while the handler is active. A redraw reads the
 * VideoData at the entry URI, builds the text and then lets AbstractHandler.handle draw it through
 * getValue. Both handle methods are synchronized on the handler, so a data callback and a menu
 * redraw cannot interleave.
 */
package com.briberia.adapters.agent.densite.gui.handler;

import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.gui.parser.AbstractEntry;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.DataListener;
import com.briberia.monako.data.LowPriorityDataListener;
import com.briberia.monako.data.Status;
import com.briberia.monako.data.StatusState;
import com.briberia.monako.data.VideoFormat;
import com.briberia.monako.data.entity.VideoData;
import com.briberia.monako.data.exception.DataException;
import com.briberia.monako.dsi.spi.DataServiceException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Live updates of the received video format and carrier state.
 */
public class VideoStatusAndFormatHandler extends AbstractHandler implements MenuHandler,
		DataListener, LowPriorityDataListener {
	private final static Log log = LogFactory.getLog(VideoStatusAndFormatHandler.class);

	private final static String TAG = "VideoStatusAndFormatHandler";

	private String value = StringUtils.EMPTY;
	private URINode uri;

	public VideoStatusAndFormatHandler(AbstractEntry entry) {
		super(entry);

		URINode uri1 = URITreeNode.create(entry.getUri() + "#carrierDetect");
		URINode uri2 = URITreeNode.create(entry.getUri() + "/videoFormat");
		uri = URITreeNode.create(entry.getUri());
		try {
			// If binding fails, only the live updates are lost; menu redraws still read fresh
			// data.
			dsi.bindListener(uri1, this, DataClassEnum.VIDEO);
			dsi.bindListener(uri2, this, DataClassEnum.VIDEO);
		} catch (DataServiceException e) {
			log.warn("cannot bind VideoStatusAndFormatHandler. LCD will not be updated in realtime");
		}
	}

	public String getTag() {
		return TAG;
	}

	public synchronized void handle(DensiteSession session, DensiteOpcode opcode) {
		String prefix = entry.getTag() + ' ';
		try {
			Data data = dsi.getData(uri);
			if (data instanceof VideoData) {
				VideoData video = (VideoData) data;
				VideoFormat format = video.getVideoFormat();
				
				String name = format.getCurrentFormatName();
				Status detected = video.getStatus("carrierDetect");
				// Carrier counts as present only when the status state is LEVEL_NORMAL.
				boolean carrierDetect =detected.getStatusState().equals(StatusState.LEVEL_NORMAL);
				if (carrierDetect)
					value = prefix + name;
				else
					value = prefix + "NO CARRIER";
			}
		} catch (DataException e) {
		} catch (DataServiceException e) {
		}

		super.handle(session, opcode);
	}

	public String getValue() {
		return value;
	}

	public synchronized void handle(Data theData, Object theArgument) {
		// Reuses the session stored by the last menu handle call; the opcode is not read on this
		// path.
		if (isActive())
			handle(session, null);
	}

	public void handleDataLoss(Data arg0) {
	}

}
