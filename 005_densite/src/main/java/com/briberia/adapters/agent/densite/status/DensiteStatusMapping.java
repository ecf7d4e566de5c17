package com.briberia.adapters.agent.densite.status;

/**
 * How one status is reported to the controller: its severity, whether it raises the GPI report
 * line and whether it is enabled at all.
 */
public class DensiteStatusMapping {

    private DensiteSeverityLevel severityLevel;
    private boolean report;
    private boolean enable;
    private final DensiteStatusID densiteStatusID;

    public DensiteStatusMapping(DensiteSeverityLevel severityLevel, boolean report, boolean enable,
            DensiteStatusID densiteStatusID) {
        this.severityLevel = severityLevel;
        this.report = report;
        this.enable = enable;
        this.densiteStatusID = densiteStatusID;
    }

    public DensiteSeverityLevel getSeverityLevel() {
        return severityLevel;
    }

    public void setSeverityLevel(DensiteSeverityLevel severityLevel) {
        this.severityLevel = severityLevel;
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

    /**
     * @return true when the status is watched: it is enabled
     */
    public boolean isActive() {
        return enable;
    }

    public DensiteStatusID getDensiteStatusID() {
        return densiteStatusID;
    }

    @Override
    public String toString() {
        return densiteStatusID + " " + severityLevel + (enable ? " enabled" : "") + (report ? " reported" : "");
    }
}
