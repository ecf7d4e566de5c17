package com.briberia.adapters.agent.audioout;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import com.briberia.adapters.agent.router.RouterTestDatabase;
import com.briberia.adapters.agent.spi.AgentLauncher;
import com.briberia.adapters.agent.spi.TestLaunch;
import com.briberia.monako.command.PCode;
import com.briberia.monako.command.dictionary.SlotPCode;
import com.briberia.monako.command.spi.CommandProcessorFactory;
import com.briberia.monako.command.spi.local.LocalCommandProcessor;
import com.briberia.monako.dao.DAOManager;

/**
 * The program as it starts, on a database schema of its own and a frame "master" of its own: the
 * input card IN in logical slot 2 (its video 1 cabled to router R1's output 0 in the system graph),
 * output cards OUT in logical slots S and S2; each hard slot is 20 above its logical one.
 */
class AudioOutFixture {
    static final long RUN = System.nanoTime() % 100000000;
    static final int IN_SLOT = 2;
    static final int S = 3;
    static final int S2 = 4;
    static final String OUT = "AO" + RUN;
    static final String IN = "AI" + RUN;
    static final String ROOT = "miranda.monako.daq://local/data/master/";
    static final LocalCommandProcessor cards = (LocalCommandProcessor) CommandProcessorFactory.getCommandProcessor();

    static int hard(int logicalSlot) {
        return logicalSlot + 20;
    }

    /** The audio output port of the head of the card in the logical slot. */
    static String out(int slot, int head) {
        return ROOT + (slot - 1) + "/card/head:" + head + "/port:Analog%20AES%20Audio%20Out";
    }

    /** A signal of the input card, e.g. "av2/ea3". */
    static String in(String signal) {
        return ROOT + (IN_SLOT - 1) + "/card/" + signal;
    }

    /**
     * Starts the agents of conf/agents.conf whose class name holds one of the parts, with router R1
     * (level 0, 8 sources) and the wall settings given.
     */
    static AgentLauncher launch(String[] parts, String... cascade) throws Exception {
        RouterTestDatabase.use();
        Path conf = Files.createTempDirectory("conf");
        TestLaunch.writeSettings(conf, List.of(DAOManager.URL_PROPERTY + "=" + System.getProperty(DAOManager.URL_PROPERTY),
                "com.briberia.monako.daq.equipment=" + conf.resolve("equipment.properties"),
                "com.briberia.commons.lang.NativeInfo.currentOutputCardId=" + OUT,
                "com.briberia.adapters.cascade.configuration=" + conf.resolve("cascade.properties"),
                "com.briberia.adapters.inputmanager.reconnectDelay=300"));
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(conf.resolve("system.properties"))) {
            settings.load(in);
        }
        System.getProperties().putAll(settings);
        Files.write(conf.resolve("equipment.properties"), List.of("uri=miranda.monako.daq://local", "frames=master",
                "frame.master=" + IN_SLOT + ":" + hard(IN_SLOT) + ":" + IN + "," + S + ":" + hard(S) + ":" + OUT + ","
                        + S2 + ":" + hard(S2) + ":" + OUT,
                "card." + OUT + ".heads=2", "card." + OUT + ".ports=Analog%20AES%20Audio%20Out,CascadeAudioIn",
                "card." + IN + ".videos=2", "card." + IN + ".embeddedAudios=4", "card." + IN + ".audios=2"));
        Files.write(conf.resolve("cascade.properties"), List.of(cascade));
        RouterTestDatabase.saveRouterR1(ROOT + (IN_SLOT - 1) + "/card", 1);
        return TestLaunch.startAgents(conf, parts);
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(50)) {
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
