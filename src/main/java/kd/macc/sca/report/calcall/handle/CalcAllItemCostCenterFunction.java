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
     * The label is appended to the existing cost center name rather than replacing it. For
     * example, a name X becomes X followed by the label.
     */
    private final String total = ResManager.loadKDString("小计", "CalcAllItemCostCenterFunction_0", "macc-sca-report", new Object[0]);

    /**
     * Sums the nine amount columns over the group and emits one subtotal row built from the
     * group's first row. Quantities are not summed and are set to zero.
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

        // The first row is reused as the output row. Any column not reset below keeps that row's
        // value, including costcenternum and periodname.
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

        // This stays null only for an empty group, which emits nothing.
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
            //成本中心名称后追加小计
            int costCenternameIndex = getSourceRowMeta().getFieldIndex("costcentername");
            // The name is read from the first row before being overwritten, so the subtotal keeps
            // that cost center's name.
            targetRows.set(costCenternameIndex, targetRows.getString(costCenternameIndex) + total);


            // The cost-object, material and element detail is cleared. Cost center columns are
            // left as they are so the subtotal still shows its cost center.
            targetRows.set(getSourceRowMeta().getFieldIndex("costobject"), 0);
            targetRows.set(getSourceRowMeta().getFieldIndex("manuorg"), 0);
            targetRows.set(getSourceRowMeta().getFieldIndex("bizstatus"), "");
            targetRows.set(getSourceRowMeta().getFieldIndex("costobjectname"), "");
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
            // periodord "0" with costcenterord "1" marks this as a cost center subtotal, while the
            // grand total writes "1" to both.
            targetRows.set(getSourceRowMeta().getFieldIndex("periodord"), "0");
            targetRows.set(getSourceRowMeta().getFieldIndex("costcenterord"), "1");
            targetRows.set(getSourceRowMeta().getFieldIndex("productnum"), "");
            targetRows.set(getSourceRowMeta().getFieldIndex("product"), 0);
            targetRows.set(getSourceRowMeta().getFieldIndex("producttype"), "");

            collector.collect(targetRows);
        }

    }

    /**
     * A null cell is skipped and treated as zero. For example, 3 plus null gives 3.
     */
    private static BigDecimal getBigDecimal(RowX row, int index, BigDecimal sumqty) {
        BigDecimal qty = row.getBigDecimal(index);
        if (row.getBigDecimal(index) != null) {
            sumqty = sumqty.add(qty);
        }
        return sumqty;
    }

    /**
     * The result schema equals the source schema because the emitted row is a reused input row.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }


}
