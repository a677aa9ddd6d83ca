/*
 * Wires the unabsorbed cost report into the report engine. setupCtx reads the stored
 * UnabSorbCalcParam, hides block entities and merges the parameter's filters into the fixed
 * filters. beforeGroupData turns engine grouping off. The two transform hooks append
 * UnabSorbCalcHandleDataRow after grouping and DataSetDealRow on the result, and both share the
 * same parameter. setupCtx must run first, since the later hooks use the field it sets.
 */
package kd.macc.sca.report.clac;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.sca.common.rpt.UnabSorbCalcParam;

/**
 * 未吸收成本计算表 数据处理
 */
public class UnabSorbCalcRptSourceCf implements IReportDataHandle {

    private UnabSorbCalcParam unabSorbCalcParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        IReportDataHandle.super.setupCtx(ctx);
        // Relies on the form plug-in having stored the parameter under this class name.
        unabSorbCalcParam = ctx.getParam(UnabSorbCalcParam.class.getName());
        ctx.setShowBlockEntity(false);
        // The parameter's common filters become the fixed filters; DataSetDealRow reads the same
        // list later, so the context gets a copy.
        List<QFilter> fixedFs = ctx.getFixedFs();
        if (fixedFs == null) {
            ctx.setFixedFs(new ArrayList<>(unabSorbCalcParam.getCommonFilters()));
        } else {
            // Appending to the existing list keeps the engine's own fixed filters as well.
            fixedFs.addAll(unabSorbCalcParam.getCommonFilters());
        }
    }

    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        IReportDataHandle.super.beforeGroupData(ctx);
        // Grouping happens only in UnabSorbCalcHandleDataRow, which needs the rows as queried.
        ctx.setGroupPlans(null);
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        IReportDataHandle.super.transFormAfterGroup(transCollector, ctx);
        transCollector.add(new UnabSorbCalcHandleDataRow(unabSorbCalcParam, ctx));
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        IReportDataHandle.super.transformResult(transCollector, ctx);
        transCollector.add(new DataSetDealRow(unabSorbCalcParam));
    }
}
