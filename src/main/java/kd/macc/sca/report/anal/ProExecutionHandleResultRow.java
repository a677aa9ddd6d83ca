/*
 * Post-processes the final report rows. It first replaces the currency with the parameter's
 * currency ID and keeps only rows that have a material or resource, plus summary rows. It then
 * looks up the bulk-material flag for material detail rows from the material manufacturing info
 * and optionally drops bulk rows. Next it adds a localized yes/no bulk label. Finally it unions
 * the summary rows back with the detail rows and sorts the result again.
 */
package kd.macc.sca.report.anal;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.DataSetUtils;

public class ProExecutionHandleResultRow implements IDataTransform {

    private ProExecutionCostAnalParam proExecutionCostAnalParam;

    /**
     * Holds the same parameter instance that the report setup filled in.
     */
    public ProExecutionHandleResultRow(ProExecutionCostAnalParam proExecutionCostAnalParam) {
        this.proExecutionCostAnalParam = proExecutionCostAnalParam;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        //设置货币ID
        srcData = srcData.removeFields("currency").addField(proExecutionCostAnalParam.getCurrencyId()+"","currency");
        // Sorting sumrow in descending order puts each cost object's summary row ahead of its
        // details.
        srcData = srcData.filter("(matresource is not null and matresource != '') or sumrow == 1")
                .orderBy(new String[] { "costobjectnumber asc", "sumrow desc", "tracknumbernum asc", "mfgelement asc", "mfgsubelement asc", "matresourcenum asc" });
        //是否显示合计
        if(proExecutionCostAnalParam.getShowsum()){
            // With only summary rows kept, the detail processing below yields no rows.
            srcData = srcData.filter("sumrow == 1");
        }

        Set<Long> materialIds = new HashSet<>(16);
        // The material IDs are collected from a copy, so srcData itself can still be used in the
        // steps below.
        srcData.copy().forEach(s->materialIds.add(s.getLong("mat")));

        Long orgId = proExecutionCostAnalParam.getOrgId();
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);

        QFilter orgFilter = null;
        // A multi-factory organization matches the manufacturing info of the selected
        // manufacturing organization only; otherwise it matches the subordinate organizations of
        // the accounting organization.
        if(isEnableMultiFactory ){
            orgFilter = new QFilter("createorg","=", proExecutionCostAnalParam.getManuOrgId());
        }else{
            orgFilter = new QFilter("createorg","in",OrgUnitServiceHelper.getAllSubordinateOrgs(Long.parseLong("04"), Collections.singletonList(orgId),true));
        }
        QFilter matInfoFilter = new QFilter("masterid","in",materialIds);
        QFilter statusFilter = new QFilter("status","=","C");
        QFilter enableFilter = new QFilter("enable","=","1");
        DataSet matProduceInfo = QueryServiceHelper.queryDataSet("getMatProduceInfo", "bd_materialmftinfo", "masterid,isbulkmaterial", new QFilter[]{orgFilter,matInfoFilter,statusFilter,enableFilter}, null);

        // Dropped here so it can be rebuilt from isbulkmaterial.
        srcData = srcData.removeFields("isbulk");//删除isbulk字段，后面重新添加
        DataSet sumRowDs = srcData.filter("sumrow == 1");
        DataSet detailDs = srcData.filter("sumrow != 1");
        // A resource ID of null or 0 marks a material row; any other value marks a resource row.
        DataSet matDetailDs = detailDs.filter("resource is null or resource = 0");//物料明细
        DataSet resourceDetailDs = detailDs.filter("resource is not null and resource != 0");
        // The left join keeps materials that have no manufacturing info, with a null
        // isbulkmaterial; a material with several matching info records yields one row per match.
        matDetailDs = matDetailDs.leftJoin(matProduceInfo)//关联生产信息查出大宗物料
                .on("mat","masterid")
                .select(srcData.getRowMeta().getFieldNames(),new String[]{"isbulkmaterial"})
                .finish();
        // Gives resource rows the same fields as the joined material rows so that the union lines
        // up.
        resourceDetailDs = resourceDetailDs.addNullField("isbulkmaterial");
        detailDs = DataSetUtils.union(matDetailDs,resourceDetailDs);

        if(!proExecutionCostAnalParam.getShowBulk()){//是否显示大宗物料
            // A null flag counts as not bulk, so resource rows always remain.
            detailDs = detailDs.filter("isbulkmaterial is null or isbulkmaterial = false ");
        }

        //设置大宗物料标识
        String valueYes = ResManager.loadKDString("是","ProExecutionHandleResultRow_0","macc-sca-report");
        String valueNo = ResManager.loadKDString("否","ProExecutionHandleResultRow_1","macc-sca-report");
        // Builds the label: true gives the localized "yes", while false or null gives "no".
        StringBuilder field = new StringBuilder("case when isbulkmaterial is not null and isbulkmaterial then '");
        field.append(valueYes);
        field.append("' else '");
        field.append(valueNo);
        field.append("' end isbulk");
        detailDs = detailDs.addField(field.toString(),"isbulk");


        // Summary rows get a null isbulkmaterial and isbulk so their fields line up with detailDs for the union.
        sumRowDs = sumRowDs.addNullField("isbulkmaterial").addNullField("isbulk");
        srcData = DataSetUtils.union(sumRowDs,detailDs);
        //结果集重新排序
        srcData = srcData.orderBy(new String[] { "costobjectnumber asc", "sumrow desc", "tracknumbernum asc", "mfgelement asc", "mfgsubelement asc", "matresourcenum asc" });

        // The union places all summary rows before all detail rows, so this sort restores each
        // cost object's summary row directly above its own details.
        return IDataTransform.super.doTransform(srcData);
    }
}
