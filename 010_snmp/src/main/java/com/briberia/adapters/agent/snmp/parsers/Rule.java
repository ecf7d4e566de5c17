package com.briberia.adapters.agent.snmp.parsers;

/**
 * How a MIB object is mapped: its handler, the handler's argument and the fragment added to its URI.
 */
public class Rule {

    private String mibAttr;
    private String handler;
    private String arg1;
    private String uriFragment = "";

    public String getMibAttr() {
        return mibAttr;
    }

    public void setMibAttr(String mibAttr) {
        this.mibAttr = mibAttr;
    }

    public String getHandler() {
        return handler;
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }

    public String getArg1() {
        return arg1;
    }

    public void setArg1(String arg1) {
        this.arg1 = arg1;
    }

    public String getUriFragment() {
        return uriFragment;
    }

    public void setUriFragment(String uriFragment) {
        this.uriFragment = uriFragment;
    }
}
