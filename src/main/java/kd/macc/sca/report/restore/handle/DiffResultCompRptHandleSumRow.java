/*
 * Runs the shared price function over every row after sum rows exist, so subtotal and total prices
 * come from their summed amount and quantity.
 */
package kd.macc.sca.report.restore.handle;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.sca.report.restore.function.DiffResultCompRptCalcUnitFunction;
import kd.macc.sca.report.restore.model.DiffResultCompParam;

/**
 * 差异结果对比表-汇总行处理
 * 小计、合计行的单价不能汇总，按汇总后的金额、数量重算（明细行重算结果不变）
 */
public class DiffResultCompRptHandleSumRow implements IDataXTransform {

    private DiffResultCompParam reportParam;

    public DiffResultCompRptHandleSumRow(DiffResultCompParam reportParam, ReportDataCtx ctx) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Example: a total row with amount 300 and quantity 15 gets price 20 at the param's price
        // precision.
        return srcData.map(new DiffResultCompRptCalcUnitFunction(reportParam.getPricePrecision()));
    }
}
