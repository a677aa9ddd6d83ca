package kd.macc.sca.report.restore.query;

import java.util.List;

import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.sca.report.restore.handle.DiffResultCompLevRptSubtractHandleRow;
import kd.macc.sca.report.restore.model.DiffResultCompParam;

/**
 * Report data handle for the difference result comparison by level: the comparison report's
 * handle, with the total and subtotal rows turned into the level rows before the comparison
 * handle's sum-row step computes their unit prices.
 */
public class DiffResultCompLevRptSourceCf extends DiffResultCompRptSourceCf {

    @Override
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new DiffResultCompLevRptSubtractHandleRow(ctx.getParam(DiffResultCompParam.class.getName()), ctx));
        super.transFormAfterAddSumRow(transCollector, ctx);
    }
}
