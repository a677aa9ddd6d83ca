/*
 * Reduces the cost rows to the report period and adds comparison quantity and amount columns for
 * the previous period, the previous year and the year-to-date totals. For each enabled prefix,
 * getPeriodData sums cursumqty and cursumamt over the period ids stored under that prefix and
 * stamps the result with the current period id. It then unions these rows with the current-period
 * rows, and the final grouping by showKeyCols merges them into one row per key. Each prefix also
 * adds its two columns to the shared showQtyCols.
 */
package kd.macc.sca.report.reduction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.report.common.ReportRptHelper;

import org.apache.commons.lang.StringUtils;

public class CostAnalyzePeriodUnionHandle implements IDataXTransform {

	private CostAnalyzeRptParam rptParam = null;

	private ReportDataCtx ctx;

	public CostAnalyzePeriodUnionHandle(CostAnalyzeRptParam reportParam, ReportDataCtx ctx) {
		this.rptParam = reportParam;
		this.ctx = ctx;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		if (rptParam.isOnlysumrow()) {
			srcData = srcData.filter("level=0");
		}
		// The filter expression is built by joining the period id into the text.
		DataSetX curPeriodDataSetX = srcData.filter("period = " + rptParam.getPeriodId() + "");
		Set<String> groupCols = new HashSet<String>(16);
		Set<String> showKeyCols = ctx.getShowKeyCols();
		groupCols.addAll(showKeyCols);
		// Period is left out of the keys because comparison rows span other periods; they get the
		// current period id afterwards so the final grouping lines them up.
		groupCols.remove("period");

		String[] keyCols = groupCols.toArray(new String[groupCols.size()]);

		List<String> needAddAmtFields = new ArrayList<String>(10);
		if (rptParam.isViewpreperiod()) {
			curPeriodDataSetX = getPeriodData("pre", curPeriodDataSetX, srcData, keyCols, needAddAmtFields);
		}
		if (rptParam.isViewpreyear()) {
			curPeriodDataSetX = getPeriodData("preyear", curPeriodDataSetX, srcData, keyCols, needAddAmtFields);
		}
		if (rptParam.isViewtotal()) {
			if (rptParam.isViewpreyear()) {
				curPeriodDataSetX = getPeriodData("preyearall", curPeriodDataSetX, srcData, keyCols, needAddAmtFields);
			}
			curPeriodDataSetX = getPeriodData("curyearall", curPeriodDataSetX, srcData, keyCols, needAddAmtFields);
		}
		// Prefixes that have no period list still get their columns, so every row carries the same
		// columns.
		if (!needAddAmtFields.isEmpty()) {
			curPeriodDataSetX = DataSetXHelper.addBigDecimalFields(curPeriodDataSetX,
					needAddAmtFields.toArray(new String[0]));
		}
		return ReportRptHelper.groupDeal(curPeriodDataSetX, showKeyCols.toArray(new String[0]), 1,
				ctx.getShowQtyCols().toArray(new String[0]));

	}

	/**
	 * For keyPre "pre" with period ids 101 and 102, this filters "period in (101,102)" and sums
	 * into presumqty and presumamt, grouped by keyCols.
	 */
	private DataSetX getPeriodData(String keyPre, DataSetX curPeriodDataSetX, DataSetX srcData, String[] keyCols,
			List<String> needAddAmtFields) {
		String qtyField = keyPre +"sumqty";
		String amtField = keyPre + "sumamt";
		ctx.getShowQtyCols().add(qtyField);
		ctx.getShowQtyCols().add(amtField);
		List<Long> periodIds = rptParam.getPeriodYearMap().get(keyPre);
		if (!CadEmptyUtils.isEmpty(periodIds)) {
			DataSetX yearPeriodTempX = srcData.filter("period in ("+StringUtils.join(periodIds.toArray(),',')+")").groupBy(keyCols).sum("cursumqty", qtyField)
					.sum("cursumamt", amtField);
			yearPeriodTempX  = yearPeriodTempX.addFields(new Field[]{new Field("period",DataType.LongType)}, new Object[]{this.rptParam.getPeriodId()});
			// Current-period rows need the new columns before the union, so both sides match.
			curPeriodDataSetX = DataSetXHelper.addBigDecimalFields(curPeriodDataSetX, new String[] {qtyField,amtField});
			curPeriodDataSetX = DataSetXHelper.unionIfRowDiff(curPeriodDataSetX, yearPeriodTempX);
		}else {
			needAddAmtFields.add(qtyField);
			needAddAmtFields.add(amtField);
		}
		return curPeriodDataSetX;
	}


}
