/*
 * Checks the report query and hands its options to the data stage. verifyQuery stops with a tip
 * when no accounting org is chosen. Otherwise it builds a ProExecutionCostAnalParam from the form
 * model and stores it in the query's custom parameters under that class's name, then returns the
 * base check's result. Single basedata fields become an id or null, and multi-basedata fields
 * become lists of ids.
 */
package kd.macc.sca.report.anal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 生产成本分析表 form plug-in: verifyQuery refuses a query without an org, otherwise builds the
 * ProExecutionCostAnalParam from the form's fields for the data handle.
 */
public class ProExecutionCostAnalRptPlugin extends AbstractReportFormPlugin {

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The org is checked on the query filter, while the parameter is then built from the
        // model's data entity.
        if (queryParam.getFilter().getDynamicObject("org") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "ProExecutionCostAnalRptPlugin_0", "macc-sca-report"));
            return false;
        }
        // The parameter is stored before the base check, so it is already in place whether or not
        // that check lets the query go on.
        this.getQueryParam().getCustomParam().put(ProExecutionCostAnalParam.class.getName(), buildParam(this.getModel().getDataEntity()));
        return super.verifyQuery(queryParam);
    }

    private ProExecutionCostAnalParam buildParam(DynamicObject dataEntity) {
        ProExecutionCostAnalParam param = new ProExecutionCostAnalParam();
        param.setOrgId(getId(dataEntity, "org"));
        param.setManuOrgId(getId(dataEntity, "manuorg"));
        param.setCostAccountId(getId(dataEntity, "costaccount"));
        param.setCurrencyId(getId(dataEntity, "currency"));
        param.setCostCenterId(getId(dataEntity, "costcenter"));
        param.setStartDate(dataEntity.getDate("startdate"));
        param.setEndDate(dataEntity.getDate("enddate"));
        param.setBizStatus(dataEntity.getString("bizstatus"));
        param.setMaterialIds(getIds(dataEntity, "product"));
        param.setConfiguredCodeIds(getIds(dataEntity, "configuredcode"));
        param.setTrackNumberIds(getIds(dataEntity, "tracknumber"));
        // getBoolean reads each checkbox state into the matching display switch.
        param.setShowPlanCost(dataEntity.getBoolean("showplancost"));
        param.setShowStandardCost(dataEntity.getBoolean("showstandardcost"));
        param.setShowBulk(dataEntity.getBoolean("showbulk"));
        param.setShowsum(dataEntity.getBoolean("showsum"));
        return param;
    }

    /** The id of a basedata field, null when it is empty. */
    private Long getId(DynamicObject dataEntity, String key) {
        DynamicObject obj = dataEntity.getDynamicObject(key);
        return obj == null ? null : obj.getLong("id");
    }

    /** The ids of a multi-basedata field, empty when nothing is selected. */
    private List<Long> getIds(DynamicObject dataEntity, String key) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : dataEntity.getDynamicObjectCollection(key)) {
            // Each row of a multi-basedata field holds the chosen object under fbasedataid, whose
            // id is collected.
            ids.add(row.getDynamicObject("fbasedataid").getLong("id"));
        }
        return ids;
    }
}
