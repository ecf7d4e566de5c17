/*
 * Checks the device agent base class through an empty subclass. The tests cover how a stored
 * device's properties are merged into the start parameters, that a start without deviceUid fails,
 * and that simulation skips the device lookup while a normal start with an unknown uid fails with
 * a cause.
 */
package com.briberia.adapters.agent.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

import com.briberia.commons.lang.ServiceException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.device.DeviceBean;
import com.briberia.monako.data.bean.device.Property;

public class DeviceAgentTest {
  static class TestAgent extends DeviceAgent {
  }

  /**
   * Takes the arguments as key, value pairs; an odd count makes the last keyValues[i + 1] throw.
   */
  private static Map<String, String> params(String... keyValues) {
    Map<String, String> map = new HashMap<String, String>();
    for (int i = 0; i < keyValues.length; i += 2) {
      map.put(keyValues[i], keyValues[i + 1]);
    }
    return map;
  }

  @Test
  public void devicePropertiesReachTheStartParameters() throws Exception {
    DeviceBean bean = new DeviceBean();
    bean.setUUID(UUID.randomUUID().toString());
    bean.getProperties().getProperties().add(new Property("br", "9600"));
    bean.getProperties().getProperties().add(new Property("ComPort", "/dev/ttyS9"));
    // The device is stored so that addInternalParam can find it by its UUID.
    DAOManager.getFactory().getBeanDAO(BeanClassEnum.DEVICE).create(bean);

    Map<String, String> params = params("deviceUid", bean.getUUID(), "br", "1200", "baseURI", "x");
    new TestAgent().addInternalParam(params);
    // The stored value 9600 replaces the br=1200 passed in, so the device's properties override
    // the given ones.
    assertEquals("9600", params.get("br"));
    assertEquals("/dev/ttyS9", params.get("ComPort"));
  }

  @Test
  public void startWithoutDeviceUidFails() {
    try {
      new TestAgent().start(new String[] {"baseURI=x", "simulation=1"});
      fail();
    } catch (ServiceException e) {
      assertTrue(e.getMessage().contains("deviceUid"));
    }
  }

  @Test
  public void simulationMakesNoLookupAndAnUnknownDeviceFails() throws Exception {
    TestAgent agent = new TestAgent();
    // With simulation=1 even the unknown uid none-such starts.
    agent.start(new String[] {"deviceUid=none-such", "baseURI=x", "simulation=1"});
    assertTrue(agent.isStarted());
    try {
      new TestAgent().start(new String[] {"deviceUid=none-such", "baseURI=x"});
      fail();
    } catch (ServiceException e) {
      // Without simulation the failed lookup is wrapped, so the exception carries a cause.
      assertTrue(e.getCause() != null);
    }
  }
}
