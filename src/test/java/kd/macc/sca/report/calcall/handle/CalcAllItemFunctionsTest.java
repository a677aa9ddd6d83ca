/*
 * Checks the all-items report's row functions by building an in-memory dataset with one fixed
 * column layout, grouping it by the keys each report step uses, and reducing every group with the
 * function under test. Every row starts from the same currency, period and cost center defaults,
 * so a test lands in a single subtotal group unless a row overrides them. Results are collected in
 * dataset order and compared field by field. Amounts are compared with compareTo, so only their
 * values count and not their scale.
 */
package kd.macc.sca.report.calcall.handle;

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
 * The all-items report's row functions as CalcAllItemRptHandleGroupRow runs them: grouped, then reduced to one row.
 */
public class CalcAllItemFunctionsTest {

    /**
     * Long key columns. The three arrays are added in this order, so the key columns come first in
     * META, then the text columns, then the amounts.
     */
    private static final String[] LONGS = {"costobject", "manuorg", "unit", "materialgroup", "material", "matversion",
            "auxpty", "resource", "product", "currency", "period", "costcenter", "subelement"};
    /**
     * Text columns, including the two order markers the subtotal functions write into their rows.
     */
    private static final String[] TEXTS = {"costcentername", "costcenternum", "costobjectname", "costobjectnum",
            "periodname", "elementnum", "subelementnum", "subelementname", "materialnum", "productnum", "producttype",
            "bizstatus", "periodord", "costcenterord"};
    /**
     * Decimal columns that the functions sum or zero out. Their spelling must match the field
     * names the functions read.
     */
    private static final String[] AMOUNTS = {"pdstartqty", "pdstartamount", "pdcurrqty", "pdcurramount", "pdcompqty",
            "pdcompanount", "pdendqty", "pdendamount", "totalqty", "totalamount", "stdqty", "stdamount", "diff",
            "diffqty", "diffamount", "totalupdatediff"};

    /**
     * Built once and shared by every row and dataset in the class, so all rows have the same width
     * and the same field indexes.
     */
    private static final RowMeta META = meta();

    /**
     * Appends the long, text and decimal columns in that order, then turns the list into a
     * RowMeta.
     */
    private static RowMeta meta() {
        List<Field> fields = new ArrayList<>();
        for (String f : LONGS) {
            fields.add(new Field(f, DataType.LongType));
        }
        for (String f : TEXTS) {
            fields.add(new Field(f, DataType.StringType));
        }
        for (String f : AMOUNTS) {
            fields.add(new Field(f, DataType.BigDecimalType));
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /** A row of one cost center, period 1, currency 1: name/value pairs, amounts given as text. */
    private static Object[] row(Object... pairs) {
        // Columns a test does not set stay null. The sum test expects such a column to come back
        // as 0.
        Object[] r = new Object[META.getFieldCount()];
        // Shared defaults for every row, so grouping by currency, period or cost center keeps a
        // test's rows together unless a pair overrides them.
        r[META.getFieldIndex("currency")] = 1L;
        r[META.getFieldIndex("period")] = 1L;
        r[META.getFieldIndex("periodname")] = "2024-01";
        r[META.getFieldIndex("costcenter")] = 5L;
        r[META.getFieldIndex("costcentername")] = "Workshop";
        // Reads the pairs two at a time: the even slot holds a field name and the odd slot its
        // value. An odd number of arguments fails on pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            int idx = META.getFieldIndex((String) pairs[i]);
            Object v = pairs[i + 1];
            // Decimal columns are parsed from text, so "5.5" becomes 5.5. Other values are stored
            // as given, which means long columns need a literal such as 1L.
            r[idx] = META.getField(idx).getDataType() == DataType.BigDecimalType ? new BigDecimal((String) v) : v;
        }
        return r;
    }

    private static DataSetX data(Object[]... rows) {
        return DataSetX.of(META, List.of(rows));
    }

    private static List<Row> rows(DataSetX ds) {
        List<Row> list = new ArrayList<>();
        // Keeps the order the dataset yields, and the tests index into that order.
        ds.toDataSet().forEach(list::add);
        return list;
    }

    private static void assertAmount(String expected, Row row, String field) {
        // compareTo ignores scale, so "15.5" matches 15.50, and the field name becomes the failure
        // message. A null field throws instead of failing the assertion.
        assertEquals(field, 0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)));
    }

    @Test
    public void sumFunctionSumsEachGroupAndKeepsTheFirstRow() {
        // Cost objects 1 and 2 are interleaved: object 1 has the first and third rows.
        DataSetX ds = data(
                row("costobject", 1L, "material", 11L, "pdcurrqty", "2", "pdcurramount", "10"),
                row("costobject", 2L, "material", 21L, "pdcurrqty", "1", "pdcurramount", "7"),
                row("costobject", 1L, "material", 12L, "pdcurramount", "5.5"));
        List<Row> out = rows(ds.groupBy(new String[] {"costobject"}).reduceGroup(new CalcAllItemSumFunction()));
        // One output row per cost object, with object 1 first.
        assertEquals(2, out.size());
        Row first = out.get(0);
        assertEquals(Long.valueOf(1L), first.getLong("costobject"));
        // Non-summed columns are taken from the group's first row (material 11, not 12).
        assertEquals(Long.valueOf(11L), first.getLong("material"));
        // 10 + 5.5 = 15.5. The third row has no quantity, so pdcurrqty stays 2, and the unset
        // totalamount comes back as 0.
        assertAmount("15.5", first, "pdcurramount");
        assertAmount("2", first, "pdcurrqty");
        assertAmount("0", first, "totalamount");
        assertAmount("7", out.get(1), "pdcurramount");
    }

    @Test
    public void groupFunctionMergesMaterialsIntoOneRowWithoutMaterial() {
        DataSetX ds = data(
                row("costobject", 1L, "material", 11L, "resource", 3L, "pdendqty", "4", "pdendamount", "40"),
                row("costobject", 1L, "material", 12L, "pdendqty", "1", "pdendamount", "12"));
        // Both rows belong to cost object 1, so they collapse into one row.
        List<Row> out = rows(ds.groupBy(new String[] {"costobject"}).reduceGroup(new CalcAllItemGroupFunction()));
        assertEquals(1, out.size());
        // 4 + 1 = 5 and 40 + 12 = 52.
        assertAmount("5", out.get(0), "pdendqty");
        assertAmount("52", out.get(0), "pdendamount");
        // Material and resource are zeroed even though the first row carried resource 3.
        assertEquals(Long.valueOf(0L), out.get(0).getLong("material"));
        assertEquals(Long.valueOf(0L), out.get(0).getLong("resource"));
    }

    @Test
    public void costCenterFunctionMakesTheCostCenterSubtotal() {
        DataSetX ds = data(
                row("costobject", 1L, "pdcurrqty", "2", "pdcurramount", "10", "diff", "1"),
                row("costobject", 2L, "pdcurrqty", "3", "pdcurramount", "20", "diff", "2"));
        // Groups by the cost center keys, so both cost objects fall into one group.
        List<Row> out = rows(ds.groupBy(new String[] {"currency", "period", "costcenter", "costcentername"})
                .reduceGroup(new CalcAllItemCostCenterFunction()));
        assertEquals(1, out.size());
        Row total = out.get(0);
        // The amounts add up (10 + 20 = 30, 1 + 2 = 3), but the quantity is expected to be 0
        // rather than 5.
        assertAmount("30", total, "pdcurramount");
        assertAmount("3", total, "diff");
        assertAmount("0", total, "pdcurrqty");
        // The subtotal row's name gets "小计" appended, its cost object is zeroed, and its order
        // markers are "0" and "1".
        assertEquals("Workshop小计", total.getString("costcentername"));
        assertEquals(Long.valueOf(0L), total.getLong("costobject"));
        assertEquals("0", total.getString("periodord"));
        assertEquals("1", total.getString("costcenterord"));
    }

    @Test
    public void periodFunctionMakesThePeriodSubtotal() {
        DataSetX ds = data(
                row("costobject", 1L, "totalamount", "8"),
                row("costobject", 2L, "costcenter", 6L, "costcentername", "Assembly", "totalamount", "4"));
        // The second row sits in another cost center, yet grouping only by currency and period
        // puts it in the same group.
        List<Row> out = rows(ds.groupBy(new String[] {"currency", "period"}).reduceGroup(new CalcAllItemPeriodFunction()));
        assertEquals(1, out.size());
        // 8 + 4 = 12, and the cost center name is blanked because the group spans two centers.
        assertAmount("12", out.get(0), "totalamount");
        assertEquals("2024-01小计", out.get(0).getString("periodname"));
        assertEquals("", out.get(0).getString("costcentername"));
        assertEquals("1", out.get(0).getString("periodord"));
        assertEquals("1", out.get(0).getString("costcenterord"));
    }

    @Test
    public void allSumFunctionMakesTheGrandTotal() {
        DataSetX ds = data(
                row("costobject", 1L, "stdamount", "6"),
                row("costobject", 2L, "period", 2L, "periodname", "2024-02", "stdamount", "9"));
        // Grouping only by currency spans periods 1 and 2, so 6 + 9 = 15 lands in a single row
        // labelled "合计".
        List<Row> out = rows(ds.groupBy(new String[] {"currency"}).reduceGroup(new CalcAllItemAllSumFunction()));
        assertEquals(1, out.size());
        assertAmount("15", out.get(0), "stdamount");
        assertEquals("合计", out.get(0).getString("periodname"));
        assertEquals("", out.get(0).getString("costcenternum"));
    }
}
