/*
 * Drives the filter panel of a cost-reduction itemized report. It narrows each F7 lookup to what
 * the current choices allow, and it keeps dependent fields consistent when cost accounts change:
 * orgs, currency, period, production and storage orgs, and material groups. It also turns the
 * panel into a CostReductionRptParam for the query. Defaults come from initData, or from an
 * "hpParam" JSON once in afterBindData. propertyChanged cascades edits, and verifyQuery checks
 * required and enabled cost accounts before storing the parameter. The page-cache keys "hasquery",
 * "need_prdorg_cache" and "need_storg_cache" carry state between these events.
 */
package kd.macc.sca.report.reduction;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PermItemCheckHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.common.helper.MatBaseDataFilterHelper;
import kd.macc.sca.report.common.ReportRptHelper;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves as both the report form plugin and the F7 listener for its own filter fields, so
 * beforeF7Select receives events from every control that registerListener attaches it to.
 */
public class CostReductionItemFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    /**
     * Used only by afterQuery to write an operation log entry after each query.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Attaches this plugin to eight lookup controls. A field missing from this list never
        // reaches beforeF7Select, so a new filter field that needs a restricted lookup must be
        // added both here and as a case there; mulorg is not registered.
        MulBasedataEdit costaccount = this.getControl("mulcostaccount");
        costaccount.addBeforeF7SelectListener(this);
        MulBasedataEdit prdorg = this.getControl("mulprdorg");
        prdorg.addBeforeF7SelectListener(this);
        MulBasedataEdit storageorgunit = this.getControl("mulstorageorgunit");
        storageorgunit.addBeforeF7SelectListener(this);
        MulBasedataEdit period = this.getControl("mulperiod");
        period.addBeforeF7SelectListener(this);
        BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
        materialgrpstd.addBeforeF7SelectListener(this);
        MulBasedataEdit mulmaterialtype = this.getControl("mulmaterialtype");
        mulmaterialtype.addBeforeF7SelectListener(this);
        MulBasedataEdit mulmaterial = this.getControl("mulmaterial");
        mulmaterial.addBeforeF7SelectListener(this);
        MulBasedataEdit mulproduct = this.getControl("mulproduct");
        mulproduct.addBeforeF7SelectListener(this);
    }

    /**
     * Returns the model's entity type name, which serves as the form key for the permission
     * lookups in beforeF7Select and initData.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Adds filters to the lookup's own QFilter list, keyed on the field being opened, so they
        // combine with any filters the list already has. Most cases require at least one cost
        // account first; without one they show a tip and cancel the lookup.
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        // Both collections are read once per event. Each entry's "fbasedataid" holds the
        // referenced base-data object, which is why every id below is read through it.
        DynamicObjectCollection costAccounts = this.getModel().getDataEntity().getDynamicObjectCollection("mulcostaccount");
        DynamicObjectCollection orgObjs = this.getModel().getDataEntity().getDynamicObjectCollection("mulorg");
        // Reassigned from mulorg in most cases below; it stays empty only for the cost-account
        // case, which does not use it.
        List<Long> orgList = new ArrayList();
        switch (name) {
            case "mulcostaccount":
                // Limits cost accounts to those that StartCostHelper treats as enabled for the
                // current app, among the orgs the user holds account-org permission for on this
                // form.
                List<Long> permOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                qFilters.add(StartCostHelper.getUseEnabledCostAccountIdsFilter(permOrgIds, AppIdHelper.getCurAppNumAndDefaultSca(this.getView())));
                break;
            case "mulprdorg":
                // The cost-account guard comes before any org lookup, so production orgs cannot be
                // picked until an account (and with it mulorg) has been set.
                if (CadEmptyUtils.isEmpty(costAccounts)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "CostReductionItemFormPlugin_2", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                orgList = orgObjs.stream().map((r) -> {
                    return r.getDynamicObject("fbasedataid").getLong("id");
                }).collect(Collectors.toList());
                // Builds the union of orgs that getAllToOrg returns for each selected org with
                // codes "10" to "04". Example: org A yields {P1, P2} and org B yields {P2}; the
                // HashSet collapses these to {P1, P2}, and the lookup shows only those ids.
                Iterator iterator = orgList.iterator();
                HashSet prdOrgSet = new HashSet(4);

                while(true) {
                    if (!iterator.hasNext()) {
                        qFilters.add(new QFilter("id", "in", prdOrgSet));
                        break;
                    }

                    Long orgId = (Long)iterator.next();
                    List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, true);
                    prdOrgSet.addAll(productOrgs);
                }
                break;
            case "mulstorageorgunit":
                if (CadEmptyUtils.isEmpty(costAccounts)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "CostReductionItemFormPlugin_2", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // Storage orgs come from the chosen production orgs when there are any (codes "04"
                // to "05"). Otherwise they come from the selected orgs (codes "10" to "05"), so
                // choosing a production org narrows this lookup.
                DynamicObjectCollection prdorg = this.getModel().getDataEntity().getDynamicObjectCollection("mulprdorg");
                orgList = orgObjs.stream().map((r) -> {
                    return r.getDynamicObject("fbasedataid").getLong("id");
                }).collect(Collectors.toList());
                Set<Long> pdorgSet = prdorg.stream().map((r) -> {
                    return r.getDynamicObject("fbasedataid").getLong("id");
                }).collect(Collectors.toSet());
                Set<Long> stOrgs = new HashSet();
                if (!CadEmptyUtils.isEmpty(pdorgSet)) {
                    pdorgSet.forEach((pdorg) -> {
                        List<Long> stOrglist = OrgUnitServiceHelper.getAllToOrg("04", "05", pdorg, true);
                        stOrgs.addAll(stOrglist);
                    });
                } else {
                    orgList.forEach((orgId) -> {
                        List<Long> stOrglist = OrgUnitServiceHelper.getAllToOrg("10", "05", orgId, true);
                        stOrgs.addAll(stOrglist);
                    });
                }

                qFilters.add(new QFilter("id", "in", stOrgs));
                break;
            case "mulperiod":
                if (CadEmptyUtils.isEmpty(costAccounts)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "CostReductionItemFormPlugin_2", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // The two TreeSets are filled by getUsePeriodFilter. minSet.first() is then the
                // smallest start period and maxSet.last() the largest current period across all
                // chosen accounts.
                TreeSet<Long> minSet = new TreeSet();
                TreeSet<Long> maxSet = new TreeSet();
                Set<Long> periodTypeSet = new HashSet();
                List<Long> costAccountIds = costAccounts.stream().map((p) -> {
                    return p.getDynamicObject("fbasedataid").getLong("id");
                }).collect(Collectors.toList());
                this.getUsePeriodFilter(costAccountIds, periodTypeSet, minSet, maxSet);
                // A period lookup only makes sense for one period type, so mixed accounts cancel
                // it. The same rule is enforced when accounts are chosen in
                // validatePeriodTypeWhenChooseCostAcc.
                if (periodTypeSet.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("核算期间类型不一致，请选择相同核算期间类型的成本账簿。", "CostReductionItemFormPlugin_3", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                QFilter filters = new QFilter("periodtype", "in", periodTypeSet);
                // Adjustment periods are left out, and the range is compared on id values.
                // Example: accounts with start 101 and current 105, and with start 103 and current
                // 108, allow ids 101 through 108.
                filters.and(new QFilter("isadjustperiod", "=", false));
                filters.and(new QFilter("id", ">=", minSet.first()));
                filters.and(new QFilter("id", "<=", maxSet.last()));
                qFilters.add(filters);
                break;
            case "mulproduct":
                if (CadEmptyUtils.isEmpty(costAccounts)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "CostReductionItemFormPlugin_2", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                orgList = orgObjs.stream().map((r) -> {
                    return r.getDynamicObject("fbasedataid").getLong("id");
                }).collect(Collectors.toList());
                // Products are limited by the material base filter that MatBaseDataFilterHelper
                // builds for the selected orgs.
                QFilter matOrgFilter = MatBaseDataFilterHelper.getBaseFilter(orgList);
                qFilters.add(matOrgFilter);
                listShowParameter.setF7ClickByFilter(false);
                break;
            case "materialgrpstd":
                if (CadEmptyUtils.isEmpty(costAccounts)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "CostReductionItemFormPlugin_2", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                orgList = orgObjs.stream().map((r) -> {
                    return r.getDynamicObject("fbasedataid").getLong("id");
                }).collect(Collectors.toList());
                // The remote master-data service returns the ids of group standards usable for
                // "bd_material" by these orgs, and the result is cast to a Set of ids.
                Set<Long> ids = (Set)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[]{"bd_material", orgList, true});
                qFilters.add(new QFilter("id", "in", ids));
                break;
            case "mulmaterialtype":
                // The group standard is checked before the cost account, so with both missing the
                // user sees the standard tip first.
                DynamicObject materialgrpstd = (DynamicObject)this.getModel().getValue("materialgrpstd");
                if (materialgrpstd == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "CostReductionItemFormPlugin_4", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                if (CadEmptyUtils.isEmpty(costAccounts)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "CostReductionItemFormPlugin_2", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                orgList = orgObjs.stream().map((r) -> {
                    return r.getDynamicObject("fbasedataid").getLong("id");
                }).collect(Collectors.toList());
                // The service hands back a complete QFilter for groups of the chosen standard
                // visible to these orgs. The org list and the standard's key are also passed to
                // the list form as custom parameters.
                QFilter serviceResponse = (QFilter)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", orgList, materialgrpstd.getPkValue(), false});
                qFilters.add(serviceResponse);
                Map<String, Object> params = new HashMap(2);
                params.put("useOrgs", orgList);
                listShowParameter.setCustomParams(params);
                listShowParameter.setCustomParam("groupStandard", materialgrpstd.getPkValue());
                listShowParameter.setF7ClickByFilter(false);
                break;
            case "mulmaterial":
                materialgrpstd = (DynamicObject)this.getModel().getValue("materialgrpstd");
                if (materialgrpstd == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "CostReductionItemFormPlugin_4", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                if (CadEmptyUtils.isEmpty(costAccounts)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "CostReductionItemFormPlugin_2", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                orgList = orgObjs.stream().map((r) -> {
                    return r.getDynamicObject("fbasedataid").getLong("id");
                }).collect(Collectors.toList());
                // Reuses the params variable declared in the previous case; the material list gets
                // only "useOrgs", not "groupStandard".
                params = new HashMap(2);
                params.put("useOrgs", orgList);
                listShowParameter.setCustomParams(params);
                DynamicObjectCollection mulmaterialtype = (DynamicObjectCollection)this.getModel().getValue("mulmaterialtype");
                // A classified-material filter is added when material types are chosen, or when
                // the chosen standard's id differs from the fixed id in this test. With no types
                // and that standard, materials are not narrowed by group.
                if (!CollectionUtils.isEmpty(mulmaterialtype) || materialgrpstd != null && materialgrpstd.getLong("id") != 730148448254487552L) {
                    qFilters.add(MaterialGroupHelper.getClassifiedMaterialIdFilter(mulmaterialtype, false, materialgrpstd));
                }

                listShowParameter.setF7ClickByFilter(false);
        }

    }

    /**
     * Fills the caller's sets as out-parameters from the system-control records of the given
     * accounts, one pass per record. When no record exists nothing is added, and the sets are left
     * as passed in.
     */
    public void getUsePeriodFilter(List<Long> costAccountIds, Set<Long> periodTypeSet, TreeSet<Long> minSet, TreeSet<Long> maxSet) {
        DynamicObjectCollection periodObjs = PeriodHelper.getSysCtrlEntity(costAccountIds);
        if (!periodObjs.isEmpty()) {
            Iterator periodIterator = periodObjs.iterator();

            while(periodIterator.hasNext()) {
                DynamicObject periodObj = (DynamicObject)periodIterator.next();
                // Duplicates collapse, so periodTypeSet.size() is the count of distinct period
                // types. Callers treat a size above one as a mismatch.
                periodTypeSet.add(periodObj.getLong("periodtype"));
                minSet.add(periodObj.getLong("startperiod"));
                maxSet.add(periodObj.getLong("currentperiod"));
            }
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        // Defaults are filled only when the form was opened without "hpParam"; otherwise
        // afterBindData applies that parameter instead.
        super.beforeBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = (String)fsp.getCustomParam("hpParam");
        if (CadEmptyUtils.isEmpty(openParamStr)) {
            this.initData();
        }

        // The storage-org field and the two extra cost toggles are hidden on every bind.
        // validateCostReductCalDimension can show the production-org field but never calls
        // setVisible(TRUE) for the storage-org field.
        this.getView().setVisible(Boolean.FALSE, new String[]{"mulstorageorgunit", "viewtransincost", "viewpurcost"});
    }

    @Override
    public void afterBindData(EventObject e) {
        // Applies the "hpParam" JSON only until a query has run. verifyQuery sets "hasquery" to
        // "true", so a later re-bind does not overwrite what the user changed.
        super.afterBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = (String)fsp.getCustomParam("hpParam");
        if (!CadEmptyUtils.isEmpty(openParamStr) && !"true".equals(this.getPageCache().get("hasquery"))) {
            // Expects the keys orgId, costaccountId, periodId, currency and a "materials" array.
            // Each value is written to the model and then refreshed with updateView so the panel
            // shows it.
            JSONObject param = JSONObject.fromObject(openParamStr);
            this.getModel().setValue("mulorg", new Object[]{param.getLong("orgId")});
            this.getModel().setValue("mulcostaccount", new Object[]{param.getLong("costaccountId")});
            this.getModel().setValue("mulperiod", new Object[]{param.getLong("periodId")});
            this.getModel().setValue("qcurrency", param.getLong("currency"));
            this.getModel().setValue("mulproduct", param.getJSONArray("materials").toArray());
            this.getView().updateView("mulorg");
            this.getView().updateView("mulcostaccount");
            this.getView().updateView("mulperiod");
            this.getView().updateView("qcurrency");
            this.getView().updateView("mulproduct");
            // The search is started automatically only when no default filter scheme exists.
            // showQty runs on every path, so "showqtycols" always matches the view toggles after
            // binding.
            if (ReportRptHelper.getDefaultfilterScheme(this.getView()) == null) {
                this.showQty(this.getModel().getDataEntity());
                ReportFilter filter = this.getControl("reportfilterap");
                filter.search();
            } else {
                this.showQty(this.getModel().getDataEntity());
            }
        } else {
            this.showQty(this.getModel().getDataEntity());
        }

    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // "hasquery" is recorded before validation, so even a rejected query stops afterBindData
        // from reapplying the open parameter.
        this.getPageCache().put("hasquery", "true");
        // These six fields must all be filled. The optional ones (production org, storage org,
        // material types and materials) go into the parameter only when present.
        List<String> pros = Lists.newArrayList(new String[]{"mulcostaccount", "mulorg", "qcurrency", "mulperiod", "mulproduct", "materialgrpstd"});
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
        if (!isPass) {
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "CostReductionItemFormPlugin_16", "macc-sca-report", new Object[0]));
            return false;
        } else {
            CostReductionRptParam costReductionItemParam = this.buildCostReductionItemParam(this.getModel().getDataEntity());
            String appNum = AppIdHelper.getCurAppNumAndDefaultSca(this.getView());
            Set<Long> enabledCostAccountIds = StartCostHelper.getEnabledCostAccount(appNum);
            // Walks the chosen accounts and leaves the loop at the first one that is not in the
            // enabled set. Only when every account is enabled is the parameter stored under the
            // CostReductionRptParam class name in the query's custom parameters, followed by true.
            Iterator costAccountIterator = costReductionItemParam.getCostAccountIds().iterator();

            Long costaccountId;
            do {
                if (!costAccountIterator.hasNext()) {
                    this.getQueryParam().getCustomParam().put(CostReductionRptParam.class.getName(), costReductionItemParam);
                    return true;
                }

                costaccountId = (Long)costAccountIterator.next();
            } while(enabledCostAccountIds.contains(costaccountId));

            // The tip depends on the app number: "aca" gets the actual-cost wording, and every
            // other app gets the standard-cost wording.
            if ("aca".equals(appNum)) {
                this.getView().showTipNotification(ResManager.loadKDString("选择的成本账簿未启用实际成本核算，请重新选择。", "CostReductionItemFormPlugin_21", "macc-sca-report", new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("选择的成本账簿未启用标准成本核算，请重新选择。", "CostReductionItemFormPlugin_22", "macc-sca-report", new Object[0]));
            }

            return false;
        }
    }

    private void showQty(DynamicObject dataEntity) {
        // Rebuilds the comma list in "showqtycols" from its current content plus the three
        // toggles. Each toggle adds or removes its whole column group.
        boolean viewTotal = dataEntity.getBoolean("viewtotal");
        boolean viewtransincost = dataEntity.getBoolean("viewtransincost");
        boolean viewpurcost = dataEntity.getBoolean("viewpurcost");
        String showQtyCols = this.getModel().getDataEntity().getString("showqtycols");
        Set<String> showQtyCol = this.getSelectKeyHashSet(showQtyCols);
        if (viewTotal) {
            showQtyCol.addAll(CostReductionRptSourceCf.SUM_GROUP);
        } else {
            showQtyCol.removeAll(CostReductionRptSourceCf.SUM_GROUP);
        }

        if (viewtransincost) {
            showQtyCol.addAll(CostReductionRptSourceCf.TRANSIN_GROUP);
        } else {
            showQtyCol.removeAll(CostReductionRptSourceCf.TRANSIN_GROUP);
        }

        if (viewpurcost) {
            showQtyCol.addAll(CostReductionRptSourceCf.PUR_GROUP);
        } else {
            showQtyCol.removeAll(CostReductionRptSourceCf.PUR_GROUP);
        }

        // Writes every key followed by a comma, so a non-empty result always ends in ",". Example:
        // "a,b," with viewtotal on and SUM_GROUP {s} becomes a, b and s, each followed by a comma,
        // in HashSet order, which is not fixed.
        StringBuilder sb = new StringBuilder();
        Iterator fieldIterator = showQtyCol.iterator();

        while(fieldIterator.hasNext()) {
            String field = (String)fieldIterator.next();
            sb.append(field).append(",");
        }

        this.getModel().setValue("showqtycols", sb.toString());
        this.getView().updateView("showqtycols");
    }

    private Set<String> getSelectKeyHashSet(String selectKey) {
        // Turns a comma list into a mutable set. Example: "a,,b," splits to ["a", "", "b"],
        // because Java drops trailing empty tokens, and removing "" leaves {a, b}. A null or empty
        // string gives an empty set.
        Set<String> selectSet = null;
        if (!StringUtils.isEmpty(selectKey)) {
            selectSet = new HashSet(Arrays.asList(selectKey.split(",")));
            selectSet.remove("");
        } else {
            selectSet = new HashSet(10);
        }

        return selectSet;
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // Logs each finished query under the "sca_costreditemrpt" entity. The operation type and
        // report name are localized strings meaning "query" and the cost-reduction itemized
        // report.
        super.afterQuery(queryParam);
        String opType = ResManager.loadKDString("查询", "CostReductionItemFormPlugin_11", "macc-sca-report", new Object[0]);
        String checkType = ResManager.loadKDString("成本还原分项表", "CostReductionItemFormPlugin_17", "macc-sca-report", new Object[0]);
        WriteLogUtils.writeLog(this.logService, RequestContext.get(), opType, checkType, "sca_costreditemrpt", this.getModel());
    }

    private void initData() {
        // Runs only when mulorg is still empty, so it never replaces a user's or parameter's org.
        DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("mulorg");
        if (CadEmptyUtils.isEmpty(org)) {
            long currentOrgId = RequestContext.getOrCreate().getOrgId();
            boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
            List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            // The current org becomes the default only if it has function "10" and appears among
            // the user's permitted account orgs. Otherwise mulorg stays empty, and setCostAccount
            // clears the dependent fields.
            if (isaccount && permAccountOrgIds.contains(currentOrgId)) {
                Object[] orgCol = new Object[]{currentOrgId};
                this.getModel().setValue("mulorg", orgCol);
            }

            org = this.getModel().getDataEntity().getDynamicObjectCollection("mulorg");
            this.setCostAccount(org);
        }

    }

    /**
     * Derives the default cost account from the first org only. On success it sets that account
     * and runs the calculation-dimension check with no old value, which configures the production
     * and storage fields. When the org has no account, the account, period and org are all
     * cleared.
     */
    private void setCostAccount(DynamicObjectCollection org) {
        if (CadEmptyUtils.isEmpty(org)) {
            this.getModel().setValue("mulcostaccount", null);
            this.getModel().setValue("mulperiod", null);
            this.getModel().setValue("qcurrency", null);
        } else {
            // The multi-select field takes an array of ids, hence the one-element array.
            Object[] costAccountCol = new Object[1];
            String appNum = this.getView().getFormShowParameter().getAppId();
            Long orgId = org.get(0).getDynamicObject("fbasedataid").getLong("id");
            Long costAccount = StartCostHelper.getCostAccountByOrg(orgId, appNum);
            if (!CadEmptyUtils.isEmpty(costAccount)) {
                costAccountCol[0] = costAccount;
                this.getModel().setValue("mulcostaccount", costAccountCol);
                Set<Long> costAccIdSet = new HashSet(16);
                costAccIdSet.add(costAccount);
                // This call is made with a null oldValue. On a dimension mismatch the account it
                // just set would be reset to null, but a single account yields at most one
                // dimension.
                this.validateCostReductCalDimension(costAccIdSet, null);
            } else {
                this.getModel().setValue("mulcostaccount", null);
                this.getModel().setValue("mulperiod", null);
                this.getModel().setValue("mulorg", null);
            }

            // Currency is refreshed in every case. The period is looked up only when an account
            // was found, because setPeriod needs one.
            this.setCurrency();
            if (costAccount != null) {
                this.setPeriod();
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Applies only to the two export operations, and only when a cost account is chosen; every
        // other operation passes through untouched.
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        DynamicObjectCollection mulCostAccount = (DynamicObjectCollection)this.getModel().getValue("mulcostaccount");
        if (!CadEmptyUtils.isEmpty(mulCostAccount)) {
            if ("exportexcel".equals(operateKey) || "syncexportexcel".equals(operateKey)) {
                // Gathers the selected org ids. PermItemCheckHelper.isAllPerm then has to report
                // permission for this form's permission item across those orgs, or the export is
                // cancelled with an error.
                Set<Long> orgIds = new HashSet(10);
                DynamicObjectCollection mulorg = (DynamicObjectCollection)this.getModel().getValue("mulorg");
                if (mulorg != null) {
                    mulorg.forEach((p) -> {
                        orgIds.add(p.getDynamicObject("fbasedataid").getLong("id"));
                    });
                }

                String appNum = this.getView().getFormShowParameter().getAppId();
                if (!PermItemCheckHelper.isAllPerm(this.getView().getModel().getDataEntityType().getName(), "47150e89000000ac", appNum, orgIds)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“实际成本分项表”的“查询”权限，请联系管理员。", "CostReductionItemFormPlugin_18", "macc-sca-report", new Object[0]));
                    args.setCancel(true);
                }

            }
        }
    }

    private void setCurrency() {
        // Uses only the first cost account and follows account to calculation policy to currency.
        // When any step finds nothing, qcurrency is cleared.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection costaccount = dataEntity.getDynamicObjectCollection("mulcostaccount");
        if (CadEmptyUtils.isEmpty(costaccount)) {
            this.getModel().setValue("qcurrency", null);
        } else {
            Set<Long> costAccIdSet = new HashSet(1);
            costAccIdSet.add(costaccount.get(0).getDynamicObject("fbasedataid").getLong("id"));
            Set<Long> calpolicySet = StartCostHelper.getCalPolicyByCostAccount(costAccIdSet);
            if (CadEmptyUtils.isEmpty(calpolicySet)) {
                this.getModel().setValue("qcurrency", null);
            } else {
                DynamicObjectCollection currencyCol = StartCostHelper.getCurrencyByCalPolicy(calpolicySet);
                if (CadEmptyUtils.isEmpty(currencyCol)) {
                    this.getModel().setValue("qcurrency", null);
                } else {
                    // Collecting into a set collapses equal currencies. Example: policies giving
                    // currencies {7, 7} leave {7}, so qcurrency becomes 7; {7, 9} shows the
                    // mismatch tip and leaves qcurrency unchanged.
                    Set<Long> currencySet = currencyCol.stream().map((r) -> {
                        return r.getLong("currency");
                    }).collect(Collectors.toSet());
                    if (CadEmptyUtils.isEmpty(currencySet)) {
                        this.getView().showTipNotification(ResManager.loadKDString("成本账簿币种不一致，请选择相同币种的成本账簿。", "CostReductionItemFormPlugin_13", "macc-sca-report", new Object[0]));
                    } else if (currencySet.size() > 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("成本账簿币种不一致，请选择相同币种的成本账簿。", "CostReductionItemFormPlugin_13", "macc-sca-report", new Object[0]));
                    } else {
                        this.getModel().setValue("qcurrency", currencySet.toArray()[0]);
                    }
                }
            }
        }
    }

    private void setPeriod() {
        // Does nothing while no org is chosen. The period default pairs the first org with the
        // first cost account.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection org = dataEntity.getDynamicObjectCollection("mulorg");
        if (!CadEmptyUtils.isEmpty(org)) {
            DynamicObjectCollection costAccount = dataEntity.getDynamicObjectCollection("mulcostaccount");
            if (CadEmptyUtils.isEmpty(costAccount)) {
                this.getModel().setValue("mulperiod", null);
                this.getView().updateView("mulperiod");
            } else {
                Long orgId = org.get(0).getDynamicObject("fbasedataid").getLong("id");
                Long costAccountId = costAccount.get(0).getDynamicObject("fbasedataid").getLong("id");
                QFilter qfOrg = new QFilter("org", "=", orgId);
                QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
                // Reads the current period from the system-control entity for that org and
                // account. If no row matches, mulperiod keeps its value.
                DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod", new QFilter[]{qfOrg, qfCostAccount});
                if (res != null) {
                    Long currentperiod = res.getLong("currentperiod");
                    this.getModel().setValue("mulperiod", new Object[]{currentperiod});
                    this.getView().updateView("mulperiod");
                }

            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read for the old and new values.
        String propertyname = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Set oldSet;
        DynamicObjectCollection stCol;
        List stOrglist;
        Map pdOrgDynMap;
        DynamicObject newRow;
        Map stOrgDynMap;
        switch (propertyname) {
            case "mulcostaccount":
                // A cleared account list also clears the period. setCurrency and setPeriod below
                // then clear the currency and leave the period unset.
                if (newValue == null) {
                    this.getModel().setValue("mulperiod", null);
                }

                if (newValue instanceof DynamicObjectCollection) {
                    DynamicObjectCollection costAccountCol = (DynamicObjectCollection)newValue;
                    Set<Long> costAccIdSet = costAccountCol.stream().map((r) -> {
                        return r.getDynamicObject("fbasedataid").getLong("id");
                    }).collect(Collectors.toSet());
                    // The calc orgs of the chosen accounts become the new mulorg value, so the org
                    // field follows the accounts rather than the other way round.
                    Set<Long> orgIdSet = costAccountCol.stream().map((r) -> {
                        return r.getDynamicObject("fbasedataid").getLong("calorg.id");
                    }).collect(Collectors.toSet());
                    // All three checks run in turn, without short-circuiting. Each may show a tip
                    // and put the old accounts back, so several tips can appear for one change.
                    boolean isCurrencyMismatch = this.validateCurrencyWhenChooseCostAcc(costAccIdSet, oldValue);
                    boolean isPeriodTypeMismatch = this.validatePeriodTypeWhenChooseCostAcc(costAccIdSet, oldValue);
                    boolean isSysParamMismatch = this.validateCostReductCalDimension(costAccIdSet, oldValue);
                    if (!isCurrencyMismatch && !isPeriodTypeMismatch && !isSysParamMismatch) {
                        if (oldValue instanceof DynamicObjectCollection) {
                            oldSet = ((DynamicObjectCollection)oldValue).stream().map((r) -> {
                                return r.getDynamicObject("fbasedataid").getLong("id");
                            }).collect(Collectors.toSet());
                            // Keeps only the old accounts that are still chosen. Example: old {A}
                            // and new {A, B} keep {A}, so the period stays. Old {A} and new {B}
                            // leave nothing, which clears the period, production orgs and storage
                            // orgs.
                            oldSet.retainAll(costAccIdSet);
                            if (oldSet.size() == 0) {
                                this.getModel().setValue("mulperiod", null);
                                this.getModel().setValue("mulprdorg", null);
                                this.getModel().setValue("mulstorageorgunit", null);
                            }
                        }

                        this.getModel().setValue("mulorg", orgIdSet.toArray());
                        this.getView().updateView("mulorg");
                    }
                }

                // Runs after both outcomes, including after a validator has put the old accounts
                // back, so currency and period always match the accounts now in the model.
                this.setCurrency();
                this.setPeriod();
                break;
            case "materialgrpstd":
                // Material types and materials depend on the group standard, so changing it clears
                // both, and changing the types clears the materials.
                this.getModel().setValue("mulmaterialtype", null);
                this.getModel().setValue("mulmaterial", null);
                break;
            case "mulmaterialtype":
                this.getModel().setValue("mulmaterial", null);
                break;
            case "mulprdorg":
                // Auto-fill is attempted only when validateCostReductCalDimension has set
                // "need_storg_cache" to "Y". Example: production org P1 maps to [S1], so storage
                // becomes S1; if it maps to [S1, S2], storage is cleared.
                if ("Y".equals(this.getPageCache().get("need_storg_cache"))) {
                    DynamicObjectCollection prdorg = this.getModel().getDataEntity().getDynamicObjectCollection("mulprdorg");
                    List<Long> pdorgList = prdorg.stream().map((r) -> {
                        return r.getDynamicObject("fbasedataid").getLong("id");
                    }).collect(Collectors.toList());
                    if (prdorg.size() == 1) {
                        stOrglist = OrgUnitServiceHelper.getAllToOrg("04", "05", pdorgList.get(0), true);
                        if (stOrglist.size() == 1) {
                            stCol = this.getModel().getDataEntity().getDynamicObjectCollection("mulstorageorgunit");
                            stCol.clear();
                            // Loads the single storage org from the "bos_org" cache by id. The row
                            // is added straight to the collection, so updateView is needed to show
                            // it.
                            stOrgDynMap = BusinessDataServiceHelper.loadFromCache(stOrglist.toArray(), "bos_org");
                            if (stOrgDynMap.size() > 0) {
                                newRow = stCol.addNew();
                                newRow.set("fbasedataid", stOrgDynMap.get(stOrglist.get(0)));
                                this.getView().updateView("mulstorageorgunit");
                                return;
                            }
                        }
                    }
                }

                // Reached whenever the auto-fill above does not return early, so any other
                // production-org change clears the storage org.
                this.getModel().setValue("mulstorageorgunit", null);
                this.getView().updateView("mulstorageorgunit");
                break;
            case "mulstorageorgunit":
                stCol = this.getModel().getDataEntity().getDynamicObjectCollection("mulstorageorgunit");
                DynamicObjectCollection prdorg = this.getModel().getDataEntity().getDynamicObjectCollection("mulprdorg");
                List pdOrglist;
                // Reverse fill: with exactly one storage org and no production org, a storage org
                // that maps back (codes "05" to "04") to exactly one production org fills that
                // field. This path does not consult "need_storg_cache".
                if (stCol.size() == 1 && prdorg.size() == 0) {
                    List<Long> stList = stCol.stream().map((r) -> {
                        return r.getDynamicObject("fbasedataid").getLong("id");
                    }).collect(Collectors.toList());
                    pdOrglist = OrgUnitServiceHelper.getAllToOrg("05", "04", stList.get(0), true);
                    if (pdOrglist.size() == 1) {
                        prdorg.clear();
                        pdOrgDynMap = BusinessDataServiceHelper.loadFromCache(pdOrglist.toArray(), "bos_org");
                        if (pdOrgDynMap.size() > 0) {
                            newRow = prdorg.addNew();
                            newRow.set("fbasedataid", pdOrgDynMap.get(pdOrglist.get(0)));
                            this.getView().updateView("mulprdorg");
                        }
                    }
                }
                break;
            case "viewtotal":
                // Each of the three view toggles rebuilds "showqtycols" through showQty.
                this.showQty(this.getModel().getDataEntity());
                break;
            case "viewtransincost":
                this.showQty(this.getModel().getDataEntity());
                break;
            case "viewpurcost":
                this.showQty(this.getModel().getDataEntity());
        }

    }

    private boolean validateCostReductCalDimension(Set<Long> costAccIdSet, Object oldValue) {
        // Reads the restore dimension and restore calculation range for the chosen accounts. It
        // returns true only when the accounts have different dimensions, after showing a tip and
        // putting the old accounts back. When no records come back, nothing changes and the cache
        // flags keep their earlier values.
        DynamicObjectCollection resCol = SysParamHelper.getRestoreCalcRangeByCostAccount(costAccIdSet);
        if (!CadEmptyUtils.isEmpty(resCol)) {
            Set<String> restoredimensionSet = resCol.stream().map((r) -> {
                return r.getString("restoredimension");
            }).collect(Collectors.toSet());
            Set<String> restorecalcrangeSet = resCol.stream().map((r) -> {
                return r.getString("restorecalcrange");
            }).collect(Collectors.toSet());
            if (restoredimensionSet.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("成本账簿的实际成本还原计算维度不一致，请重新选择。", "CostReductionItemFormPlugin_14", "macc-sca-report", new Object[0]));
                this.getModel().setValue("mulcostaccount", oldValue);
                this.getView().setVisible(Boolean.TRUE, new String[]{"mulprdorg"});
                return true;
            }

            String[] array = restoredimensionSet.toArray(new String[0]);
            if (array.length == 1) {
                String restoreDimension = array[0];
                // Dimension "B" shows the production-org field and sets "need_prdorg_cache" to
                // "Y". Any other value hides and clears that field and sets the flag to "N".
                if ("B".equals(restoreDimension)) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"mulprdorg"});
                    this.getPageCache().put("need_prdorg_cache", "Y");
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"mulprdorg"});
                    this.getModel().setValue("mulprdorg", null);
                    this.getPageCache().put("need_prdorg_cache", "N");
                }
            }

            // Storage auto-fill is enabled only when every calculation range contains the
            // transfer-bill value and "need_prdorg_cache" is "Y". The loop stops at the first
            // range lacking it, and an empty range set counts as all ranges containing it.
            boolean allviewtransincost = true;
            Iterator rangeIterator = restorecalcrangeSet.iterator();

            while(rangeIterator.hasNext()) {
                String restorecalcrange = (String)rangeIterator.next();
                if (!restorecalcrange.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue())) {
                    allviewtransincost = false;
                    break;
                }
            }

            if (allviewtransincost && "Y".equals(this.getPageCache().get("need_prdorg_cache"))) {
                this.getPageCache().put("need_storg_cache", "Y");
                return false;
            }

            // Whenever the conditions above fail, auto-fill is switched off and the storage-org
            // field is hidden and cleared.
            this.getPageCache().put("need_storg_cache", "N");
            this.getView().setVisible(Boolean.FALSE, new String[]{"mulstorageorgunit"});
            this.getModel().setValue("mulstorageorgunit", null);
        }

        return false;
    }

    private boolean validateCurrencyWhenChooseCostAcc(Set<Long> costAccIdSet, Object oldValue) {
        // StartCostHelper makes the decision. A mismatch shows a tip, resets the accounts to
        // oldValue and returns true so propertyChanged skips its follow-up updates.
        Boolean isCurrencyMismatch = StartCostHelper.validateCurrencyWhenChooseCostAcc(costAccIdSet);
        if (isCurrencyMismatch) {
            this.getView().showTipNotification(ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿。", "CostReductionItemFormPlugin_15", "macc-sca-report", new Object[0]));
            this.getModel().setValue("mulcostaccount", oldValue);
            return true;
        } else {
            return false;
        }
    }

    private boolean validatePeriodTypeWhenChooseCostAcc(Set<Long> costAccIdSet, Object oldValue) {
        // The helper takes a list, so the id set is copied. Distinct period types across the
        // accounts' system-control records are then counted; more than one resets the accounts and
        // returns true.
        List<Long> costAccountIds = new ArrayList(costAccIdSet.size());
        costAccountIds.addAll(costAccIdSet);
        DynamicObjectCollection periodObjs = PeriodHelper.getSysCtrlEntity(costAccountIds);
        if (!CadEmptyUtils.isEmpty(periodObjs)) {
            Set<Long> periodtypeSet = periodObjs.stream().map((r) -> {
                return r.getLong("periodtype");
            }).collect(Collectors.toSet());
            if (periodtypeSet != null && periodtypeSet.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("核算期间类型不一致，请选择相同核算期间类型的成本账簿。", "CostReductionItemFormPlugin_3", "macc-sca-report", new Object[0]));
                this.getModel().setValue("mulcostaccount", oldValue);
                return true;
            }
        }

        return false;
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        // Hides or shows the children of the transfer-in and purchase column groups according to
        // their toggles. Top-level columns that are not groups are skipped.
        List<AbstractReportColumn> columns = event.getColumns();
        boolean viewtransincost = this.getModel().getDataEntity().getBoolean("viewtransincost");
        boolean viewpurcost = this.getModel().getDataEntity().getBoolean("viewpurcost");
        Iterator columnIterator = columns.iterator();

        // The nested loops end only through the return when no columns remain; the do-while skips
        // every column that is not a ReportColumnGroup.
        while(true) {
            while(true) {
                AbstractReportColumn col;
                do {
                    if (!columnIterator.hasNext()) {
                        return;
                    }

                    col = (AbstractReportColumn)columnIterator.next();
                } while(!(col instanceof ReportColumnGroup));

                ReportColumnGroup reportColumnGroup = (ReportColumnGroup)col;
                Iterator childIterator;
                if ("entryfieldgroupaptransin".equals(reportColumnGroup.getFieldKey())) {
                    childIterator = reportColumnGroup.getChildren().iterator();

                    while(childIterator.hasNext()) {
                        AbstractReportColumn subcol = (AbstractReportColumn)childIterator.next();
                        // Every child of these two groups is cast to ReportColumn, so a nested
                        // group placed inside either of them would fail the cast.
                        ReportColumn subcolRc = (ReportColumn)subcol;
                        subcolRc.setHide(!viewtransincost);
                    }
                } else if ("entryfieldgroupappur".equals(reportColumnGroup.getFieldKey())) {
                    childIterator = reportColumnGroup.getChildren().iterator();

                    while(childIterator.hasNext()) {
                        AbstractReportColumn subcol = (AbstractReportColumn)childIterator.next();
                        ReportColumn subcolRc = (ReportColumn)subcol;
                        subcolRc.setHide(!viewpurcost);
                    }
                }
            }
        }
    }

    private CostReductionRptParam buildCostReductionItemParam(DynamicObject dataEntity) {
        // Copies each selection into a fresh parameter. A setter is called only when its field is
        // filled, so empty selections leave the parameter's own defaults in place.
        CostReductionRptParam param = new CostReductionRptParam();
        DynamicObjectCollection mulCostAccount = dataEntity.getDynamicObjectCollection("mulcostaccount");
        if (!mulCostAccount.isEmpty()) {
            param.setCostAccountIds(mulCostAccount.stream().map((p) -> {
                return p.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList()));
        }

        DynamicObjectCollection mulOrg = dataEntity.getDynamicObjectCollection("mulorg");
        if (!mulOrg.isEmpty()) {
            param.setOrgIds(mulOrg.stream().map((p) -> {
                return p.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList()));
        }

        DynamicObjectCollection mulPrdOrg = dataEntity.getDynamicObjectCollection("mulprdorg");
        if (!mulPrdOrg.isEmpty()) {
            param.setPrdOrgIds(mulPrdOrg.stream().map((p) -> {
                return p.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList()));
        }

        DynamicObjectCollection mulStorageOrgUnit = dataEntity.getDynamicObjectCollection("mulstorageorgunit");
        if (!mulStorageOrgUnit.isEmpty()) {
            param.setStorageOrgUnitIds(mulStorageOrgUnit.stream().map((p) -> {
                return p.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList()));
        }

        // Along with the currency id, the parameter carries the currency's amount and price
        // precision for the report side.
        DynamicObject currency = dataEntity.getDynamicObject("qcurrency");
        if (currency != null) {
            param.setCurrencyId(currency.getLong("id"));
            param.setAmtPrecision(currency.getInt("amtprecision"));
            param.setPricePrecision(currency.getInt("priceprecision"));
        }

        DynamicObjectCollection mulPeriod = dataEntity.getDynamicObjectCollection("mulperiod");
        if (!mulPeriod.isEmpty()) {
            param.setPeriodids(mulPeriod.stream().map((p) -> {
                return p.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList()));
        }

        DynamicObjectCollection mulProduct = dataEntity.getDynamicObjectCollection("mulproduct");
        if (!mulProduct.isEmpty()) {
            param.setMulProductIds(mulProduct.stream().map((p) -> {
                return p.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList()));
        }

        DynamicObject materialGrpStd = dataEntity.getDynamicObject("materialgrpstd");
        if (materialGrpStd != null) {
            param.setMaterialGrpStd(materialGrpStd);
            param.setMaterialGrpStdId(materialGrpStd.getLong("id"));
        }

        DynamicObjectCollection mulMaterialTypes = dataEntity.getDynamicObjectCollection("mulmaterialtype");
        if (!mulMaterialTypes.isEmpty()) {
            param.setMaterialGroup(mulMaterialTypes);
            param.setMulMaterialGroupId(mulMaterialTypes.stream().map((p) -> {
                return p.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList()));
        }

        DynamicObjectCollection mulMaterial = dataEntity.getDynamicObjectCollection("mulmaterial");
        if (!mulMaterial.isEmpty()) {
            param.setMulMaterialIds(mulMaterial.stream().map((p) -> {
                return p.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList()));
        }

        param.setOlnySumRow(dataEntity.getBoolean("onlysumrow"));
        param.setTopSumRow(dataEntity.getBoolean("topsumrow"));
        param.setViewTransinCost(dataEntity.getBoolean("viewtransincost"));
        param.setViewPurCost(dataEntity.getBoolean("viewpurcost"));
        param.setViewTotal(dataEntity.getBoolean("viewtotal"));
        // This form always builds a non-level report, and the app number is resolved the same way
        // as in verifyQuery.
        param.setLevelRpt(false);
        param.setAppnum(AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
        // Splits the comma list in "subshowkeycols" and skips empty tokens. Keys are appended to
        // the list returned by getSubShowKeyCols, so that list must already exist and accept
        // additions.
        String subshowkeycolStr = dataEntity.getString("subshowkeycols");
        if (!StringUtils.isEmpty(subshowkeycolStr)) {
            String[] keyCols = subshowkeycolStr.split(",");
            int colCount = keyCols.length;

            for(int i = 0; i < colCount; ++i) {
                String col = keyCols[i];
                if (!StringUtils.isEmpty(col)) {
                    param.getSubShowKeyCols().add(col);
                }
            }
        }

        return param;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Trims the common filter grid's columns, keeping each one whose field passes
        // isKeptFilterColumn. Example: "material.number" has the root "material" and is dropped,
        // while a field whose root is not in the list stays.
        FilterGrid filterGrid = this.getView().getControl("commonfs");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> cols = new ArrayList(filterColumns.size());
        String fieldName = null;
        Iterator infoIterator = filterColumns.iterator();

        while(infoIterator.hasNext()) {
            Map<String, Object> info = (Map)infoIterator.next();
            fieldName = (String)info.get("fieldName");
            if (this.isKeptFilterColumn(fieldName)) {
                cols.add(info);
            }
        }

        filterGrid.setFilterColumns(cols);
    }

    // Keeps a filter column only if its root field is not one of the query fields listed here.
    private boolean isKeptFilterColumn(String fieldName) {
        // The dot is escaped because split takes a regular expression. The root is the first
        // segment, and a name without a dot is its own root, so "period.name" and "period" are
        // both dropped.
        String[] split = fieldName.split("\\.");
        Set<String> removedPros = new HashSet(16);
        removedPros.add("costaccount");
        removedPros.add("org");
        removedPros.add("prdorg");
        removedPros.add("storageorgunit");
        removedPros.add("period");
        removedPros.add("periodyear");
        removedPros.add("materialnum");
        removedPros.add("material");
        removedPros.add("group");
        removedPros.add("groupname");
        removedPros.add("submaterialnum");
        removedPros.add("submaterial");
        removedPros.add("level");
        removedPros.add("isleaf");
        removedPros.add("treepath");
        return !removedPros.contains(split[0]);
    }
}
