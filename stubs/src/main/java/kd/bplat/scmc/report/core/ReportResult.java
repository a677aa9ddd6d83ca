package kd.bplat.scmc.report.core;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;

/** Stand-in (stub-internal): what one report query gives the form host, the rows and the columns to show. */
public class ReportResult {
    private final DataSet data;
    private final List<AbstractReportColumn> columns;

    public ReportResult(DataSet data, List<AbstractReportColumn> columns) {
        this.data = data;
        this.columns = columns;
    }

    public DataSet getData() {
        return data;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }
}
