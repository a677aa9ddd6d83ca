/*
 * Map step that fills each row's price and unit amount fields by dividing amount by quantity,
 * writing the results back into the same row. Current-period and year-total figures are always
 * computed; transfer-in and purchase figures only when their view flags are set. Prices use the
 * parameter's price precision and unit amounts its amount precision. getDevideCal yields zero
 * whenever the quantity is zero.
 */
package kd.macc.sca.report.reduction;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * <b> 计算单价与单位金额的算子</b><br/>
 */
public class CostReductionSumUnitFunction extends MapFunction {
    private static final long serialVersionUID = 1L;

    /**
     * Supplies both precisions and the two view flags that decide which column families are
     * computed.
     */
    private CostReductionRptParam costReductionRptParam;

    public CostReductionSumUnitFunction(CostReductionRptParam costReductionRptParam) {
        this.costReductionRptParam = costReductionRptParam;
    }

    /**
     * 结果数据类型, 跟sourceRowMeta一样
     *
     * @return RowMeta
     */
    public RowMeta getResultRowMeta() {
        // Output schema equals input because map only overwrites fields that already exist.
        return sourceRowMeta;
    }

    /**
     * 按数量和金额计算单价与单位金额，写回当前行
     *
     * @param row the row
     * @return row x
     */
    public RowX map(RowX row) {

        final int precision = this.costReductionRptParam.getAmtPrecision();
        final int pricePrecision = this.costReductionRptParam.getPricePrecision();

        // A null quantity or amount is read as zero, so a row with no quantity gets zero price and
        // zero unit amount.
        BigDecimal curQty =
                BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(getSourceRowMeta().getFieldIndex("curqty")));
        BigDecimal curAmt =
                BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(getSourceRowMeta().getFieldIndex("curamt")));
        // Price and unit amount are the same quotient at different scales; for example, an amount
        // of 100 and a quantity of 3 give 33.3333 at scale 4 and 33.33 at scale 2.
        row.set(getSourceRowMeta().getFieldIndex("curprice"), getDevideCal(curAmt, curQty, pricePrecision));
        row.set(getSourceRowMeta().getFieldIndex("curunitamt"), getDevideCal(curAmt, curQty, precision));

        BigDecimal sumQty =
                BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(getSourceRowMeta().getFieldIndex("sumqty")));
        BigDecimal sumAmt =
                BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(getSourceRowMeta().getFieldIndex("sumamt")));
        row.set(getSourceRowMeta().getFieldIndex("sumprice"), getDevideCal(sumAmt, sumQty, pricePrecision));
        row.set(getSourceRowMeta().getFieldIndex("sumunitamt"), getDevideCal(sumAmt, sumQty, precision));

        // Transfer-in fields are read only when that view is on, matching the columns
        // buildShowColumn shows.
        if (costReductionRptParam.getViewTransinCost()) {
            BigDecimal transinQty =
                    BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(getSourceRowMeta().getFieldIndex("transinqty")));
            BigDecimal transinAmt =
                    BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(getSourceRowMeta().getFieldIndex("transinamt")));
            row.set(getSourceRowMeta().getFieldIndex("transinprice"), getDevideCal(transinAmt, transinQty, pricePrecision));
            row.set(getSourceRowMeta().getFieldIndex("transinunitamt"), getDevideCal(transinAmt, transinQty, precision));
        }

        if (costReductionRptParam.getViewPurCost()) {
            BigDecimal purQty =
                    BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(getSourceRowMeta().getFieldIndex("purqty")));
            BigDecimal purAmt =
                    BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(getSourceRowMeta().getFieldIndex("puramt")));
            row.set(getSourceRowMeta().getFieldIndex("purprice"), getDevideCal(purAmt, purQty, pricePrecision));
            row.set(getSourceRowMeta().getFieldIndex("purunitamt"), getDevideCal(purAmt, purQty, precision));
        }
        return row;
    }

    /**
     * 计算单位金额（两数相除，若除数为0，则结果为0）
     *
     * @param dividend 被除数
     * @param divisor 除数
     * @param scale 精度
     * @return BigDecimal
     */
    private static BigDecimal getDevideCal(BigDecimal dividend, BigDecimal divisor, int scale) {
        // compareTo treats 0 and 0.00 as equal, which equals would not, so any zero-valued
        // quantity avoids an ArithmeticException.
        if (divisor.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        // HALF_UP rounding; for example, 2 divided by 3 at scale 2 gives 0.67.
        return dividend.divide(divisor, scale, BigDecimal.ROUND_HALF_UP);
    }

}
