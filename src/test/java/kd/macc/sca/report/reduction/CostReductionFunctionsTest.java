/*
 * Runs the cost reduction report's row functions over small datasets, each with its own column
 * layout. Group functions go through groupBy and reduceGroup, and per-row functions go through
 * map. The computed quantities, prices and unit amounts are then compared. param fixes amount
 * precision at 2 and price precision at 4, which sets the scales the expected strings carry.
 * assertAmount uses equals, so the scale must match as well as the value.
 */
package kd.macc.sca.report.reduction;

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
 * The cost reduction report's row functions as CostReductionDataRowHandle runs them.
 */
public class CostReductionFunctionsTest {

    /**
     * Each comma list becomes a block of long, text and decimal columns, in that order.
     */
    private static RowMeta meta(String longs, String texts, String amounts) {
        List<Field> fields = new ArrayList<>();
        for (String f : longs.split(",")) {
            fields.add(new Field(f, DataType.LongType));
        }
        for (String f : texts.split(",")) {
            fields.add(new Field(f, DataType.StringType));
        }
        for (String f : amounts.split(",")) {
            fields.add(new Field(f, DataType.BigDecimalType));
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /** name/value pairs; BigDecimal columns given as text. */
    private static Object[] row(RowMeta meta, Object... pairs) {
        // Columns a test does not set stay null. Decimal values are parsed from text, and
        // everything else is stored as given.
        Object[] r = new Object[meta.getFieldCount()];
        for (int i = 0; i < pairs.length; i += 2) {
            int idx = meta.getFieldIndex((String) pairs[i]);
            Object v = pairs[i + 1];
            r[idx] = meta.getField(idx).getDataType() == DataType.BigDecimalType ? new BigDecimal((String) v) : v;
        }
        return r;
    }

    private static List<Row> rows(DataSetX ds) {
        List<Row> list = new ArrayList<>();
        ds.toDataSet().forEach(list::add);
        return list;
    }

    private static void assertAmount(String expected, Row row, String field) {
        // BigDecimal.equals also compares scale, so 37.5 would not match "37.50".
        assertEquals(field, new BigDecimal(expected), row.getBigDecimal(field));
    }

    /**
     * Amounts round to 2 places and prices to 4.
     */
    private static CostReductionRptParam param() {
        CostReductionRptParam p = new CostReductionRptParam();
        p.setAmtPrecision(2);
        p.setPricePrecision(4);
        return p;
    }

    @Test
    public void dealFunctionComputesPerUnitFiguresAgainstTheProductRow() {
        RowMeta meta = meta("period,material,level,isproductrow", "elementname,subelementname,linetype",
                "curqty,curamt,curperqty,curprice,curunitamt");
        // Both rows share period 1 and material 7. The level 0 row (4, 400) is the product and the
        // level 1 row (3, 150) is a part.
        DataSetX ds = DataSetX.of(meta, List.<Object[]>of(
                row(meta, "period", 1L, "material", 7L, "level", 1L, "curqty", "3", "curamt", "150"),
                row(meta, "period", 1L, "material", 7L, "level", 0L, "curqty", "4", "curamt", "400")));
        List<Row> out = rows(ds.groupBy(new String[] {"period", "material"})
                .reduceGroup(new CostRedutionDealFuncyion(param())));
        // The part row comes out first and the product row second.
        assertEquals(2, out.size());
        Row part = out.get(0);
        // perqty is 3 / 4 = 0.75 at 10 places, price is 150 / 3 = 50 at 4 places, and unit amount
        // is 150 / 4 = 37.50 at 2 places.
        assertAmount("0.7500000000", part, "curperqty");
        assertAmount("50.0000", part, "curprice");
        assertAmount("37.50", part, "curunitamt");
        Row product = out.get(1);
        // The product's unit amount is 400 / 4 = 100.00. The product row is also marked with
        // isproductrow 1, linetype "1" and the element name "物料".
        assertAmount("100.00", product, "curunitamt");
        assertEquals(Long.valueOf(1L), product.getLong("isproductrow"));
        assertEquals("1", product.getString("linetype"));
        assertEquals("物料", product.getString("elementname"));
    }

    @Test
    public void calcUnitAmtFunctionPutsTheRoundingDifferenceOnTheLargestChild() {
        RowMeta meta = meta("period", "keytreepath", "curunitamt");
        // Root A is 10.00 and its three children are 3.33 each, which sums to 9.99 and leaves 0.01
        // to place.
        DataSetX ds = DataSetX.of(meta, List.<Object[]>of(
                row(meta, "period", 1L, "keytreepath", "A@C", "curunitamt", "3.33"),
                row(meta, "period", 1L, "keytreepath", "A", "curunitamt", "10.00"),
                row(meta, "period", 1L, "keytreepath", "A@B", "curunitamt", "3.33"),
                row(meta, "period", 1L, "keytreepath", "A@D", "curunitamt", "3.33")));
        List<Row> out = rows(ds.groupBy(new String[] {"period"}).reduceGroup(new CostRedutionCalcUnitAmtFunction(false)));
        assertEquals(4, out.size());
        // The root comes out first, and the row after it receives the 0.01 (3.34).
        assertEquals("A", out.get(0).getString("keytreepath"));
        assertAmount("3.34", out.get(1), "curunitamt");
        assertAmount("3.33", out.get(2), "curunitamt");
        assertAmount("3.33", out.get(3), "curunitamt");
    }

    @Test
    public void itemDealFunctionFlattensLevelsAndShortensTreePaths() {
        RowMeta meta = meta("submaterial,subcalckeycol,submaterialauxprop,subbaseunit,group",
                "level,keytreepath,submaterialnum,groupname", "curqty");
        // A level 0 root, a level 3 material row, and a level 2 row that carries a group.
        DataSetX ds = DataSetX.of(meta, List.<Object[]>of(
                row(meta, "level", "0", "keytreepath", "P"),
                row(meta, "level", "3", "keytreepath", "P@X@Y", "submaterial", 9L, "submaterialnum", "M9"),
                row(meta, "level", "2", "keytreepath", "P@X@0", "submaterial", 8L, "group", 4L, "groupname", "G")));
        // map works row by row and keeps the input order.
        List<Row> out = rows(ds.map(new CostReductionItemDealFunction()));
        // Level 0 and its path are unchanged.
        assertEquals("0", out.get(0).getString("level"));
        assertEquals("P", out.get(0).getString("keytreepath"));
        // Level 3 becomes 1, and the path "P@X@Y" loses its middle segment to become "P@Y".
        assertEquals("1", out.get(1).getString("level"));
        assertEquals("P@Y", out.get(1).getString("keytreepath"));
        assertEquals(Long.valueOf(9L), out.get(1).getLong("submaterial"));
        // The group row's path shortens to "P@0". Its submaterial and group are zeroed and its
        // group name is blanked.
        assertEquals("P@0", out.get(2).getString("keytreepath"));
        assertEquals(Long.valueOf(0L), out.get(2).getLong("submaterial"));
        assertEquals(Long.valueOf(0L), out.get(2).getLong("group"));
        assertEquals("", out.get(2).getString("groupname"));
    }

    @Test
    public void sumUnitFunctionComputesPricesAndUnitAmounts() {
        RowMeta meta = meta("period", "linetype", "curqty,curamt,curprice,curunitamt,sumqty,sumamt,sumprice,sumunitamt");
        DataSetX ds = DataSetX.of(meta, List.<Object[]>of(
                row(meta, "period", 1L, "curqty", "3", "curamt", "100", "sumqty", "0", "sumamt", "5")));
        Row out = rows(ds.map(new CostReductionSumUnitFunction(param()))).get(0);
        // curprice is 100 / 3 = 33.3333 at price precision 4, and curunitamt is 33.33 at amount
        // precision 2.
        assertAmount("33.3333", out, "curprice");
        assertAmount("33.33", out, "curunitamt");
        // Because sumqty is 0, sumprice and sumunitamt come out as 0 rather than a division by
        // zero.
        assertAmount("0", out, "sumprice");
        assertAmount("0", out, "sumunitamt");
    }
}
