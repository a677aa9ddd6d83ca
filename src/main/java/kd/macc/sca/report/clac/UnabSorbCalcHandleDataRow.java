/*
 * Prepares the unabsorbed-cost report rows: attaches material group data, optionally rolls groups
 * up to a configured level, and appends subtotal and total rows. `doTransform` first builds the
 * material dataset through `getMaterialDataSet` and `getMaterialGroup`, which also fill
 * `matTypeMap`. It joins that dataset on `mfgmaterial` and, for levels above 0, remaps groups with
 * `MatTypeSumDataDealFunction`. When only material types are requested, it rebuilds the rows from
 * regrouped type '1' rows plus type '6' subtotals summed from type '5' rows. Period, cost-centre
 * and per-currency totals, each tagged with mfgtype '0', are summed from the rows whose mfgtype is
 * not '1' and are unioned last.
 */
package kd.macc.sca.report.clac;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.DataSetXHelper;
import kd.macc.sca.common.rpt.UnabSorbCalcParam;

/**
 * 数据处理
 */
public class UnabSorbCalcHandleDataRow implements IDataXTransform {

    /**
     * Used only to get the current job, so that a plain DataSet can be turned into a DataSetX that
     * can be joined.
     */
    private ReportDataCtx ctx;
    private UnabSorbCalcParam unabSorbCalcParam;

    public UnabSorbCalcHandleDataRow(UnabSorbCalcParam unabSorbCalcParam, ReportDataCtx ctx) {
        this.ctx = ctx;
        this.unabSorbCalcParam = unabSorbCalcParam;
    }

    @SuppressWarnings("unchecked")
    @Override
    public DataSetX doTransform(DataSetX srcData) {

        Integer level = unabSorbCalcParam.getLevel();
        Map<String, String> matTypeMap = new HashMap<>(16);
        // This call fills `matTypeMap` as a side effect. It must run before the map step below,
        // which reads the map.
        DataSetX materialDataSetX = getMaterialDataSet(matTypeMap);

        // The old group columns are dropped so that the joined `materialgroup`,
        // `materialgroupnumber` and `longnumber` columns take their place.
        srcData = srcData.removeFields(new String[]{"materialgroup", "materialgroupnumber"});

        // At level 0 a left join keeps rows whose material is not classified. At other levels the
        // inner join below drops rows whose material is outside the selected groups.
        if (level.intValue() == 0) {
            srcData = srcData.leftJoin(materialDataSetX).on("mfgmaterial", "material").
                    select(srcData.getRowMeta().getFieldNames(), new String[]{"materialgroup", "materialgroupnumber", "longnumber"});
        } else {
            srcData = srcData.join(materialDataSetX).on("mfgmaterial", "material").
                    select(srcData.getRowMeta().getFieldNames(), new String[]{"materialgroup", "materialgroupnumber", "longnumber"});
        }

        if (level.intValue() > 0) {
            srcData = srcData.map(new MatTypeSumDataDealFunction(matTypeMap));
        }

        // In material-type mode the detail rows are replaced, not just added to, as the steps
        // below show.
        if (unabSorbCalcParam.getOnlyMaterialType()) {
            String sumStr = ResManager.loadKDString("小计", "UnabSorbCalcHandleDataRow_0", "macc-sca-report");
            // Type '5' rows are summed per period, group, cost centre, currency, status and
            // product group. Each result becomes a type '6' row with the subtotal label as its
            // sub-element name, empty strings for the other added text fields, and 0 for `mfgunit`
            // and `costobject`.
            DataSetX sumDataSetX = srcData.filter("mfgtype = '5'")
                    .groupBy(new String[]{"periodname", "materialgroup","materialgroupnumber","costcentername","currency","costcenternumber","bizstatus",
                            "productgroup","productgroupnum","producttype"})
                    .sum("mfgpdstartqty")
                    .sum("mfgpdstartamt")
                    .sum("mfgpdcurrqty")
                    .sum("mfgpdcurramt")
                    .sum("mfgpdendqty")
                    .sum("mfgpdendamt")
                    .sum("mfgpddiffqty")
                    .sum("mfgpddiffamt")
                    .sum("mfgtotaldiffqty")
                    .sum("mfgtotaldiffamt")
                    .addFields(new Field[]{new Field("mfgelementname", DataType.StringType),
                                    new Field("mfgtype", DataType.StringType),
                                    new Field("mfgsubelementname", DataType.StringType),
                                    new Field("mfgmodelnum", DataType.StringType),
                            		new Field("mfgunit", DataType.LongType),
                            		new Field("costobject", DataType.LongType),
                                    },
                            new Object[]{"","6",sumStr ,"",0L,0L});

            // Type '1' rows that differ only in columns outside this key, such as cost object, are
            // merged into one summed row.
            DataSetX detailDataSetX = srcData.filter("mfgtype = '1'")
                    .groupBy(new String[]{"periodname", "materialgroup","materialgroupnumber","costcentername","currency","costcenternumber","bizstatus",
                            "productgroup","productgroupnum","producttype","mfgsubelementname","mfgelementnumber","mfgelementname","mfgsubelementnumber",
                            "mfgtype","mfgunit"})
                    .sum("mfgpdstartqty")
                    .sum("mfgpdstartamt")
                    .sum("mfgpdcurrqty")
                    .sum("mfgpdcurramt")
                    .sum("mfgpdendqty")
                    .sum("mfgpdendamt")
                    .sum("mfgpddiffqty")
                    .sum("mfgpddiffamt")
                    .sum("mfgtotaldiffqty")
                    .sum("mfgtotaldiffamt");
            // `srcData` now holds only the regrouped type '1' rows, reshaped to the previous
            // columns. Columns outside the grouping key get the defaults set by `addRowDiff`. Rows
            // of the other types remain only through the subtotal rows appended next.
            srcData = addRowDiff(srcData,detailDataSetX);
            srcData = DataSetXHelper.unionIfRowDiff(srcData, sumDataSetX);
        }

        String sumAllStr = ResManager.loadKDString("合计", "UnabSorbCalcHandleDataRow_1", "macc-sca-report");
        // Both helpers sum only rows whose mfgtype is not '1', so detail rows never count twice
        // against their subtotals.
        DataSetX costCenterSumData =getCostCenterDataSetX(srcData, sumAllStr);

        DataSetX periodSumData =getPeriodSumDataSetX(srcData, sumAllStr);

        // Grouping only by currency gives one grand-total row per currency. Its period name is the
        // total label and its mfgtype is '0'.
        DataSetX allSumData = srcData.filter("mfgtype != '1'")
                .groupBy(new String[]{"currency"})
                .sum("mfgpdstartqty")
                .sum("mfgpdstartamt")
                .sum("mfgpdcurrqty")
                .sum("mfgpdcurramt")
                .sum("mfgpdendqty")
                .sum("mfgpdendamt")
                .sum("mfgpddiffqty")
                .sum("mfgpddiffamt")
                .sum("mfgtotaldiffqty")
                .sum("mfgtotaldiffamt")
                .addFields(new Field[]{new Field("periodname", DataType.StringType),
                        new Field("mfgtype", DataType.StringType), },
                        new Object[]{sumAllStr,"0"});

        // Each union appends one kind of total row after the rows already present.
        srcData = DataSetXHelper.unionIfRowDiff(srcData, periodSumData);
        srcData = DataSetXHelper.unionIfRowDiff(srcData, costCenterSumData);
        srcData = DataSetXHelper.unionIfRowDiff(srcData, allSumData);

        return srcData;
    }

    /**
     * One total row per period and currency. The `map` step appends the total label to the period
     * name, so rows for period "P" become "P" followed by the label.
     */
    private static DataSetX getPeriodSumDataSetX(DataSetX srcData, String sumAllStr) {
        DataSetX periodSumData = srcData.filter("mfgtype != '1'")
                .groupBy(new String[]{"period", "currency","periodname"})
                .sum("mfgpdstartqty")
                .sum("mfgpdstartamt")
                .sum("mfgpdcurrqty")
                .sum("mfgpdcurramt")
                .sum("mfgpdendqty")
                .sum("mfgpdendamt")
                .sum("mfgpddiffqty")
                .sum("mfgpddiffamt")
                .sum("mfgtotaldiffqty")
                .sum("mfgtotaldiffamt")
                .addFields(new Field[]{
                        new Field("mfgtype", DataType.StringType),},
                        new Object[]{"0"});
        periodSumData = periodSumData.map(new MapFunction() {

            private static final long serialVersionUID = 1L;

            @Override
            public RowX map(RowX rowX) {
                String period = rowX.getString(this.getSourceRowMeta().getFieldIndex("periodname"));
                rowX.set(this.getSourceRowMeta().getFieldIndex("periodname"), period + sumAllStr);
                return rowX;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }

        });
        return periodSumData;
    }

    /**
     * One total row per cost centre, period and currency. The label is appended to the cost-centre
     * name, and `costcenterord` is set to "1", one of the keys `DataSetDealRow` sorts by.
     */
    private static DataSetX getCostCenterDataSetX(DataSetX srcData, String sumAllStr) {
        DataSetX costCenterSumData = srcData.filter("mfgtype != '1'")
                .groupBy(new String[]{"costcenter", "costcenternumber" ,"costcentername","periodname","currency","costcenterord"})
                .sum("mfgpdstartqty")
                .sum("mfgpdstartamt")
                .sum("mfgpdcurrqty")
                .sum("mfgpdcurramt")
                .sum("mfgpdendqty")
                .sum("mfgpdendamt")
                .sum("mfgpddiffqty")
                .sum("mfgpddiffamt")
                .sum("mfgtotaldiffqty")
                .sum("mfgtotaldiffamt")
                .addFields(new Field[]{
                        new Field("mfgtype", DataType.StringType),},
                        new Object[]{"0"});
        costCenterSumData = costCenterSumData.map(new MapFunction() {

            private static final long serialVersionUID = 1L;

            @Override
            public RowX map(RowX rowX) {
                String costCenterName = rowX.getString(this.getSourceRowMeta().getFieldIndex("costcentername"));
                rowX.set(this.getSourceRowMeta().getFieldIndex("costcentername"), costCenterName + sumAllStr);
                rowX.set(this.getSourceRowMeta().getFieldIndex("costcenterord"), "1");
                return rowX;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }

        });

        return costCenterSumData;
    }

	/**
	 * Reshapes `dataSetTwo` to `dataSetOne`'s columns so the two can be unioned. Fields of
	 * `dataSetOne` that are not in `dataSetTwo` are added with a type-based constant. For example,
	 * `dataSetOne` [a String, b Long, qty BigDecimal] and `dataSetTwo` [qty, a] give `dataSetTwo`
	 * with b = 0L, selected as a, b, qty.
	 */
	public static DataSetX addRowDiff(DataSetX dataSetOne, DataSetX dataSetTwo) {
		List<Field> missingFields = Lists.newArrayList(dataSetOne.getRowMeta().getFields());
		List<Field> destFields = Lists.newArrayList(dataSetTwo.getRowMeta().getFields());
		// Leaves only the fields missing from `dataSetTwo`, compared with `Field.equals`.
		missingFields.removeAll(destFields);
		// Types not handled below keep a null default.
		Object[] values = new Object[missingFields.size()];
		for (int i = 0; i < missingFields.size(); i++) {
			DataType dt = missingFields.get(i).getDataType();
			if (dt.equals(DataType.BigDecimalType)) {
				values[i] = BigDecimal.ZERO;
			} else if (dt.equals(DataType.BooleanType)) {
				values[i] = false;
			} else if (dt.equals(DataType.DoubleType)) {
				values[i] = Double.valueOf("0.0");
			} else if (dt.equals(DataType.IntegerType)) {
				values[i] = Integer.valueOf("0");
			} else if (dt.equals(DataType.LongType)) {
				values[i] = 0L;
			} else if (dt.equals(DataType.StringType)) {
				// Missing string fields are filled with a single space.
				values[i] = " ";
			} else if (dt.equals(DataType.TimestampType)) {
				// One Date is created per call, so every row gets the same timestamp.
				values[i] = new Date();
			}
		}
		// Skips `addFields` when nothing is missing. The `select` still reorders the columns.
		if (missingFields.size() > 0) {
			dataSetTwo = dataSetTwo.addFields(missingFields.toArray(new Field[0]), values);
		}
		// Putting the columns in `dataSetOne`'s order is what makes the result usable in a union
		// with it.
		dataSetTwo = dataSetTwo.select(dataSetOne.getRowMeta().getFieldNames());
		return dataSetTwo;
	}


    /**
     * 获取物料数据
     */
    @SuppressWarnings("unchecked")
    private DataSetX getMaterialDataSet(Map<String, String> matTypeMap) {
        Integer level = unabSorbCalcParam.getLevel();
        Long orgId = unabSorbCalcParam.getOrgId();
        DynamicObject materialGrpStd = unabSorbCalcParam.getMaterialGrpStd();
        DynamicObjectCollection mulMaterialGroup = unabSorbCalcParam.getMaterialGroup();
        boolean isFromFilteInfo = false;
        // At level 0 the user's selected groups are passed on unchanged. Above level 0 they are
        // replaced by the groups at the computed depth, and the helper is told the groups came
        // from that computation.
        if (level.intValue() > 0) {
            DynamicObject materialGroup = null;
            if (mulMaterialGroup != null && mulMaterialGroup.size() > 0) {
                List<DynamicObject> materialGroupList = mulMaterialGroup.stream()
                        .map(groupRow -> groupRow.getDynamicObject("fbasedataid")).collect(Collectors.toList());
                // Only the first selected group is used as the root; any further selections are
                // ignored here.
                materialGroup = materialGroupList.get(0);
            }
            mulMaterialGroup = getMaterialGroup(materialGrpStd, materialGroup, level, matTypeMap, orgId);
            isFromFilteInfo = true;
        }
        DataSet materialDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet(mulMaterialGroup, false, materialGrpStd, isFromFilteInfo);

        // Wrapping the DataSet as input to the current job lets it be joined with the report's
        // DataSetX.
        return this.ctx.getCurrentJob().fromInput(new DataSetInput(materialDataSet));
    }

    /**
     * 获取指定层级的物料分组，并记录分组长编码到"编码 / ID"的映射
     */
    private DynamicObjectCollection getMaterialGroup(DynamicObject materialGrpStd, DynamicObject materialGroup,
                                              Integer level, Map<String, String> matTypeMap, Long orgId
    ) {

        List<Long> createOrgIds = new ArrayList<>(1);
        createOrgIds.add(orgId);

        // The `bd` master-data service returns the base filter for `bd_material` groups visible to
        // the org under the chosen grouping standard. The filter is narrowed below when a root
        // group is given.
        QFilter groupFilter = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
                "IMasterDataStandardService", "getGroupByOrgs",
                new Object[]{"bd_material", createOrgIds, materialGrpStd.getLong("id"), true});
        // targetDepth is the target depth counted in long number segments.
        int targetDepth = level;
        String longNumberDLM = MaterialGroupHelper.getLongNumberDLM();

        if (materialGroup != null) {
            String groupLongNum = materialGroup.getString("longnumber");
            // Depth is measured from the selected group. If its long number has 3 segments and
            // level is 2, targetDepth is 2 + 3 - 1 = 4. String.split treats the delimiter as a regular
            // expression.
            targetDepth = level.intValue() + groupLongNum.split(longNumberDLM).length - 1;
            // Together with the equality filter added next, this keeps the root group itself and
            // every group whose long number extends it.
            QFilter levelFilter = new QFilter("longnumber", "like", groupLongNum + longNumberDLM + "%");
            levelFilter.or(new QFilter("longnumber", "=", groupLongNum));
            groupFilter.and(levelFilter);
        }

        DynamicObjectCollection groups = QueryServiceHelper.query("bd_materialgroup",
                "id,number,name,standard,longnumber,isleaf", groupFilter.toArray(), "number asc");

        Set<Long> ids = new HashSet<>(50);

        for (DynamicObject group : groups) {
            String longnumber = group.getString("longnumber");
            // Depth is the number of long-number segments. With `targetDepth` 3, a group with two
            // segments has depth 2.
            int depth = longnumber.split(longNumberDLM).length;
            Boolean isLeaf = group.getBoolean("isleaf");
            // Groups exactly at the target depth are kept, and so are shallower leaves, so a
            // branch that ends early still has a group to roll up to. With `targetDepth` 3, a
            // depth-2 leaf is kept and a depth-2 non-leaf is not.
            if (depth == targetDepth || (depth < targetDepth && isLeaf)) {
                Long id = group.getLong("id");
                ids.add(id);
                String number = group.getString("number");
                // `MatTypeSumDataDealFunction` splits this value on " / " to get the group number
                // and id.
                matTypeMap.put(longnumber, number + " / " + id);
            }
        }

        // The collected ids are queried again to return them as a collection in number order.
        QFilter idsFilter = new QFilter("id", "in", ids);
        return QueryServiceHelper.query("bd_materialgroup", "id,number,name,standard,longnumber,isleaf",
                idsFilter.toArray(), "number asc");
    }

}
