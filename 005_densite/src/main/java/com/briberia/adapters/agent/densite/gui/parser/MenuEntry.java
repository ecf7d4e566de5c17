/*
 * Represents one node of a menu tree that is read from XML through Javolution. XML_FORMAT.read
 * copies each attribute into the entry, defaulting missing text to "" and numbers to -1 or 0. It
 * registers entries that carry a virtual attribute with MenuManager, then reads nested entry
 * elements recursively. A child is kept only if its supported frames are empty or name this frame
 * model, and each kept child is linked to its parent and appended in document order. write emits
 * the attributes again. selectedIndex and parent are runtime navigation state that never go to
 * XML.
 */
package com.briberia.adapters.agent.densite.gui.parser;

import com.briberia.adapters.agent.densite.gui.MenuManager;
import com.briberia.commons.lang.NativeInfo;

import java.util.ArrayList;
import java.util.List;

import javolution.xml.XMLFormat;
import javolution.xml.XMLSerializable;
import javolution.xml.stream.XMLStreamException;

import org.apache.commons.lang.StringUtils;

public class MenuEntry 
extends 
AbstractEntry
implements 
XMLSerializable
{
    public static final String XML_TAG = "entry";
    public static final String XML_TAG2 = "lcd-menu";
    
    /**
     * Read once when the class loads; every supported-frames check in read compares against this
     * one value.
     */
    private static final String frameID = NativeInfo.getFrameModelId();
    
    /**
     * Current selection within this menu, starting at 0; it is neither read from nor written to
     * XML.
     */
    protected int selectedIndex = 0;
    
    private MenuEntry parent;
    
    /**
     * Created in the constructor so addMapping never sees null; read appends children in the order
     * they appear in the document.
     */
    private List<MenuEntry> entries;
    
    protected static final XMLFormat<MenuEntry> XML_FORMAT = new XMLFormat<MenuEntry>(
            MenuEntry.class)
    {
        public void read(javolution.xml.XMLFormat.InputElement xml,
                MenuEntry menuEntry) throws XMLStreamException
        {
            menuEntry.setUri(xml.getAttribute("uri", ""));
            menuEntry.setLabel(xml.getAttribute("label", ""));
            menuEntry.setSelectLabel(xml.getAttribute("selectLabel", ""));
            // A missing signalNumber becomes -1, while a missing backtrackCount or
            // defaultChoiceIndex becomes 0.
            menuEntry.setSignalNumber(xml.getAttribute("signalNumber", -1));
            menuEntry.setBacktrackCount(xml.getAttribute("backtrackCount", 0));
            menuEntry.setArg1(xml.getAttribute("arg1", ""));
            // The handler object is built at this point, before tag, action, default choice,
            // virtual and supported frames are set, and a missing handler attribute is passed as
            // "".
            menuEntry.setHandler(xml.getAttribute("handler", ""));
            menuEntry.setTag(xml.getAttribute("tag", ""));
            menuEntry.setAction(xml.getAttribute("action", ""));
            menuEntry.setSelectLabel(xml.getAttribute("selectLabel", ""));
            menuEntry.setDefaultChoiceIndex(xml.getAttribute(
                    "defaultChoiceIndex", 0));
            menuEntry.setVirtual(xml.getAttribute("virtual", ""));
			menuEntry.setSupportedFrames(xml.getAttribute("supportedFrames", ""));
            
			// Registration happens before any child is read, so MenuManager receives the entry
			// while its entries list is still empty.
			if (StringUtils.isNotEmpty(menuEntry.getVirtual()))
			    MenuManager.addVirtualEntries(menuEntry);

            // xml.get returns null when the next element is not named entry, and that ends the
            // loop as well as running out of elements.
            while (xml.hasNext())
            {
                MenuEntry m = xml.get(
                        XML_TAG, MenuEntry.class);
                
                if(m == null)
                    break;
                
                /***
                 * Only menu items whose supported frames match this frame
                 * model (or that name no frames) are added.
                 * 
                 * This allows us to reuse menu.xml files on multiple frame models
                 */
				String supportedFrames = m.getSupportedFrames();
				// The frame id is matched as a whole word, e.g. with frame id FX the value "FX FY"
				// matches but "FXZ" does not, because no word boundary lies between X and Z. A
				// child that fails is never linked and is dropped.
				if (StringUtils.isEmpty(supportedFrames)
					|| supportedFrames.matches(".*\\b+" + frameID +"\\b+.*"))
				{
	                m.setParent(menuEntry);
	                menuEntry.addMapping(m);
				}
            }
        }

        // Only this entry's own attributes are written; the child entries list is not emitted by
        // this method.
        public void write(MenuEntry menuEntry,
                javolution.xml.XMLFormat.OutputElement xml)
                throws XMLStreamException
        {
            /**
             * Empty values are written as null so the attribute is left out
             */
            xml.setAttribute("uri", nullifyEmptyString(menuEntry.getUri()));
            xml.setAttribute("label", nullifyEmptyString(menuEntry.getLabel()));
            xml.setAttribute("selectLabel", nullifyEmptyString(menuEntry
                    .getSelectLabel()));
            // Numeric attributes are written even at their defaults, so a missing signalNumber
            // read back as -1 is written out as -1.
            xml.setAttribute("signalNumber", menuEntry.getSignalNumber());
            xml.setAttribute("backtrackCount", menuEntry.getBacktrackCount());
            xml.setAttribute("arg1", nullifyEmptyString(menuEntry.getArg1()));
            xml.setAttribute("handler", nullifyEmptyString(menuEntry
                    .getHandler()));
            xml.setAttribute("tag", nullifyEmptyString(menuEntry.getTag()));
            xml.setAttribute("action", nullifyEmptyString(menuEntry
                    .getAction()));
            xml.setAttribute("defaultChoiceIndex", menuEntry
                    .getDefaultChoiceIndex());

            xml.setAttribute("virtual", nullifyEmptyString(menuEntry
                    .getVirtual()));
			xml.setAttribute("supportedFrames", nullifyEmptyString(menuEntry.getSupportedFrames()));
        }
    };

	/***
     * Adds a child item to the entries of this menu.
     * 
     * @param mapping
     */
    public void addMapping(MenuEntry mapping)
    {
        // Appends without a duplicate check and does not set the child's parent; read calls
        // setParent itself before this.
        this.entries.add(mapping);
    }
    
    public void removeMapping(MenuEntry entry)
    {
        // Neither class overrides equals, so this removes the first element that is the very same
        // object, and the removed entry keeps its parent link.
        this.entries.remove(entry);
    }
    
    public List<MenuEntry> getEntries()
    {
        // Returns the live list, so changes made by callers alter this menu directly.
        return entries;
    }
    
    public MenuEntry()
    {
        this.entries = new ArrayList<MenuEntry>();
    }

    @Override
    public String toString()
    {
        // Returns the label, which is "" after read when the attribute was missing and null if it
        // was never set.
        return getLabel();
    }
    
    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex)
    {
        this.selectedIndex = selectedIndex;
    }

    public MenuEntry getParent()
    {
        return parent;
    }

    public void setParent(MenuEntry parent)
    {
        this.parent = parent;
    }
}
