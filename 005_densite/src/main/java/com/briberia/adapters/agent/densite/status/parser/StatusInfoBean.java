/*
 * Holds one parsed status-mapping entry. The XML converter fills it through the setters, and
 * StatusConfigBean finds an entry by the property range that its id and count span.
 */
package com.briberia.adapters.agent.densite.status.parser;

/**
 * One entry of the status mapping: count properties from id, their type and severity, the card
 * and the URI fragments of their data.
 */
public class StatusInfoBean {
    /**
     * This is the first property id; the entry covers id to id + count - 1.
     */
    private int id;
    /**
     * Defaults to 1, so an entry without a count covers only its own id.
     */
    private int count = 1;
    private String type;
    private String severity;
    private String cardId;
    /**
     * Starts empty, and the setter turns null into empty, so getFragment never returns null.
     * fragment2 has no such default.
     */
    private String fragment = "";
    private String fragment2;
    private boolean report;
    private boolean enable;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getFragment() {
        return fragment;
    }

    public void setFragment(String fragment) {
        this.fragment = fragment == null ? "" : fragment;
    }

    public String getFragment2() {
        return fragment2;
    }

    public void setFragment2(String fragment2) {
        this.fragment2 = fragment2;
    }

    public boolean isReport() {
        return report;
    }

    public void setReport(boolean report) {
        this.report = report;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
