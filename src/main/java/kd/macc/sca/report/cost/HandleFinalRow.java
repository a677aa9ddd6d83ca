package kd.macc.sca.report.cost;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 合并后处理最终行：
 * 数据有两块：分录行（子项物料，受显示层级和物料过滤）和表头行（产品各期完工、调入、采购数量和金额，无分录，层级为空，不受过滤）。
 * 查询带出本年截至所选期间的全部期间。同一报表行（除期间外的各显示维度相同）在所选期间的分录行为最终行，
 * 本年此前期间的同一行只累计到其本年累计（sum）数量、金额；表头数取产品该期表头行，产品本年累计完工数量、金额取其各期表头行之和；
 * 然后按各组的表头数量计算折合用量（数量/表头数量）、单价（金额/数量）和单位成本（金额/表头数量）。表头行不输出。
 * 每个产品每期只有一张表头（同一产品同一期间的首个表头行即其表头数）。
 */
public class HandleFinalRow implements IDataXTransform {

    /**
     * One figure group: quantity, amount, per-unit quantity, price, unit amount, then the head
     * (product) quantity and amount they are measured against.
     */
    static final String[] COMPLETE_GROUP = {"qty", "amount", "perqty", "curprice", "curunitamt", "headqty", "headtotalamt"};
    static final String[] TRANS_GROUP = {"transinqty", "transinamount", "transinperqty", "transinprice", "transinunitamt", "headtransinqty", "headtransinamt"};
    static final String[] PUR_GROUP = {"purqty", "puramount", "purperqty", "purprice", "purunitamt", "headpurqty", "headpuramt"};
    /**
     * The year-to-date group. Its head figures are no report columns: they are added here and stay
     * in the data only for the sum rows.
     */
    static final String[] SUM_GROUP = {"sumqty", "sumamt", "sumperqty", "sumprice", "sumunitamt", "headsumqty", "headsumamt"};

    private final CostRedLevelParam costRedLevelParam;

    public HandleFinalRow(CostRedLevelParam costRedLevelParam) {
        this.costRedLevelParam = costRedLevelParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        DataSetX data = srcData.addFields(
                new Field[] {new Field(SUM_GROUP[5], DataType.BigDecimalType), new Field(SUM_GROUP[6], DataType.BigDecimalType)},
                new Object[] {BigDecimal.ZERO, BigDecimal.ZERO});
        // One report row per value of the shown key columns but the period.
        List<String> keys = new ArrayList<>();
        for (String col : costRedLevelParam.getShowKeyCols()) {
            if (!"period".equals(col) && data.getRowMeta().getFieldIndex(col) >= 0) {
                keys.add(col);
            }
        }
        return data.reduceGroup(new FinalRowFunction(costRedLevelParam, keys));
    }

    /** a / b rounded half up to the scale; zero when b is zero. */
    static BigDecimal divide(BigDecimal a, BigDecimal b, int scale) {
        if (b.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return a.divide(b, scale, BigDecimal.ROUND_HALF_UP);
    }

    static BigDecimal value(RowX row, RowMeta meta, String field) {
        return BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(meta.getFieldIndex(field)));
    }

    /**
     * Per-unit quantity = quantity / head quantity (scale 10), price = amount / quantity, unit
     * amount = amount / head quantity.
     */
    static void calcUnit(RowX row, RowMeta meta, String[] group, int amtPrecision, int pricePrecision) {
        BigDecimal qty = value(row, meta, group[0]);
        BigDecimal amount = value(row, meta, group[1]);
        BigDecimal headQty = value(row, meta, group[5]);
        row.set(meta.getFieldIndex(group[2]), divide(qty, headQty, 10));
        row.set(meta.getFieldIndex(group[3]), divide(amount, qty, pricePrecision));
        row.set(meta.getFieldIndex(group[4]), divide(amount, headQty, amtPrecision));
    }

    /** All rows at once: they are grouped into report rows here, and the final ones are emitted. */
    private static class FinalRowFunction extends GroupReduceFunction {
        private static final long serialVersionUID = 1L;
        private final CostRedLevelParam param;
        private final List<String> keys;

        FinalRowFunction(CostRedLevelParam param, List<String> keys) {
            this.param = param;
            this.keys = keys;
        }

        @Override
        public RowMeta getResultRowMeta() {
            return sourceRowMeta;
        }

        @Override
        public void reduce(Iterable<RowX> rows, Collector collector) {
            RowMeta meta = getSourceRowMeta();
            int periodIndex = meta.getFieldIndex("period");
            int productIndex = meta.getFieldIndex("material");
            Set<Long> chosen = new HashSet<>();
            for (DynamicObject period : param.getPeriods()) {
                chosen.add(period.getLong("id"));
            }
            // The head block's rows (no entry, so no level) by product and period, and the entry
            // rows of each report row.
            int levelIndex = meta.getFieldIndex("level");
            Map<List<Object>, RowX> heads = new LinkedHashMap<>();
            Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
            for (RowX row : rows) {
                if (row.get(levelIndex) == null) {
                    heads.putIfAbsent(Arrays.asList(row.get(productIndex), row.get(periodIndex)), row);
                    continue;
                }
                List<Object> key = new ArrayList<>();
                for (String col : keys) {
                    key.add(row.get(meta.getFieldIndex(col)));
                }
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
            for (List<RowX> group : groups.values()) {
                for (RowX row : group) {
                    Long period = row.getLong(periodIndex);
                    // Without a chosen period every row is a final row.
                    if (!chosen.isEmpty() && !chosen.contains(period)) {
                        continue;
                    }
                    // The product's head figures of the period.
                    RowX head = heads.get(Arrays.asList(row.get(productIndex), period));
                    for (String[] figures : new String[][] {COMPLETE_GROUP, TRANS_GROUP, PUR_GROUP}) {
                        row.set(meta.getFieldIndex(figures[5]), head == null ? null : head.get(meta.getFieldIndex(figures[5])));
                        row.set(meta.getFieldIndex(figures[6]), head == null ? null : head.get(meta.getFieldIndex(figures[6])));
                    }
                    // Year to date: this row and the same row of the year's earlier periods; the
                    // head figures from the product's head rows of those periods.
                    BigDecimal[] sums = yearToDate(group, row, meta, COMPLETE_GROUP[0], COMPLETE_GROUP[1]);
                    BigDecimal[] headSums = yearToDate(heads.values(), row, meta, COMPLETE_GROUP[5], COMPLETE_GROUP[6]);
                    row.set(meta.getFieldIndex(SUM_GROUP[0]), sums[0]);
                    row.set(meta.getFieldIndex(SUM_GROUP[1]), sums[1]);
                    row.set(meta.getFieldIndex(SUM_GROUP[5]), headSums[0]);
                    row.set(meta.getFieldIndex(SUM_GROUP[6]), headSums[1]);

                    int amtPrecision = param.getAmtPrecision();
                    int pricePrecision = param.getPricePrecision();
                    calcUnit(row, meta, COMPLETE_GROUP, amtPrecision, pricePrecision);
                    calcUnit(row, meta, SUM_GROUP, amtPrecision, pricePrecision);
                    if (param.isViewTransinCost()) {
                        calcUnit(row, meta, TRANS_GROUP, amtPrecision, pricePrecision);
                    }
                    if (param.isViewPurCost()) {
                        calcUnit(row, meta, PUR_GROUP, amtPrecision, pricePrecision);
                    }
                    collector.collect(row);
                }
            }
        }

        /** The sums of two fields over the rows of the row's product and year up to its period. */
        private static BigDecimal[] yearToDate(Iterable<RowX> rows, RowX row, RowMeta meta, String qtyField, String amtField) {
            int periodIndex = meta.getFieldIndex("period");
            int yearIndex = meta.getFieldIndex("periodyear");
            int productIndex = meta.getFieldIndex("material");
            BigDecimal[] sums = {BigDecimal.ZERO, BigDecimal.ZERO};
            for (RowX other : rows) {
                if (Objects.equals(other.get(productIndex), row.get(productIndex))
                        && Objects.equals(other.getLong(yearIndex), row.getLong(yearIndex))
                        && other.getLong(periodIndex) <= row.getLong(periodIndex)) {
                    sums[0] = sums[0].add(value(other, meta, qtyField));
                    sums[1] = sums[1].add(value(other, meta, amtField));
                }
            }
            return sums;
        }
    }
}
