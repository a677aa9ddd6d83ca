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
     * Unlike the amount-only totals, this sums all sixteen columns, quantities and amounts alike.
     * Only material, matversion, auxpty and resource are then cleared. Every other column keeps
     * the group's first row value, so rows merged here are expected to agree on those columns.
     */
    public void reduce(Iterable<RowX> records, Collector collector) {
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

        // The first row of the group becomes the output row and is overwritten in place. Its own
        // values are already included in the sums.
        RowX smallDiyTotalRow = null;
        for (RowX row : records) {
            sumPdstartqty = getBigDecimal(row, pdstartqtyIndex, sumPdstartqty);
            sumPdstartamount = getBigDecimal(row, pdstartamountIndex, sumPdstartamount);
            sumPdcurrqty = getBigDecimal(row, pdcurrqtyIndex, sumPdcurrqty);
            sumPdcurramount = getBigDecimal(row, pdcurramountIndex, sumPdcurramount);
            sumPdcompqty = getBigDecimal(row, pdcompqtyIndex, sumPdcompqty);
            sumPdcompanount = getBigDecimal(row, pdcompanountIndex, sumPdcompanount);
            sumPdendqty = getBigDecimal(row, pdendqtyIndex, sumPdendqty);
            sumPdendamount = getBigDecimal(row, pdendamountIndex, sumPdendamount);
            sumTotalqty = getBigDecimal(row, totalqtyIndex, sumTotalqty);
            sumTotalamount = getBigDecimal(row, totalamountIndex, sumTotalamount);
            sumStdqty = getBigDecimal(row, stdqtyIndex, sumStdqty);
            sumStdamount = getBigDecimal(row, stdamountIndex, sumStdamount);
            sumDiff = getBigDecimal(row, diffIndex, sumDiff);
            sumDiffqty = getBigDecimal(row, diffqtyIndex, sumDiffqty);
            sumDiffamount = getBigDecimal(row, diffamountIndex, sumDiffamount);
            sumTotalupdatediff = getBigDecimal(row, totalupdatediffIndex, sumTotalupdatediff);
            if (smallDiyTotalRow == null) {
                smallDiyTotalRow = row;
            }
        }

        // This stays null only for an empty group, and then no row is collected.
        if (smallDiyTotalRow != null) {
            smallDiyTotalRow.set(pdstartqtyIndex, sumPdstartqty);
            smallDiyTotalRow.set(pdstartamountIndex, sumPdstartamount);
            smallDiyTotalRow.set(pdcurrqtyIndex, sumPdcurrqty);
            smallDiyTotalRow.set(pdcurramountIndex, sumPdcurramount);
            smallDiyTotalRow.set(pdcompqtyIndex, sumPdcompqty);
            smallDiyTotalRow.set(pdcompanountIndex, sumPdcompanount);
            smallDiyTotalRow.set(pdendqtyIndex, sumPdendqty);
            smallDiyTotalRow.set(pdendamountIndex, sumPdendamount);
            smallDiyTotalRow.set(totalqtyIndex, sumTotalqty);
            smallDiyTotalRow.set(totalamountIndex, sumTotalamount);
            smallDiyTotalRow.set(stdqtyIndex, sumStdqty);
            smallDiyTotalRow.set(stdamountIndex, sumStdamount);
            smallDiyTotalRow.set(diffIndex, sumDiff);
            smallDiyTotalRow.set(diffqtyIndex, sumDiffqty);
            smallDiyTotalRow.set(diffamountIndex, sumDiffamount);
            smallDiyTotalRow.set(totalupdatediffIndex, sumTotalupdatediff);
            //合并了，所以物料、辅助属性、资源类型 清空 让其成为小头
            smallDiyTotalRow.set(getSourceRowMeta().getFieldIndex("material"), 0);
            // matversion and auxpty are cleared together with material, because once material is
            // cleared they no longer describe a single item.
            smallDiyTotalRow.set(getSourceRowMeta().getFieldIndex("matversion"), 0);
            smallDiyTotalRow.set(getSourceRowMeta().getFieldIndex("auxpty"), 0);
            smallDiyTotalRow.set(getSourceRowMeta().getFieldIndex("resource"),  0);

            collector.collect(smallDiyTotalRow);
        }

    }

    /**
     * Null cells are skipped, so a column that is null in every row sums to zero rather than null.
     * For example, null and null give 0, and 4 and null give 4.
     */
    private static BigDecimal getBigDecimal(RowX row, int index, BigDecimal sumqty) {
        BigDecimal qty = row.getBigDecimal(index);
        if (row.getBigDecimal(index) != null) {
            sumqty = sumqty.add(qty);
        }
        return sumqty;
    }

    /**
     * The row shape does not change, since the output is the reused first input row.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }


}
