package com.briberia.adapters.sites;

import com.briberia.adapter.vroom.data.LayoutNode;

/**
 * A LayoutNode filter.
 */
public interface NodeFilter {

    //==========================================================================
    // PUBLIC METHODS
    /**
     * Tests if a specified LayoutNode should be included in the result.
     *
     * @param node the LayoutNode to filter.
     *
     * @return <code>true</code> if and only if <code>node</code> should be included in the result.
     */
    boolean acceptNode(LayoutNode node);
}
