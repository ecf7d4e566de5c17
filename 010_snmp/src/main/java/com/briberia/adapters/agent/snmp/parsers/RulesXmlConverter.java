package com.briberia.adapters.agent.snmp.parsers;

/**
 * Reads the rules file: {@code <rules><rule mibAttr="" handler="" arg1="" uriFragment=""/>...</rules>}.
 */
public class RulesXmlConverter extends AbstractParser {

    public RulesXmlConverter() {
        parser.setValidating(false);
        parser.addObjectCreate("rules", Rules.class);
        parser.addObjectCreate("rules/rule", Rule.class);
        parser.addSetProperties("rules/rule");
        parser.addSetNext("rules/rule", "addRule", Rule.class.getName());
    }
}
