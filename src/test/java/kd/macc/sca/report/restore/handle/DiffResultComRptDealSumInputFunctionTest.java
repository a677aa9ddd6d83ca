/*
 * Filters two period-3 rows and maps them through DiffResultComRptDealSumInputFunction with a list
 * of total columns, then checks that the listed columns become zero and the others keep their
 * values.
 */
package kd.macc.sca.report.restore.handle;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;

/**
 * The year-to-date step of the difference comparison report zeroes the total columns of the current-period rows
 * before they are summed with the per-year rows.
 */
public class DiffResultComRptDealSumInputFunctionTest {

    @Test
    public void zeroesTheListedTotalColumnsAndLeavesTheOthers() {
        RowMeta meta = new RowMeta(new Field[] {new Field("period", DataType.LongType),
                new Field("compqty", DataType.BigDecimalType), new Field("totalqty", DataType.BigDecimalType),
                new Field("totalamt", DataType.BigDecimalType)});
        // The second row has a null totalqty, so the zeroing is checked on a null as well as on 9.
        DataSetX ds = DataSetX.of(meta, List.<Object[]>of(
                new Object[] {3L, new BigDecimal("2"), new BigDecimal("9"), new BigDecimal("90")},
                new Object[] {3L, new BigDecimal("1"), null, new BigDecimal("15")}));
        // totaldiffsum is not a column of the meta, yet both rows come out, so a listed name that
        // is absent from the row does not stop the function.
        DataSetX out = ds.filter("period in (3)")
                .map(new DiffResultComRptDealSumInputFunction(List.of("totalqty", "totalamt", "totaldiffsum")));
        List<Row> rows = new ArrayList<>();
        out.toDataSet().forEach(rows::add);
        assertEquals(2, rows.size());
        for (Row row : rows) {
            // compareTo fails on null too, so the null totalqty must come out as a real zero.
            assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("totalqty")));
            assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("totalamt")));
        }
        // compqty keeps 2 and 1 in input order; assertEquals here also pins scale 0.
        assertEquals(new BigDecimal("2"), rows.get(0).getBigDecimal("compqty"));
        assertEquals(new BigDecimal("1"), rows.get(1).getBigDecimal("compqty"));
    }
}
