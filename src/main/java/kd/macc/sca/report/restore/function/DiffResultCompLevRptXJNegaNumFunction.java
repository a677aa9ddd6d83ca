/*
 * Turns a report row into a row that holds only negated differences, for each of the five period
 * prefixes (start, curr, comp, end, total). First, each difference column listed in the
 * constructor's name list is replaced by its negation. Then quantity, amount, actual cost, price
 * and actual price for every prefix are set to zero. The row is changed in place, and the output
 * uses the same layout as the input.
 */
package kd.macc.sca.report.restore.function;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

public class DiffResultCompLevRptXJNegaNumFunction extends MapFunction {
    private static final long serialVersionUID = 1L;

    /**
     * Column names present in the source rows; a difference column is read and negated only when
     * its prefixed name appears here.
     */
    private List<String> rowMetaFields;

    public DiffResultCompLevRptXJNegaNumFunction(List<String> rowMetaFields) {
        this.rowMetaFields = rowMetaFields;
    }

    /**
     * No columns are added or removed, so the result layout is the source layout.
     */
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    /**
     * setDiff never reads or writes the five columns that setQtyAmt clears, so running all setDiff
     * calls before the setQtyAmt calls does not change the result. The difference columns keep
     * their negated values after map returns.
     */
    public RowX map(RowX rowX) {
        setDiff("start", rowX);
        setDiff("curr", rowX);
        setDiff("comp", rowX);
        setDiff("end", rowX);
        setDiff("total", rowX);

        setQtyAmt("start", rowX);
        setQtyAmt("curr", rowX);
        setQtyAmt("comp", rowX);
        setQtyAmt("end", rowX);
        setQtyAmt("total", rowX);
        return rowX;
    }

    /**
     * Handles the same thirteen difference columns that DiffResultCompLevRptActAmtFunction sums.
     * Each listed one is negated in place, and each absent one is skipped rather than created. The
     * local variables only carry the value read for each column and are not combined afterwards.
     */
    private void setDiff(String prefix, RowX rowX) {
        BigDecimal diffQty = BigDecimal.ZERO;
        if (rowMetaFields.contains(String.format("%sdiffqty", prefix))) {
            int diffQtyIndex = sourceRowMeta.getFieldIndex(String.format("%sdiffqty", prefix));
            diffQty = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(diffQtyIndex));
            // Subtracting from zero flips the sign, so a stored 7 becomes -7 and -2 becomes 2.
            // Unlike in DiffResultCompLevRptXJSumFunction, diffqty here is negated like the
            // others, not filled from actcostupamt.
            rowX.set(diffQtyIndex, BigDecimal.ZERO.subtract(diffQty));
        }

        BigDecimal madeDiff = BigDecimal.ZERO;
        if (rowMetaFields.contains(String.format("%smadediff", prefix))) {
            int madeDiffIndex = sourceRowMeta.getFieldIndex(String.format("%smadediff", prefix));
            // Each block reads its value and writes it back to the same index, so a column is
            // negated once per call. Running map twice on the same row would flip the signs back.
            madeDiff = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(madeDiffIndex));
            rowX.set(madeDiffIndex, BigDecimal.ZERO.subtract(madeDiff));
        }

        BigDecimal madeUpAmt = BigDecimal.ZERO;
        if (rowMetaFields.contains(String.format("%smadeupamt", prefix))) {
            int madeUpAmtIndex = sourceRowMeta.getFieldIndex(String.format("%smadeupamt", prefix));
            madeUpAmt = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(madeUpAmtIndex));
            rowX.set(madeUpAmtIndex, BigDecimal.ZERO.subtract(madeUpAmt));
        }

        BigDecimal unJoinDiffAmt = BigDecimal.ZERO;
        if (rowMetaFields.contains(String.format("%sunjoindiffamt", prefix))) {
            int unJoinDiffAmtIndex = sourceRowMeta.getFieldIndex(String.format("%sunjoindiffamt", prefix));
            unJoinDiffAmt = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(unJoinDiffAmtIndex));
            rowX.set(unJoinDiffAmtIndex, BigDecimal.ZERO.subtract(unJoinDiffAmt));
        }

        BigDecimal stdCostUpAmt = BigDecimal.ZERO;
        if (rowMetaFields.contains(String.format("%sstdcostupamt", prefix))) {
            int stdCostUpAmtIndex = sourceRowMeta.getFieldIndex(String.format("%sstdcostupamt", prefix));
            stdCostUpAmt = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(stdCostUpAmtIndex));
            rowX.set(stdCostUpAmtIndex, BigDecimal.ZERO.subtract(stdCostUpAmt));
        }
        BigDecimal ordDiff = BigDecimal.ZERO;
        if (rowMetaFields.contains(String.format("%sorddiff", prefix))) {
            int ordDiffIndex = sourceRowMeta.getFieldIndex(String.format("%sorddiff", prefix));
            ordDiff = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(ordDiffIndex));
            rowX.set(ordDiffIndex, BigDecimal.ZERO.subtract(ordDiff));
        }
        BigDecimal invoiceDiff = BigDecimal.ZERO;
        if (rowMetaFields.contains(String.format("%sinvoicediff", prefix))) {
            int invoiceDiffIndex = sourceRowMeta.getFieldIndex(String.format("%sinvoicediff", prefix));
            invoiceDiff = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(invoiceDiffIndex));
            rowX.set(invoiceDiffIndex, BigDecimal.ZERO.subtract(invoiceDiff));
        }
        BigDecimal feeDiff = BigDecimal.ZERO;
        if (rowMetaFields.contains(String.format("%sfeediff", prefix))) {
            int feeDiffIndex = sourceRowMeta.getFieldIndex(String.format("%sfeediff", prefix));
            feeDiff = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(feeDiffIndex));
            rowX.set(feeDiffIndex, BigDecimal.ZERO.subtract(feeDiff));
        }
        BigDecimal fallDiff = BigDecimal.ZERO;
        if (rowMetaFields.contains(String.format("%sfalldiff", prefix))) {
            int fallDiffIndex = sourceRowMeta.getFieldIndex(String.format("%sfalldiff", prefix));
            fallDiff = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(fallDiffIndex));
            rowX.set(fallDiffIndex, BigDecimal.ZERO.subtract(fallDiff));
        }
        BigDecimal otherDiff = BigDecimal.ZERO;
        if (rowMetaFields.contains(String.format("%sotherdiff", prefix))) {
            int otherDiffIndex = sourceRowMeta.getFieldIndex(String.format("%sotherdiff", prefix));
            otherDiff = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(otherDiffIndex));
            rowX.set(otherDiffIndex, BigDecimal.ZERO.subtract(otherDiff));
        }
        BigDecimal reserveDiffX = BigDecimal.ZERO;
        if (rowMetaFields.contains(String.format("%sreservediffx", prefix))) {
            int reserveDiffXIndex = sourceRowMeta.getFieldIndex(String.format("%sreservediffx", prefix));
            reserveDiffX = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(reserveDiffXIndex));
            rowX.set(reserveDiffXIndex, BigDecimal.ZERO.subtract(reserveDiffX));
        }
        BigDecimal reserveDiffW = BigDecimal.ZERO;
        if (rowMetaFields.contains(String.format("%sreservediffw", prefix))) {
            int reserveDiffWIndex = sourceRowMeta.getFieldIndex(String.format("%sreservediffw", prefix));
            reserveDiffW = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(reserveDiffWIndex));
            rowX.set(reserveDiffWIndex, BigDecimal.ZERO.subtract(reserveDiffW));
        }
        BigDecimal reserveDiffY = BigDecimal.ZERO;
        if (rowMetaFields.contains(String.format("%sreservediffy", prefix))) {
            int reserveDiffYIndex = sourceRowMeta.getFieldIndex(String.format("%sreservediffy", prefix));
            reserveDiffY = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(reserveDiffYIndex));
            rowX.set(reserveDiffYIndex, BigDecimal.ZERO.subtract(reserveDiffY));
        }
    }

    /**
     * These five lookups are not guarded by rowMetaFields, so every prefix must have qty, amt,
     * actcostupamt, price and actprice columns.
     */
    private void setQtyAmt(String prefix, RowX rowX) {
        int qtyIndex = sourceRowMeta.getFieldIndex(String.format("%sqty", prefix));
        int amtIndex = sourceRowMeta.getFieldIndex(String.format("%samt", prefix));
        int actCostUpAmtIndex = sourceRowMeta.getFieldIndex(String.format("%sactcostupamt", prefix));
        int priceIndex = sourceRowMeta.getFieldIndex(String.format("%sprice", prefix));
        int actPriceIndex = sourceRowMeta.getFieldIndex(String.format("%sactprice", prefix));
        // The row keeps no quantity, amount or price for the period. Only the negated difference
        // columns written by setDiff carry values after map.
        rowX.set(qtyIndex, BigDecimal.ZERO);
        rowX.set(amtIndex, BigDecimal.ZERO);
        rowX.set(actCostUpAmtIndex, BigDecimal.ZERO);
        rowX.set(priceIndex, BigDecimal.ZERO);
        rowX.set(actPriceIndex, BigDecimal.ZERO);
    }
}
