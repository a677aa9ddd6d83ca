/*
 * Turns the rows handed to reduce, typically the rows of one cost center, into a single subtotal
 * row. The nine amount columns are summed, with null values skipped. The first row is reused and
 * receives the sums, and the localized subtotal label is appended to its cost-center name.
 * Cost-object, material, element and quantity fields are then cleared, and the ordering fields are
 * set to "0" for period and "1" for cost center. The result keeps the input schema, and an empty
 * input emits nothing.
 */
package kd.macc.sca.report.calcall.handle;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;

/**
 * 按成本中心汇总合计一行
 */
public class CalcAllItemCostCenterFunction extends GroupReduceFunction {
    /**
     * Localized suffix that is appended to the cost-center name rather than replacing it.
     */
    private final String subtotalLabel = ResManager.loadKDString("小计", "CalcAllItemCostCenterFunction_0", "macc-sca-report", new Object[0]);

    /**
     * Sums the amounts across all records and emits the first record, rewritten as the subtotal.
     * Fields that are not reset below, such as costcenternum, keep the first record's value.
     */
    public void reduce(Iterable<RowX> records, Collector collector) {
        // Field positions are resolved once per call and reused for every row and for writing the
        // results.
        int pdstartAmountIndex = getSourceRowMeta().getFieldIndex("pdstartamount");
        int pdcurrAmountIndex = getSourceRowMeta().getFieldIndex("pdcurramount");
        int pdcompanountIndex = getSourceRowMeta().getFieldIndex("pdcompanount");
        int pdendAmountIndex = getSourceRowMeta().getFieldIndex("pdendamount");
        int totalAmountIndex = getSourceRowMeta().getFieldIndex("totalamount");
        int stdAmountIndex = getSourceRowMeta().getFieldIndex("stdamount");
        int diffIndex = getSourceRowMeta().getFieldIndex("diff");
        int diffAmountIndex = getSourceRowMeta().getFieldIndex("diffamount");
        int totalupdatediffIndex = getSourceRowMeta().getFieldIndex("totalupdatediff");

        // Sums start at zero, so null-only columns report 0 on the subtotal.
        BigDecimal sumPdstartAmount = BigDecimal.ZERO;
        BigDecimal sumPdcurrAmount = BigDecimal.ZERO;
        BigDecimal sumPdcompanount = BigDecimal.ZERO;
        BigDecimal sumPdendAmount = BigDecimal.ZERO;
        BigDecimal sumTotalAmount = BigDecimal.ZERO;
        BigDecimal sumStdAmount = BigDecimal.ZERO;
        BigDecimal sumDiff = BigDecimal.ZERO;
        BigDecimal sumDiffAmount = BigDecimal.ZERO;
        BigDecimal sumTotalUpdateDiff = BigDecimal.ZERO;

        // The first record of the group becomes the output row; it is modified in place.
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
            // Later records only contribute to the sums; their non-amount fields are ignored.
            if (targetRow == null) {
                targetRow = row;
            }
        }

        // Guards the empty-group case: no record means no subtotal row.
        if (targetRow != null) {
            // The first row's own amounts are replaced by the totals, which already include them.
            targetRow.set(pdstartAmountIndex, sumPdstartAmount);
            targetRow.set(pdcurrAmountIndex, sumPdcurrAmount);
            targetRow.set(pdcompanountIndex, sumPdcompanount);
            targetRow.set(pdendAmountIndex, sumPdendAmount);
            targetRow.set(totalAmountIndex, sumTotalAmount);
            targetRow.set(stdAmountIndex, sumStdAmount);
            targetRow.set(diffIndex, sumDiff);
            targetRow.set(diffAmountIndex, sumDiffAmount);
            targetRow.set(totalupdatediffIndex, sumTotalUpdateDiff);
            //成本中心名称后追加小计
            int costCenternameIndex = getSourceRowMeta().getFieldIndex("costcentername");
            // String concatenation keeps the cost-center name and appends the label, so a name "A"
            // becomes "A" followed by the subtotal text. A null name would produce the text "null"
            // followed by the label.
            targetRow.set(costCenternameIndex, targetRow.getString(costCenternameIndex) + subtotalLabel);


            // Clears the per-item identity fields so the subtotal does not appear to belong to the
            // first row's cost object or material; costcenternum is not cleared here.
            targetRow.set(getSourceRowMeta().getFieldIndex("costobject"), 0);
            targetRow.set(getSourceRowMeta().getFieldIndex("manuorg"), 0);
            targetRow.set(getSourceRowMeta().getFieldIndex("bizstatus"), "");
            targetRow.set(getSourceRowMeta().getFieldIndex("costobjectname"), "");
            targetRow.set(getSourceRowMeta().getFieldIndex("unit"), 0);
            targetRow.set(getSourceRowMeta().getFieldIndex("elementnum"), "");
            targetRow.set(getSourceRowMeta().getFieldIndex("subelementnum"), "");
            targetRow.set(getSourceRowMeta().getFieldIndex("subelementname"), "");
            targetRow.set(getSourceRowMeta().getFieldIndex("materialgroup"), 0);
            targetRow.set(getSourceRowMeta().getFieldIndex("material"), 0);
            targetRow.set(getSourceRowMeta().getFieldIndex("matversion"), 0);
            targetRow.set(getSourceRowMeta().getFieldIndex("auxpty"), 0);
            targetRow.set(getSourceRowMeta().getFieldIndex("resource"), 0);
            // Quantities are zeroed rather than totalled, because different items' quantities
            // cannot be added meaningfully.
            targetRow.set(getSourceRowMeta().getFieldIndex("pdstartqty"), BigDecimal.ZERO);
            targetRow.set(getSourceRowMeta().getFieldIndex("pdcurrqty"), BigDecimal.ZERO);
            targetRow.set(getSourceRowMeta().getFieldIndex("pdcompqty"), BigDecimal.ZERO);
            targetRow.set(getSourceRowMeta().getFieldIndex("pdendqty"), BigDecimal.ZERO);
            targetRow.set(getSourceRowMeta().getFieldIndex("totalqty"), BigDecimal.ZERO);
            targetRow.set(getSourceRowMeta().getFieldIndex("stdqty"), BigDecimal.ZERO);
            targetRow.set(getSourceRowMeta().getFieldIndex("diffqty"), BigDecimal.ZERO);
            // periodord "0" with costcenterord "1" marks the row as a cost-center subtotal; the
            // grand total produced by CalcAllItemAllSumFunction sets both to "1".
            targetRow.set(getSourceRowMeta().getFieldIndex("periodord"), "0");
            targetRow.set(getSourceRowMeta().getFieldIndex("costcenterord"), "1");
            targetRow.set(getSourceRowMeta().getFieldIndex("productnum"), "");
            targetRow.set(getSourceRowMeta().getFieldIndex("product"), 0);
            targetRow.set(getSourceRowMeta().getFieldIndex("producttype"), "");

            // The emitted row is the reused first record.
            collector.collect(targetRow);
        }

    }

    /**
     * Returns sum plus the value at index, or sum unchanged if that value is null; for example, 20
     * plus null stays 20.
     */
    private static BigDecimal addToSum(RowX row, int index, BigDecimal sum) {
        BigDecimal value = row.getBigDecimal(index);
        if (row.getBigDecimal(index) != null) {
            sum = sum.add(value);
        }
        return sum;
    }

    /**
     * Keeping the source schema lets the mutated input row be emitted without any copying or
     * remapping.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }


}
