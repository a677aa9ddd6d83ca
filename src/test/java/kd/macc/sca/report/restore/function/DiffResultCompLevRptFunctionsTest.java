/*
 * Checks three row functions of the by-level difference report by running one row through each.
 * run builds a row over the 40 BigDecimal columns of META, leaves the columns it is not given
 * null, maps the row with DataSetX and returns the first output row. Each function is built with
 * the full list of field names. Results are compared by value with compareTo, so 5 and 5.00 both
 * pass.
 */
package kd.macc.sca.report.restore.function;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;

/**
 * The next-level difference rows of the difference comparison by level: subtotal rows negated and summed into
 * diffqty, and actual amounts rebuilt from the differences.
 */
public class DiffResultCompLevRptFunctionsTest {

    /**
     * Each prefix joins each suffix, giving names such as currmadediff and startdiffqty in
     * prefix-major order.
     */
    private static final String[] PRES = {"start", "curr", "comp", "end", "total"};
    private static final String[] COLS = {"qty", "amt", "actcostupamt", "price", "actprice", "diffqty", "madediff",
            "feediff"};

    private static final RowMeta META = meta();

    private static RowMeta meta() {
        List<Field> fields = new ArrayList<>();
        for (String pre : PRES) {
            for (String col : COLS) {
                fields.add(new Field(pre + col, DataType.BigDecimalType));
            }
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /** One row; name/value pairs given as text, other amounts null. */
    private static Row run(MapFunction function, String... pairs) {
        Object[] values = new Object[META.getFieldCount()];
        // Pairs are read two at a time; an odd count throws on pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            values[META.getFieldIndex(pairs[i])] = new BigDecimal(pairs[i + 1]);
        }
        List<Row> rows = new ArrayList<>();
        DataSetX.of(META, List.<Object[]>of(values)).map(function).toDataSet().forEach(rows::add);
        return rows.get(0);
    }

    private static List<String> names() {
        return Arrays.asList(META.getFieldNames());
    }

    private static void assertAmount(String expected, Row row, String field) {
        // compareTo ignores scale; a null field makes it throw a NullPointerException, so a null
        // result fails as well.
        assertEquals(field, 0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)));
    }

    @Test
    public void negaNumFunctionNegatesDifferencesAndClearsAmounts() {
        Row row = run(new DiffResultCompLevRptXJNegaNumFunction(names()),
                "currmadediff", "12.5", "currfeediff", "-3", "currqty", "4", "curramt", "100");
        // 12.5 and -3 come back negated, while the quantity and amount, given as 4 and 100, come
        // back zero.
        assertAmount("-12.5", row, "currmadediff");
        assertAmount("3", row, "currfeediff");
        assertAmount("0", row, "currqty");
        assertAmount("0", row, "curramt");
    }

    @Test
    public void xjSumFunctionMovesTheDifferenceIntoDiffqty() {
        Row row = run(new DiffResultCompLevRptXJSumFunction(names()),
                "curractcostupamt", "105", "curramt", "100", "currmadediff", "7",
                "startactcostupamt", "40", "startamt", "30");
        // The current column gives 105 − 100 = 5, but the start column gives its actual amount 40
        // alone, not 40 − 30; madediff and both amounts end at zero.
        assertAmount("5", row, "currdiffqty");
        assertAmount("40", row, "startdiffqty");
        assertAmount("0", row, "currmadediff");
        assertAmount("0", row, "curramt");
        assertAmount("0", row, "curractcostupamt");
    }

    @Test
    public void actAmtFunctionRebuildsActualAmounts() {
        Row row = run(new DiffResultCompLevRptActAmtFunction(names()),
                "curramt", "100", "currmadediff", "3", "currfeediff", "2",
                "endamt", "100", "endmadediff", "3", "endfeediff", "2");
        // Current: 100 + 3 + 2 = 105. End: only 3 + 2 = 5, even though endamt is also 100.
        assertAmount("105", row, "curractcostupamt");
        assertAmount("5", row, "endactcostupamt");
    }
}
