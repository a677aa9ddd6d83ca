package kd.bplat.scmc.report.conf;

import java.util.List;

/** Stand-in for the report engine's report configuration: the "report" part of forms/<formId>.json. */
public class ReportConf {
    private final String handle;
    private final List<BigTableColConf> bigTableColConf;
    private final List<SrcBlockConf> blocks;
    private final List<String> subtotalBy;
    private final boolean total;

    public ReportConf(String handle, List<BigTableColConf> bigTableColConf, List<SrcBlockConf> blocks,
            List<String> subtotalBy, boolean total) {
        this.handle = handle;
        this.bigTableColConf = bigTableColConf;
        this.blocks = blocks;
        this.subtotalBy = subtotalBy;
        this.total = total;
    }

    /** Class name of the IReportDataHandle, null for a report made from the configuration alone. */
    public String getHandle() {
        return handle;
    }

    /** The configured columns, in configured order. */
    public List<BigTableColConf> getBigTableColConf() {
        return bigTableColConf;
    }

    public List<SrcBlockConf> getBlocks() {
        return blocks;
    }

    /** Columns whose values each get a subtotal row ('X'); empty for no subtotals. */
    public List<String> getSubtotalBy() {
        return subtotalBy;
    }

    /** Whether a total row ('Z') is added. */
    public boolean isTotal() {
        return total;
    }
}
