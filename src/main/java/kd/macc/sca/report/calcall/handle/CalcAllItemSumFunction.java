package kd.macc.sca.report.calcall.handle;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * Reduces each group to one row: its first row, with 16 quantity and amount columns replaced by
 * their group sums. All other columns keep the first row's values.
 */
public class CalcAllItemSumFunction extends GroupReduceFunction {
	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		int pdstartqtyIndex = getSourceRowMeta().getFieldIndex("pdstartqty");
		int pdstartamountIndex = getSourceRowMeta().getFieldIndex("pdstartamount");
		int pdcurrqtyIndex = getSourceRowMeta().getFieldIndex("pdcurrqty");
		int pdcurramountIndex = getSourceRowMeta().getFieldIndex("pdcurramount");
		int pdcompqtyIndex = getSourceRowMeta().getFieldIndex("pdcompqty");
		int pdcompanountIndex = getSourceRowMeta().getFieldIndex("pdcompanount");
		int pdendqtyIndex = getSourceRowMeta().getFieldIndex("pdendqty");
		int pdendamountIndex = getSourceRowMeta().getFieldIndex("pdendamount");
		int totalqtyIndex = getSourceRowMeta().getFieldIndex("totalqty");
		int totalamountIndex = getSourceRowMeta().getFieldIndex("totalamount");
		int stdqtyIndex = getSourceRowMeta().getFieldIndex("stdqty");
		int stdamountIndex = getSourceRowMeta().getFieldIndex("stdamount");
		int diffIndex = getSourceRowMeta().getFieldIndex("diff");
		int diffqtyIndex = getSourceRowMeta().getFieldIndex("diffqty");
		int diffamountIndex = getSourceRowMeta().getFieldIndex("diffamount");
		int totalupdatediffIndex = getSourceRowMeta().getFieldIndex("totalupdatediff");

		BigDecimal sumPdstartqty = BigDecimal.ZERO;
		BigDecimal sumPdstartamount = BigDecimal.ZERO;
		BigDecimal sumPdcurrqty = BigDecimal.ZERO;
		BigDecimal sumPdcurramount = BigDecimal.ZERO;
		BigDecimal sumPdcompqty = BigDecimal.ZERO;
		BigDecimal sumPdcompanountIndex = BigDecimal.ZERO;
		BigDecimal sumPdendqty = BigDecimal.ZERO;
		BigDecimal sumPdendamount = BigDecimal.ZERO;
		BigDecimal sumTotalqty = BigDecimal.ZERO;
		BigDecimal sumTotalamount = BigDecimal.ZERO;
		BigDecimal sumStdqty = BigDecimal.ZERO;
		BigDecimal sumStdamount = BigDecimal.ZERO;
		BigDecimal sumDiff = BigDecimal.ZERO;
		BigDecimal sumDiffqty = BigDecimal.ZERO;
		BigDecimal sumDiffamount = BigDecimal.ZERO;
		BigDecimal sumTotalupdatediff = BigDecimal.ZERO;
		
		RowX smallDiyTotalRow = null;

		// Nulls are skipped, so a column that is null in every row sums to 0, not null.
		for (RowX rowX : iterable) {
			sumPdstartqty = getBigDecimal(rowX, pdstartqtyIndex, sumPdstartqty);
			sumPdstartamount = getBigDecimal(rowX, pdstartamountIndex, sumPdstartamount);
			sumPdcurrqty = getBigDecimal(rowX, pdcurrqtyIndex, sumPdcurrqty);
			sumPdcurramount = getBigDecimal(rowX, pdcurramountIndex, sumPdcurramount);
			sumPdcompqty = getBigDecimal(rowX, pdcompqtyIndex, sumPdcompqty);
			sumPdcompanountIndex = getBigDecimal(rowX, pdcompanountIndex, sumPdcompanountIndex);
			sumPdendqty = getBigDecimal(rowX, pdendqtyIndex, sumPdendqty);
			sumPdendamount = getBigDecimal(rowX, pdendamountIndex, sumPdendamount);
			sumTotalqty = getBigDecimal(rowX, totalqtyIndex, sumTotalqty);
			sumTotalamount = getBigDecimal(rowX, totalamountIndex, sumTotalamount);
			sumStdqty = getBigDecimal(rowX, stdqtyIndex, sumStdqty);
			sumStdamount = getBigDecimal(rowX, stdamountIndex, sumStdamount);
			sumDiff = getBigDecimal(rowX, diffIndex, sumDiff);
			sumDiffqty = getBigDecimal(rowX, diffqtyIndex, sumDiffqty);
			sumDiffamount = getBigDecimal(rowX, diffamountIndex, sumDiffamount);
			sumTotalupdatediff = getBigDecimal(rowX, totalupdatediffIndex, sumTotalupdatediff);

			// The first row is reused as the output row. The sums already include its own values,
			// so overwriting it loses nothing.
			if (smallDiyTotalRow == null) {
				smallDiyTotalRow = rowX;
			}
		}

		// An empty group emits no row.
		if (smallDiyTotalRow != null) {
			smallDiyTotalRow.set(pdstartqtyIndex, sumPdstartqty);
			smallDiyTotalRow.set(pdstartamountIndex, sumPdstartamount);
			smallDiyTotalRow.set(pdcurrqtyIndex, sumPdcurrqty);
			smallDiyTotalRow.set(pdcurramountIndex, sumPdcurramount);
			smallDiyTotalRow.set(pdcompqtyIndex, sumPdcompqty);
			smallDiyTotalRow.set(pdcompanountIndex, sumPdcompanountIndex);
			smallDiyTotalRow.set(pdendqtyIndex, sumPdendqty);
			smallDiyTotalRow.set(pdendamountIndex, sumPdendamount);
			smallDiyTotalRow.set(totalqtyIndex, sumTotalqty);
			smallDiyTotalRow.set(totalamountIndex, sumTotalamount);
			smallDiyTotalRow.set(stdqtyIndex, sumStdqty);
			smallDiyTotalRow.set(stdamountIndex, sumStdamount);
			smallDiyTotalRow.set(diffIndex, sumDiff);
			smallDiyTotalRow.set(diffqtyIndex, sumDiffqty);
			smallDiyTotalRow.set(diffamountIndex, sumDiffamount);
			smallDiyTotalRow.set(totalupdatediffIndex, sumTotalupdatediff);
			collector.collect(smallDiyTotalRow);
		}
	}
	
	/**
	 * Adds the value at index to the running sum, and a null value leaves the sum unchanged.
	 * Example: 2, null and 3 give 5.
	 */
	private static BigDecimal getBigDecimal(RowX rowX,int index,BigDecimal sumqty) {
		 BigDecimal qty = rowX.getBigDecimal(index);
         if (rowX.getBigDecimal(index) != null) {
        	 sumqty = sumqty.add(qty);
         }
         return sumqty;
	}

		/**
		 * Output columns match the input, because the reused row is emitted as is.
		 */
		@Override
		public RowMeta getResultRowMeta() {
			return this.sourceRowMeta;
		}
}
