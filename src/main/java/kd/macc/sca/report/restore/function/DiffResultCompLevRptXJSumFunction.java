package kd.macc.sca.report.restore.function;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * Collapses each period's differences into its diffqty column. All other difference columns are
 * cleared, and diffqty receives a total derived from actcostupamt and amt. After that, the
 * quantity, amount and price columns are cleared as well.
 */
public class DiffResultCompLevRptXJSumFunction extends MapFunction {
    private static final long serialVersionUID = 1L;

    private List<String> rowMetaFields;

    public DiffResultCompLevRptXJSumFunction(List<String> rowMetaFields) {
        this.rowMetaFields = rowMetaFields;
    }

    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    /**
     * All sumDiff calls must run before setQtyAmt, because sumDiff reads actcostupamt and amt,
     * which setQtyAmt sets to zero. Swapping the two would leave every diffqty at 0.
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
     * The cleared columns are not read again. diffqty's value comes from actcostupamt and amt, not
     * from them, so clearing them first does not affect it.
     */
    private void sumDiff(String startPre, RowX rowX) {
        if (rowMetaFields.contains(String.format("%smadediff", startPre))) {
            int madeDiffIndex = sourceRowMeta.getFieldIndex(String.format("%smadediff", startPre));
            rowX.set(madeDiffIndex, BigDecimal.ZERO);
        }

        if (rowMetaFields.contains(String.format("%smadeupamt", startPre))) {
            int madeUpAmtIndex = sourceRowMeta.getFieldIndex(String.format("%smadeupamt", startPre));
            rowX.set(madeUpAmtIndex, BigDecimal.ZERO);
        }

        if (rowMetaFields.contains(String.format("%sunjoindiffamt", startPre))) {
            int unJoinDiffAmtIndex = sourceRowMeta.getFieldIndex(String.format("%sunjoindiffamt", startPre));
            rowX.set(unJoinDiffAmtIndex, BigDecimal.ZERO);
        }

        if (rowMetaFields.contains(String.format("%sstdcostupamt", startPre))) {
            int stdCostUpAmtIndex = sourceRowMeta.getFieldIndex(String.format("%sstdcostupamt", startPre));
            rowX.set(stdCostUpAmtIndex, BigDecimal.ZERO);
        }
        if (rowMetaFields.contains(String.format("%sorddiff", startPre))) {
            int ordDiffIndex = sourceRowMeta.getFieldIndex(String.format("%sorddiff", startPre));
            rowX.set(ordDiffIndex, BigDecimal.ZERO);
        }
        if (rowMetaFields.contains(String.format("%sinvoicediff", startPre))) {
            int invoiceDiffIndex = sourceRowMeta.getFieldIndex(String.format("%sinvoicediff", startPre));
            rowX.set(invoiceDiffIndex, BigDecimal.ZERO);
        }
        if (rowMetaFields.contains(String.format("%sfeediff", startPre))) {
            int feeDiffIndex = sourceRowMeta.getFieldIndex(String.format("%sfeediff", startPre));
            rowX.set(feeDiffIndex, BigDecimal.ZERO);
        }
        if (rowMetaFields.contains(String.format("%sfalldiff", startPre))) {
            int fallDiffIndex = sourceRowMeta.getFieldIndex(String.format("%sfalldiff", startPre));
            rowX.set(fallDiffIndex, BigDecimal.ZERO);
        }
        if (rowMetaFields.contains(String.format("%sotherdiff", startPre))) {
            int otherDiffIndex = sourceRowMeta.getFieldIndex(String.format("%sotherdiff", startPre));
            rowX.set(otherDiffIndex, BigDecimal.ZERO);
        }
        if (rowMetaFields.contains(String.format("%sreservediffx", startPre))) {
            int reserveDiffXIndex = sourceRowMeta.getFieldIndex(String.format("%sreservediffx", startPre));
            rowX.set(reserveDiffXIndex, BigDecimal.ZERO);
        }
        if (rowMetaFields.contains(String.format("%sreservediffw", startPre))) {
            int reserveDiffWIndex = sourceRowMeta.getFieldIndex(String.format("%sreservediffw", startPre));
            rowX.set(reserveDiffWIndex, BigDecimal.ZERO);
        }
        if (rowMetaFields.contains(String.format("%sreservediffy", startPre))) {
            int reserveDiffYIndex = sourceRowMeta.getFieldIndex(String.format("%sreservediffy", startPre));
            rowX.set(reserveDiffYIndex, BigDecimal.ZERO);
        }

        // Without a diffqty column, the period's total is not kept anywhere in the row.
        if (rowMetaFields.contains(String.format("%sdiffqty", startPre))) {
            int diffQtyIndex = sourceRowMeta.getFieldIndex(String.format("%sdiffqty", startPre));
            // Opening and closing totals are the whole actcostupamt, while other periods subtract
            // amt. For example, actcostupamt 105 and amt 100 give diffqty 5.
            // DiffResultCompLevRptActAmtFunction likewise leaves amt out only for these two
            // prefixes.
            if ("start".equals(startPre) || "end".equals(startPre)) {
                int actCostUpAmtIndex = sourceRowMeta.getFieldIndex(String.format("%sactcostupamt", startPre));
                BigDecimal actCostUpAmt = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(actCostUpAmtIndex));
                rowX.set(diffQtyIndex, actCostUpAmt);
            } else {
                int actCostUpAmtIndex = sourceRowMeta.getFieldIndex(String.format("%sactcostupamt", startPre));
                BigDecimal actCostUpAmt = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(actCostUpAmtIndex));
                int amtIndex = sourceRowMeta.getFieldIndex(String.format("%samt", startPre));
                BigDecimal amt = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(amtIndex));
                BigDecimal sumDiff = actCostUpAmt.subtract(amt);
                rowX.set(diffQtyIndex, sumDiff);
            }

        }
    }

    /**
     * This is the same clearing as in the negation function. The columns must exist for every
     * prefix, because they are looked up unchecked.
     */
    private void setQtyAmt(String startPre, RowX rowX) {
        int qtyIndex = sourceRowMeta.getFieldIndex(String.format("%sqty", startPre));
        int amtIndex = sourceRowMeta.getFieldIndex(String.format("%samt", startPre));
        int actCostUpAmtIndex = sourceRowMeta.getFieldIndex(String.format("%sactcostupamt", startPre));
        int priceIndex = sourceRowMeta.getFieldIndex(String.format("%sprice", startPre));
        int actPriceIndex = sourceRowMeta.getFieldIndex(String.format("%sactprice", startPre));
        rowX.set(qtyIndex, BigDecimal.ZERO);
        rowX.set(amtIndex, BigDecimal.ZERO);
        rowX.set(actCostUpAmtIndex, BigDecimal.ZERO);
        rowX.set(priceIndex, BigDecimal.ZERO);
        rowX.set(actPriceIndex, BigDecimal.ZERO);
    }

}
