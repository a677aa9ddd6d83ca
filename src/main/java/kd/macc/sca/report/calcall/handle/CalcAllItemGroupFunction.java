/*
 * Builds a subtotal row from the rows handed to reduce by summing all seven quantity columns and
 * nine amount columns. The first row is reused to carry the sums. Unlike the total and cost-center
 * functions, quantities are kept as sums here. Only material, matversion, auxpty and resource are
 * reset to 0, so the other grouping fields of the first row, such as cost center or cost object,
 * still identify the subtotal. An empty input emits nothing.
 */
package kd.macc.sca.report.calcall.handle;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 处理 小计 ：总表去除物料、辅助属性、资源类型 后，汇总合计
 */
public class CalcAllItemGroupFunction extends GroupReduceFunction {

    /**
     * Accumulates all sixteen numeric columns in one pass, then writes the sums back into the
     * first record and emits it.
     */
    public void reduce(Iterable<RowX> records, Collector collector) {
        // Column positions are resolved once per call and reused in both the loop and the
        // write-back.
        int pdstartqtyIndex = getSourceRowMeta().getFieldIndex("pdstartqty");
        int pdstartamountIndex = getSourceRowMeta().getFieldIndex("pdstartamount");
        int pdcurrqtyIndex = getSourceRowMeta().getFieldIndex("pdcurrqty");
        int pdcurramountIndex = getSourceRowMeta().getFieldIndex("pdcurramount");
        int pdcompqtyIndex = getSourceRowMeta().getFieldIndex("pdcompqty");
        int pdcompanountIndex = getSourceRowMeta().getFieldIndex("pdcompanount");
        int pdendqtyIndex = getSourceRowMeta().getFieldIndex("pdendqty");
        int pdendamountIndex = getSourceRowMeta().getFieldIndex("pdendamount");
        int totalqtyIndex = getSourceRowMeta().getFieldIndex("totalqty");
        int totalamountIndex = getSourceRowMeta().getFieldIndex("totalamount");
        int stdqtyIndex = getSourceRowMeta().getFieldIndex("stdqty");
        int stdamountIndex = getSourceRowMeta().getFieldIndex("stdamount");
        int diffIndex = getSourceRowMeta().getFieldIndex("diff");
        int diffqtyIndex = getSourceRowMeta().getFieldIndex("diffqty");
        int diffamountIndex = getSourceRowMeta().getFieldIndex("diffamount");
        int totalupdatediffIndex = getSourceRowMeta().getFieldIndex("totalupdatediff");

        // Every accumulator starts at zero; a column that is null in every record becomes 0 on the
        // output.
        BigDecimal sumPdstartqty = BigDecimal.ZERO;
        BigDecimal sumPdstartamount = BigDecimal.ZERO;
        BigDecimal sumPdcurrqty = BigDecimal.ZERO;
        BigDecimal sumPdcurramount = BigDecimal.ZERO;
        BigDecimal sumPdcompqty = BigDecimal.ZERO;
        BigDecimal sumPdcompanount = BigDecimal.ZERO;
        BigDecimal sumPdendqty = BigDecimal.ZERO;
        BigDecimal sumPdendamount = BigDecimal.ZERO;
        BigDecimal sumTotalqty = BigDecimal.ZERO;
        BigDecimal sumTotalamount = BigDecimal.ZERO;
        BigDecimal sumStdqty = BigDecimal.ZERO;
        BigDecimal sumStdamount = BigDecimal.ZERO;
        BigDecimal sumDiff = BigDecimal.ZERO;
        BigDecimal sumDiffqty = BigDecimal.ZERO;
        BigDecimal sumDiffamount = BigDecimal.ZERO;
        BigDecimal sumTotalupdatediff = BigDecimal.ZERO;

        // The first record is kept as the carrier of the result and of the non-summed fields.
        RowX targetRow = null;
        for (RowX row : records) {
            sumPdstartqty = addToSum(row, pdstartqtyIndex, sumPdstartqty);
            sumPdstartamount = addToSum(row, pdstartamountIndex, sumPdstartamount);
            sumPdcurrqty = addToSum(row, pdcurrqtyIndex, sumPdcurrqty);
            sumPdcurramount = addToSum(row, pdcurramountIndex, sumPdcurramount);
            sumPdcompqty = addToSum(row, pdcompqtyIndex, sumPdcompqty);
            sumPdcompanount = addToSum(row, pdcompanountIndex, sumPdcompanount);
            sumPdendqty = addToSum(row, pdendqtyIndex, sumPdendqty);
            sumPdendamount = addToSum(row, pdendamountIndex, sumPdendamount);
            sumTotalqty = addToSum(row, totalqtyIndex, sumTotalqty);
            sumTotalamount = addToSum(row, totalamountIndex, sumTotalamount);
            sumStdqty = addToSum(row, stdqtyIndex, sumStdqty);
            sumStdamount = addToSum(row, stdamountIndex, sumStdamount);
            sumDiff = addToSum(row, diffIndex, sumDiff);
            sumDiffqty = addToSum(row, diffqtyIndex, sumDiffqty);
            sumDiffamount = addToSum(row, diffamountIndex, sumDiffamount);
            sumTotalupdatediff = addToSum(row, totalupdatediffIndex, sumTotalupdatediff);
            // Only the first row's descriptive values survive; the other rows only contribute
            // their numbers.
            if (targetRow == null) {
                targetRow = row;
            }
        }

        // No records means no output row for this group.
        if (targetRow != null) {
            // The sums overwrite the first row's numbers, which were already counted in the loop.
            targetRow.set(pdstartqtyIndex, sumPdstartqty);
            targetRow.set(pdstartamountIndex, sumPdstartamount);
            targetRow.set(pdcurrqtyIndex, sumPdcurrqty);
            targetRow.set(pdcurramountIndex, sumPdcurramount);
            targetRow.set(pdcompqtyIndex, sumPdcompqty);
            targetRow.set(pdcompanountIndex, sumPdcompanount);
            targetRow.set(pdendqtyIndex, sumPdendqty);
            targetRow.set(pdendamountIndex, sumPdendamount);
            targetRow.set(totalqtyIndex, sumTotalqty);
            targetRow.set(totalamountIndex, sumTotalamount);
            targetRow.set(stdqtyIndex, sumStdqty);
            targetRow.set(stdamountIndex, sumStdamount);
            targetRow.set(diffIndex, sumDiff);
            targetRow.set(diffqtyIndex, sumDiffqty);
            targetRow.set(diffamountIndex, sumDiffamount);
            targetRow.set(totalupdatediffIndex, sumTotalupdatediff);
            //合并了，所以物料、辅助属性、资源类型 清空 让其成为小头
            targetRow.set(getSourceRowMeta().getFieldIndex("material"), 0);
            targetRow.set(getSourceRowMeta().getFieldIndex("matversion"), 0);
            targetRow.set(getSourceRowMeta().getFieldIndex("auxpty"), 0);
            targetRow.set(getSourceRowMeta().getFieldIndex("resource"),  0);

            // The collected row is the same object as the first input record.
            collector.collect(targetRow);
        }

    }

    /**
     * Adds the value at index to sum when it is not null. For example, pdendqty values 5, null and
     * 3 give 5, then 5, then 8.
     */
    private static BigDecimal addToSum(RowX row, int index, BigDecimal sum) {
        BigDecimal value = row.getBigDecimal(index);
        if (row.getBigDecimal(index) != null) {
            sum = sum.add(value);
        }
        return sum;
    }

    /**
     * The output uses the input's row meta, so the reused input row matches the result schema.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }


}
