/*
 * Validates the unabsorbed cost calculation query and passes its options on. Without an accounting
 * org it shows a tip and stops. Otherwise it copies the org id, group level, group standard,
 * chosen groups and material-type switch from the filter into an UnabSorbCalcParam, and adds the
 * result filters built by getCommonFilters. The parameter goes into the custom parameters, and the
 * method returns true itself instead of calling the base check.
 */
package kd.macc.sca.report.clac;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.macc.sca.common.rpt.UnabSorbCalcParam;

/**
 * 未吸收成本计算表 表单插件
 */
public class UnabSorbCalcRptPlugin extends AbstractReportFormPlugin {

    /**
     * Refuses a query without an org; otherwise builds the parameter and stores it under its
     * class name, where the data handle reads it.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObject org = filterInfo.getDynamicObject("org");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "UnabSorbCalcRptPlugin_0", "macc-sca-report"));
            return false;
        }
        UnabSorbCalcParam param = new UnabSorbCalcParam();
        param.setOrgId(org.getLong("id"));
        // The cast assumes the level item holds an Integer; a null value simply stays null.
        param.setLevel((Integer) filterInfo.getFilterItem("level").getValue());
        param.setMaterialGrpStd(filterInfo.getDynamicObject("materialgrpstd"));
        param.setMaterialGroup(filterInfo.getDynamicObjectCollection("materialgroup"));
        // The same cast rule applies here with Boolean.
        param.setOnlyMaterialType((Boolean) filterInfo.getFilterItem("onlymaterialtype").getValue());
        param.setCommonFilters(getCommonFilters(filterInfo, org.getLong("id")));
        this.getQueryParam().getCustomParam().put(UnabSorbCalcParam.class.getName(), param);
        return true;
    }

    /**
     * Filters on the calculation results: the org, and the cost account and period range when set.
     */
    private List<QFilter> getCommonFilters(FilterInfo filterInfo, Long orgId) {
        // A capacity of four fits the org filter plus the three optional ones.
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("org", QCP.equals, orgId));
        DynamicObject costAccount = filterInfo.getDynamicObject("costaccount");
        if (costAccount != null) {
            filters.add(new QFilter("costaccount", QCP.equals, costAccount.getLong("id")));
        }
        DynamicObject startPeriod = filterInfo.getDynamicObject("startperiod");
        if (startPeriod != null) {
            // Each period bound compares period ids with >= or <=. Setting only one end leaves the
            // range open on the other side.
            filters.add(new QFilter("period", QCP.large_equals, startPeriod.getLong("id")));
        }
        DynamicObject endPeriod = filterInfo.getDynamicObject("endperiod");
        if (endPeriod != null) {
            filters.add(new QFilter("period", QCP.less_equals, endPeriod.getLong("id")));
        }
        return filters;
    }
}
