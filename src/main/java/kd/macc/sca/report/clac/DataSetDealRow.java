/*
 * Adds each cost object's model number and base unit to the report rows and sorts the rows for
 * display. It drops any existing model-number and unit columns and queries `sca_calcresult` with
 * the parameter's common filters. It then reduces that result to distinct cost-object rows and
 * left-joins it on `costobject`. The sort key includes the cost object number only when the report
 * is not limited to material types.
 */
package kd.macc.sca.report.clac;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.macc.sca.common.rpt.UnabSorbCalcParam;

/**
 * 数据处理
 */
public class DataSetDealRow implements IDataTransform {

    private UnabSorbCalcParam unabSorbCalcParam;


    public DataSetDealRow(UnabSorbCalcParam unabSorbCalcParam) {
        this.unabSorbCalcParam = unabSorbCalcParam;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {

        // Removing the two columns first prevents name clashes when the joined `mfgmodelnum` and
        // `mfgunit` columns are selected back in below.
        srcData = srcData.removeFields(new String[]{"mfgmodelnum", "mfgunit"});

        List<QFilter> qFilters = unabSorbCalcParam.getCommonFilters();
        String selectFields = "unabsorbentry.mfgobj costobject,unabsorbentry.mfgobj.material.modelnum mfgmodelnum,unabsorbentry.mfgobj.material.baseunit mfgunit,unabsorbentry.mfgobj.material.baseunit.precision precision";
        DataSet costObjectDataSet = QueryServiceHelper.queryDataSet("DataSetDealRow.doTransform", "sca_calcresult", selectFields, qFilters.toArray(new QFilter[0]), null);
        // Grouping without aggregates keeps one row per distinct combination, which stops the join
        // from multiplying report rows; `precision` is grouped but never selected.
        costObjectDataSet = costObjectDataSet.groupBy(new String[]{"costobject", "mfgmodelnum", "mfgunit", "precision"}).finish();

        // A left join keeps report rows whose cost object has no match; those rows get no model
        // number or unit.
        srcData = srcData.leftJoin(costObjectDataSet).on("costobject", "costobject")
                .select(srcData.getRowMeta().getFieldNames(), new String[]{"mfgmodelnum", "mfgunit"}).finish();

        if (unabSorbCalcParam.getOnlyMaterialType()) {
            srcData = srcData.orderBy(new String[]{"periodname asc", "costcentername", "costcenterord", "bizstatus desc", "mfgtype desc", "materialgroupnumber asc"});
        } else {
            srcData = srcData.orderBy(new String[]{"periodname asc", "costcentername", "costcenterord", "costobjectnumber asc", "bizstatus desc", "mfgtype desc", "materialgroupnumber asc"});
        }

        return srcData;
    }

}
