package kd.macc.sca.report.restore.query;

import java.util.List;

import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.sca.report.restore.handle.DiffResultCompLevRptSubtractHandleRow;
import kd.macc.sca.report.restore.model.DiffResultCompParam;

/**
 * Report data handle for the difference result comparison by level: the comparison report's
 * handle, and after its sum-row handling the total and subtotal rows are turned into the level
 * rows.
 */
public class DiffResultCompLevRptSourceCf extends DiffResultCompRptSourceCf {

    @Override
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        super.transFormAfterAddSumRow(transCollector, ctx);
        transCollector.add(new DiffResultCompLevRptSubtractHandleRow(ctx.getParam(DiffResultCompParam.class.getName()), ctx));
    }
}
