/*
 * Turns raw difference rows into report rows in a fixed sequence. Rows are first summed by the
 * shown keys plus period and cost object. Without a material key, quantities are then replaced
 * with each cost object's completion quantities. Period and cost object are cleared and the rows
 * re-summed when they are not shown, and last come the difference totals and prices. The order
 * matters because the cost-object join needs period and cost object still on each row, and prices,
 * which cannot be added, must come after the last sum.
 */
package kd.macc.sca.report.restore.handle;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.sca.report.restore.function.DiffResultCompRptCalcUnitFunction;
import kd.macc.sca.report.restore.function.DiffRptCommonCalcDiffSumFunction;
import kd.macc.sca.report.restore.model.DiffResultCompParam;

/**
 * 差异结果对比表-分组行处理
 * a)仅为取数增加的维度不再显示，按显示维度汇总
 * b)未按物料汇总时，数量取成本对象的完工数量（按期间、成本对象）
 * c)未显示的期间、成本对象清空后重新汇总
 * d)计算差异合计及单价
 */
public class DiffResultCompRptHandleGroupRow implements IDataXTransform {

    /**
     * Period heading prefixes; PRO_QTY_FIELDS lines up with them by position, so the i-th pro
     * quantity fills the i-th prefix's qty column.
     */
    private static final String[] PRES = {"start", "curr", "comp", "end", "total"};
    private static final String[] PRO_QTY_FIELDS = {"prostartqty", "procurrqty", "procompqty", "proendqty", "prototalqty"};

    private DiffResultCompParam reportParam;
    private ReportDataCtx ctx;
    /** period, costobject, material, unit and the pro* quantities of the cost objects. */
    private DataSet costobjectCompDs;

    public DiffResultCompRptHandleGroupRow(DiffResultCompParam reportParam, ReportDataCtx ctx, DataSet costobjectCompDs) {
        this.reportParam = reportParam;
        this.ctx = ctx;
        this.costobjectCompDs = costobjectCompDs;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        String[] qtyCols = ctx.getShowQtyCols().toArray(new String[0]);
        // With nothing to sum the data is returned as it came; this also guarantees groupSum gets
        // at least one column.
        if (qtyCols.length == 0) {
            return srcData;
        }
        // 辅助维度不再显示，按显示维度汇总
        Set<String> keyCols = ctx.getShowKeyCols();
        // Fields listed as needing clearing drop out of the keys, so the sums below merge rows
        // that differ only in them.
        keyCols.removeAll(reportParam.getNeedClearFields());
        // Rows stay apart by period and cost object until they carry their cost object's
        // quantities, once per shown key.
        Set<String> groupCols = new LinkedHashSet<>(keyCols);
        groupCols.add("period");
        groupCols.add("costobject");
        DataSetX dataSetX = groupSum(srcData, groupCols.toArray(new String[0]), qtyCols);
        // Material quantities add up only per material; without a chosen material the quantities
        // are those of the cost object's product.
        if (!keyCols.contains("material")) {
            dataSetX = setCostObjectQty(dataSetX);
        }
        // A period or cost object not shown is cleared and the rows are summed again.
        Set<String> clearCols = new LinkedHashSet<>(groupCols);
        // clearCols ends up holding period and/or cost object, whichever is not a shown key; with
        // keys {material} both are cleared, with {material, period} only the cost object.
        clearCols.removeAll(keyCols);
        if (!clearCols.isEmpty()) {
            dataSetX = dataSetX.map(new MapFunction() {

                private static final long serialVersionUID = 1L;

                @Override
                public RowMeta getResultRowMeta() {
                    return sourceRowMeta;
                }

                @Override
                public RowX map(RowX row) {
                    for (String field : clearCols) {
                        // Nulling makes all rows that differ only in these columns share one group
                        // key in the sum that follows.
                        row.set(getSourceRowMeta().getFieldIndex(field), null);
                    }
                    return row;
                }
            });
            dataSetX = groupSum(dataSetX, groupCols.toArray(new String[0]), qtyCols);
        }
        // Difference totals are computed only when all five headings have amount, actual-cost and
        // diff-sum columns.
        if (hasPeriodCols(dataSetX.getRowMeta(), "amt", "actcostupamt", "diffsum")) {
            dataSetX = dataSetX.map(new DiffRptCommonCalcDiffSumFunction());
        }
        //单价计算：金额比数量
        return dataSetX.map(new DiffResultCompRptCalcUnitFunction(reportParam.getPricePrecision()));
    }

    /**
     * The quantity columns take the completion data of the row's cost object in the row's period
     * (0 prices when it has none).
     */
    private DataSetX setCostObjectQty(DataSetX dataSetX) {
        // Summing by period and cost object first leaves one row per pair, so the left join below
        // cannot multiply report rows.
        DataSetX compDsX = ctx.getCurrentJob().fromInput(new DataSetInput(costobjectCompDs))
                .groupBy(new String[]{"period", "costobject"})
                .sum("prostartqty").sum("procurrqty").sum("procompqty").sum("proendqty").sum("prototalqty");
        // The left join keeps rows without completion data; their pro columns stay empty, and the
        // prices computed later for them are zero.
        dataSetX = dataSetX.leftJoin(compDsX)
                .on("period", "period")
                .on("costobject", "costobject")
                .select(dataSetX.getRowMeta().getFieldNames(), PRO_QTY_FIELDS);
        dataSetX = dataSetX.map(new MapFunction() {

            private static final long serialVersionUID = 1L;

            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }

            @Override
            public RowX map(RowX row) {
                for (int i = 0; i < PRES.length; i++) {
                    int qtyIndex = getSourceRowMeta().getFieldIndex(PRES[i] + "qty", false);
                    if (qtyIndex >= 0) {
                        // Copies the cost object's quantity of the same heading, e.g. procompqty
                        // into compqty.
                        row.set(qtyIndex, row.get(getSourceRowMeta().getFieldIndex(PRO_QTY_FIELDS[i])));
                    }
                }
                return row;
            }
        });
        // Dropping the helper columns restores the field layout the rows had before the join.
        return dataSetX.removeFields(PRO_QTY_FIELDS);
    }

    private static DataSetX groupSum(DataSetX srcData, String[] groupCols, String[] sumCols) {
        // Groups by the given columns and adds one sum per column; the first entry of sumCols
        // starts the chain, so it must not be empty.
        DataSetX dataSetX = srcData.groupBy(groupCols).sum(sumCols[0]);
        for (int i = 1; i < sumCols.length; i++) {
            dataSetX = dataSetX.sum(sumCols[i]);
        }
        return dataSetX;
    }

    private static boolean hasPeriodCols(RowMeta rowMeta, String... fields) {
        for (String pre : PRES) {
            for (String field : fields) {
                // One missing column under any heading makes the answer false; with five headings
                // and three fields, all fifteen must exist.
                if (rowMeta.getFieldIndex(pre + field, false) < 0) {
                    return false;
                }
            }
        }
        return true;
    }
}
