/*
 * Reduces each group of report rows. A first pass finds the level-0 row and takes its per-prefix
 * sumqty as the head quantity, buffering all rows. A second pass marks the level-0 row's line type
 * and fills the qty, price and unitamt columns of every row for each prefix from sums and head
 * quantities. The output keeps the input row layout.
 */
package kd.macc.sca.report.reduction;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 按分组计算单耗、单价和单位成本，并设置顶层行的行类型
 */
public class CostAnalyzeUnitAmtDealFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;

    private CostAnalyzeRptParam rptParam = null;
    /**
     * When true, the level-0 row gets line type "3", which the report shows with a blank level.
     * Otherwise it gets "1".
     */
    private boolean isTotalRow = false;

    public CostAnalyzeUnitAmtDealFunction(CostAnalyzeRptParam rptParam, boolean isTotalRow) {
        this.rptParam = rptParam;
        this.isTotalRow = isTotalRow;
    }

    /**
     * The source row layout is returned unchanged, because reduce only overwrites existing
     * columns.
     */
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Rows are buffered so that the head quantity is known before any row is computed,
        // wherever the level-0 row sits in the group.
        List<RowX> targetRows = new ArrayList<>(10);
        BigDecimal curHeadQty = BigDecimal.ZERO;
        BigDecimal preHeadQty = BigDecimal.ZERO;
        BigDecimal preyearHeadQty = BigDecimal.ZERO;
        BigDecimal preyearallHeadQty = BigDecimal.ZERO;
        BigDecimal curyearallHeadQty = BigDecimal.ZERO;

        // If several level-0 rows occur, the last one's quantities win. With none, every head
        // quantity stays zero, so qty and unitamt become zero.
        for (RowX row : iterable) {
            int level = row.getInteger(getSourceRowMeta().getFieldIndex("level"));
            if (level == 0) {
                preHeadQty = getSumQty(CostAnalyzeRptSourceCf.PREPERIOD_PRE, row);
                curHeadQty = getSumQty(CostAnalyzeRptSourceCf.CUR_PRE, row);
                preyearHeadQty = getSumQty(CostAnalyzeRptSourceCf.PREYEAR_PRE, row);
                preyearallHeadQty = getSumQty(CostAnalyzeRptSourceCf.PREYEARALL_PRE, row);
                curyearallHeadQty = getSumQty(CostAnalyzeRptSourceCf.CURYEARALL_PRE, row);
            }
            targetRows.add(row);
        }

        for (RowX row : targetRows) {
            Long level = row.getLong(getSourceRowMeta().getFieldIndex("level"));
            if (level == 0) {
                row.set(getSourceRowMeta().getFieldIndex("linetype"), (this.isTotalRow) ? "3" : "1");
            }

            calcUnitAmt(row, CostAnalyzeRptSourceCf.PREPERIOD_PRE, preHeadQty);
            calcUnitAmt(row, CostAnalyzeRptSourceCf.CUR_PRE, curHeadQty);
            calcUnitAmt(row, CostAnalyzeRptSourceCf.PREYEAR_PRE, preyearHeadQty);
            calcUnitAmt(row, CostAnalyzeRptSourceCf.PREYEARALL_PRE, preyearallHeadQty);
            calcUnitAmt(row, CostAnalyzeRptSourceCf.CURYEARALL_PRE, curyearallHeadQty);

            collector.collect(row);
        }


    }

    /**
     * A prefix is skipped when any of its five columns is absent, e.g. a comparison block that was
     * not queried. Worked example: headQty 4, sumqty 10, sumamt 50, precision 2 give qty
     * 2.5000000000, price 5.00 and unitamt 12.50.
     */
    private void calcUnitAmt(RowX row, String keyPre, BigDecimal headQty) {
        int sumQtyIndex = getSourceRowMeta().getFieldIndex(keyPre + "sumqty", false);
        int sumAmtIndex = getSourceRowMeta().getFieldIndex(keyPre + "sumamt", false);
        int perQtyIndex = getSourceRowMeta().getFieldIndex(keyPre + "qty", false);
        int priceIndex = getSourceRowMeta().getFieldIndex(keyPre + "price", false);
        int unitAmtIndex = getSourceRowMeta().getFieldIndex(keyPre + "unitamt", false);

        if (sumQtyIndex < 0 || sumAmtIndex < 0 || perQtyIndex < 0 || priceIndex < 0 || unitAmtIndex < 0) {
            return;
        }

        BigDecimal sumQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sumQtyIndex));
        BigDecimal sumAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sumAmtIndex));
        // qty, the usage per head unit, always uses scale 10, and price and unitamt use the
        // parameter's price precision.
        row.set(perQtyIndex, getDevideCal(sumQty, headQty, 10));
        row.set(priceIndex, getDevideCal(sumAmt, sumQty, rptParam.getPricePrecision()));
        row.set(unitAmtIndex, getDevideCal(sumAmt, headQty, rptParam.getPricePrecision()));
    }

    /**
     * Returns dividend / divisor, rounded HALF_UP. A zero divisor gives zero instead of an
     * ArithmeticException.
     */
    private static BigDecimal getDevideCal(BigDecimal dividend, BigDecimal divisor, int precision) {
        if (divisor.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }

        return dividend.divide(divisor, precision, RoundingMode.HALF_UP);
    }

    /**
     * A missing column gives zero, and so does a null value, through getBigDecimalOrZero.
     */
    private BigDecimal getSumQty(String keyPre, RowX row) {
        int index = getSourceRowMeta().getFieldIndex(keyPre + "sumqty", false);
        if (index >= 0) {
            return BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(index));
        }
        return BigDecimal.ZERO;
    }
}
