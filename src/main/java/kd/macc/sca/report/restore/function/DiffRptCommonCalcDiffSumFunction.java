/*
 * Sets the diffsum column for each of the start, curr, comp, end and total prefixes on every row.
 * For curr, comp and total it is actcostupamt minus amt; for start and end it is actcostupamt
 * alone. Null amounts count as zero, and the schema is unchanged.
 */
package kd.macc.sca.report.restore.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

public class DiffRptCommonCalcDiffSumFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }

    @Override
    public RowX map(RowX row) {
        this.calcDiffSum(row, "start", false);
        this.calcDiffSum(row, "curr", true);
        this.calcDiffSum(row, "comp", true);
        this.calcDiffSum(row, "end", false);
        this.calcDiffSum(row, "total", true);
        return row;
    }

    /**
     * Example: actcostupamt 150 and amt 100 give a curr diffsum of 50 but a start diffsum of 150.
     */
    private void calcDiffSum(RowX row, String pre, boolean isSubStd) {
        BigDecimal stdAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(this.sourceRowMeta.getFieldIndex(pre + "amt")));
        BigDecimal actAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(this.sourceRowMeta.getFieldIndex(pre + "actcostupamt")));
        if(isSubStd){
            row.set(this.sourceRowMeta.getFieldIndex(pre + "diffsum"), actAmt.subtract(stdAmt));
        }else{
            row.set(this.sourceRowMeta.getFieldIndex(pre + "diffsum"), actAmt);
        }
    }
}
