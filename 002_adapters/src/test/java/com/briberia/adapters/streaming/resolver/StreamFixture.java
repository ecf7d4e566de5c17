package com.briberia.adapters.streaming.resolver;

import com.briberia.monako.command.PCode;
import com.briberia.monako.command.spi.CommandProcessorFactory;
import com.briberia.monako.command.spi.local.LocalCommandProcessor;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.streaming.ElementaryStreamBean;
import com.briberia.monako.data.bean.streaming.ElementaryStreamType;
import com.briberia.monako.data.bean.streaming.ProgramBean;
import com.briberia.monako.data.bean.streaming.StreamSourceBean;
import com.briberia.monako.data.bean.streaming.StreamingProtocolType;
import com.briberia.monako.data.bean.streaming.configbean.MulticastConfigBean;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.rules.ExternalResource;

/**
 * A stream source of fresh UUIDs and name on the network adapter card (hard slot 3): a multicast
 * config, the source, its program 1 (pid 100) and the program's video (pid 256); more programs and
 * streams on demand. store() puts them in the database, delete() (as a test rule: after the test)
 * takes them out.
 */
public class StreamFixture extends ExternalResource {
	public static final String SCHEME = "miranda.streaming://local/";

	public final MulticastConfigBean config = new MulticastConfigBean();
	public final StreamSourceBean source = new StreamSourceBean();
	public final ProgramBean program;
	public final ElementaryStreamBean video;
	private final List<Object[]> beans = new ArrayList<Object[]>();
	private final int mark = executed().size();

	public StreamFixture() {
		config.setUUID(UUID.randomUUID().toString());
		config.setFriendlyName("Feed " + config.getUUID().substring(0, 8));
		config.setSourceAddress("239.1.1.1");
		config.setPort(1024 + (int) (Math.random() * 60000));
		config.setProtocol(StreamingProtocolType.UDP);
		config.setNetworkAdapterSlotNumber(3);
		source.setUUID(UUID.randomUUID().toString());
		source.setStreamConfigBean(config.getUUID());
		beans.add(new Object[] {BeanClassEnum.NETWORK_STREAM_CONFIG_BEAN, config});
		beans.add(new Object[] {BeanClassEnum.STREAM_SOURCE_BEAN, source});
		program = program(1, 100, "News");
		video = stream(program, ElementaryStreamType.MPEG2_VIDEO, 256, 0);
	}

	public ProgramBean program(int number, int pid, String name) {
		ProgramBean bean = new ProgramBean();
		bean.setUUID(UUID.randomUUID().toString());
		bean.setPath("/" + source.getUUID());
		bean.setStreamSource(source.getUUID());
		bean.setNumber(number);
		bean.setIndex(number - 1);
		bean.setPid(pid);
		bean.setName(name);
		beans.add(new Object[] {BeanClassEnum.PROGRAM_BEAN, bean});
		return bean;
	}

	public ElementaryStreamBean stream(ProgramBean parent, ElementaryStreamType type, int pid, int index) {
		ElementaryStreamBean bean = new ElementaryStreamBean();
		bean.setUUID(UUID.randomUUID().toString());
		bean.setPath("/" + parent.getUUID());
		bean.setProgram(parent.getUUID());
		bean.setElementaryStreamType(type);
		bean.setPid(pid);
		bean.setIndex(index);
		beans.add(new Object[] {BeanClassEnum.ELEMENTARY_STREAM_BEAN, bean});
		return bean;
	}

	/** Stores the beans not stored yet, parents first. */
	public StreamFixture store() {
		for (Object[] bean : beans) {
			if (!DAOManager.getFactory().getBeanDAO((BeanClassEnum) bean[0]).exists(((Bean) bean[1]).getUUID())) {
				DAOManager.getFactory().getBeanDAO((BeanClassEnum) bean[0]).create((Bean) bean[1]);
			}
		}
		return this;
	}

	@Override
	protected void after() {
		delete();
	}

	public void delete() {
		for (int i = beans.size() - 1; i >= 0; i--) {
			DAOManager.getFactory().getBeanDAO((BeanClassEnum) beans.get(i)[0]).delete(((Bean) beans.get(i)[1]).getUUID());
		}
	}

	public String sourceUri() {
		return SCHEME + "streamSource;uuid=" + source.getUUID();
	}

	public String videoUri() {
		return sourceUri() + "/program;number=1/elementaryStream;type=video&index=0";
	}

	/** The stream URL of the pid, as the card gets it. */
	public String url(int pid) {
		return "udp://239.1.1.1:" + config.getPort() + "/StreamPID=" + pid;
	}

	/** The pcodes sent to the cards since the fixture was made, those of the opcode name, as command lines. */
	public List<String> sent(String opcode) {
		List<String> lines = new ArrayList<String>();
		List<PCode> all = executed();
		for (PCode pcode : all.subList(mark, all.size())) {
			if (pcode.toCommandLineString().startsWith(opcode + " ")) {
				lines.add(pcode.toCommandLineString());
			}
		}
		return lines;
	}

	private static List<PCode> executed() {
		return ((LocalCommandProcessor) CommandProcessorFactory.getCommandProcessor()).getExecuted();
	}
}
