/*
 * Turns the cost-calculation report rows into a grouped report with subtotal, cost-center, period
 * and currency total rows. doTransform keeps rows of datatype 99, 1 and 98. updateSumAmount then
 * copies per-cost-object sums onto rows with an empty subelement. getDataSetByClassified gives
 * every row a material group and keeps only the chosen groups, and getGroupData and getSumDataSet
 * merge and sum rows. getDataSetTotal rewrites rows with an empty subelement into labelled
 * subtotal rows, and getAllDataSet builds the higher totals from them, unions everything, sorts it
 * and drops helper columns. Each step reads field names the previous one produces, so the order in
 * doTransform matters.
 */
package kd.macc.sca.report.calcall.handle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetXHelper;
import kd.macc.sca.report.calcall.model.CalcAllItemRptParam;

import org.apache.commons.lang.StringUtils;

/**
 * The report parameters and context are set once in the constructor and read by the later steps;
 * ctx supplies the job that turns the material query into a distributed data set.
 */
public class CalcAllItemRptHandleGroupRow implements IDataXTransform {
	private CalcAllItemRptParam reportParam;
	private ReportDataCtx ctx;
	/**
	 * Standard id compared in getDataSetByClassified, where a match takes the group from the row's
	 * own columns instead of a join, and used as the default standard in
	 * getClassifiedMaterialDataSet.
	 */
	public static final long BASE_MGS_ID = 730148448254487552L;
	// 小计
	private final String subtotalLabel = ResManager.loadKDString("小计", "CalcAllItemRptHandleGroupRow_0",
			"macc-sca-report", new Object[0]);
	// 需要合计的字段
	private String[] sumCols = {"pdstartamount1","pdcurramount1","pdcompanount1","pdendamount1","totalamount1",
		"stdamount1","diffamount1","totalupdatediff1"};

	public CalcAllItemRptHandleGroupRow(CalcAllItemRptParam reportParam,ReportDataCtx ctx) {
		this.ctx = ctx;
		this.reportParam = reportParam;
	}

	public DataSetX doTransform(DataSetX dataSetBase) {
		// Only rows whose datatype is 99, 1 or 98 reach the later steps.
		dataSetBase = dataSetBase.filter("datatype in ('99','1','98')");
		// Read by getDataSetByClassified under the keys "materialGrpStd", "mulMaterialGroup" and
		// "materialGroupId": the chosen standard, the chosen groups and their ids with their sub-groups.
		Map<String, Object> params = new HashMap<>(16);
		// Without a standard the key stays unset, so getDataSetByClassified takes the join path
		// and the query falls back to the default standard.
		if (reportParam.getMaterialgrpstd() != null) {
			params.put("materialGrpStd", BusinessDataServiceHelper.loadSingleFromCache(reportParam.getMaterialgrpstd(), "bd_materialgroupstandard"));
		}
		// With no chosen groups neither group key is set, and getDataSetByClassified skips group
		// filtering entirely.
		if (!CadEmptyUtils.isEmpty(reportParam.getMatGroupIds())) {
			DynamicObjectCollection groups = QueryServiceHelper.query("bd_materialgroup", "id,longnumber",
					new QFilter("id", "in", reportParam.getMatGroupIds()).toArray());
			Set<Long> groupIds = new HashSet<Long>();
			// getGroupFilter widens the chosen long numbers to the groups and every group beneath
			// them, so the id set also covers sub-groups and later filters on materialgroup keep
			// their rows.
			for (DynamicObject group : QueryServiceHelper.query("bd_materialgroup", "id",
					getGroupFilter(groups, true, "longnumber").toArray())) {
				groupIds.add(group.getLong("id"));
			}
			params.put("mulMaterialGroup", groups);
			params.put("materialGroupId", groupIds);
		}
		// 计算与合计的汇总
		DataSetX sumDataSetBase = updateSumAmount(dataSetBase);
		// 处理分类过时候数据
		DataSetX dataSet = getDataSetByClassified(sumDataSetBase, params);
		// 分组
		dataSet = getGroupData(dataSet);
		// showGroup decides whether material, matversion, auxpty and resource stay in the summing
		// key; isshowdetail decides whether getGroupData merges rows and how getDataSetTotal
		// rewrites them.
		Boolean showGroup = reportParam.getShowgroup();
		Boolean isshowdetail = reportParam.getIsshowdetail();
		// 分组汇总
		dataSet = getSumDataSet(dataSet, showGroup);
		// 计算小计
		DataSetX dataSetTotal = getDataSetTotal(dataSet, isshowdetail);
		// 计算所有的数据集合
		return getAllDataSet(dataSetTotal);
	}

	// 处理小计行数据
	private DataSetX getDataSetTotal(DataSetX dataSet, Boolean isshowdetail) {
		return dataSet.map(new MapFunction() {
			private static final long serialVersionUID = 1L;

			@Override
			public RowX map(RowX rowX) {
				Long subelement = rowX.getLong(getSourceRowMeta().getFieldIndex("subelement"));
				rowX.getInteger(getSourceRowMeta().getFieldIndex("element"));
				Long material = rowX.getLong(getSourceRowMeta().getFieldIndex("material"));
				Long unit = rowX.getLong(getSourceRowMeta().getFieldIndex("unit"));
				String subelementname = rowX.getString(getSourceRowMeta().getFieldIndex("subelementname"));
				// In detail mode a row with a subelement but material 0 or less gets unit 9, and
				// all other rows keep their unit.
				if (isshowdetail) {
					if (!CadEmptyUtils.isEmpty(subelement) && material <= 0) {
						rowX.set(getSourceRowMeta().getFieldIndex("unit"), 9L);
					}else {
						rowX.set(getSourceRowMeta().getFieldIndex("unit"), unit);
					}
				}else {
					// Without detail, material, matversion, auxpty and resource are zeroed, and
					// only rows without a subelement keep their unit; the rest get 9.
					rowX.set(getSourceRowMeta().getFieldIndex("unit"), CadEmptyUtils.isEmpty(subelement)?unit:Long.valueOf(9L));
					rowX.set(getSourceRowMeta().getFieldIndex("material"), 0L);
					rowX.set(getSourceRowMeta().getFieldIndex("matversion"), 0L);
					rowX.set(getSourceRowMeta().getFieldIndex("auxpty"), 0L);
					rowX.set(getSourceRowMeta().getFieldIndex("resource"), 0L);
				}
				// Rows without a subelement get this label. It must use the same resource key as
				// the subtotalLabel field, because getAllDataSet filters on that field's text.
				rowX.set(getSourceRowMeta().getFieldIndex("subelementname"), CadEmptyUtils.isEmpty(subelement)
						? ResManager.loadKDString("小计", "CalcAllItemRptHandleGroupRow_0",
								"macc-sca-report", new Object[0])
								: subelementname);
				// Rows without a subelement lose their group (set to 0). Every row gets "0" for
				// periodord and costcenterord, which getAllDataSet uses as sort keys after the
				// period and cost center names.
				rowX.set(getSourceRowMeta().getFieldIndex("materialgroup"), CadEmptyUtils.isEmpty(subelement)?Long.valueOf(0L):rowX.getLong(getSourceRowMeta().getFieldIndex("materialgroup")));
				rowX.set(getSourceRowMeta().getFieldIndex("periodord"), "0");
				rowX.set(getSourceRowMeta().getFieldIndex("costcenterord"), "0");
				return rowX;
			}
			
			@Override
			public RowMeta getResultRowMeta() {
				// Only values change, so the row layout passes through unchanged.
				return this.sourceRowMeta;
			}
		});
	}

	// 按照期间、成本中心排序
	private DataSetX getAllDataSet(DataSetX dataSet) {
		// Only subtotal rows, found by their label text, feed the totals: one set per currency,
		// period and cost center, one per currency and period, and one per currency.
		DataSetX costCenterdataSet = dataSet.filter("subelementname='" + subtotalLabel + "'")
				.groupBy(new String[] { "currency", "period", "costcenter", "costcentername" })
				.reduceGroup(new CalcAllItemCostCenterFunction());
		DataSetX periodSumData = dataSet.filter("subelementname='" + subtotalLabel + "'")
				.groupBy(new String[] { "currency", "period" }).reduceGroup(new CalcAllItemPeriodFunction());
		DataSetX allSumData = dataSet.filter("subelementname='" + subtotalLabel + "'").groupBy(new String[] { "currency" })
				.reduceGroup(new CalcAllItemAllSumFunction());

		// Detail, subtotal and total rows are merged and sorted by period, cost center, cost
		// object, element, subelement and material, with the ord columns placing rows that share a
		// period or cost center name.
		DataSetX unionData = dataSet.union(costCenterdataSet).union(periodSumData).union(allSumData)
				.orderBy(new String[] { "periodname", "periodord", "costcentername","costcenterord", 
						"costobjectname", "elementnum", "subelementnum","materialnum" });
		// The *1 helper columns from updateSumAmount are dropped, so they never reach the report.
		unionData = unionData.removeFields(sumCols);
		return unionData;
	}

	// 分组
	private DataSetX getGroupData(DataSetX dataSet) {
		// In detail mode rows pass through as they are; otherwise rows equal on all listed keys
		// are merged by CalcAllItemGroupFunction.
		if(reportParam.getIsshowdetail()) {
			return dataSet;
		}else {
			String fields = "costobject,unit,manuorg,costaccount,period,costcenter,costcentername,costobject,"
					+ "bizstatus,costobjectname,elementnum,subelementnum,element,subelement,materialgroup,material,matversion,auxpty,resource";
			return dataSet.groupBy(fields.split(",")).reduceGroup(new CalcAllItemGroupFunction());
		}
	}

	private DataSetX getSumDataSet(DataSetX dataSet, Boolean showGroup) {
		String fields = "";
		// The shorter key without material, matversion, auxpty and resource merges all materials
		// of one group and subelement into one row.
		if(showGroup) {
			// 不显示物料明细
			fields = "costobject,manuorg,costaccount,period,bizstatus,costcenter,costcentername,costobject,"
					+ "costobjectname,unit,element,elementnum,subelementnum,subelement,materialgroup";
		}else {
			fields = "costobject,manuorg,costaccount,period,bizstatus,costcenter,costcentername,costobject,"
					+ "costobjectname,unit,element,elementnum,subelementnum,subelement,materialgroup,material,matversion,auxpty,resource";
		}
		// CalcAllItemSumFunction sums the quantity and amount columns within each group and keeps
		// the first row's other values.
		dataSet = dataSet.groupBy(fields.split(",")).reduceGroup(new CalcAllItemSumFunction());
		return dataSet;
	}

	private DataSetX getDataSetByClassified(DataSetX dataSet, Map<String, Object> params) {
		DynamicObject materialGrpStdDyn = (DynamicObject) params.get("materialGrpStd");
		DataSetX allDataSet = null;
		// For this standard the group is read from the row: matgroup when material is above 0,
		// otherwise group. The three source columns are replaced by that one expression named
		// materialgroup.
		if (materialGrpStdDyn != null && materialGrpStdDyn.getLong("id") == CalcAllItemRptHandleGroupRow.BASE_MGS_ID) {
			List<String> fieldNames = new ArrayList<>(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
			fieldNames.remove("group");
			fieldNames.remove("matgroup");
			fieldNames.remove("materialgroup");
			fieldNames.add("case when material>0 then matgroup else group end materialgroup");
			allDataSet = dataSet.select(fieldNames.toArray(new String[0]));
		} else {
			// For any other standard, group, unit and group number come from the classified
			// material query. Rows with a material join on material, and rows without one join on
			// product.
			DataSet materialDataSet = getClassifiedMaterialDataSet(
					(DynamicObjectCollection) params.get("mulMaterialGroup"), false,
					(DynamicObject) params.get("materialGrpStd"));
			DataSetX materialDataSetX = ctx.getCurrentJob().fromInput(new DataSetInput(materialDataSet));
			// This is used only for its field list, so the selects below take every other column
			// from the row and the three joined columns from the query, without duplicates.
			DataSetX withoutJoinedFields = dataSet.removeFields(new String[] { "materialgroup", "unit", "materialgroupnumber" });
			DataSetX matDataSet = dataSet.filter("material != 0");
			DataSetX notMatDataSet = dataSet.filter("material = 0");
			// Because the joins are left joins, a row whose material has no detail under the
			// standard is kept, with the joined columns left empty.
			matDataSet = matDataSet.leftJoin(materialDataSetX).on("material", "material")
					.select(withoutJoinedFields.getRowMeta().getFieldNames(),
					new String[] { "materialgroup", "unit", "materialgroupnumber" });
			notMatDataSet = notMatDataSet.leftJoin(materialDataSetX).on("product", "material")
					.select(withoutJoinedFields.getRowMeta().getFieldNames(),
					new String[] { "materialgroup", "unit", "materialgroupnumber" });
			allDataSet = matDataSet.union(notMatDataSet);
		}
		DynamicObjectCollection mulMaterialGroup = (DynamicObjectCollection) params.get("mulMaterialGroup");
		// When groups were chosen, rows with a subelement are kept if their group id is in the
		// set. Rows without a subelement are kept if their cost object is among those collected
		// from the kept rows.
		if (mulMaterialGroup != null && mulMaterialGroup.size() > 0) {
			Set<Long> materialGroupId = (Set<Long>) params.get("materialGroupId");
			if (materialGroupId != null && materialGroupId.size() > 0) {
				DataSetX dataSetCostObject = allDataSet.filter("materialgroup in ("+ StringUtils.join(materialGroupId, ",") + ")");
				Set<Long> costObjectIds = new HashSet<Long>();
				dataSetCostObject = dataSetCostObject.map(new MapFunction() {
					private static final long serialVersionUID = 1L;
					@Override
					public RowX map(RowX rowX) {
						costObjectIds.add(rowX.getLong(getSourceRowMeta().getFieldIndex("costobject")));
						return rowX;
					}
				
					@Override
					public RowMeta getResultRowMeta() {
						return this.sourceRowMeta;
					}
				});
				// A non-empty id set leads to the union of both row kinds; an empty set leads to
				// the always-false filter 1 = 2, which leaves no rows.
				if(costObjectIds.size() > 0) {
					DataSetX elementRowsDataSet = allDataSet.filter("subelement != null and materialgroup in ("
							+ StringUtils.join(materialGroupId, ",") + ")");
					DataSetX totalRowsDataSet = allDataSet
							.filter("subelement = null and costobject in (" + StringUtils.join(costObjectIds, ",") + ")");
					allDataSet = DataSetXHelper.union(elementRowsDataSet, totalRowsDataSet);
				}else {
					allDataSet = allDataSet.filter("1 = 2");
				}
			} else {
				// Chosen groups that resolve to no ids also give an empty result.
				allDataSet = allDataSet.filter("1 = 2");
			}
		}
		return allDataSet;
	}

	/**
	 * 按分类标准及所选分组查询物料分类明细数据
	 */
	public static DataSet getClassifiedMaterialDataSet(DynamicObjectCollection materialgroup,
			boolean notShowMaterialGroup, DynamicObject materialgroupstandard) {
		// doTransform's path passes false here, so it always reaches the query.
		if (notShowMaterialGroup) {
			return null;
		} else {
			// Default standard when none is passed.
			Object pkValue = BASE_MGS_ID;
			// Without a standard the default id is used.
			if (Objects.nonNull(materialgroupstandard)) {
				pkValue = materialgroupstandard.getPkValue();
			}
			QFilter filter = new QFilter("standard", "=", pkValue);
			// Without groups, every detail of the standard is returned.
			if (Objects.nonNull(materialgroup) && materialgroup.size() > 0) {
				filter.and(getGroupFilter(materialgroup, true, "group.longnumber"));
			}
			// Columns are aliased to the names getDataSetByClassified joins on and selects:
			// material, materialgroup, unit and materialgroupnumber.
			return QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(),
					"bd_materialgroupdetail",
					"group as materialgroup,group.longnumber longnumber,group.number as materialgroupnumber,group.name as materialgroupname,material,material.baseunit as unit,material.number as materialnumber,material.materialtype as materialtype",
					filter.toArray(), "group desc");
		}
	}
	
	
	/**
	 * Builds an OR filter matching each group and its descendants: fieldName like longnumber +
	 * delimiter + "%" for sub-groups, plus fieldName in the set of long numbers for the groups
	 * themselves. Example: long numbers 01 and 02 with delimiter D give like 01D%, like 02D% or in
	 * (01, 02).
	 */
	public static QFilter getGroupFilter(DynamicObjectCollection materialgroupColl, boolean isFromFilteInfo,
			String fieldName) {
		if (Objects.nonNull(materialgroupColl) && materialgroupColl.size() > 0) {
			// 可以根据基础资料属性获取父基础资料分割符
			DynamicProperty property = EntityMetadataCache
					.getDataEntityType("bd_materialgroup").getProperty("parent");
			GroupProp parentProp = (GroupProp) property;
			String longNumberDLM = "";
			// If the parent property is not a ParentBasedataProp, the delimiter stays empty and
			// the pattern becomes longnumber + "%".
			if (parentProp instanceof ParentBasedataProp) {
				longNumberDLM = ((ParentBasedataProp) property).getLongNumberDLM();
			}
			// Starting from the always-false 1 != 1 lets each group be OR-ed on in the same way.
			QFilter groupFilter = QFilter.of("1 != 1", new Object[0]);
			Set<String> groupNumSet = new HashSet<>(16);
			for (DynamicObject matgroup : materialgroupColl) {
				String longnumber;
				// With isFromFilteInfo true, longnumber is read from the row itself; otherwise it
				// is read through fbasedataid when that property exists.
				if (isFromFilteInfo) {
					longnumber = matgroup.getString("longnumber");
				} else {
					// 兼容没有fbasedataid字段的分组数据
					if (Objects.isNull(matgroup.getDataEntityType().getProperties().get("fbasedataid"))) {
						longnumber = matgroup.getString("longnumber");
					} else {
						longnumber = matgroup.getDynamicObject("fbasedataid").getString("longnumber");
					}
				}
				groupFilter.or(new QFilter(fieldName, "like", longnumber + longNumberDLM + "%"));
				groupNumSet.add(longnumber);
			}
			if (!groupNumSet.isEmpty()) {
				groupFilter.or(new QFilter(fieldName, "in", groupNumSet));
			}
			return groupFilter;
		}
		// A null or empty collection gives 1=1, which matches every row.
		return QFilter.of("1=1", new Object[0]);
	}
	
	/**
	 * 计算与合计的汇总
	 */
	private DataSetX updateSumAmount(DataSetX dataSetBase) {
		// 汇总数据
		DataSetX sumDatabase = dataSetBase.filter("subelement != 0");
		// Per cost object, cost account and period, the amounts of rows with a nonzero subelement
		// are summed into the *1 columns.
		sumDatabase = sumDatabase.groupBy(new String[] {"costobject","costaccount","period"})
				.sum("pdstartamount","pdstartamount1")
				.sum("pdcurramount","pdcurramount1")
				.sum("pdcompanount","pdcompanount1")
				.sum("pdendamount","pdendamount1")
				.sum("totalamount","totalamount1")
				.sum("stdamount","stdamount1")
				.sum("diffamount","diffamount1")
				.sum("totalupdatediff","totalupdatediff1");
		
		// The input's own *1 columns are removed so the joined sums take their place without a
		// name clash.
		dataSetBase = dataSetBase.removeFields( 
				new String[] { "pdstartamount1","pdcurramount1","pdcompanount1","pdendamount1","totalamount1",
						"stdamount1","diffamount1","totalupdatediff1" });
		// A left join keeps every row, including rows that have no summed counterpart.
		sumDatabase = dataSetBase.leftJoin(sumDatabase)
				.on("costobject", "costobject")
				.on("costaccount", "costaccount")
				.on("period", "period")
				.select(dataSetBase.getRowMeta().getFieldNames(),sumCols);
		
		sumDatabase = sumDatabase.map(new MapFunction() {
			private static final long serialVersionUID = 1L;

			@Override
			public RowMeta getResultRowMeta() {
				return this.sourceRowMeta;
			}

			@Override
			public RowX map(RowX rowX) {
				// Rows with an empty subelement take the summed value in all eight amount columns,
				// and other rows keep their own. Example: element rows of one cost object with
				// totalamount 30 and 70 give its total row totalamount 100.
				String subelement = rowX.getString(getSourceRowMeta().getFieldIndex("subelement"));
				rowX.set(getSourceRowMeta().getFieldIndex("pdstartamount"), 
						CadEmptyUtils.isEmpty(subelement) ? rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("pdstartamount1")) : 
							rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("pdstartamount")));
				rowX.set(getSourceRowMeta().getFieldIndex("pdcurramount"), 
						CadEmptyUtils.isEmpty(subelement) ? rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("pdcurramount1")) : 
							rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("pdcurramount")));
				rowX.set(getSourceRowMeta().getFieldIndex("pdcompanount"), 
						CadEmptyUtils.isEmpty(subelement) ? rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("pdcompanount1")) : 
							rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("pdcompanount")));
				rowX.set(getSourceRowMeta().getFieldIndex("pdendamount"), 
						CadEmptyUtils.isEmpty(subelement) ? rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("pdendamount1")) : 
							rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("pdendamount")));
				rowX.set(getSourceRowMeta().getFieldIndex("totalamount"), 
						CadEmptyUtils.isEmpty(subelement) ? rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("totalamount1")) : 
							rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("totalamount")));
				rowX.set(getSourceRowMeta().getFieldIndex("stdamount"), 
						CadEmptyUtils.isEmpty(subelement) ? rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("stdamount1")) : 
							rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("stdamount")));
				rowX.set(getSourceRowMeta().getFieldIndex("diffamount"), 
						CadEmptyUtils.isEmpty(subelement) ? rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("diffamount1")) : 
							rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("diffamount")));
				rowX.set(getSourceRowMeta().getFieldIndex("totalupdatediff"), 
						CadEmptyUtils.isEmpty(subelement) ? rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("totalupdatediff1")) : rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("totalupdatediff")));
				return rowX;
			}
		});
		
		return sumDatabase;
	}
}
