/*
 * Collapses the rows handed to reduce into one grand-total row: nine amount columns are summed,
 * and the first row is reused as the output row. After the loop that row gets the sums, a
 * localized total label in periodname, and every descriptive, id and quantity field cleared.
 * Ordering fields are set to "1", which sets these rows apart from the cost-center subtotal rows
 * built by CalcAllItemCostCenterFunction, where periodord is "0". Empty input produces no row.
 */
package kd.macc.sca.report.calcall.handle;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;

/**
 * 汇总金额生成总合计行
 */
public class CalcAllItemAllSumFunction extends GroupReduceFunction {

    /**
     * The label is loaded once per function instance and written into periodname of every total
     * row this instance emits.
     */
    private final String totalLabel = ResManager.loadKDString("合计", "CalcAllItemAllSumFunction_1", "macc-sca-report", new Object[0]);

    /**
     * Reads each record once, accumulating the amounts and keeping the first record. The single
     * output row therefore carries the sums in the source schema rather than in a new row layout.
     */
    public void reduce(Iterable<RowX> records, Collector collector) {
        // Column positions are looked up once per call, so the loop below does not search the row
        // meta for each row.
        int pdstartAmountIndex = getSourceRowMeta().getFieldIndex("pdstartamount");
        int pdcurrAmountIndex = getSourceRowMeta().getFieldIndex("pdcurramount");
        int pdcompanountIndex = getSourceRowMeta().getFieldIndex("pdcompanount");
        int pdendAmountIndex = getSourceRowMeta().getFieldIndex("pdendamount");
        int totalAmountIndex = getSourceRowMeta().getFieldIndex("totalamount");
        int stdAmountIndex = getSourceRowMeta().getFieldIndex("stdamount");
        int diffIndex = getSourceRowMeta().getFieldIndex("diff");
        int diffAmountIndex = getSourceRowMeta().getFieldIndex("diffamount");
        int totalupdatediffIndex = getSourceRowMeta().getFieldIndex("totalupdatediff");

        // Accumulators start at BigDecimal.ZERO, so a column whose values are all null still
        // totals to 0 rather than null.
        BigDecimal sumPdstartAmount = BigDecimal.ZERO;
        BigDecimal sumPdcurrAmount = BigDecimal.ZERO;
        BigDecimal sumPdcompanount = BigDecimal.ZERO;
        BigDecimal sumPdendAmount = BigDecimal.ZERO;
        BigDecimal sumTotalAmount = BigDecimal.ZERO;
        BigDecimal sumStdAmount = BigDecimal.ZERO;
        BigDecimal sumDiff = BigDecimal.ZERO;
        BigDecimal sumDiffAmount = BigDecimal.ZERO;
        BigDecimal sumTotalUpdateDiff = BigDecimal.ZERO;

        // Holds the first record of the group; it stays null only when records is empty.
        RowX targetRow = null;
        for (RowX row : records) {
            sumPdstartAmount = addToSum(row, pdstartAmountIndex, sumPdstartAmount);
            sumPdcurrAmount = addToSum(row, pdcurrAmountIndex, sumPdcurrAmount);
            sumPdcompanount = addToSum(row, pdcompanountIndex, sumPdcompanount);
            sumPdendAmount = addToSum(row, pdendAmountIndex, sumPdendAmount);
            sumTotalAmount = addToSum(row, totalAmountIndex, sumTotalAmount);
            sumStdAmount = addToSum(row, stdAmountIndex, sumStdAmount);
            sumDiff = addToSum(row, diffIndex, sumDiff);
            sumDiffAmount = addToSum(row, diffAmountIndex, sumDiffAmount);
            sumTotalUpdateDiff = addToSum(row, totalupdatediffIndex, sumTotalUpdateDiff);
            // Only the first row is kept; the values in the later rows' other fields are dropped
            // once their amounts have been added.
            if (targetRow == null) {
                targetRow = row;
            }
        }

        // With no input rows nothing is collected, so an empty group adds no total line.
        if (targetRow != null) {
            // The summed amounts overwrite the first row's own amounts, which were already counted
            // in the loop.
            targetRow.set(pdstartAmountIndex, sumPdstartAmount);
            targetRow.set(pdcurrAmountIndex, sumPdcurrAmount);
            targetRow.set(pdcompanountIndex, sumPdcompanount);
            targetRow.set(pdendAmountIndex, sumPdendAmount);
            targetRow.set(totalAmountIndex, sumTotalAmount);
            targetRow.set(stdAmountIndex, sumStdAmount);
            targetRow.set(diffIndex, sumDiff);
            targetRow.set(diffAmountIndex, sumDiffAmount);
            targetRow.set(totalupdatediffIndex, sumTotalUpdateDiff);
            
            // The grand total is identified by the label in periodname; cost center, cost object,
            // material and the other grouping fields are blanked or zeroed so no single source
            // row's values show on the total line.
            targetRow.set(getSourceRowMeta().getFieldIndex("periodname"), totalLabel);
            targetRow.set(getSourceRowMeta().getFieldIndex("costobject"), 0);
            targetRow.set(getSourceRowMeta().getFieldIndex("manuorg"), 0);
            targetRow.set(getSourceRowMeta().getFieldIndex("bizstatus"), "");
            targetRow.set(getSourceRowMeta().getFieldIndex("costobjectname"), "");
            targetRow.set(getSourceRowMeta().getFieldIndex("costobjectnum"), "");
            targetRow.set(getSourceRowMeta().getFieldIndex("costcenternum"), "");
            targetRow.set(getSourceRowMeta().getFieldIndex("costcentername"), "");
            targetRow.set(getSourceRowMeta().getFieldIndex("unit"), 0);
            targetRow.set(getSourceRowMeta().getFieldIndex("elementnum"), "");
            targetRow.set(getSourceRowMeta().getFieldIndex("subelementnum"), "");
            targetRow.set(getSourceRowMeta().getFieldIndex("subelementname"), "");
            targetRow.set(getSourceRowMeta().getFieldIndex("materialgroup"), 0);
            targetRow.set(getSourceRowMeta().getFieldIndex("material"), 0);
            targetRow.set(getSourceRowMeta().getFieldIndex("matversion"), 0);
            targetRow.set(getSourceRowMeta().getFieldIndex("auxpty"), 0);
            targetRow.set(getSourceRowMeta().getFieldIndex("resource"), 0);
            // Quantities are zeroed instead of summed, because adding quantities across different
            // materials and units would give a meaningless figure.
            targetRow.set(getSourceRowMeta().getFieldIndex("pdstartqty"), BigDecimal.ZERO);
            targetRow.set(getSourceRowMeta().getFieldIndex("pdcurrqty"), BigDecimal.ZERO);
            targetRow.set(getSourceRowMeta().getFieldIndex("pdcompqty"), BigDecimal.ZERO);
            targetRow.set(getSourceRowMeta().getFieldIndex("pdendqty"), BigDecimal.ZERO);
            targetRow.set(getSourceRowMeta().getFieldIndex("totalqty"), BigDecimal.ZERO);
            targetRow.set(getSourceRowMeta().getFieldIndex("stdqty"), BigDecimal.ZERO);
            targetRow.set(getSourceRowMeta().getFieldIndex("diffqty"), BigDecimal.ZERO);
            // The ordering fields get "1" for both period and cost center; the cost-center
            // subtotal uses "0" for periodord, so these two fields tell the two kinds of summary
            // row apart.
            targetRow.set(getSourceRowMeta().getFieldIndex("periodord"), "1");
            targetRow.set(getSourceRowMeta().getFieldIndex("costcenterord"), "1");
            targetRow.set(getSourceRowMeta().getFieldIndex("productnum"), "");
            targetRow.set(getSourceRowMeta().getFieldIndex("product"), 0);
            targetRow.set(getSourceRowMeta().getFieldIndex("producttype"), "");

            // The collected row is the mutated first input row, not a copy.
            collector.collect(targetRow);
        }

    }

    /**
     * Adds the row's value at index to sum, skipping nulls. For example, totalamount values 100,
     * null and 50 give 0+100=100, then 100 unchanged, then 150.
     */
    private static BigDecimal addToSum(RowX row, int index, BigDecimal sum) {
        BigDecimal value = row.getBigDecimal(index);
        if (row.getBigDecimal(index) != null) {
            sum = sum.add(value);
        }
        return sum;
    }

    /**
     * The output schema is the input schema, which is why a source row can be filled in and
     * emitted directly.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }

}
