/*
 * Collapses each group of cost-report rows into one subtotal row. For each group the reduce step
 * adds up nine amount columns, skipping nulls. It then reuses the group's first row as the output
 * row and writes the sums into it. Its period name gets a subtotal label, and its object,
 * material, element and quantity fields are blanked so only totals remain. The result schema is
 * the source schema, so every field this code writes must exist in the incoming row meta.
 */
package kd.macc.sca.report.calcall.handle;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;

public class CalcAllItemPeriodFunction extends GroupReduceFunction {
    /**
     * Localized suffix appended to the period name, loaded once per function instance.
     */
    private final String subtotalLabel = ResManager.loadKDString("小计", "CalcAllItemPeriodFunction_0", "macc-sca-report",
            new Object[0]);

    /**
     * Called once per group. Emits at most one row, and nothing when the group has no rows.
     */
    public void reduce(Iterable<RowX> iterable, Collector collector) {

        // 本期开工
        int pdstartAmountIndex = this.getSourceRowMeta().getFieldIndex("pdstartamount");
        // 本期产出
        int pdcurrAmountIndex = this.getSourceRowMeta().getFieldIndex("pdcurramount");
        // 完工产品结转
        int pdcompanountIndex = this.getSourceRowMeta().getFieldIndex("pdcompanount");
        // 月末在产品
        int pdendAmountIndex = this.getSourceRowMeta().getFieldIndex("pdendamount");
        // 本期总成本
        int totalAmountIndex = this.getSourceRowMeta().getFieldIndex("totalamount");
        // 标准成本
        int stdAmountIndex = this.getSourceRowMeta().getFieldIndex("stdamount");
        // 实际差异额
        int diffIndex = this.getSourceRowMeta().getFieldIndex("diff");
        // 已结转差异
        int diffAmountIndex = this.getSourceRowMeta().getFieldIndex("diffamount");
        // 未结转差异
        int totalupdatediffIndex = this.getSourceRowMeta().getFieldIndex("totalupdatediff");
        // 成本期间
        int periodNameIndex = this.getSourceRowMeta().getFieldIndex("periodname");

        // Running totals, one per amount column, all starting at zero so a group whose values are
        // all null sums to zero rather than null.
        BigDecimal sumPdstartAmount = BigDecimal.ZERO;
        BigDecimal sumPdcurrAmount = BigDecimal.ZERO;
        BigDecimal sumPdcompanount = BigDecimal.ZERO;
        BigDecimal sumPdendAmount = BigDecimal.ZERO;
        BigDecimal sumTotalAmount = BigDecimal.ZERO;
        BigDecimal sumStdAmount = BigDecimal.ZERO;
        BigDecimal sumDiff = BigDecimal.ZERO;
        BigDecimal sumDiffAmount = BigDecimal.ZERO;
        BigDecimal sumTotalUpdateDiff = BigDecimal.ZERO;
        // Holds the first row seen in the group. It is overwritten only after the loop, so its own
        // amounts are already included in the sums.
        RowX targetRow = null;
        // 汇总不为空的金额，首行作为小计行
        for (RowX rowX : iterable) {

            sumPdstartAmount = addToSum(rowX, pdstartAmountIndex, sumPdstartAmount);
            sumPdcurrAmount = addToSum(rowX, pdcurrAmountIndex, sumPdcurrAmount);
            sumPdcompanount = addToSum(rowX, pdcompanountIndex, sumPdcompanount);
            sumPdendAmount = addToSum(rowX, pdendAmountIndex, sumPdendAmount);
            sumTotalAmount = addToSum(rowX, totalAmountIndex, sumTotalAmount);
            sumStdAmount = addToSum(rowX, stdAmountIndex, sumStdAmount);
            sumDiff = addToSum(rowX, diffIndex, sumDiff);
            sumDiffAmount = addToSum(rowX, diffAmountIndex, sumDiffAmount);
            sumTotalUpdateDiff = addToSum(rowX, totalupdatediffIndex, sumTotalUpdateDiff);
            // Only the first row is kept as the carrier. Later rows add to the sums but are
            // otherwise discarded.
            if (targetRow == null) {
                targetRow = rowX;
            }
        }
        // Stays null only when the iterable was empty, in which case nothing is collected.
        if (targetRow != null) {
            targetRow.set(pdstartAmountIndex, sumPdstartAmount);
            targetRow.set(pdcurrAmountIndex, sumPdcurrAmount);
            targetRow.set(pdcompanountIndex, sumPdcompanount);
            targetRow.set(pdendAmountIndex, sumPdendAmount);
            targetRow.set(totalAmountIndex, sumTotalAmount);
            targetRow.set(stdAmountIndex, sumStdAmount);
            targetRow.set(diffIndex, sumDiff);
            targetRow.set(diffAmountIndex, sumDiffAmount);
            targetRow.set(totalupdatediffIndex, sumTotalUpdateDiff);
            // Appends the label to the first row's own period name, read before this write. For
            // example, "P1" becomes "P1" followed by the label.
            targetRow.set(this.getSourceRowMeta().getFieldIndex("periodname"),
                    targetRow.getString(periodNameIndex) + this.subtotalLabel);
            // Id-style dimensions are cleared to 0 and text dimensions to an empty string, so the
            // subtotal row is not tied to any single cost object or org.
            targetRow.set(this.getSourceRowMeta().getFieldIndex("costobject"), 0);
            targetRow.set(this.getSourceRowMeta().getFieldIndex("manuorg"), 0);
            targetRow.set(this.getSourceRowMeta().getFieldIndex("bizstatus"), "");
            // 核算对象
            targetRow.set(this.getSourceRowMeta().getFieldIndex("costobjectname"), "");
            // 核算对象编码
            targetRow.set(this.getSourceRowMeta().getFieldIndex("costobjectnum"), "");

            targetRow.set(this.getSourceRowMeta().getFieldIndex("costcentername"), "");

            targetRow.set(this.getSourceRowMeta().getFieldIndex("unit"), 0);
            targetRow.set(this.getSourceRowMeta().getFieldIndex("elementnum"), "");
            targetRow.set(this.getSourceRowMeta().getFieldIndex("subelementnum"), "");
            targetRow.set(this.getSourceRowMeta().getFieldIndex("subelementname"), "");

            targetRow.set(this.getSourceRowMeta().getFieldIndex("materialgroup"), 0);
            targetRow.set(this.getSourceRowMeta().getFieldIndex("material"), 0);
            targetRow.set(this.getSourceRowMeta().getFieldIndex("matversion"), 0);

            targetRow.set(this.getSourceRowMeta().getFieldIndex("auxpty"), 0);
            targetRow.set(this.getSourceRowMeta().getFieldIndex("resource"), 0);

            // 数量
            targetRow.set(this.getSourceRowMeta().getFieldIndex("pdstartqty"), BigDecimal.ZERO);
            // Quantities are zeroed rather than summed, so only amounts carry totals on this row.
            targetRow.set(this.getSourceRowMeta().getFieldIndex("pdcurrqty"), BigDecimal.ZERO);
            targetRow.set(this.getSourceRowMeta().getFieldIndex("pdcompqty"), BigDecimal.ZERO);
            targetRow.set(this.getSourceRowMeta().getFieldIndex("pdendqty"), BigDecimal.ZERO);
            targetRow.set(this.getSourceRowMeta().getFieldIndex("totalqty"), BigDecimal.ZERO);
            targetRow.set(this.getSourceRowMeta().getFieldIndex("stdqty"), BigDecimal.ZERO);
            targetRow.set(this.getSourceRowMeta().getFieldIndex("diffqty"), BigDecimal.ZERO);
            // Both ordering fields are fixed to "1" for every subtotal row.
            targetRow.set(this.getSourceRowMeta().getFieldIndex("periodord"), "1");
            targetRow.set(this.getSourceRowMeta().getFieldIndex("costcenterord"), "1");

            targetRow.set(this.getSourceRowMeta().getFieldIndex("productnum"), "");
            targetRow.set(this.getSourceRowMeta().getFieldIndex("product"), 0);
            targetRow.set(this.getSourceRowMeta().getFieldIndex("producttype"), "");
            // 最后输出
            collector.collect(targetRow);
        }
    }

    /**
     * Adds the row's value at index to sum and returns the new total. A null cell leaves the sum
     * unchanged. For example, values 100, null and 50 give 150.
     */
    private static BigDecimal addToSum(RowX rowX, int index, BigDecimal sum) {
        BigDecimal amount = rowX.getBigDecimal(index);
        // The null test guards the add, since BigDecimal.add needs a non-null argument.
        if (rowX.getBigDecimal(index) != null) {
            sum = sum.add(amount);
        }
        return sum;
    }

    /**
     * Output rows keep the source layout because the subtotal row is a mutated input row.
     */
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }
}
