/*
 * Rewrites the engine's subtotal and total rows in one pass over all rows in output order and
 * leaves detail rows as they are. Each detail row goes into the current block and into the
 * whole-report list. A subtotal row is recomputed from its block, which then starts anew, and the
 * total row from every detail row. Recalculation takes the head figures of each distinct product
 * and period once and derives the per-unit columns through HandleFinalRow's shared helpers.
 */
package kd.macc.sca.report.cost;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * 添加合计行后重算合计行：
 * 引擎的小计行（datatype 'X'，跟在其明细行后）和合计行（'Z'）只是把各列相加，不同层级、不同物料的数量相加没有意义。
 * 这里按所含产品重算：表头数量、金额取所含各产品（每个产品每期一次）的表头数之和，数量、金额即为这些表头数，
 * 折合用量、单价、单位成本再由它们算出（精度同明细行）。
 */
public class DiySumRow implements IDataXTransform {

    /**
     * The four figure groups whose head and derived columns are recomputed on a sum row; the
     * year-to-date group is last and handled apart.
     */
    private static final String[][] GROUPS = {HandleFinalRow.COMPLETE_GROUP, HandleFinalRow.TRANS_GROUP,
            HandleFinalRow.PUR_GROUP, HandleFinalRow.SUM_GROUP};

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Without a datatype column there are no sum rows to tell apart, so the data passes
        // through.
        if (srcData.getRowMeta().getFieldIndex("datatype") < 0) {
            return srcData;
        }
        // reduceGroup without a groupBy hands every row to one reduce call, which the block logic
        // needs.
        return srcData.reduceGroup(new SumRowFunction());
    }

    /** All rows in order: a subtotal row covers the detail rows since the previous subtotal, the total row all of them. */
    private static class SumRowFunction extends GroupReduceFunction {
        private static final long serialVersionUID = 1L;

        @Override
        public RowMeta getResultRowMeta() {
            return sourceRowMeta;
        }

        @Override
        public void reduce(Iterable<RowX> rows, Collector collector) {
            int typeIndex = getSourceRowMeta().getFieldIndex("datatype");
            List<RowX> covered = new ArrayList<>();
            List<RowX> all = new ArrayList<>();
            for (RowX row : rows) {
                String datatype = row.getString(typeIndex);
                if ("X".equals(datatype)) {
                    recalc(row, covered);
                    covered = new ArrayList<>();
                } else if ("Z".equals(datatype)) {
                    recalc(row, all);
                } else {
                    covered.add(row);
                    all.add(row);
                }
                // Every row is emitted, sum rows after they are changed in place.
                collector.collect(row);
            }
        }

        private void recalc(RowX sumRow, List<RowX> details) {
            RowMeta meta = getSourceRowMeta();
            // Keyed by material and period, keeping the first detail row of each pair, so a
            // product with several child lines in one period counts its head figures once.
            // Example: two child rows of product A in period 1 with head quantity 10 add 10, not
            // 20.
            Map<List<Object>, RowX> products = new LinkedHashMap<>();
            for (RowX row : details) {
                products.putIfAbsent(Arrays.asList(row.get(meta.getFieldIndex("material")),
                        row.get(meta.getFieldIndex("period"))), row);
            }
            for (String[] group : GROUPS) {
                BigDecimal headQty = BigDecimal.ZERO;
                BigDecimal headAmt = BigDecimal.ZERO;
                // Year-to-date head figures are running totals: per product and year the largest counts, not their sum.
                Map<List<Object>, BigDecimal[]> yearHeads = new LinkedHashMap<>();
                for (RowX product : products.values()) {
                    if (group == HandleFinalRow.SUM_GROUP) {
                        // Example: product A with year-to-date head quantities 10 in period 1 and
                        // 25 in period 2 of one year adds 25; with product B's 8 the total is 33.
                        yearHeads.merge(Arrays.asList(product.get(meta.getFieldIndex("material")), product.get(meta.getFieldIndex("periodyear"))),
                                new BigDecimal[] {HandleFinalRow.value(product, meta, group[5]), HandleFinalRow.value(product, meta, group[6])},
                                (a, b) -> new BigDecimal[] {a[0].max(b[0]), a[1].max(b[1])});
                        continue;
                    }
                    headQty = headQty.add(HandleFinalRow.value(product, meta, group[5]));
                    headAmt = headAmt.add(HandleFinalRow.value(product, meta, group[6]));
                }
                for (BigDecimal[] head : yearHeads.values()) {
                    headQty = headQty.add(head[0]);
                    headAmt = headAmt.add(head[1]);
                }
                sumRow.set(meta.getFieldIndex(group[5]), headQty);
                sumRow.set(meta.getFieldIndex(group[6]), headAmt);
                // The sum row's quantity and amount become the head figures, so its per-unit
                // quantity is 1 (0 when the head quantity is 0) and price and unit cost both equal
                // headAmt / headQty. For example, heads 10/200 and 5/100 give 15 and 300, and the
                // price is 20.
                sumRow.set(meta.getFieldIndex(group[0]), headQty);
                sumRow.set(meta.getFieldIndex(group[1]), headAmt);
                // Precisions come from the detail rows: the unit cost column's largest scale for
                // amounts, the price column's for prices; with no details, or only nulls, both are
                // 0.
                HandleFinalRow.calcUnit(sumRow, meta, group, scale(details, meta, group[4]), scale(details, meta, group[3]));
            }
        }

        /** The largest scale of a column among the detail rows. */
        private static int scale(List<RowX> details, RowMeta meta, String field) {
            // Starting at 0 means an all-null column yields scale 0.
            int scale = 0;
            for (RowX row : details) {
                BigDecimal v = row.getBigDecimal(meta.getFieldIndex(field));
                if (v != null) {
                    scale = Math.max(scale, v.scale());
                }
            }
            return scale;
        }
    }
}
