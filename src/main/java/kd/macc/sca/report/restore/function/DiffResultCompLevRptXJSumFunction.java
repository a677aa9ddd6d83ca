/*
 * Reduces a report row so that, for each of the five period prefixes (start, curr, comp, end,
 * total), all difference information sits in the diffqty column. First, each listed difference
 * column other than diffqty is set to zero. Then, diffqty gets actcostupamt for start and end, or
 * actcostupamt minus amt for the other prefixes. Finally, quantity, amount, actual cost, price and
 * actual price are set to zero. The row is changed in place and keeps the input row layout.
 */
package kd.macc.sca.report.restore.function;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

public class DiffResultCompLevRptXJSumFunction extends MapFunction {
    private static final long serialVersionUID = 1L;

    /**
     * Column names present in the source rows; a difference column is touched only when its
     * prefixed name is listed here.
     */
    private List<String> rowMetaFields;

    public DiffResultCompLevRptXJSumFunction(List<String> rowMetaFields) {
        this.rowMetaFields = rowMetaFields;
    }

    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    /**
     * All sumDiff calls must run before the setQtyAmt calls, because sumDiff reads actcostupamt
     * and amt, which setQtyAmt then clears. Swapped, diffqty would be written from zeros.
     */
    public RowX map(RowX rowX) {
        sumDiff("start", rowX);
        sumDiff("curr", rowX);
        sumDiff("comp", rowX);
        sumDiff("end", rowX);
        sumDiff("total", rowX);

        setQtyAmt("start", rowX);
        setQtyAmt("curr", rowX);
        setQtyAmt("comp", rowX);
        setQtyAmt("end", rowX);
        setQtyAmt("total", rowX);
        return rowX;
    }

    /**
     * Clears twelve difference columns and keeps diffqty as the single carrier of the period's
     * total. Diffqty is written last, from columns that this method does not clear.
     */
    private void sumDiff(String prefix, RowX rowX) {
        if (rowMetaFields.contains(String.format("%smadediff", prefix))) {
            int madeDiffIndex = sourceRowMeta.getFieldIndex(String.format("%smadediff", prefix));
            rowX.set(madeDiffIndex, BigDecimal.ZERO);
        }

        if (rowMetaFields.contains(String.format("%smadeupamt", prefix))) {
            int madeUpAmtIndex = sourceRowMeta.getFieldIndex(String.format("%smadeupamt", prefix));
            rowX.set(madeUpAmtIndex, BigDecimal.ZERO);
        }

        if (rowMetaFields.contains(String.format("%sunjoindiffamt", prefix))) {
            int unJoinDiffAmtIndex = sourceRowMeta.getFieldIndex(String.format("%sunjoindiffamt", prefix));
            rowX.set(unJoinDiffAmtIndex, BigDecimal.ZERO);
        }

        if (rowMetaFields.contains(String.format("%sstdcostupamt", prefix))) {
            int stdCostUpAmtIndex = sourceRowMeta.getFieldIndex(String.format("%sstdcostupamt", prefix));
            rowX.set(stdCostUpAmtIndex, BigDecimal.ZERO);
        }
        if (rowMetaFields.contains(String.format("%sorddiff", prefix))) {
            int ordDiffIndex = sourceRowMeta.getFieldIndex(String.format("%sorddiff", prefix));
            rowX.set(ordDiffIndex, BigDecimal.ZERO);
        }
        if (rowMetaFields.contains(String.format("%sinvoicediff", prefix))) {
            int invoiceDiffIndex = sourceRowMeta.getFieldIndex(String.format("%sinvoicediff", prefix));
            rowX.set(invoiceDiffIndex, BigDecimal.ZERO);
        }
        if (rowMetaFields.contains(String.format("%sfeediff", prefix))) {
            int feeDiffIndex = sourceRowMeta.getFieldIndex(String.format("%sfeediff", prefix));
            rowX.set(feeDiffIndex, BigDecimal.ZERO);
        }
        if (rowMetaFields.contains(String.format("%sfalldiff", prefix))) {
            int fallDiffIndex = sourceRowMeta.getFieldIndex(String.format("%sfalldiff", prefix));
            rowX.set(fallDiffIndex, BigDecimal.ZERO);
        }
        if (rowMetaFields.contains(String.format("%sotherdiff", prefix))) {
            int otherDiffIndex = sourceRowMeta.getFieldIndex(String.format("%sotherdiff", prefix));
            rowX.set(otherDiffIndex, BigDecimal.ZERO);
        }
        if (rowMetaFields.contains(String.format("%sreservediffx", prefix))) {
            int reserveDiffXIndex = sourceRowMeta.getFieldIndex(String.format("%sreservediffx", prefix));
            rowX.set(reserveDiffXIndex, BigDecimal.ZERO);
        }
        if (rowMetaFields.contains(String.format("%sreservediffw", prefix))) {
            int reserveDiffWIndex = sourceRowMeta.getFieldIndex(String.format("%sreservediffw", prefix));
            rowX.set(reserveDiffWIndex, BigDecimal.ZERO);
        }
        if (rowMetaFields.contains(String.format("%sreservediffy", prefix))) {
            int reserveDiffYIndex = sourceRowMeta.getFieldIndex(String.format("%sreservediffy", prefix));
            rowX.set(reserveDiffYIndex, BigDecimal.ZERO);
        }

        // Diffqty is only written when that column is listed. Without it, the twelve other columns
        // are still cleared, so that period's difference total is lost from the row.
        if (rowMetaFields.contains(String.format("%sdiffqty", prefix))) {
            int diffQtyIndex = sourceRowMeta.getFieldIndex(String.format("%sdiffqty", prefix));
            // For start and end the whole actcostupamt is the difference. This matches
            // DiffResultCompLevRptActAmtFunction, which stores the bare sum there for these two
            // prefixes.
            if ("start".equals(prefix) || "end".equals(prefix)) {
                int actCostUpAmtIndex = sourceRowMeta.getFieldIndex(String.format("%sactcostupamt", prefix));
                BigDecimal actCostUpAmt = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(actCostUpAmtIndex));
                rowX.set(diffQtyIndex, actCostUpAmt);
            } else {
                int actCostUpAmtIndex = sourceRowMeta.getFieldIndex(String.format("%sactcostupamt", prefix));
                BigDecimal actCostUpAmt = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(actCostUpAmtIndex));
                int amtIndex = sourceRowMeta.getFieldIndex(String.format("%samt", prefix));
                BigDecimal amt = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(amtIndex));
                rowX.set(diffQtyIndex, actCostUpAmt.subtract(amt));
            }

        }
    }

    /**
     * These lookups have no rowMetaFields guard, so every prefix must have all five columns. This
     * must run after sumDiff, because it clears amt and actcostupamt.
     */
    private void setQtyAmt(String prefix, RowX rowX) {
        int qtyIndex = sourceRowMeta.getFieldIndex(String.format("%sqty", prefix));
        int amtIndex = sourceRowMeta.getFieldIndex(String.format("%samt", prefix));
        int actCostUpAmtIndex = sourceRowMeta.getFieldIndex(String.format("%sactcostupamt", prefix));
        int priceIndex = sourceRowMeta.getFieldIndex(String.format("%sprice", prefix));
        int actPriceIndex = sourceRowMeta.getFieldIndex(String.format("%sactprice", prefix));
        rowX.set(qtyIndex, BigDecimal.ZERO);
        rowX.set(amtIndex, BigDecimal.ZERO);
        rowX.set(actCostUpAmtIndex, BigDecimal.ZERO);
        rowX.set(priceIndex, BigDecimal.ZERO);
        rowX.set(actPriceIndex, BigDecimal.ZERO);
    }

}
