package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform's ReportColumnGroup: a caption over a mutable list of child columns. */
public class ReportColumnGroup extends AbstractReportColumn {
    private final List<AbstractReportColumn> children = new ArrayList<>();

    public List<AbstractReportColumn> getChildren() {
        return children;
    }
}
