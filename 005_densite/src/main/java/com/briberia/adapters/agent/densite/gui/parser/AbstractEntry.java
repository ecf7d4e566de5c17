/*
 * Holds the attributes of one menu entry, such as its labels, URI, argument, tag, action,
 * backtrack count, default choice index, virtual marker and supported frames, together with the
 * handler that acts on it. setHandler keeps a handler name and a handler object built from it as a
 * pair. setHandlerInstance can later replace the object alone. nullifyEmptyString is a shared
 * helper for subclasses that turns empty text into null.
 */
package com.briberia.adapters.agent.densite.gui.parser;

import com.briberia.adapters.agent.densite.gui.MenuManager;
import com.briberia.adapters.agent.densite.gui.handler.MenuHandler;

public abstract class AbstractEntry
{
    private String label;
    private String selectLabel;
    private int signalNumber;

    private String handlerName;
    
    // The # of levels to traverse up. This is typically needed if we
    // jump to disparate nodes in the hierarchy
    private int backtrackCount;
    private String uri;
    private String arg1;
    private String tag;
    private String action;
    private String virtual;
    
    /**
     * In a menu list, the index of the default choice
     */
    private int defaultChoiceIndex;

    /**
     * Built by setHandler from this entry and the handler name; getHandler still returns that name
     * even after setHandlerInstance swaps this object.
     */
    private MenuHandler handlerInstance;
    
	/**
	 * Free text naming the frame models this entry applies to; MenuEntry keeps a child only when
	 * this is empty or contains the current frame id as a whole word.
	 */
	private String supportedFrames;

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getHandler()
    {
        return this.handlerName;
    }

    public void setHandler(String handler)
    {
        // Each call builds a new handler object from this entry and the given name, replacing any
        // earlier one, so the instance reflects whatever fields were already set on the entry at
        // this moment.
        this.handlerInstance = MenuManager.createMenuHandler(this, handler);
        this.handlerName = handler;
    }

    public String getUri()
    {
        return uri;
    }

    public void setUri(String uri)
    {
        this.uri = uri;
    }

    /**
     * Maps both null and "" to null and returns any other string unchanged, e.g. "" gives null and
     * "Main" gives "Main"; writers use it so empty attributes are left out of the output.
     */
    protected static String nullifyEmptyString(String src)
    {
        return src == null ? null : (src.equals("") ? null : src);
        
    }
    public String getArg1()
    {
        return arg1;
    }

    public void setArg1(String arg1)
    {
        this.arg1 = arg1;
    }

    public String getTag()
    {
        return tag;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }

    public MenuHandler getHandlerInstance()
    {
        return this.handlerInstance;
    }

    /**
     * Replaces only the handler object; the name stored by setHandler, and returned by getHandler,
     * stays as it was.
     */
    public void setHandlerInstance(MenuHandler handlerInstance)
    {
        this.handlerInstance = handlerInstance;
    }

    public String getAction()
    {
        return action;
    }

    public void setAction(String action)
    {
        this.action = action;
    }

    /**
     * In a menu list, the index of the default choice
     */
    public int getDefaultChoiceIndex()
    {
        return defaultChoiceIndex;
    }

    /**
     * In a menu list, the index of the default choice
     */
    public void setDefaultChoiceIndex(int defaultChoiceSelector)
    {
        this.defaultChoiceIndex = defaultChoiceSelector;
    }

    public String getSelectLabel()
    {
        return selectLabel;
    }

    public void setSelectLabel(String selectLabel)
    {
        this.selectLabel = selectLabel;
    }

    public int getBacktrackCount()
    {
        return backtrackCount;
    }

    public void setBacktrackCount(int backtrackCount)
    {
        this.backtrackCount = backtrackCount;
    }

    public int getSignalNumber()
    {
        return signalNumber;
    }

    public void setSignalNumber(int signalNumber)
    {
        this.signalNumber = signalNumber;
    }

    public String getVirtual()
    {
        return virtual;
    }
    
    public void setVirtual(String virtual)
    {
        this.virtual = virtual;
    }

	public String getSupportedFrames() 
	{
		return supportedFrames;
	}

	public void setSupportedFrames(String supportedFrames) 
	{
		this.supportedFrames = supportedFrames;
	}
}
