package com.briberia.adapters.agent.calibration.queue;

import com.briberia.monako.command.PCode;

import java.util.Comparator;

/**
 * This comparator is used to compare raw sinkItems.
 */
public class PCodeComparator implements Comparator
{
    /**
     * Compares its two arguments for order based on PCode keys.
     *
     * @param o1 first pcode (or a PCodeSinkItem)
     * @param o2 second pcode (or a PCodeSinkItem)
     */
	public int compare(Object o1, Object o2)
	{
        // Each side may be a raw PCode or a PCodeSinkItem, so mixed lists compare by the wrapped
        // pcode. Anything else throws ClassCastException.
        PCode pcode1, pcode2;

        if (o1 instanceof PCodeSinkItem)
            pcode1 = ((PCodeSinkItem) o1).pcode;
        else
            pcode1 = (PCode) o1;

        if (o2 instanceof PCodeSinkItem)
            pcode2 = ((PCodeSinkItem) o2).pcode;
        else
            pcode2 = (PCode) o2;

        return pcode1.getKey().compareTo(pcode2.getKey());
    }
}
