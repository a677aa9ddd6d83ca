/*
 * Reduces one group of report rows to a single row whose sixteen quantity, amount and difference
 * columns hold the group's sums. Every other column comes from the group's first row. Null cells
 * add nothing, and an empty group emits no row.
 */
package kd.macc.sca.report.calcall.handle;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class CalcAllItemSumFunction extends GroupReduceFunction {
	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		// Indexes are looked up once per group from the source row meta, which is also the result
		// layout.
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

		// Each sum starts at zero, so a group whose cells are all null reports 0, not null.
		BigDecimal sumPdstartqty = BigDecimal.ZERO;
		BigDecimal sumPdstartamount = BigDecimal.ZERO;
		BigDecimal sumPdcurrqty = BigDecimal.ZERO;
		BigDecimal sumPdcurramount = BigDecimal.ZERO;
		BigDecimal sumPdcompqty = BigDecimal.ZERO;
		BigDecimal sumPdcompanount = BigDecimal.ZERO;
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
		
		RowX targetRow = null;

		for (RowX rowX : iterable) {
			sumPdstartqty = addToSum(rowX, pdstartqtyIndex, sumPdstartqty);
			sumPdstartamount = addToSum(rowX, pdstartamountIndex, sumPdstartamount);
			sumPdcurrqty = addToSum(rowX, pdcurrqtyIndex, sumPdcurrqty);
			sumPdcurramount = addToSum(rowX, pdcurramountIndex, sumPdcurramount);
			sumPdcompqty = addToSum(rowX, pdcompqtyIndex, sumPdcompqty);
			sumPdcompanount = addToSum(rowX, pdcompanountIndex, sumPdcompanount);
			sumPdendqty = addToSum(rowX, pdendqtyIndex, sumPdendqty);
			sumPdendamount = addToSum(rowX, pdendamountIndex, sumPdendamount);
			sumTotalqty = addToSum(rowX, totalqtyIndex, sumTotalqty);
			sumTotalamount = addToSum(rowX, totalamountIndex, sumTotalamount);
			sumStdqty = addToSum(rowX, stdqtyIndex, sumStdqty);
			sumStdamount = addToSum(rowX, stdamountIndex, sumStdamount);
			sumDiff = addToSum(rowX, diffIndex, sumDiff);
			sumDiffqty = addToSum(rowX, diffqtyIndex, sumDiffqty);
			sumDiffamount = addToSum(rowX, diffamountIndex, sumDiffamount);
			sumTotalupdatediff = addToSum(rowX, totalupdatediffIndex, sumTotalupdatediff);

			// The first row is reused as the output, so its non-summed columns are what the merged
			// row shows.
			if (targetRow == null) {
				targetRow = rowX;
			}
		}

		// An empty group leaves targetRow null, and nothing is collected.
		if (targetRow != null) {
			targetRow.set(pdstartqtyIndex, sumPdstartqty);
			targetRow.set(pdstartamountIndex, sumPdstartamount);
			targetRow.set(pdcurrqtyIndex, sumPdcurrqty);
			targetRow.set(pdcurramountIndex, sumPdcurramount);
			targetRow.set(pdcompqtyIndex, sumPdcompqty);
			targetRow.set(pdcompanountIndex, sumPdcompanount);
			targetRow.set(pdendqtyIndex, sumPdendqty);
			targetRow.set(pdendamountIndex, sumPdendamount);
			targetRow.set(totalqtyIndex, sumTotalqty);
			targetRow.set(totalamountIndex, sumTotalamount);
			targetRow.set(stdqtyIndex, sumStdqty);
			targetRow.set(stdamountIndex, sumStdamount);
			targetRow.set(diffIndex, sumDiff);
			targetRow.set(diffqtyIndex, sumDiffqty);
			targetRow.set(diffamountIndex, sumDiffamount);
			targetRow.set(totalupdatediffIndex, sumTotalupdatediff);
			collector.collect(targetRow);
		}
	}
	
	/**
	 * Adds the cell at index to sum unless the cell is null. Example: cells 5, null and 3 across a
	 * group give 8.
	 */
	private static BigDecimal addToSum(RowX rowX,int index,BigDecimal sum) {
		 BigDecimal value = rowX.getBigDecimal(index);
         if (rowX.getBigDecimal(index) != null) {
        	 sum = sum.add(value);
         }
         return sum;
	}

		@Override
		public RowMeta getResultRowMeta() {
			// The output row has the same layout as the input rows.
			return this.sourceRowMeta;
		}
}
