/*
 * Adds material-group data to cost-analysis rows, groups them by the visible key columns, works
 * out unit costs and appends a grand-total row. doTransform runs the steps in a fixed order over
 * the shared column sets in ctx. dealMaterialGroup adds the group key columns to showKeyCols, and
 * dealSubKeyColView then prunes that set from the sub-display options. The grouping sums
 * showQtyCols, after which dealUnitCost registers its own quantity fields there for later stages.
 * The total row is built from level-0 rows and ordered after the detail rows through lineorder.
 */
package kd.macc.sca.report.reduction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.report.common.ReportRptHelper;

public class CostAnalyzeDataGroupHandle implements IDataXTransform {

	/**
	 * Supplies the comparison flags (preperiod, preyear, total), the sub-display options and the
	 * material-group standard read by every step.
	 */
	private CostAnalyzeRptParam rptParam = null;

	/**
	 * Its showKeyCols and showQtyCols sets are changed in place here, so later report stages see
	 * these edits.
	 */
	private ReportDataCtx ctx;

	public CostAnalyzeDataGroupHandle(CostAnalyzeRptParam reportParam, ReportDataCtx ctx) {
		this.rptParam = reportParam;
		this.ctx = ctx;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		// This must run before dealSubKeyColView, because it adds the group and submaterial key
		// columns that the pruning may then remove.
		srcData = dealMaterialGroup(srcData);

		dealSubKeyColView();
		// 按显示列汇总数据
		srcData = ReportRptHelper.groupDeal(srcData, ctx.getShowKeyCols().toArray(new String[0]), 1,
				ctx.getShowQtyCols().toArray(new String[0]));
		//设置行类型、行排序号
		srcData = srcData.addFields(new Field[]{new Field("linetype",DataType.StringType),new Field("lineorder",DataType.StringType)}, new Object[]{"2","1"});
		// Runs after the grouping, so unit costs are computed on the already-summed rows.
		srcData = dealUnitCost(srcData);
		//合计行
		srcData = addTotalRow(srcData);
		//排序
		srcData = srcData.orderBy(getOrderByStr(ctx.getShowKeyCols()));
		return srcData;
	}
	
	/**
	 * Builds one total row by grouping the level-0 rows with no key columns, which sums the chosen
	 * amount fields across all of them.
	 */
	private DataSetX addTotalRow(DataSetX srcData) {
		DataSetX zeroDataSetX = srcData.filter("level=0");
		DataSetX detailDataSetX = srcData.filter("level<>0");
		Set<String> sumFields = new HashSet<String>(10);
		sumFields.add("stdunitamt");
		sumFields.add("curunitamt");
		sumFields.add("cursumamt");
		// The amount fields follow the same prefixes as dealUnitCost: "preyearall" only when both
		// total and preyear are on, and "curyearall" whenever total is on.
		if(rptParam.isViewpreperiod()) {
			sumFields.add("preunitamt");
			sumFields.add("presumamt");
		}
		if(rptParam.isViewpreyear()) {
			sumFields.add("preyearunitamt");
			sumFields.add("preyearsumamt");
		}
		if(rptParam.isViewtotal()) {
			if(rptParam.isViewpreyear()) {
				sumFields.add("preyearallunitamt");
				sumFields.add("preyearallsumamt");
			}
			sumFields.add("curyearallunitamt");
			sumFields.add("curyearallsumamt");
		}

		DataSetX totalDataSetX = ReportRptHelper.groupDeal(zeroDataSetX, new String[] {}, 1,
				sumFields.toArray(new String[0]));
		// Tagging the row with linetype "3" and lineorder "2" sorts it after the data rows, which
		// carry lineorder "1"; level is left null.
		totalDataSetX = totalDataSetX.addFields(
				new Field[] { new Field("linetype", DataType.StringType),
						new Field("lineorder", DataType.StringType), new Field("level",DataType.IntegerType) },
				new Object[] { "3", "2", null });
		srcData = zeroDataSetX.union(detailDataSetX);
		srcData = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(srcData, totalDataSetX);
		return srcData;
	}
	/**
	 * Sorts by lineorder first, so details come before the total, then by material and auxprop.
	 * For example, keys without treepath or element columns give lineorder, materialnum, auxprop,
	 * level, linetype.
	 */
	private String[] getOrderByStr(Set<String> groupSumCols) {
		List<String> fields = new ArrayList<String>(10);
		fields.add("lineorder");
		fields.add("materialnum");
		fields.add("auxprop");
		if(groupSumCols.contains("treepath")){
			fields.add("treepath");
		}else{
			fields.add("level");
			fields.add("linetype");
		}
		// Element and subelement numbers sort descending, and only when those columns are still
		// shown.
		if(groupSumCols.contains("elementnum")){
			fields.add("elementnum desc");
		}
		if(groupSumCols.contains("subelementnum")){
			fields.add("subelementnum desc");
		}
		
		return fields.toArray(new String[0]);
	}
	/**
	 * For each enabled prefix it builds names as prefix plus each calc field, registers them as
	 * shown quantity columns, adds them as BigDecimal columns, then reduces each material and
	 * auxprop group with CostAnalyzeUnitAmtDealFunction.
	 */
	private DataSetX dealUnitCost(DataSetX srcData) {
		
		List<String> qtyFields = new ArrayList<String>(10);
		addFields("cur", qtyFields);
		if(rptParam.isViewpreperiod()) {
			addFields("pre", qtyFields);
		}
		if(rptParam.isViewpreyear()) {
			addFields("preyear", qtyFields);
		}
		if(rptParam.isViewtotal()) {
			if(rptParam.isViewpreyear()) {
				addFields("preyearall", qtyFields);
			}
			addFields("curyearall", qtyFields);
		}
		
		ctx.getShowQtyCols().addAll(qtyFields);
		srcData = DataSetXHelper.addBigDecimalFields(srcData, qtyFields.toArray(new String[0]));
		srcData = srcData.groupBy(new String[] { "material", "auxprop"})
				.reduceGroup(new CostAnalyzeUnitAmtDealFunction(this.rptParam, false));
		return srcData;
	}
	/**
	 * Appends keyPre joined to each CostAnalyzeRptSourceCf.calcFields entry; with "cur" every calc
	 * field gets a "cur" prefix.
	 */
	private void addFields(String keyPre,List<String> qtyFields) {
		for(String field:CostAnalyzeRptSourceCf.calcFields) {
			qtyFields.add(keyPre+field);
		}
	}
	/**
	 * Each sub-display option that is absent removes its column group from showKeyCols, which
	 * narrows both the grouping and the sort that follow.
	 */
	private void dealSubKeyColView() {
		if (!rptParam.getSubShowKeyCols().contains("element")) {
			ctx.getShowKeyCols().removeAll(CostAnalyzeRptSourceCf.elementFields);
		}
		if (!rptParam.getSubShowKeyCols().contains("subelement")) {
			ctx.getShowKeyCols().removeAll(CostAnalyzeRptSourceCf.subelementFields);
		}
		if (!rptParam.getSubShowKeyCols().contains("group")) {
			ctx.getShowKeyCols().removeAll(CostAnalyzeRptSourceCf.groupFields);
		}
		if (!rptParam.getSubShowKeyCols().contains("submaterial")) {
			ctx.getShowKeyCols().removeAll(CostAnalyzeRptSourceCf.materialFields);
		}
		if (!rptParam.getSubShowKeyCols().contains("submaterialauxprop")) {
			ctx.getShowKeyCols().remove("submaterialauxprop");
		}
	}

	private DataSetX dealMaterialGroup(DataSetX srcData) {
		OrmInput materialDs = null;
		// With this fixed standard id the group comes from the material master's own group field;
		// any other id reads group-detail rows filtered by that standard.
		if (this.rptParam.getMaterialgrpstdId().longValue() == 730148448254487552L) {
			QFilter matOrgFilter = null;
			// In only-sum-row mode the lookup is limited to the report's products, otherwise to
			// the materials the org may use.
			if(this.rptParam.isOnlysumrow()) {
				matOrgFilter = new QFilter("id", "in", this.rptParam.getProducts());
			}else {
				matOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", this.rptParam.getOrgId());
			}
			materialDs = new OrmInput("materialDs", "bd_material",
					"id,number submaterialnum,group materialgroup,group.number materialgroupnum,baseunit subbaseunit",
					matOrgFilter.toArray());
		} else {

			QFilter filter = new QFilter("standard", "=", this.rptParam.getMaterialgrpstdId());
			if(this.rptParam.isOnlysumrow()) {
				filter.and(new QFilter("material", "in", this.rptParam.getProducts()));
			}
			materialDs = new OrmInput(CostAnalyzeDataGroupHandle.class.getName(), "bd_materialgroupdetail",
					"group as materialgroup,group.number as materialgroupnum,material id,material.number as submaterialnum,material.baseunit as subbaseunit",
					filter.toArray());

		}

		DataSetX materialDataSetX = ctx.getCurrentJob().fromInput(materialDs);

		// These become grouping keys, so rows split by material group and submaterial number.
		ctx.getShowKeyCols().add("materialgroup");
		ctx.getShowKeyCols().add("materialgroupnum");
		ctx.getShowKeyCols().add("submaterialnum");
		
		
		if (this.rptParam.getMaterialgrpstdId().longValue() == 730148448254487552L) {
			// The left join keeps every source row; rows with no matching material get null group
			// columns.
			srcData = srcData.leftJoin(materialDataSetX).on("submaterial", "id").select(srcData.getRowMeta().getFieldNames(),
					new String[] { "materialgroup", "materialgroupnum", "submaterialnum", "subbaseunit" });
		} else {
			//非当前物料，需要过滤不在物料组内的物料
			DataSetX zeroData = srcData.filter("level=0");
			DataSetX detailData =srcData.filter("level<>0");
			detailData = detailData.join(materialDataSetX).on("submaterial", "id").select(srcData.getRowMeta().getFieldNames(),
					new String[] { "materialgroup", "materialgroupnum", "submaterialnum", "subbaseunit" });
			zeroData  =zeroData
					.leftJoin(materialDataSetX).on("submaterial", "id").select(srcData.getRowMeta().getFieldNames(),
							new String[] { "materialgroup", "materialgroupnum", "submaterialnum", "subbaseunit" });
			srcData = zeroData.union(detailData);
		}

		// When submaterials are shown, baseunit is replaced by the submaterial's base unit
		// wherever that value is not empty.
		if(this.rptParam.getSubShowKeyCols().contains("submaterial")) {
			
			srcData = srcData.map(new MapFunction() {
				private static final long serialVersionUID = 1L;

				@Override
				public RowMeta getResultRowMeta() {
					// The row layout is unchanged; only the baseunit value is overwritten.
					return sourceRowMeta;
				}

				@Override
				public RowX map(RowX row) {
					Long subbaseunit = row.getLong(sourceRowMeta.getFieldIndex("subbaseunit"));
					if(!CadEmptyUtils.isEmpty(subbaseunit)) {
						row.set(sourceRowMeta.getFieldIndex("baseunit"), subbaseunit);
					}
						
					return row;
				}

			});
		}
		return srcData;
	}

}
