/*
 * Enriches one group of report rows with derived quantity ratios, unit prices and spread amounts.
 * The first pass buffers every row and reads header quantities from the level-0 row: current
 * quantity always, and the yearly total, transfer-in and purchased quantities only when their view
 * flags are on. The second pass marks the level-0 row as the product row and fills the derived
 * columns of every row against those header quantities, then emits it. Buffering is required
 * because the level-0 row may arrive after the rows that are measured against it.
 */
package kd.macc.sca.report.reduction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * Group reducer whose output schema equals its input schema, so every derived column it writes
 * must already exist in the incoming rows.
 */
public class CostRedutionDealFuncyion extends GroupReduceFunction {
    private static final long serialVersionUID = 1620364234833755136L;
    /**
     * Supplies the amount and price precisions and the three view flags that decide which sections
     * are computed.
     */
    private CostReductionRptParam costReductionRptParam;

    public CostRedutionDealFuncyion(CostReductionRptParam costReductionRptParam) {
        this.costReductionRptParam = costReductionRptParam;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {

        List<RowX> targetRows = new ArrayList<>(10);
        // Scale for spread amounts; ratio columns always use scale 10, and price columns use
        // pricePrecision.
        int precision = costReductionRptParam.getAmtPrecision();
        int pricePrecision = costReductionRptParam.getPricePrecision();
        // 本年累计总台量
        BigDecimal yearHeadSumQty = BigDecimal.ZERO;
        // 本期在产量
        BigDecimal curHeadQty = BigDecimal.ZERO;
        // 本期外购半成品
        BigDecimal purHeadQty = BigDecimal.ZERO;
        // 本期转入半成品
        BigDecimal transinHeadQty = BigDecimal.ZERO;
        for (RowX row : rows) {
            Integer level = row.getInteger(getSourceRowMeta().getFieldIndex("level"));
            // If a group holds more than one level-0 row, the quantities of the last one are the
            // ones kept.
            if (level == 0) {
                if (costReductionRptParam.isViewTotal()) {
                    yearHeadSumQty = BigDecimalUtils
                            .getBigDecimalOrZero(row.getBigDecimal(getSourceRowMeta().getFieldIndex("sumqty")));
                }
                curHeadQty = BigDecimalUtils
                        .getBigDecimalOrZero(row.getBigDecimal(getSourceRowMeta().getFieldIndex("curqty")));
                if (costReductionRptParam.getViewTransinCost()) {
                    transinHeadQty = BigDecimalUtils
                            .getBigDecimalOrZero(row.getBigDecimal(getSourceRowMeta().getFieldIndex("transinqty")));
                }
                if (costReductionRptParam.getViewPurCost()) {
                    purHeadQty = BigDecimalUtils
                            .getBigDecimalOrZero(row.getBigDecimal(getSourceRowMeta().getFieldIndex("purqty")));
                }
            }
            // Every row is kept, including the level-0 row, so that the level-0 row is also
            // computed and collected in the second pass.
            targetRows.add(row);
        }

        for (RowX row : targetRows) {
            Long level = row.getLong(getSourceRowMeta().getFieldIndex("level"));
            if (level == 0) {
                // A second argument of false is used, and each column is set only when its index
                // is non-negative, so the schema may lack these two name columns.
                int elementIndex = getSourceRowMeta().getFieldIndex("elementname", false);
                int subelementIndex = getSourceRowMeta().getFieldIndex("subelementname", false);
                String elementStr = ResManager.loadKDString("物料", "CostRedutionDealFuncyion_0", "macc-sca-report");
                String subelementStr = ResManager.loadKDString("产品级", "CostRedutionDealFuncyion_1", "macc-sca-report");
                if (elementIndex >= 0) {
                    row.set(elementIndex, elementStr);
                }
                if (subelementIndex >= 0) {
                    row.set(subelementIndex, subelementStr);
                }
                // Flags the level-0 row as the product line, with a numeric 1 and a string type
                // "1".
                row.set(getSourceRowMeta().getFieldIndex("isproductrow"), 1);
                row.set(getSourceRowMeta().getFieldIndex("linetype"), "1");
            }
            // 当前在产量
            int curQtyIndex = getSourceRowMeta().getFieldIndex("curqty");
            BigDecimal curQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(curQtyIndex));
            // 当前成本金额
            int curAmtIndex = getSourceRowMeta().getFieldIndex("curamt");
            BigDecimal curAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(curAmtIndex));
            // 折合在产量
            int curPerQtyIndex = getSourceRowMeta().getFieldIndex("curperqty");
            // Example: curQty 20 against curHeadQty 8 gives 2.5000000000 at scale 10. The level-0
            // row itself always yields 1 unless its quantity is zero.
            row.set(curPerQtyIndex, getDevideCal(curQty, curHeadQty, 10));
            // 单位成本
            int curPriceIndex = getSourceRowMeta().getFieldIndex("curprice");

            // Unit cost is the row's own amount over its own quantity. For example, 500 over 20
            // gives 25 at pricePrecision.
            row.set(curPriceIndex, getDevideCal(curAmt, curQty, pricePrecision));
            // 均摊费用
            int curUnitAmtIndex = getSourceRowMeta().getFieldIndex("curunitamt");
            // Spreads the row amount over the header quantity, so 500 over 8 at precision 2 gives
            // 62.50.
            row.set(curUnitAmtIndex, getDevideCal(curAmt, curHeadQty, precision));

            // The yearly block repeats the current-period formulas with sum columns and
            // yearHeadSumQty. yearHeadSumQty stays zero when this flag is off, but this block is
            // skipped in that case.
            if (costReductionRptParam.isViewTotal()) {
                int sumQtyIndex = getSourceRowMeta().getFieldIndex("sumqty");
                BigDecimal sumQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sumQtyIndex));
                int sumAmtIndex = getSourceRowMeta().getFieldIndex("sumamt");
                BigDecimal sumAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sumAmtIndex));

                int sumPerQtyIndex = getSourceRowMeta().getFieldIndex("sumperqty");
                row.set(sumPerQtyIndex, getDevideCal(sumQty, yearHeadSumQty, 10));

                int sumPriceIndex = getSourceRowMeta().getFieldIndex("sumprice");
                row.set(sumPriceIndex, getDevideCal(sumAmt, sumQty, pricePrecision));

                int sumUnitAmtIndex = getSourceRowMeta().getFieldIndex("sumunitamt");
                row.set(sumUnitAmtIndex, getDevideCal(sumAmt, yearHeadSumQty, precision));
            }
            // Same three formulas for transferred-in half-finished goods, measured against the
            // level-0 row's transinqty.
            if (costReductionRptParam.getViewTransinCost()) {
                int transinQtyIndex = getSourceRowMeta().getFieldIndex("transinqty");
                BigDecimal transinQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(transinQtyIndex));
                int transinAmtIndex = getSourceRowMeta().getFieldIndex("transinamt");
                BigDecimal transinAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(transinAmtIndex));
                int transinPerQtyIndex = getSourceRowMeta().getFieldIndex("transinperqty");
                row.set(transinPerQtyIndex, getDevideCal(transinQty, transinHeadQty, 10));

                int transinPriceIndex = getSourceRowMeta().getFieldIndex("transinprice");
                row.set(transinPriceIndex, getDevideCal(transinAmt, transinQty, pricePrecision));

                int transinUnitAmtIndex = getSourceRowMeta().getFieldIndex("transinunitamt");
                row.set(transinUnitAmtIndex, getDevideCal(transinAmt, transinHeadQty, precision));

            }
            // Same three formulas for purchased half-finished goods, measured against the level-0
            // row's purqty.
            if (costReductionRptParam.getViewPurCost()) {
                int purQtyIndex = getSourceRowMeta().getFieldIndex("purqty");
                BigDecimal purQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(purQtyIndex));
                int purAmtIndex = getSourceRowMeta().getFieldIndex("puramt");
                BigDecimal purAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(purAmtIndex));
                int purPerQtyIndex = getSourceRowMeta().getFieldIndex("purperqty");
                row.set(purPerQtyIndex, getDevideCal(purQty, purHeadQty, 10));

                int purPriceIndex = getSourceRowMeta().getFieldIndex("purprice");
                row.set(purPriceIndex, getDevideCal(purAmt, purQty, pricePrecision));

                int purUnitAmtIndex = getSourceRowMeta().getFieldIndex("purunitamt");
                row.set(purUnitAmtIndex, getDevideCal(purAmt, purHeadQty, precision));
            }

            // Rows are emitted in their original group order after all their columns are filled.
            collector.collect(row);
        }
    }

    /**
     * Returns zero instead of throwing when the divisor is zero, so rows with no header or own
     * quantity show 0. Otherwise it rounds half-up to the given scale, so 1 over 3 at scale 2
     * gives 0.33.
     */
    private static BigDecimal getDevideCal(BigDecimal dividend, BigDecimal divisor, int precision) {
        if (divisor.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;

        }
        return dividend.divide(divisor, precision, BigDecimal.ROUND_HALF_UP);
    }

}
