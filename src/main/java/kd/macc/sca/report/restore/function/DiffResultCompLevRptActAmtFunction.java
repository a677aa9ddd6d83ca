/*
 * Fills in the actual-cost column for each of the five period prefixes (start, curr, comp, end,
 * total) of a report row by adding up that period's difference columns. For each prefix it sums up
 * to thirteen difference columns, reading only those named in the list given to the constructor
 * and counting any other as zero. For start and end, prefix + "actcostupamt" gets just that sum.
 * For curr, comp and total it gets prefix + "amt" plus the sum. The row is changed in place and
 * keeps the input row layout.
 */
package kd.macc.sca.report.restore.function;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

public class DiffResultCompLevRptActAmtFunction extends MapFunction {
    private static final long serialVersionUID = 1L;

    /**
     * Column names present in the source rows; each optional difference column is read only when
     * its full name (prefix plus suffix, e.g. "currmadediff") is in this list.
     */
    private List<String> rowMetaFields;

    public DiffResultCompLevRptActAmtFunction(List<String> rowMetaFields) {
        this.rowMetaFields = rowMetaFields;
    }

    /**
     * The output layout is the input layout unchanged, because map only overwrites existing
     * columns and adds none.
     */
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    /**
     * Each prefix is handled on its own, and a call writes only its own prefix's actcostupamt
     * column, so the five calls can run in any order.
     */
    public RowX map(RowX rowX) {
        setActAmt("start", rowX);
        setActAmt("curr", rowX);
        setActAmt("comp", rowX);
        setActAmt("end", rowX);
        setActAmt("total", rowX);
        return rowX;
    }

    /**
     * Builds the sum from thirteen optional columns, each read through getBigDecimalOrZero and
     * left at zero when its name is missing from rowMetaFields. It then writes the result into the
     * prefix's actcostupamt column.
     */
    private void setActAmt(String prefix, RowX rowX) {
        BigDecimal diffQty = BigDecimal.ZERO;
        // Checking the name list first means a row set without a given difference column still
        // works; that term simply adds nothing.
        if (rowMetaFields.contains(String.format("%sdiffqty", prefix))) {
            int diffQtyIndex = sourceRowMeta.getFieldIndex(String.format("%sdiffqty", prefix));
            diffQty = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(diffQtyIndex));
        }

        BigDecimal madeDiff = BigDecimal.ZERO;
        if (rowMetaFields.contains(String.format("%smadediff", prefix))) {
            int madeDiffIndex = sourceRowMeta.getFieldIndex(String.format("%smadediff", prefix));
            madeDiff = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(madeDiffIndex));
        }

        BigDecimal madeUpAmt = BigDecimal.ZERO;
        if (rowMetaFields.contains(String.format("%smadeupamt", prefix))) {
            int madeUpAmtIndex = sourceRowMeta.getFieldIndex(String.format("%smadeupamt", prefix));
            madeUpAmt = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(madeUpAmtIndex));
        }

        BigDecimal unJoinDiffAmt = BigDecimal.ZERO;
        if (rowMetaFields.contains(String.format("%sunjoindiffamt", prefix))) {
            int unJoinDiffAmtIndex = sourceRowMeta.getFieldIndex(String.format("%sunjoindiffamt", prefix));
            unJoinDiffAmt = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(unJoinDiffAmtIndex));
        }

        BigDecimal stdCostUpAmt = BigDecimal.ZERO;
        if (rowMetaFields.contains(String.format("%sstdcostupamt", prefix))) {
            int stdCostUpAmtIndex = sourceRowMeta.getFieldIndex(String.format("%sstdcostupamt", prefix));
            stdCostUpAmt = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(stdCostUpAmtIndex));
        }
        BigDecimal ordDiff = BigDecimal.ZERO;
        if (rowMetaFields.contains(String.format("%sorddiff", prefix))) {
            int ordDiffIndex = sourceRowMeta.getFieldIndex(String.format("%sorddiff", prefix));
            ordDiff = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(ordDiffIndex));
        }
        BigDecimal invoiceDiff = BigDecimal.ZERO;
        if (rowMetaFields.contains(String.format("%sinvoicediff", prefix))) {
            int invoiceDiffIndex = sourceRowMeta.getFieldIndex(String.format("%sinvoicediff", prefix));
            invoiceDiff = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(invoiceDiffIndex));
        }
        BigDecimal feeDiff = BigDecimal.ZERO;
        if (rowMetaFields.contains(String.format("%sfeediff", prefix))) {
            int feeDiffIndex = sourceRowMeta.getFieldIndex(String.format("%sfeediff", prefix));
            feeDiff = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(feeDiffIndex));
        }
        BigDecimal fallDiff = BigDecimal.ZERO;
        if (rowMetaFields.contains(String.format("%sfalldiff", prefix))) {
            int fallDiffIndex = sourceRowMeta.getFieldIndex(String.format("%sfalldiff", prefix));
            fallDiff = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(fallDiffIndex));
        }
        BigDecimal otherDiff = BigDecimal.ZERO;
        if (rowMetaFields.contains(String.format("%sotherdiff", prefix))) {
            int otherDiffIndex = sourceRowMeta.getFieldIndex(String.format("%sotherdiff", prefix));
            otherDiff = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(otherDiffIndex));
        }
        BigDecimal reserveDiffX = BigDecimal.ZERO;
        if (rowMetaFields.contains(String.format("%sreservediffx", prefix))) {
            int reserveDiffXIndex = sourceRowMeta.getFieldIndex(String.format("%sreservediffx", prefix));
            reserveDiffX = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(reserveDiffXIndex));
        }
        BigDecimal reserveDiffW = BigDecimal.ZERO;
        if (rowMetaFields.contains(String.format("%sreservediffw", prefix))) {
            int reserveDiffWIndex = sourceRowMeta.getFieldIndex(String.format("%sreservediffw", prefix));
            reserveDiffW = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(reserveDiffWIndex));
        }
        BigDecimal reserveDiffY = BigDecimal.ZERO;
        if (rowMetaFields.contains(String.format("%sreservediffy", prefix))) {
            int reserveDiffYIndex = sourceRowMeta.getFieldIndex(String.format("%sreservediffy", prefix));
            reserveDiffY = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(reserveDiffYIndex));
        }

        // The diffqty column is added into the amount sum together with the other twelve, just
        // like any other term.
        BigDecimal sumDiff =
            diffQty.add(madeDiff).add(madeUpAmt).add(unJoinDiffAmt).add(stdCostUpAmt).add(ordDiff)
                .add(invoiceDiff).add(feeDiff).add(fallDiff).add(otherDiff).add(reserveDiffX).add(reserveDiffW)
                .add(reserveDiffY);

        // Unlike the difference columns, these two lookups have no rowMetaFields guard, so every
        // one of the five prefixes needs both an amt and an actcostupamt column.
        int amtIndex = sourceRowMeta.getFieldIndex(String.format("%samt", prefix));
        BigDecimal amt = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(amtIndex));
        int actCostUpAmtIndex = sourceRowMeta.getFieldIndex(String.format("%sactcostupamt", prefix));
        // Example: amt = 100, diffqty = 2, madediff = 3 and the rest absent give sum = 5. Then
        // startactcostupamt becomes 5, while curractcostupamt becomes 105.
        if ("start".equals(prefix) || "end".equals(prefix)) {
            rowX.set(actCostUpAmtIndex, sumDiff);
        } else {
            rowX.set(actCostUpAmtIndex, amt.add(sumDiff));
        }
    }
}
