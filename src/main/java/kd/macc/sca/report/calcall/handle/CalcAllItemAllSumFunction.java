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
     * The label is loaded once per instance and written into periodname, so the output row reads
     * as the grand total in the period column.
     */
    private final String sum = ResManager.loadKDString("合计", "CalcAllItemAllSumFunction_1", "macc-sca-report", new Object[0]);

    /**
     * Sums the nine amount columns over every row of the group and emits a single row. Quantities
     * are not summed; the total row carries zero in every quantity column.
     */
    public void reduce(Iterable<RowX> records, Collector collector) {
        int pdstartAmountIndex = getSourceRowMeta().getFieldIndex("pdstartamount");
        int pdcurrAmountIndex = getSourceRowMeta().getFieldIndex("pdcurramount");
        int pdcompanountIndex = getSourceRowMeta().getFieldIndex("pdcompanount");
        int pdendAmountIndex = getSourceRowMeta().getFieldIndex("pdendamount");
        int totalAmountIndex = getSourceRowMeta().getFieldIndex("totalamount");
        int stdAmountIndex = getSourceRowMeta().getFieldIndex("stdamount");
        int diffIndex = getSourceRowMeta().getFieldIndex("diff");
        int diffAmountIndex = getSourceRowMeta().getFieldIndex("diffamount");
        int totalupdatediffIndex = getSourceRowMeta().getFieldIndex("totalupdatediff");

        BigDecimal sumPdstartAmount = BigDecimal.ZERO;
        BigDecimal sumPdcurrAmount = BigDecimal.ZERO;
        BigDecimal sumPdcompanount = BigDecimal.ZERO;
        BigDecimal sumPdendAmount = BigDecimal.ZERO;
        BigDecimal sumTotalAmount = BigDecimal.ZERO;
        BigDecimal sumStdAmount = BigDecimal.ZERO;
        BigDecimal sumDiff = BigDecimal.ZERO;
        BigDecimal sumDiffAmount = BigDecimal.ZERO;
        BigDecimal sumTotalUpdateDiff = BigDecimal.ZERO;

        // The first row of the group is reused as the output row and overwritten in place. Its own
        // amounts are already in the sums, so nothing is counted twice.
        RowX targetRows = null;
        for (RowX row : records) {
            sumPdstartAmount = getBigDecimal(row, pdstartAmountIndex, sumPdstartAmount);
            sumPdcurrAmount = getBigDecimal(row, pdcurrAmountIndex, sumPdcurrAmount);
            sumPdcompanount = getBigDecimal(row, pdcompanountIndex, sumPdcompanount);
            sumPdendAmount = getBigDecimal(row, pdendAmountIndex, sumPdendAmount);
            sumTotalAmount = getBigDecimal(row, totalAmountIndex, sumTotalAmount);
            sumStdAmount = getBigDecimal(row, stdAmountIndex, sumStdAmount);
            sumDiff = getBigDecimal(row, diffIndex, sumDiff);
            sumDiffAmount = getBigDecimal(row, diffAmountIndex, sumDiffAmount);
            sumTotalUpdateDiff = getBigDecimal(row, totalupdatediffIndex, sumTotalUpdateDiff);
            if (targetRows == null) {
                targetRows = row;
            }
        }

        // This stays null only for an empty group, in which case nothing is collected.
        if (targetRows != null) {
            targetRows.set(pdstartAmountIndex, sumPdstartAmount);
            targetRows.set(pdcurrAmountIndex, sumPdcurrAmount);
            targetRows.set(pdcompanountIndex, sumPdcompanount);
            targetRows.set(pdendAmountIndex, sumPdendAmount);
            targetRows.set(totalAmountIndex, sumTotalAmount);
            targetRows.set(stdAmountIndex, sumStdAmount);
            targetRows.set(diffIndex, sumDiff);
            targetRows.set(diffAmountIndex, sumDiffAmount);
            targetRows.set(totalupdatediffIndex, sumTotalUpdateDiff);
            
            targetRows.set(getSourceRowMeta().getFieldIndex("periodname"), sum);
            // Every descriptive column is blanked so that none of the first row's identities leak
            // into the total. Id-like columns get 0 and text columns get "".
            targetRows.set(getSourceRowMeta().getFieldIndex("costobject"), 0);
            targetRows.set(getSourceRowMeta().getFieldIndex("manuorg"), 0);
            targetRows.set(getSourceRowMeta().getFieldIndex("bizstatus"), "");
            targetRows.set(getSourceRowMeta().getFieldIndex("costobjectname"), "");
            targetRows.set(getSourceRowMeta().getFieldIndex("costobjectnum"), "");
            targetRows.set(getSourceRowMeta().getFieldIndex("costcenternum"), "");
            targetRows.set(getSourceRowMeta().getFieldIndex("costcentername"), "");
            targetRows.set(getSourceRowMeta().getFieldIndex("unit"), 0);
            targetRows.set(getSourceRowMeta().getFieldIndex("elementnum"), "");
            targetRows.set(getSourceRowMeta().getFieldIndex("subelementnum"), "");
            targetRows.set(getSourceRowMeta().getFieldIndex("subelementname"), "");
            targetRows.set(getSourceRowMeta().getFieldIndex("materialgroup"), 0);
            targetRows.set(getSourceRowMeta().getFieldIndex("material"), 0);
            targetRows.set(getSourceRowMeta().getFieldIndex("matversion"), 0);
            targetRows.set(getSourceRowMeta().getFieldIndex("auxpty"), 0);
            targetRows.set(getSourceRowMeta().getFieldIndex("resource"), 0);
            targetRows.set(getSourceRowMeta().getFieldIndex("pdstartqty"), BigDecimal.ZERO);
            targetRows.set(getSourceRowMeta().getFieldIndex("pdcurrqty"), BigDecimal.ZERO);
            targetRows.set(getSourceRowMeta().getFieldIndex("pdcompqty"), BigDecimal.ZERO);
            targetRows.set(getSourceRowMeta().getFieldIndex("pdendqty"), BigDecimal.ZERO);
            targetRows.set(getSourceRowMeta().getFieldIndex("totalqty"), BigDecimal.ZERO);
            targetRows.set(getSourceRowMeta().getFieldIndex("stdqty"), BigDecimal.ZERO);
            targetRows.set(getSourceRowMeta().getFieldIndex("diffqty"), BigDecimal.ZERO);
            // The cost-center subtotal writes periodord "0" with costcenterord "1". This row
            // writes "1" to both, and that pair is what sets it apart in those columns.
            targetRows.set(getSourceRowMeta().getFieldIndex("periodord"), "1");
            targetRows.set(getSourceRowMeta().getFieldIndex("costcenterord"), "1");
            targetRows.set(getSourceRowMeta().getFieldIndex("productnum"), "");
            targetRows.set(getSourceRowMeta().getFieldIndex("product"), 0);
            targetRows.set(getSourceRowMeta().getFieldIndex("producttype"), "");

            collector.collect(targetRows);
        }

    }

    /**
     * A null cell is skipped, so it counts as zero. For example, 10.5, null and 2 sum to 12.5.
     */
    private static BigDecimal getBigDecimal(RowX row, int index, BigDecimal sumqty) {
        BigDecimal qty = row.getBigDecimal(index);
        if (row.getBigDecimal(index) != null) {
            sumqty = sumqty.add(qty);
        }
        return sumqty;
    }

    /**
     * The output schema is the input schema, because the emitted row is an input row with changed
     * values.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }

}
