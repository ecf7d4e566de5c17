/*
 * Checks that the attribute store keyed by a fresh random token starts empty, and that each write
 * replaces what is stored rather than adding to it. Attributes written twice read back as the
 * second state, and raw data written twice reads back as the second text.
 */
package com.briberia.adapters.jini.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.UUID;

import net.jini.core.entry.Entry;
import net.jini.lookup.entry.Location;
import net.jini.lookup.entry.Name;

import org.junit.Test;

import com.briberia.icontrol.service.PersistentData;

public class KxServiceAttributesDAOTest {

  @Test
  public void writtenAttributesReadBackEqual() {
    // A random token per test means nothing is stored under it yet, which is what the initial null
    // read relies on.
    KxServiceAttributesDAO dao = new KxServiceAttributesDAO("tok-" + UUID.randomUUID());
    assertNull(dao.readServiceAttributes());

    PersistentData state = new PersistentData();
    state.attrs = new Entry[] {new Name("Router <A>"), new Location("1", "2", "Bldg")};
    assertTrue(dao.writeServiceAttributes(state));
    // The same array is changed after the first write. The read expects "Router B" and still only
    // two entries, so the second write replaced the first.
    state.attrs[0] = new Name("Router B");
    assertTrue(dao.writeServiceAttributes(state));

    PersistentData read = dao.readServiceAttributes();
    assertEquals(2, read.attrs.length);
    assertEquals(new Name("Router B"), read.attrs[0]);
    assertEquals(new Location("1", "2", "Bldg"), read.attrs[1]);
  }

  @Test
  public void writeDataUpdatesTheOneBeanAtThePath() throws Exception {
    KxServiceAttributesDAO dao = new KxServiceAttributesDAO("tok-" + UUID.randomUUID());
    assertNull(dao.getInputSource());
    assertTrue(dao.writeData("<a/>"));
    assertTrue(dao.writeData("<b/>"));
    // Only the first line of the stored bytes is compared, decoded as UTF-8.
    BufferedReader reader = new BufferedReader(new InputStreamReader(dao.getInputSource().getByteStream(), "UTF-8"));
    assertEquals("<b/>", reader.readLine());
  }
}
