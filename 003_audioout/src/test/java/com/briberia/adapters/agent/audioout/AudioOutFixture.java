package com.briberia.adapters.agent.audioout;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.briberia.adapters.agent.spi.AgentLauncher;
import com.briberia.monako.command.PCode;
import com.briberia.monako.command.dictionary.SlotPCode;
import com.briberia.monako.command.spi.CommandProcessorFactory;
import com.briberia.monako.command.spi.local.LocalCommandProcessor;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.BeanClassEnum;

/**
 * The program as it starts, on a frame "master" of its own: output cards OUT in logical slots S and
 * S+2, an input card IN in S+1, each hard slot 20 above its logical one. S is drawn at random so
 * that runs sharing the database keep apart; the calibration beans of its cards are removed.
 */
class AudioOutFixture {
    static final long RUN = System.nanoTime() % 100000000;
    static final int S = 6 + (int) (RUN % 10);
    static final String OUT = "AO" + RUN;
    static final String IN = "AI" + RUN;
    static final String ROOT = "miranda.monako.daq://local/data/master/";
    static final LocalCommandProcessor cards = (LocalCommandProcessor) CommandProcessorFactory.getCommandProcessor();
    static final BeanDAO<Bean> calibrations = DAOManager.getFactory().getBeanDAO(BeanClassEnum.CALIBRATION);

    /** The audio output port of the head of the card in the logical slot. */
    static String out(int slot, int head) {
        return ROOT + (slot - 1) + "/card/head:" + head + "/port:Analog%20AES%20Audio%20Out";
    }

    /** A signal of the input card, e.g. "av2/ea3". */
    static String in(String signal) {
        return ROOT + S + "/card/" + signal;
    }

    /**
     * Starts the agents of conf/agents.conf whose class name holds one of the parts, with the extra
     * settings.
     */
    static AgentLauncher launch(String[] parts, String... settings) throws Exception {
        removeCalibrations();
        Path conf = Files.createTempDirectory("conf");
        List<String> system = new ArrayList<String>(Files.readAllLines(new File("conf/system.properties").toPath()));
        system.add("com.briberia.monako.daq.equipment=" + conf.resolve("equipment.properties"));
        system.add("com.briberia.commons.lang.NativeInfo.currentOutputCardId=" + OUT);
        system.add("com.briberia.adapters.cascade.configuration=" + conf.resolve("cascade.properties"));
        Files.write(conf.resolve("system.properties"), system);
        Files.write(conf.resolve("equipment.properties"), List.of("uri=miranda.monako.daq://local", "frames=master",
                "frame.master=" + S + ":" + (S + 20) + ":" + OUT + "," + (S + 1) + ":" + (S + 21) + ":" + IN + ","
                        + (S + 2) + ":" + (S + 22) + ":" + OUT,
                "card." + OUT + ".heads=2", "card." + OUT + ".ports=Analog%20AES%20Audio%20Out,CascadeAudioIn",
                "card." + IN + ".videos=2", "card." + IN + ".embeddedAudios=4", "card." + IN + ".audios=2"));
        Files.write(conf.resolve("cascade.properties"), List.of(settings));
        List<String> agents = new ArrayList<String>();
        for (String line : Files.readAllLines(new File("conf/agents.conf").toPath())) {
            for (String part : parts) {
                if (!line.startsWith("#") && line.contains(part)) {
                    agents.add(line);
                }
            }
        }
        Files.write(conf.resolve("agents.conf"), agents);
        AgentLauncher launcher = new AgentLauncher();
        launcher.launch(conf.toString());
        return launcher;
    }

    /** Removes the calibration beans of this fixture's cards in the slot S (and those of earlier runs there). */
    static void removeCalibrations() {
        for (Bean bean : calibrations.getAllBeans("AND uuid like 'SET%." + S + ".%'")) {
            String card = bean.getUUID().substring(bean.getUUID().lastIndexOf('.') + 1);
            if (card.startsWith("AO") || card.startsWith("AI")) {
                calibrations.delete(bean.getUUID());
            }
        }
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    /** The pcodes of the type run on the card in the hard slot since the history had mark entries. */
    static <T extends SlotPCode> List<T> sent(Class<T> type, int hardSlot, int mark) {
        List<T> sent = new ArrayList<T>();
        List<PCode> executed = cards.getExecuted();
        for (PCode p : executed.subList(mark, executed.size())) {
            if (type.isInstance(p) && ((SlotPCode) p).getDestinationSlotId() == hardSlot) {
                sent.add(type.cast(p));
            }
        }
        return sent;
    }
}
