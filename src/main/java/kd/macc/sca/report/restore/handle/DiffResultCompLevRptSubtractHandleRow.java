/*
 * Keeps the 'Z' total rows and adds the 'X' subtotal rows after
 * DiffResultCompLevRptXJNegaNumFunction has mapped them. When the next-level difference is
 * displayed, it also adds a second copy of the subtotal rows mapped by
 * DiffResultCompLevRptXJSumFunction. It then drops datatype, sums every shown quantity column
 * grouped by the shown key columns, and maps the result through
 * DiffResultCompLevRptActAmtFunction. Rows of any other datatype are left out by the two filters.
 */
package kd.macc.sca.report.restore.handle;

import java.util.Arrays;
import java.util.List;

import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.sca.report.restore.function.DiffResultCompLevRptActAmtFunction;
import kd.macc.sca.report.restore.function.DiffResultCompLevRptXJNegaNumFunction;
import kd.macc.sca.report.restore.function.DiffResultCompLevRptXJSumFunction;
import kd.macc.sca.report.restore.model.DiffResultCompParam;

/**
 * 差异二级结果表-行处理
 * 合计行与处理后的小计行合并，按显示列汇总
 */
public class DiffResultCompLevRptSubtractHandleRow implements IDataXTransform {

    private ReportDataCtx ctx;
    private DiffResultCompParam reportParam;

    public DiffResultCompLevRptSubtractHandleRow(DiffResultCompParam reportParam, ReportDataCtx ctx) {
        this.reportParam = reportParam;
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Field names are taken from the source schema while datatype is still present and are
        // handed to all three functions.
        List<String> rowMetaFields = Arrays.asList(srcData.getRowMeta().getFieldNames());
        DataSetX zhDataSetX = srcData.filter("datatype='Z'");
        DataSetX xjDataSetX = srcData.filter("datatype='X'");
        DataSetX dealNegaNumXjDataSetX = xjDataSetX.map(new DiffResultCompLevRptXJNegaNumFunction(rowMetaFields));

        DataSetX resultDataSetx = zhDataSetX.union(dealNegaNumXjDataSetX);
        if(reportParam.isDisplayNextLevelDiff()){
            DataSetX sumXjDataSetX = xjDataSetX.map(new DiffResultCompLevRptXJSumFunction(rowMetaFields));
            resultDataSetx = resultDataSetx.union(sumXjDataSetX);
        }
        resultDataSetx = resultDataSetx.removeFields(new String[]{"datatype"});
        // This changes the shared key set in ctx, so later steps using the same context also no
        // longer see datatype; grouping must not name the removed field.
        ctx.getShowKeyCols().remove("datatype");

		DataSetX dataSetX = null;
		Grouper grouper = resultDataSetx.groupBy(ctx.getShowKeyCols().toArray(new String[0]));
		// The first sum comes from the grouper and each later one is chained onto the result, e.g.
		// two columns give grouper.sum(a).sum(b).
		for(String qtyCol : ctx.getShowQtyCols()){
			if (dataSetX == null){
				dataSetX = grouper.sum(qtyCol);
			}else{
				dataSetX = dataSetX.sum(qtyCol);
			}
		}
		// With no quantity columns the union comes back ungrouped, and the actual-amount function
		// is not applied.
		if(dataSetX == null){
			return resultDataSetx;
		}

		dataSetX = dataSetX.map(new DiffResultCompLevRptActAmtFunction(rowMetaFields));

        return dataSetX;
    }
}
