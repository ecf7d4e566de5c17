package com.briberia.adapters.agent.spi;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Starts the program for a test. */
public final class TestLaunch {
  private TestLaunch() {
  }

  /**
   * Starts the program on the settings of conf/ with the equipment given (equipment.properties lines) and only the
   * lines of conf/agents.conf that hold one of the marks.
   */
  public static AgentLauncher launch(List<String> equipment, String... marks) throws Exception {
    Path conf = Files.createTempDirectory("conf");
    writeSettings(conf, List.of("com.briberia.monako.daq.equipment=" + conf.resolve("equipment.properties")));
    Files.write(conf.resolve("equipment.properties"), equipment);
    return startAgents(conf, marks);
  }

  /** Writes into the folder the settings of conf/system.properties followed by the lines given. */
  public static void writeSettings(Path conf, List<String> settings) throws Exception {
    List<String> system = new ArrayList<String>(Files.readAllLines(new File("conf/system.properties").toPath()));
    system.addAll(settings);
    Files.write(conf.resolve("system.properties"), system);
  }

  /** Starts the program from the folder with the lines of conf/agents.conf that hold one of the marks. */
  public static AgentLauncher startAgents(Path conf, String... marks) throws Exception {
    List<String> agents = new ArrayList<String>();
    for (String line : Files.readAllLines(new File("conf/agents.conf").toPath())) {
      for (String mark : marks) {
        if (!line.startsWith("#") && line.contains(mark) && !agents.contains(line)) {
          agents.add(line);
        }
      }
    }
    Files.write(conf.resolve("agents.conf"), agents);
    AgentLauncher launcher = new AgentLauncher();
    launcher.launch(conf.toString());
    return launcher;
  }
}
