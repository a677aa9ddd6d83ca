package kd.bos.form;

import kd.bos.report.plugin.AbstractReportFormPlugin;

/** Stand-in for the platform's CloseCallBack: which plug-in hears that a child form closed, under which action id. */
public class CloseCallBack {
    private final AbstractReportFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(AbstractReportFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public AbstractReportFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
