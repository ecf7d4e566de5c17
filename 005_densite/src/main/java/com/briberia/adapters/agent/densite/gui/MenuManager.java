/*
 * Drives the Densite menu as a singleton. It parses the menu XML into an entry tree, expands
 * virtual entries into one entry per signal, and selects on the first level. Navigation events
 * move a selected index within the active level, descend on select and pop a stack of parent
 * levels on escape, switching which entry's handler is active. processEvent opens the menu for the
 * Densite asking for attention and closes it on close, card select or timeout. While a menu is
 * open, a timer runs so tick can close it after 30 seconds without events.
 */
package com.briberia.adapters.agent.densite.gui;

import com.briberia.adapters.agent.densite.DensiteAddress;
import com.briberia.adapters.agent.densite.config.ConfigFactory;
import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.gui.handler.AbstractHandler;
import com.briberia.adapters.agent.densite.gui.handler.DefaultMenuHandler;
import com.briberia.adapters.agent.densite.gui.handler.MenuHandler;
import com.briberia.adapters.agent.densite.gui.parser.AbstractEntry;
import com.briberia.adapters.agent.densite.gui.parser.MenuEntriesFastConverter;
import com.briberia.adapters.agent.densite.gui.parser.MenuEntry;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.adapters.agent.densite.service.MainDensiteThread;
import com.briberia.adapters.agent.densite.status.DensiteAlarmAndReportManager;
import com.briberia.adapters.vroom.config.ConfigurationFacade;
import com.briberia.commons.process.ProcessUtil;
import com.briberia.monako.map.bundle.UriBundleUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.Timer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The MenuManager class.java - Menu manager.
 */
public class MenuManager implements Focus {
    private static final Log log = LogFactory.getLog(MenuManager.class);
    public static final String MENU_RESOURCE_NAME_PROPERTY = "com.briberia.adapters.agent.densite.gui.MenuResourceName";
    public static final String DEFAULT_MENU_RESOURCE_NAME = "/menu.xml";

    /**
     * Root of @link{MenuEntry}s.
     */
    private MenuEntry rootMenu;
    /**
     * activeLevel is the entry whose children are being browsed; activeMenu is its selected child,
     * whose handler is the active one.
     */
    private MenuEntry activeLevel;
    private MenuEntry activeMenu;

    private MenuHandler defaultHandler;
    /**
     * Holds the levels above activeLevel; its top is where escape returns to.
     */
    private Stack<MenuEntry> stack;
    private final Map<String, MenuHandler> handlerRegistry = new HashMap<String, MenuHandler>();

    private Focus focus;
    private boolean active;
    private Timer timer;
    private long lastEventTimeStamp;
    private ConfigurationFacade config = null;
    private boolean needReboot;

    private String cardLabel;
    /**
     * Loaded from handlers.properties on the class path and left empty if that resource is absent,
     * in which case createMenuHandler builds the default handler for every name.
     */
    private static Properties handlerClassRegistry; // handler name -> handler class name
    private static final String RESOURCE_NAME = "handlers.properties";
    private static final String HANDLERS_PACKAGE = DefaultMenuHandler.class.getPackage().getName();
    private static final int DENSITE_GUI_TIMEOUT = 30000;
    /**
     * The timer task first runs DENSITE_GUI_TIMEOUT after the timer is created and then every 2 s.
     */
    private static final long DENSITE_GUI_TIMEOUT_GRANULARITY = 2000;

    /**
     * Must be initialized before jINSTANCE, because the constructor iterates this list during
     * class initialization; a later initializer would leave it null at that point.
     */
    private static List<MenuEntry> virtualEntries = new ArrayList<MenuEntry>();

    private static final MenuManager jINSTANCE = new MenuManager();

    private static DensiteAddress activeSource = null;

    public static synchronized MenuManager getInstance() {
        return jINSTANCE;
    }

    private MenuManager() {
        focus = this;
        active = true;
        // The resource path comes from the system property, defaulting to /menu.xml, and is
        // resolved from the class path root because it starts with a slash.
        String menuFileName = System.getProperty(MENU_RESOURCE_NAME_PROPERTY, DEFAULT_MENU_RESOURCE_NAME);
        InputStream fis = MenuManager.class.getResourceAsStream(menuFileName);
        MenuEntriesFastConverter converter = new MenuEntriesFastConverter();
        try {
            fillHandlerClassRegistry();
            rootMenu = converter.parse(fis);
            activeLevel = rootMenu;
            stack = new Stack<MenuEntry>();
            fillHandlerClassRegistry();
        } catch (IOException e) {
            log.error("cannot load handlers", e);
            throw new IllegalStateException("cannot load menu " + menuFileName, e);
        }
        // Each virtual entry is a template whose arg1 names a UriBundleUtil.UriType; it is
        // replaced in its parent by one entry per signal of that type, numbered from 1, with every
        // @ in label and tag swapped for the number. Example: label "Input @" with three signals
        // yields "Input 1", "Input 2" and "Input 3", each using the template's virtual handler.
        for (MenuEntry entry : virtualEntries) {
            MenuEntry parent = entry.getParent();
            if (parent != null) {
                UriBundleUtil uriBundleUtil = UriBundleUtil.getInstance();
                UriBundleUtil.UriType uriType;
                try {
                    uriType = UriBundleUtil.UriType.valueOf(entry.getArg1());
                } catch (IllegalArgumentException e) {
                    log.error("arg1 for virtual entry in "+ menuFileName +
                            "must match a UriBundleUtil.UriType. Entry ignored");
                    // Skipping here also skips removeMapping, so a template with a bad arg1 stays
                    // in its parent unexpanded.
                    continue;
                }
                int signalCount = uriBundleUtil.getCount(uriType);
                for (int signalNumber = 1; signalNumber <= signalCount; signalNumber++) {
                    String uriS = uriBundleUtil.getUri(uriType, signalNumber);
                    MenuEntry mapping = new MenuEntry();
                    mapping.setSignalNumber(signalNumber);
                    mapping.setUri(uriS);
                    mapping.setLabel(entry.getLabel().replaceAll("@", "" + signalNumber));
                    mapping.setArg1("");
                    mapping.setHandler(entry.getVirtual());
                    mapping.setTag(entry.getTag().replaceAll("@", "" + signalNumber));
                    parent.addMapping(mapping);
                }
                entry.getParent().removeMapping(entry);
            }
        }
        // The stack is still empty, so this only activates the handler of the first level's entry
        // at that level's selected index.
        eventEsc();
    }

    public MenuHandler getHandler(String handler) {
        // Falls back to defaultHandler when the name is empty or not registered.
        MenuHandler result =
                defaultHandler;// if the handler specified in the XML is a valid one...
        if (!StringUtils.isEmpty(handler)) {
            MenuHandler m = handlerRegistry.get(handler);
            if (m != null)
                result = m;
        }
        return result;
    }

    public MenuEntry getRootMenu() {
        return rootMenu;
    }

    public MenuEntry getUpMenu() {
        MenuEntry result = null;
        try {
            // Returns null instead of throwing when no level lies above the active one.
            result = stack.peek();
        } catch (EmptyStackException e) {
        }
        return result;
    }


    /**
     * Minus moves the selection toward later entries; a step past the last entry is ignored, not
     * clamped. Example: 4 entries, index 2, inc 2 gives index 4, which is out of range, so nothing
     * changes.
     */
    public void eventMinus(int inc) {
        List<MenuEntry> ent = activeLevel.getEntries();
        int activeIndex = activeLevel.getSelectedIndex();
        if (activeIndex + inc < ent.size()) {
            MenuEntry next = ent.get(activeIndex + inc);
            activeIndex += inc;
            activeLevel.setSelectedIndex(activeIndex);
            setActiveMenu(next);
        }
    }


    public void eventPlus(int inc) {
        int activeIndex = activeLevel.getSelectedIndex();
        if (activeIndex == 0) {
            // do not scroll beyond top menu
            return;
        }
        List<MenuEntry> ent = activeLevel.getEntries();
        // handle the case where we have less entries than our increment
        if (activeIndex - inc < 0) inc = activeIndex;

        // After the clamp, index 2 with inc 5 uses inc 2 and selects the first entry.
        if (activeIndex - inc < ent.size() && ent.size() > 0) {
            MenuEntry next = ent.get(activeIndex - inc);
            activeIndex -= inc;
            activeLevel.setSelectedIndex(activeIndex);
            setActiveMenu(next);
        }
    }


    /**
     * An entry with an action commits it through ActionManager with its tag and the value of the
     * active level's handler; a positive backtrack count then leaves that many levels and ends the
     * event.
     */
    public void eventSelect() {
        String action = activeMenu.getAction();
        if (StringUtils.isNotEmpty(action)) {
            ActionManager.getInstance().commit(action, activeMenu.getTag(),
                    activeLevel.getHandlerInstance().getValue());
            int backtrackCount = activeMenu.getBacktrackCount();
            if (backtrackCount > 0) {
                eventEsc(backtrackCount);
                return;
            }
        }
        List<MenuEntry> ent = activeLevel.getEntries();
        if (ent != null && ent.size() > 0) {
            // The level is pushed first and popped again if the selected entry has no children, so
            // selecting a leaf leaves the position unchanged.
            stack.push(activeLevel);
            MenuEntry newLevel = ent.get(activeLevel.getSelectedIndex());
            ent = newLevel.getEntries();
            if (ent != null && ent.size() > 0) {
                activeLevel = newLevel;
                activeLevel.setSelectedIndex(0);
                MenuEntry next = ent.get(0);
                setActiveMenu(next);
            } else {
                stack.pop();
            }
        }
    }


    public void eventEsc() {
        eventEsc(1);
    }

    /**
     * Pops up to backtrackCount levels; when the stack runs out, the last level reached stays
     * active. Each level keeps its selected index, so going back re-selects the entry that was
     * left.
     */
    private void eventEsc(int backtrackCount) {
        try {
            while (backtrackCount-- > 0) {
                activeLevel = stack.pop();
            }
        } catch (EmptyStackException e) {
            // pass
        }
        List<MenuEntry> ent = activeLevel.getEntries();
        if (ent != null && ent.size() > 0) {
            MenuEntry next = ent.get(activeLevel.getSelectedIndex());
            setActiveMenu(next);
        }
    }

    /**
     * Initialize handlers
     *
     * @throws java.io.IOException if the resource cannot be read
     */

    private void fillHandlerClassRegistry() throws IOException {
        // Replaces any earlier registry, so a missing resource leaves it empty.
        handlerClassRegistry = new Properties();
        ClassLoader cl = MenuManager.class.getClassLoader();
        URL url = cl.getResource(RESOURCE_NAME);
        // here, we just put the defaults defined in the resource, if it exists
        if (url != null) {
            InputStream in = url.openStream();
            try {
                handlerClassRegistry.load(in);
            } finally {
                in.close();
            }
        }
    }

    public MenuEntry getActiveLevel() {
        return activeLevel;
    }

    public MenuEntry getActiveMenu() {
        return activeMenu;
    }

    /**
     * @param next menu entry to activate
     */
    private void setActiveMenu(MenuEntry next) {
        // Deactivating the previous handler before activating the next keeps only the newly
        // selected entry's handler active through this path.
        if (activeMenu != null)
            activeMenu.getHandlerInstance().setActive(false); //reset previous

        activeMenu = next;
        activeMenu.getHandlerInstance().setActive(true);
    }

    /**
     * Returns to the root level's first entry with an empty stack and this manager as focus; a
     * pending reboot request is dropped.
     */
    public void reset() {
        needReboot = false;
        setFocus(this);
        activeLevel = rootMenu;
        activeLevel.setSelectedIndex(0);
        stack.clear();
        eventEsc();
    }

    public Focus getFocus() {
        return focus;
    }

    public void setFocus(Focus focus) {
        // Only an actual change toggles active flags, the old focus being deactivated before the
        // new one is activated.
        if (this.focus != focus) {
            this.focus.setActive(false);
            this.focus = focus;
            focus.setActive(true);
        }

    }

    public void setActive(boolean active) {
        if (this.active && !active) {
        }
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Looks up the class named for handlerName and builds it through its public constructor taking
     * an AbstractEntry. A blank name, an abstract class, or any failure while loading,
     * constructing or casting to AbstractHandler yields a DefaultMenuHandler, so every call
     * returns a handler.
     */
    public static MenuHandler createMenuHandler(AbstractEntry abstractEntry, String handlerName) {
        String clazzName = handlerClassRegistry.getProperty(handlerName);
        if (StringUtils.isBlank(clazzName)) {
            return new DefaultMenuHandler(abstractEntry);
        }
        try {
            Class<?> handlerClass = Class.forName(clazzName);
            if ((handlerClass.getModifiers() & Modifier.ABSTRACT) == Modifier.ABSTRACT) {
                return new DefaultMenuHandler(abstractEntry);
            }
            Class<?>[] c = new Class[1];
            c[0] = AbstractEntry.class;
            Constructor<?> constructor = handlerClass.getConstructor(c);
            return (AbstractHandler) constructor.newInstance(abstractEntry);
        } catch (Throwable e) {
            log.warn("trying to load class: " + clazzName, e);
            return new DefaultMenuHandler(abstractEntry);
        }
    }

    public void processEvent(MenuManagerEventEnum menuManagerEvent,
                             DensiteSession session, DensiteOpcode opcode) {
        switch (menuManagerEvent) {
            // The assert is checked only when assertions are enabled; otherwise attention reopens
            // the menu for this session.
            case attentionEvent:
                // an attention event is only expected while no menu is open
                assert activeSource == null;
                attention(session, opcode);
                break;
            case closemenuEvent:
                closeMenu();
                break;
            case cardSelectEvent:
                if (activeSource == null) {
                    // no menu open yet: open it for this Densite
                    attention(session, opcode);
                    break;
                }
                // if the menu is held by the CTRL Densite, a card select closes it
                if (activeSource.equals(DensiteAddress.CTRL)) {
                    //before closing the menu, clear the display
                    try {
                        session.sendMsg(0,
                                DensiteOpcode.DISPLAY_CLR.getValue(), null);
                    } catch (IOException e) {
                        // pass
                    }
                    closeMenu();
                } else {
                    // from any other Densite but CTRL, we treat a cardSelectEvent as
                    // close menu selected Densite and then open it for the new one
                    closeMenu();
                    attention(session, opcode);
                }
                break;
            // Closes the menu and clears the display of the session passed in, which tick looks up
            // from activeSource.
            case guiTimeout:
                closeMenu();
                try {
                    session.sendMsg(0,
                            DensiteOpcode.DISPLAY_CLR.getValue(), null);
                } catch (IOException e) {
                    // pass
                }
                break;
            default:
                break;
        }
        // Every event, the timeout included, refreshes the timestamp that tick compares against.
        // The timer exists only while a menu is open: it is created once on opening and cancelled
        // and dropped once the menu is closed.
        lastEventTimeStamp = System.currentTimeMillis();
        if (isMenuOpened()) {
            if (timer == null) {
                timer = new Timer("Densite " + DENSITE_GUI_TIMEOUT / 1000
                        + " sec. Timer");
                timer.scheduleAtFixedRate(new DensiteTimerTask(), DENSITE_GUI_TIMEOUT,
                        DENSITE_GUI_TIMEOUT_GRANULARITY);
            }
        } else {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
    }

    private void attention(DensiteSession session, DensiteOpcode opcode) {
        config = ConfigFactory.getInstance();
        // Setting activeSource is what marks the menu open, and isMenuOpened and the scroller read
        // it.
        activeSource = DensiteAddress.getDensiteAddress(session.getRemote());
        reset();
        MenuEntry entry = getRootMenu();
        // The root handler runs first, then the handler of the entry that reset selected, both
        // with the same session and opcode.
        AbstractHandler handler = (AbstractHandler) entry.getHandlerInstance();
        handler.handle(session, opcode);
        // explicitly entering first submenu
        entry = getActiveMenu();
        handler = (AbstractHandler) entry.getHandlerInstance();
        handler.handle(session, opcode);
        //we set a specific color for notifying that the Densite agent is in gui mode
        DensiteAlarmAndReportManager.getInstance()
                .setOverrideColor(DensiteAlarmAndReportManager.DensiteLEDColor.yellowBlink);
    }

    private void closeMenu() {
        // Deactivates whichever focus currently receives events, which setFocus may have set to
        // something other than this manager.
        focus = getInstance().getFocus();
        focus.setActive(false);
        activeSource = null;
        DensiteAlarmAndReportManager.getInstance().setOverrideColor(null);
        try {
            // Reboots only if setNeedReboot(true) was called since the last reset.
            if (needReboot) {
                log.warn("Network settings have changed. Rebooting");
                ProcessUtil.loadProcess("/sbin/reboot -f", "/sbin/reboot -f");
            }
        } catch (Exception e) {
            log.error("could not save changes", e);
        }
    }

    public boolean isMenuOpened() {
        return activeSource != null;
    }

    /**
     * Called periodically by the timer; closes the menu after the GUI timeout.
     */
    public void tick() {
        // did 30 sec. elapsed since last event on Densite GUI?
        if (isMenuOpened()) {
            // Example: with the last event at 10,000 ms, the menu closes at the first tick after
            // 40,000 ms.
            if (System.currentTimeMillis() > lastEventTimeStamp + DENSITE_GUI_TIMEOUT) {
                // in such case, we declare a GUI timeout if one GUI is currently displayed
                try {
                    // A failure is dropped; while the menu stays open, the next tick tries again.
                    DensiteSession session = MainDensiteThread.getSession(activeSource);
                    processEvent(MenuManagerEventEnum.guiTimeout, session, null);
                } catch (Exception e) {
                }
            }
        } else {
            // Stops a timer still running while no menu is open.
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
    }

    public ConfigurationFacade getConfig() {
        return config;
    }

    public void setNeedReboot(boolean b) {
        needReboot = b;
    }

    public String getCardLabel() {
        return cardLabel;
    }

    public void setCardLabel(String cardLabel) {
        this.cardLabel = cardLabel;
    }

    /**
     * Appends to the static list that the constructor expands; entries added after the singleton
     * is built are never expanded.
     */
    public static void addVirtualEntries(MenuEntry entry) {
        virtualEntries.add(entry);
    }
}
