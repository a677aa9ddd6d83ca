/*
 * Runs one row through DiffRptCommonCalcDiffSumFunction and checks the diffsum column of each of
 * the five prefixes.
 */
package kd.macc.sca.report.restore.function;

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
 * The difference sum of the difference comparison reports: actual minus standard for the current, completed and
 * total columns; the actual amount for the start and end columns.
 */
public class DiffRptCommonCalcDiffSumFunctionTest {

    @Test
    public void computesEachPeriodColumnsDifferenceSum() {
        List<Field> fields = new ArrayList<>();
        for (String pre : new String[] {"start", "curr", "comp", "end", "total"}) {
            fields.add(new Field(pre + "amt", DataType.BigDecimalType));
            fields.add(new Field(pre + "actcostupamt", DataType.BigDecimalType));
            fields.add(new Field(pre + "diffsum", DataType.BigDecimalType));
        }
        RowMeta meta = new RowMeta(fields.toArray(new Field[0]));
        Object[] values = new Object[meta.getFieldCount()];
        // Values left unset stay null, which covers the null cases: comp has no amount, end has
        // nothing, and total has no actual amount.
        values[meta.getFieldIndex("startamt")] = new BigDecimal("100");
        values[meta.getFieldIndex("startactcostupamt")] = new BigDecimal("120");
        values[meta.getFieldIndex("curramt")] = new BigDecimal("100");
        values[meta.getFieldIndex("curractcostupamt")] = new BigDecimal("120");
        values[meta.getFieldIndex("compactcostupamt")] = new BigDecimal("30");
        values[meta.getFieldIndex("totalamt")] = new BigDecimal("50");
        List<Row> rows = new ArrayList<>();
        DataSetX.of(meta, List.<Object[]>of(values)).map(new DiffRptCommonCalcDiffSumFunction()).toDataSet()
                .forEach(rows::add);
        Row row = rows.get(0);
        // Start 120 is the actual amount, with amt 100 ignored; curr 120 − 100 = 20; comp 30 with
        // its missing amount counted as zero; end is zero with both missing; total 0 − 50 = −50.
        // assertEquals on BigDecimal also checks scale, so 120.00 would fail.
        assertEquals(new BigDecimal("120"), row.getBigDecimal("startdiffsum"));
        assertEquals(new BigDecimal("20"), row.getBigDecimal("currdiffsum"));
        assertEquals(new BigDecimal("30"), row.getBigDecimal("compdiffsum"));
        assertEquals(BigDecimal.ZERO, row.getBigDecimal("enddiffsum"));
        assertEquals(new BigDecimal("-50"), row.getBigDecimal("totaldiffsum"));
    }
}
