/*
 * Maps each row in place, filling price columns from the amount and quantity columns of the same
 * period heading; the group-row and sum-row handles both run it.
 */
package kd.macc.sca.report.restore.function;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 差异结果对比表-单价算子
 * For each period heading: price = amount / quantity and actual price = actual amount /
 * quantity, rounded half up to the price precision; 0 when the quantity is 0. Columns the row
 * does not have are skipped.
 */
public class DiffResultCompRptCalcUnitFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Fixed at construction; every price written, including the zero default, carries this scale.
     */
    private int pricePrecision;

    public DiffResultCompRptCalcUnitFunction(int pricePrecision) {
        this.pricePrecision = pricePrecision;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }

    @Override
    public RowX map(RowX row) {
        for (String pre : new String[]{"start", "curr", "comp", "end", "total"}) {
            // The false argument makes a missing column return a negative index instead of
            // failing, so a heading without a quantity column is skipped whole.
            int qtyIndex = this.sourceRowMeta.getFieldIndex(pre + "qty", false);
            if (qtyIndex < 0) {
                continue;
            }
            // A null quantity counts as zero, so both prices of that heading become zero.
            BigDecimal qty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(qtyIndex));
            this.setPrice(row, qty, pre + "amt", pre + "price");
            this.setPrice(row, qty, pre + "actcostupamt", pre + "actprice");
        }
        return row;
    }

    private void setPrice(RowX row, BigDecimal qty, String amtField, String priceField) {
        int amtIndex = this.sourceRowMeta.getFieldIndex(amtField, false);
        int priceIndex = this.sourceRowMeta.getFieldIndex(priceField, false);
        if (amtIndex < 0 || priceIndex < 0) {
            return;
        }
        // The zero default already has the precision's scale, e.g. 0.0000 for precision 4,
        // matching the computed prices.
        BigDecimal price = BigDecimal.ZERO.setScale(this.pricePrecision);
        if (qty.signum() != 0) {
            BigDecimal amt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(amtIndex));
            // Example: amount 100, quantity 3 and precision 4 give 33.3333; a null amount counts
            // as zero.
            price = amt.divide(qty, this.pricePrecision, RoundingMode.HALF_UP);
        }
        row.set(priceIndex, price);
    }
}
