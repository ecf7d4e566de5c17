/*
 * Keeps the mapping rules in a map keyed by MIB object name, where adding a rule with a name
 * already present replaces the earlier rule.
 */
package com.briberia.adapters.agent.snmp.parsers;

import java.util.HashMap;
import java.util.Map;

/**
 * The mapping rules, by MIB object name.
 */
public class Rules {

    private final Map<String, Rule> rules = new HashMap<String, Rule>();

    public void addRule(Rule rule) {
        rules.put(rule.getMibAttr(), rule);
    }

    public Rule getRuleByMibAttr(String mibAttr) {
        return rules.get(mibAttr);
    }
}
