/*
 * Group reduce step that reconciles rounding differences between a parent row's unit amount and
 * the sum of its children's. It copies the group's rows into a list and indexes each row under its
 * parent path, the key tree path before its last '@'. For every parent with at least two children,
 * it adds parent minus children-sum to the child with the largest value. Current unit amounts are
 * always reconciled, and year-total unit amounts only when viewTotal is true.
 */
package kd.macc.sca.report.reduction;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.DataSetXHelper;

/**
 * <b> 计算单位成本，处理尾差的算子</b><br>
 */
public class CostRedutionCalcUnitAmtFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;
    private boolean viewTotal = false;

    public CostRedutionCalcUnitAmtFunction(boolean viewTotal) {
        this.viewTotal = viewTotal;
    }

    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    public void reduce(Iterable<RowX> iterable, Collector collect) {
        // Each row is copied into a fresh RowX of the same width, giving a list that can be walked
        // several times and changed in place.
        DataSet ds = DataSetXHelper.getDsFromAlgoxRows(iterable, new String[] {"keytreepath"}, sourceRowMeta);
        List<RowX> rowList = new ArrayList<>(64);
        while (ds.hasNext()) {
            Row row = ds.next();
            RowX rowx = new RowX(sourceRowMeta.getFieldCount());
            for (int i = 0; i < sourceRowMeta.getFieldCount(); i++) {
                rowx.set(i, row.get(i));
            }
            rowList.add(rowx);
        }

        Map<String, List<RowX>> childMap = Maps.newHashMapWithExpectedSize(16);
        for (RowX prow : rowList) {
            // A path without '@' is a root and has no parent; for "a@b@c", the parent key is
            // "a@b".
            String keytreePath = prow.getString(sourceRowMeta.getFieldIndex("keytreePath"));
            // 如果包含@,说明不是根物料
            if (keytreePath.lastIndexOf("@") < 0) {
                continue;
            }
            String pkeytreePath = keytreePath.substring(0, keytreePath.lastIndexOf("@"));
            childMap.computeIfAbsent(pkeytreePath, k -> Lists.newArrayList()).add(prow);
        }

        // 金额尾差处理
        dealCalcDiffAmt(rowList, childMap, "curunitamt");
        if (viewTotal) {
            dealCalcDiffAmt(rowList, childMap, "sumunitamt");
        }

        for (RowX result : rowList) {
            collect.collect(result);
        }
    }

    /**
     * 处理尾差
     * @param rowList rowList
     * @param childMap childMap
     * @param field field
     */
    private void dealCalcDiffAmt(List<RowX> rowList, Map<String, List<RowX>> childMap, String field) {
        // When the field is absent from the schema, the index is negative and no adjustment is
        // made.
        int fieldindex = sourceRowMeta.getFieldIndex(field, false);
        if (fieldindex < 0) {
            return;
        }

        for (RowX prow : rowList) {
            String keytreePath = prow.getString(sourceRowMeta.getFieldIndex("keytreePath"));
            BigDecimal pAmt = prow.getBigDecimal(fieldindex);

            List<RowX> cList = childMap.get(keytreePath);
            // 是叶子，或者只有一个子，不用做尾差处理
            if (cList == null || cList.size() == 1) {
                continue;
            }
            BigDecimal cAmtSum = BigDecimal.ZERO;
            RowX maxC = null;
            for (RowX crow : cList) {
                BigDecimal cAmt = crow.getBigDecimal(fieldindex);
                cAmtSum = cAmtSum.add(cAmt);
                // The strict comparison keeps the first child on ties.
                if (maxC == null || (maxC.getBigDecimal(fieldindex).compareTo(cAmt) < 0)) {
                    maxC = crow;
                }
            }
            // 如果下级总额是0，就不处理
            if (cAmtSum.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // For example, parent 10.00 with children 3.33, 3.33 and 3.33 gives a difference of
            // 0.01, which lifts the first child to 3.34. An adjusted child is itself a parent when
            // its turn comes later in rowList, so results depend on the list's order.
            BigDecimal diffAmt = pAmt.subtract(cAmtSum);
            if (diffAmt.compareTo(BigDecimal.ZERO) != 0 && maxC != null) {
                // 将尾差调整到最大的一个下级
                maxC.set(fieldindex, maxC.getBigDecimal(fieldindex).add(diffAmt));
            }
        }
    }

}
