/*
 * Checks how the site factory started by SitesFixture maps URLs to sites. A layout page resolves
 * to the site of its room; a headless layout or a widget falls back to a "GenericRoom" site; plain
 * file URLs go to the platform's file-based factory; and bad bean URLs fail. Rooms and layouts are
 * stored in the shared database and deleted when the class ends.
 */
package com.briberia.adapters.sites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briberia.icontrol.web.site.Page;
import com.briberia.icontrol.web.site.Site;
import com.briberia.icontrol.web.site.SiteFactory;
import com.briberia.icontrol.web.site.impl.ICWSiteFactory;
import com.briberia.monako.dao.DaoUrlEncoder;
import com.briberia.monako.data.bean.BeanClassEnum;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MonakoSiteFactoryTest {
  private static SiteFactory factory;

  @BeforeClass
  public static void start() throws Exception {
    // Installs MonakoSiteFactory as the platform factory and returns it.
    factory = SitesFixture.startSites();
  }

  @AfterClass
  public static void clean() {
    SitesFixture.deleteBeans();
  }

  private static URL url(BeanClassEnum type, String uuid) throws Exception {
    return DaoUrlEncoder.getInstance().encodeBeanUrl(type, uuid);
  }

  @Test
  public void layoutPageGivesTheSiteOfItsRoomWithTheRoomsLayouts() throws Exception {
    String room = SitesFixture.room("Studio");
    String a = SitesFixture.layout(room, "a");
    String b = SitesFixture.layout(room, "b");
    SitesFixture.layout(SitesFixture.room("Other"), "c");

    // The ".mpf" suffix makes the layout URL a page; its site is the room, whose name is the
    // room's UUID and whose pages are the URLs of a and b only, without c from the other room.
    Site site = factory.getSite(new Page(new URL(url(BeanClassEnum.LAYOUT, a) + ".mpf")));

    assertEquals(url(BeanClassEnum.ROOM, room), site.getLocation());
    assertEquals(room, site.getName());
    assertEquals(new HashSet<Object>(Arrays.asList(url(BeanClassEnum.LAYOUT, a).toString(),
        url(BeanClassEnum.LAYOUT, b).toString())), new HashSet<Object>(site.getAllPages()));
  }

  /** In a fresh temporary folder, where no widgets folder exists yet. */
  @Test
  public void aRoomsFirstWidgetExpandsInTheWidgetsFolder() throws Exception {
    // Points the JVM's temporary folder at a fresh empty one, for the rest of the run, so the
    // widgets folder must be made by expandWidget.
    System.setProperty("java.io.tmpdir", Files.createTempDirectory("sites").toString());
    RoomSite site = (RoomSite) factory.getSite(url(BeanClassEnum.ROOM, SitesFixture.room("Lab")));
    URL expanded = site.expandWidget(Files.createTempFile("big", ".mwf").toUri().toString());
    assertEquals(new File(System.getProperty("java.io.tmpdir"), "widgets/" + site.getName()).toURI().toURL(), expanded);
  }

  @Test
  public void roomsAndSitesWithoutLayoutsHaveNoPages() throws Exception {
    Site empty = factory.getSite(url(BeanClassEnum.ROOM, SitesFixture.room("Empty")));
    assertTrue(empty.getAllPages().isEmpty());

    // A headless layout page has no room, so it gets the generic site with no pages, as does a
    // widget URL.
    Site generic = factory.getSite(new Page(url(BeanClassEnum.HEADLESS_LAYOUT, "h1")));
    assertEquals("GenericRoom", generic.getName());
    assertTrue(generic.getAllPages().isEmpty());
    assertEquals("GenericRoom", factory.getSiteFromWidget(url(BeanClassEnum.WIDGETS, "w.mwf")).getName());
  }

  @Test
  public void otherUrlsGoToThePlatformFactory() throws Exception {
    File root = Files.createTempDirectory("sites").toFile();
    // The platform factory serves files under this root; the page's folder, news, becomes the site
    // name and its only page.
    System.setProperty(ICWSiteFactory.ROOT_PROPERTY, root.getPath());
    File page = new File(root, "news/p.mpf");
    page.getParentFile().mkdirs();
    page.createNewFile();

    Site site = factory.getSite(new Page(page.toURI().toURL()));

    assertFalse(site instanceof RoomSite);
    assertEquals("news", site.getName());
    assertEquals(Arrays.asList(page.toURI().toURL().toString()), site.getAllPages());
  }

  @Test
  public void dataUrlsThatNameNoRoomAreRejected() throws Exception {
    try {
      // A layout URL passed as a site rather than as a Page gives IllegalArgumentException.
      factory.getSite(url(BeanClassEnum.LAYOUT, "x"));
      fail("a layout URL is no room URL");
    } catch (IllegalArgumentException expected) {
    }
    try {
      // A layout stored with no room fails with a message containing "doesn't belong".
      factory.getSite(new Page(url(BeanClassEnum.LAYOUT, SitesFixture.layout(null, "roomless"))));
      fail("a layout without room has no site");
    } catch (RuntimeException expected) {
      assertTrue(expected.getMessage().contains("doesn't belong"));
    }
    try {
      // A layout that was never stored fails with an IllegalStateException wrapping an
      // IOException.
      factory.getSite(new Page(url(BeanClassEnum.LAYOUT, "missing-" + System.nanoTime())));
      fail("a missing layout has no site");
    } catch (IllegalStateException expected) {
      assertTrue(expected.getCause() instanceof java.io.IOException);
    }
  }
}
