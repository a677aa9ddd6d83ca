/*
 * Sets each listed column to zero on every row, so that those columns add nothing when these rows
 * are later summed together with rows that carry real values in them.
 */
package kd.macc.sca.report.restore.handle;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class DiffResultComRptDealSumInputFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private List<String> yearFinishFields;

    public DiffResultComRptDealSumInputFunction(List<String> yearFinishFields) {
        this.yearFinishFields = yearFinishFields;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }

    @Override
    public RowX map(RowX row) {
        //年期末列置为0再汇总
        for (String field : yearFinishFields) {
            int index = this.sourceRowMeta.getFieldIndex(field);
            // Names missing from the schema give a negative index and are skipped instead of
            // written.
            if (index >= 0){
                row.set(index, BigDecimal.ZERO);
            }
        }
        return row;
    }

}
