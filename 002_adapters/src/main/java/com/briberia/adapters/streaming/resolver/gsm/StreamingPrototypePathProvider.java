/*
 * Builds alarm paths for streaming prototypes by giving each dynamic entity node the path of the
 * stream the alarm belongs to, so alarm paths follow the stream.
 */
package com.briberia.adapters.streaming.resolver.gsm;

import com.briberia.adapter.gsmplugin.daq.util.KxPathProvider;
import com.briberia.adapter.gsmplugin.daq.util.PathProvider;
import com.briberia.adapters.streaming.resolver.data.StreamingSourceDescriptor;
import com.briberia.monako.data.descriptor.DataDescriptor;
import com.briberia.monako.sam.Entity;

public class StreamingPrototypePathProvider extends KxPathProvider implements PathProvider {
	
	private StreamingAlarmFactory alarmFactory;
	private final StreamingSourceDescriptor stream;
	
	public StreamingPrototypePathProvider(StreamingAlarmFactory alarmFactory, StreamingSourceDescriptor stream) {
		this.alarmFactory = alarmFactory;
		this.stream = stream;
	}

	/**
	 * For a dynamic entity, builds the parent's path recursively and appends the stream path; any
	 * other descriptor uses the inherited rule.
	 */
	@Override
	public String getPath(DataDescriptor desc, DataDescriptor child) {
		Object samContext = desc.getSamContext();
		if (samContext instanceof Entity){
			if (((Entity) samContext).isDynamic()){
				String nodePath = alarmFactory.getStreamPath(stream);
				return getPath(desc.getParent(), desc) + nodePath;
			}
		}
		return super.getPath(desc, child);
	}
}
