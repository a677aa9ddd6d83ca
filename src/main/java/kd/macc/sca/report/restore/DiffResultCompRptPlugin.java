/*
 * Drives the filter form of a cost-difference comparison report. It narrows the lookup (F7) lists
 * for organization, cost account, periods, cost center, cost object and material fields so they
 * fit the values already chosen, and keeps dependent fields consistent when one changes. Choosing
 * organizations flows into setCostAccount, which picks accounts and then cascades into setCurrency
 * and setPeriod, so the organization must be filled before accounts, currency or periods can be
 * derived. verifyQuery checks required input and stores a DiffResultCompParam built from the form
 * in the query's custom params. After rows come back, processRowData can blank repeated key
 * columns, and afterQuery writes an operation log.
 */
package kd.macc.sca.report.restore;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.ReportDataHandle;
import kd.bplat.scmc.report.core.tpl.IFilter;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PermItemCheckHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.common.helper.MatBaseDataFilterHelper;
import kd.macc.sca.report.restore.model.DiffResultCompParam;
import kd.macc.sca.report.restore.model.PurDiffAllocRptConstant;
import kd.macc.sca.report.restore.query.DiffResultCompRptSourceCf;

/**
 * Acts both as the report form plugin and as a shared BeforeF7SelectListener; the lookups
 * registered with "this" are handled by the switch in beforeF7Select, and the other lookups get
 * their own lambdas in registerListener.
 */
public class DiffResultCompRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Log service obtained once per plugin instance and used only by afterQuery to record a
     * successful query.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    /**
     * Key of the boolean field that switches on year-to-date totals; it is read and written in
     * propertyChanged and showColSet.
     */
    private static final String VIEWTOTAL = "viewtotal";

    /**
     * Wires every lookup filter on the form. Each lambda that depends on the organization cancels
     * the lookup with a tip when it is empty, and the lambdas only append to the list's existing
     * QFilters, so filters the platform already placed there still apply.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgs = this.getControl("org");
        // org, costaccount, fcostcenter and fcostobject go to beforeF7Select; fcostcenter also
        // gets a lambda further down, and since beforeF7Select has no case for it, its filtering
        // comes from that lambda alone.
        orgs.addBeforeF7SelectListener(this);
        BasedataEdit costaccount = this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);
        BasedataEdit costcenter = this.getControl("fcostcenter");
        costcenter.addBeforeF7SelectListener(this);
        BasedataEdit costobject = this.getControl("fcostobject");
        costobject.addBeforeF7SelectListener(this);
        BasedataEdit beginPeriod = this.getControl("startperiod");
        // Start-period lookup: requires both organization and cost account, then limits periods to
        // the accounts' common period type, to ids from the earliest start period onward, and to
        // non-adjustment periods.
        beginPeriod.addBeforeF7SelectListener(
                evt -> {
                    DynamicObjectCollection org = (DynamicObjectCollection) getModel().getValue("org");
                    if (org.isEmpty()) {
                        getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffResultCompRptPlugin_0", "macc-sca-report", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }

                    DynamicObjectCollection costAccount = (DynamicObjectCollection) this.getModel().getValue("costaccount");
                    if (CadEmptyUtils.isEmpty(costAccount)) {
                        getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "DiffResultCompRptPlugin_1", "macc-sca-report", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }

                    Set<Long> orgIdSet = new HashSet<>();
                    // Rows of a multi-select base-data field hold the referenced object under
                    // "fbasedataid"; the id is read from there, and the set collapses any
                    // duplicates.
                    org.forEach(o -> orgIdSet.add(o.getDynamicObject("fbasedataid").getLong("id")));

                    Set<Long> accountIdSet = new HashSet<>();
                    costAccount.forEach(c -> accountIdSet.add(c.getDynamicObject("fbasedataid").getLong("id")));

                    ListFilterParameter filterParameter =
                            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                    List<QFilter> qFilters = filterParameter.getQFilters();

                    // A null result means the chosen accounts span more than one period type, e.g.
                    // two rows with different periodtype ids; the lookup is then cancelled instead
                    // of showing periods of mixed types.
                    QFilter filter = getPeriodTypeFilter(
                            this.getView().getFormShowParameter().getAppId(), orgIdSet, accountIdSet);
                    if (filter == null) {
                        getView().showTipNotification(
                                ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。",
                                        "DiffResultCompRptPlugin_2", "macc-sca-report", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }

                    // The period-type filter, the lower bound from getStartPeriodFilter and the
                    // adjustment-period exclusion are all combined on the same list, so a period
                    // must pass all three.
                    qFilters.add(filter);
                    getStartPeriodFilter(qFilters, accountIdSet);
                    qFilters.add(new QFilter("isadjustperiod", "=", false));
                });

        BasedataEdit endPeriod = this.getControl("endperiod");
        // End-period lookup applies exactly the same checks and filters as the start period; it
        // adds no bound relative to the chosen start, and setPeriodRange repairs an inverted range
        // after selection.
        endPeriod.addBeforeF7SelectListener(
                evt -> {
                    DynamicObjectCollection org = (DynamicObjectCollection) getModel().getValue("org");
                    if (org.isEmpty()) {
                        getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffResultCompRptPlugin_0", "macc-sca-report", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }

                    DynamicObjectCollection costAccount = (DynamicObjectCollection) this.getModel().getValue("costaccount");
                    if (CadEmptyUtils.isEmpty(costAccount)) {
                        getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "DiffResultCompRptPlugin_1", "macc-sca-report", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }

                    Set<Long> orgIdSet = new HashSet<>();
                    org.forEach(o -> orgIdSet.add(o.getDynamicObject("fbasedataid").getLong("id")));

                    Set<Long> accountIdSet = new HashSet<>();
                    costAccount.forEach(c -> accountIdSet.add(c.getDynamicObject("fbasedataid").getLong("id")));

                    ListFilterParameter filterParameter =
                            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                    List<QFilter> qFilters = filterParameter.getQFilters();

                    QFilter filter = getPeriodTypeFilter(
                            this.getView().getFormShowParameter().getAppId(), orgIdSet, accountIdSet);
                    if (filter == null) {
                        getView().showTipNotification(
                                ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。",
                                        "DiffResultCompRptPlugin_2", "macc-sca-report", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }

                    qFilters.add(filter);
                    getStartPeriodFilter(qFilters, accountIdSet);
                    qFilters.add(new QFilter("isadjustperiod", "=", false));
                });

        BasedataEdit products = this.getControl("materials");
        // Material lookup: needs an organization and a material grouping standard, then restricts
        // materials to those usable by the selected organizations and, when applicable, to the
        // chosen groups.
        products.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObjectCollection org = getModel().getDataEntity().getDynamicObjectCollection("org");
            Set<Long> orgIds = new HashSet<>();
            org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
            // orgIds is filled before the emptiness check, but with no organizations it stays
            // empty and the lookup is cancelled anyway.
            if (org.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffResultCompRptPlugin_0", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            DynamicObject materialGrpStdObj = (DynamicObject) getModel().getValue("materialgrpstd");
            if (materialGrpStdObj == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "DiffResultCompRptPlugin_3", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList<>(orgIds)));

            DynamicObject materialGroupStandard = (DynamicObject) this.getModel().getValue("materialgrpstd");
            DynamicObjectCollection mulmaterialGroup = (DynamicObjectCollection) this.getModel().getValue("mulmaterialgroup");
            // The group filter is added when groups are chosen, or when the standard's id differs
            // from the fixed id in this condition; with that exact standard and no groups, only
            // the organization base filter applies.
            if (!CollectionUtils.isEmpty(mulmaterialGroup) || materialGroupStandard.getLong("id") != 730148448254487552L) {
                qFilters.add(MaterialGroupHelper.getClassifiedMaterialIdFilter(mulmaterialGroup, false, materialGroupStandard));
            }
        });

        BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
        materialgrpstd.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObjectCollection org = getModel().getDataEntity().getDynamicObjectCollection("org");
            List<Long> orgIds = new ArrayList<>();
            org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
            if (org.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffResultCompRptPlugin_0", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            // The "bd" business service returns the ids of grouping standards available to the
            // selected organizations; the result is cast to a Set and used as an "in" filter on
            // the standard list.
            Set<Long> ids = (Set) DispatchServiceHelper.invokeBizService("bd", "bd",
                    "IMasterDataStandardService", "getGroupStandardByOrgs",
                    new Object[]{"bd_material", orgIds, Boolean.TRUE});
            QFilter idFilter = new QFilter("id", "in", ids);

            ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(idFilter);
        });

        MulBasedataEdit mulmaterialgroup = this.getControl("mulmaterialgroup");
        // Group lookup: the standard is checked before the organization, so when both are empty
        // the tip asks for the standard. The group filter comes from the "bd" service for these
        // organizations and this standard.
        mulmaterialgroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject materialgrpstdObj = (DynamicObject) getModel().getValue("materialgrpstd");
            DynamicObjectCollection org = getModel().getDataEntity().getDynamicObjectCollection("org");
            List<Long> orgIds = new ArrayList<>();
            org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
            if (materialgrpstdObj == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "DiffResultCompRptPlugin_3", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            } else if (org.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "DiffResultCompRptPlugin_4", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            } else {
                QFilter materialGroupFilter = (QFilter) DispatchServiceHelper.invokeBizService("bd",
                        "bd", "IMasterDataStandardService",
                        "getGroupByOrgs", new Object[]{"bd_material", orgIds, materialgrpstdObj.getPkValue(), false});
                ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
                qFilters.add(materialGroupFilter);
                // The organizations and the standard's primary key are also passed to the list
                // form as custom params, and F7ClickByFilter is turned off for this lookup.
                Map<String, Object> params = new HashMap<>(2);
                params.put("useOrgs", orgIds);
                listShowParameter.setCustomParams(params);
                listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
                listShowParameter.setF7ClickByFilter(false);
            }
        });

        BasedataEdit costCenterInput = this.getControl("fcostcenter");
        // Cost-center lookup: builds one filter per organization from CostCenterHelper and joins
        // them with OR, so with organizations A and B a center passes if it belongs to A's set or
        // B's set.
        costCenterInput.addBeforeF7SelectListener(
                evt -> {
                    DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
                    if (org.isEmpty()) {
                        getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。", "DiffResultCompRptPlugin_5", "macc-sca-report", new Object[0]));
                        evt.setCancel(true);
                    } else {
                        // 工厂成本中心过滤
                        Set<Long> orgIdSet = new HashSet<>();
                        org.forEach(o -> orgIdSet.add(o.getDynamicObject("fbasedataid").getLong("id")));
                        QFilter qfId = null;
                        for (Long orgId : orgIdSet) {
                            QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactoryForList(orgId, null, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
                            // The first filter seeds qfId and later ones are OR-ed onto it; qfId
                            // is only added to the list when at least one filter was produced.
                            if (qfId != null) {
                                qfId = qfId.or(costCenterIdFilter);
                            } else {
                                qfId = costCenterIdFilter;
                            }
                        }

                        ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                        // 只查询职能类型编码为4的成本中心
                        QFilter qfNumber = new QFilter("orgduty.number", "=", "4");
                        List<QFilter> qFilters = filterParameter.getQFilters();
                        if (qfId != null) {
                            qFilters.add(qfId);
                        }
                        qFilters.add(qfNumber);
                    }
                });
    }

    /**
     * Dispatches by the property whose lookup is opening. The selected organization ids are
     * collected up front for every case, even though only the costaccount case uses them.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        DynamicObjectCollection org = getModel().getDataEntity().getDynamicObjectCollection("org");
        Set<Long> orgIds = new HashSet<>();
        org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
        switch (name) {
            // 核算组织过滤
            case "org" -> {
                // Organizations come from those the user may access for the given permission item,
                // narrowed by getStandCostOrgs to ones with standard-cost start rows for the sca
                // app.
                List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIdsByPermItem(this.getBillEntityId(),
                        this.getView().getFormShowParameter().getAppId(), "47150e89000000ac");
                Set<Long> orgs = this.getStandCostOrgs(hasPermAccountOrgIds);
                QFilter idFilter = new QFilter("id", "in", orgs);
                listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
                // isIncludeAllSub is set only for small result sets: 50 organizations get it, 51
                // do not.
                if(orgs.size() <= 50){
                    listShowParameter.setCustomParam("isIncludeAllSub", true);
                }
            }
            // 成本账簿过滤
            case "costaccount" -> {
                if (org.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffResultCompRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Accounts are limited to those whose system parameter for the selected
                // organizations uses itemized reduction; with none, getCostAccountIds returns {-1}
                // and the list shows nothing.
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", getCostAccountIds(orgIds)));
            }
            // 成本对象过滤
            case "fcostobject" -> setCostObjectBeforeF7Select(beforeF7SelectEvent);
            default -> {
            }
        }
    }

    /**
     * Only the first entry of the change set is read; newValue is used by the showkeycols and
     * difftypes branches, the others read the model directly.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyname = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyname) {
            // 核算组织选择
            case "org" -> {
                // Everything derived from the organization is cleared before setCostAccount runs,
                // so values belonging to the previous organization cannot survive when no new
                // account is found.
                this.getModel().setValue("costaccount", null);
                this.getModel().setValue("currency", null);
                this.getModel().setValue("startperiod", null);
                this.getModel().setValue("endperiod", null);
                this.getModel().setValue("fcostcenter", null);
                this.getModel().setValue("fcostobject", null);
                this.setCostAccount();
            }
            // 成本账簿选择
            case "costaccount" -> {
                // A new account selection re-derives currency first and periods second; see
                // setCurrencyAndPeriod for why that order matters.
                setCurrencyAndPeriod();
            }
            // 汇总依据选择
            case "showkeycols" -> {
                showColSet(newValue);
            }
            case "difftypes" -> {
                showQty(newValue);
            }
            case "startperiod" -> setPeriodRange("begin");
            case "endperiod" -> setPeriodRange("end");
            // Groups and materials are filtered by the grouping standard, so changing the standard
            // clears both; likewise a group change clears materials below.
            case "materialgrpstd" -> {
                getModel().setValue("mulmaterialgroup", null);
                getModel().setValue("materials", null);
            }
            case "mulmaterialgroup" -> getModel().setValue("materials", null);
            // The cost-object lookup filters by business status, so a status change drops objects
            // chosen under the old status.
            case "fbizstatus" -> getModel().setValue("fcostobject", null);
            // Turning the total on requires "period" among the summary keys. If the report
            // configuration cannot be loaded, the branch writes true back and stops without
            // touching the keys.
            case VIEWTOTAL -> {
                boolean viewTotal = (boolean) this.getModel().getValue(VIEWTOTAL);
                if (viewTotal) {
                    ReportConf reportConf = ReportDataHandle.loadReportConf(this.getBillEntityId());
                    if (reportConf == null) {
                        this.getModel().setValue(VIEWTOTAL, true);
                        break;
                    }

                    Set<String> selectSet = this.getSelectKeyHashSet(this.getModel().getDataEntity().getString("showkeycols"));
                    boolean isUpdateViewItem = false;
                    // Set.add returns true only when "period" was missing, so the tip and the
                    // rewrite happen only when the keys actually change.
                    if (selectSet.add("period")) {
                        isUpdateViewItem = true;
                    }
                    if (isUpdateViewItem) {
                        this.getView().showTipNotification(ResManager.loadKDString("展示本年累计时，会打开核算期间的展示。", "DiffResultCompRptPlugin_13", "macc-sca-report", new Object[0]));
                        // The keys are rewritten between beginInit and endInit so the showkeycols
                        // write happens in the model's init state rather than as a user edit.
                        this.getModel().beginInit();
                        this.setShowCol(selectSet);
                        this.getModel().endInit();
                    }
                }
            }
            default -> {
            }
        }
    }

    // 按差异类型设置展示的数量列
    private void showQty(Object newValue) {
        // Parses the chosen difference types, then for each of the thirteen known codes adds or
        // removes that code's five quantity columns in showqtycols. For difftypes "P,Q" the five
        // diffqty and five madediff columns are added and the other codes' columns removed;
        // columns tied to no code are left as they were.
        String selectKey = (String) newValue;
        Set<String> diffCol = this.getSelectKeyHashSet(selectKey);
        String showQtyCols = this.getModel().getDataEntity().getString("showqtycols");
        Set<String> showQtyCol = this.getSelectKeyHashSet(showQtyCols);
        dealDiffQtyFieldSelect("P", diffCol, showQtyCol);
        dealDiffQtyFieldSelect("Q", diffCol, showQtyCol);
        dealDiffQtyFieldSelect("S", diffCol, showQtyCol);
        dealDiffQtyFieldSelect("R", diffCol, showQtyCol);
        dealDiffQtyFieldSelect("M", diffCol, showQtyCol);
        dealDiffQtyFieldSelect("G", diffCol, showQtyCol);
        dealDiffQtyFieldSelect("H", diffCol, showQtyCol);
        dealDiffQtyFieldSelect("K", diffCol, showQtyCol);
        dealDiffQtyFieldSelect("C", diffCol, showQtyCol);
        dealDiffQtyFieldSelect("T", diffCol, showQtyCol);
        dealDiffQtyFieldSelect("X", diffCol, showQtyCol);
        dealDiffQtyFieldSelect("W", diffCol, showQtyCol);
        dealDiffQtyFieldSelect("Y", diffCol, showQtyCol);

        // The joined value ends with a comma; getSelectKeyHashSet discards empty pieces when it is
        // read back. Column order follows HashSet iteration, not the order selected.
        StringBuilder sb = new StringBuilder();
        for (String field : showQtyCol) {
            sb.append(field).append(",");
        }
        this.getModel().setValue("showqtycols", sb.toString());
        this.getView().updateView("showqtycols");
    }

    /**
     * Adds or removes the five columns built from the code's stem with the prefixes start, curr,
     * end, comp and total; a code with no stem does nothing.
     */
    private void dealDiffQtyFieldSelect(String difftype, Set<String> diffCol, Set<String> showQtyCol) {
        String field = getDiffField(difftype);
        if (field == null) {
            return;
        }

        if (diffCol.contains(difftype)) {
            showQtyCol.add("start" + field);
            showQtyCol.add("curr" + field);
            showQtyCol.add("end" + field);
            showQtyCol.add("comp" + field);
            showQtyCol.add("total" + field);
        } else {
            showQtyCol.remove("start" + field);
            showQtyCol.remove("curr" + field);
            showQtyCol.remove("end" + field);
            showQtyCol.remove("comp" + field);
            showQtyCol.remove("total" + field);
        }
    }

    // 获取列名
    private String getDiffField(String difftype) {
        // Maps each one-letter difference code to its column stem, e.g. "P" to "diffqty"; any
        // other code yields null, which dealDiffQtyFieldSelect treats as nothing to do.
        String field = null;
        switch (difftype) {
            case "P" -> {
                field = "diffqty";
            }
            case "Q" -> {
                field = "madediff";
            }
            case "S" -> {
                field = "madeupamt";
            }
            case "R" -> {
                field = "unjoindiffamt";
            }
            case "M" -> {
                field = "stdcostupamt";
            }
            case "G" -> {
                field = "orddiff";
            }
            case "H" -> {
                field = "invoicediff";
            }
            case "K" -> {
                field = "feediff";
            }
            case "C" -> {
                field = "falldiff";
            }
            case "T" -> {
                field = "otherdiff";
            }
            case "X" -> {
                field = "reservediffx";
            }
            case "W" -> {
                field = "reservediffw";
            }
            case "Y" -> {
                field = "reservediffy";
            }
            default -> {
            }
        }

        return field;
    }

    /**
     * Applies a new set of summary keys: may switch off the year-to-date total, enables or
     * disables the material filters, swaps cost-object and product fields, and adds "material"
     * when a material-related key needs it.
     */
    private void showColSet(Object newValue) {
        String selectKey = (String) newValue;
        Set<String> selectSet = this.getSelectKeyHashSet(selectKey);
        boolean viewTotal = (boolean) this.getModel().getValue(VIEWTOTAL);
        if (viewTotal) {
            ReportConf reportConf = ReportDataHandle.loadReportConf(this.getBillEntityId());
            if (reportConf != null) {
                boolean isUpdateViewItem = false;
                // With the total on but "period" no longer among the keys, the total is switched
                // off in init mode; if the configuration cannot be loaded the total is left as it
                // is.
                if (!selectSet.contains("period")) {
                    isUpdateViewItem = true;
                }
                if (isUpdateViewItem) {
                    this.getView().showTipNotification(ResManager.loadKDString("未展示核算期间明细信息，关闭展示本年累计开关。", "DiffResultCompRptPlugin_11", "macc-sca-report", new Object[0]));
                    this.getModel().beginInit();
                    this.getModel().setValue(VIEWTOTAL, false);
                    this.getView().updateView(VIEWTOTAL);
                    this.getModel().endInit();
                }
            }
        }

        // Material filters make sense only when rows are broken down by material or material
        // group; disabling them clears the chosen groups and materials but keeps the grouping
        // standard.
        boolean isdetail = selectSet.contains("material") || selectSet.contains("materialgroup");
        this.getView().setEnable(isdetail, new String[]{"materialgrpstd"});
        this.getView().setEnable(isdetail, new String[]{"mulmaterialgroup"});
        this.getView().setEnable(isdetail, new String[]{"materials"});
        if (!isdetail) {
            this.getModel().setValue("mulmaterialgroup", null);
            this.getModel().setValue("materials", null);
        }

        // Cost object with business status and product are mutually exclusive filters: whichever
        // pair is hidden also has its value cleared so it cannot narrow the query unseen.
        boolean iscostobject = selectSet.contains("costobject");
        if (iscostobject) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"fcostobject", "fbizstatus"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"fproduct"});
            this.getModel().setValue("fproduct", null);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"fcostobject", "fbizstatus"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"fproduct"});
            this.getModel().setValue("fcostobject", null);
            this.getModel().setValue("fbizstatus", null);
        }

        // 选择物料相关字段时，默认展示物料字段
        boolean isneedSelMaterial = false;
        // When any key listed in PurDiffAllocRptConstant.materialField is selected without
        // "material", "material" is added and the keys are written back, which triggers
        // propertyChanged for showkeycols.
        if (!selectSet.contains("material")) {
            for (String field : PurDiffAllocRptConstant.materialField) {
                if (selectSet.contains(field)) {
                    isneedSelMaterial = true;
                }
            }
        }
        if (isneedSelMaterial) {
            selectSet.add("material");
            this.setShowCol(selectSet);
        }
    }

    /**
     * Returns the report's big-table column names in configuration order; a null filter keeps
     * every column, otherwise only columns the filter accepts.
     */
    public static List<String> filterBigtableCols(ReportConf conf, IFilter<BigTableColConf> filter) {
        List<BigTableColConf> bigTableColConf = conf.getBigTableColConf();
        List<String> fsCol = new ArrayList<>(10);
        for (BigTableColConf colConf : bigTableColConf) {
            if (filter == null) {
                fsCol.add(colConf.getCol());
            } else if (filter.filter(colConf)) {
                fsCol.add(colConf.getCol());
            }
        }

        return fsCol;
    }

    /**
     * Writes the keys back as a comma-joined string with a trailing comma and refreshes the field;
     * order follows the set's iteration.
     */
    private void setShowCol(Set<String> selectSet) {
        StringBuilder sb = new StringBuilder();
        for (String field : selectSet) {
            sb.append(field).append(",");
        }
        this.getModel().setValue("showkeycols", sb.toString());
        this.getView().updateView("showkeycols");
    }

    /**
     * Turns a comma-joined key string into a mutable set. Null or empty gives an empty set; "a,,b"
     * splits into "a", "" and "b", and removing "" leaves {a, b}.
     */
    private Set<String> getSelectKeyHashSet(String selectKey) {
        Set<String> selectSet = null;
        if (!StringUtils.isEmpty(selectKey)) {
            selectSet = new HashSet<>(Arrays.asList(selectKey.split(",")));
            selectSet.remove("");
        } else {
            selectSet = new HashSet<>(10);
        }

        return selectSet;
    }

    /**
     * Validates before the report runs: the six listed fields must be filled and at least one
     * summary key chosen; only then is the parameter built and stored under DiffResultCompParam's
     * fully qualified class name in the query's custom params.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        List<String> pros = Lists.newArrayList(
                "org", "costaccount", "currency", "startperiod", "endperiod", "materialgrpstd"
        );

        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
        if (!isPass) {
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "DiffResultCompRptPlugin_6", "macc-sca-report", new Object[0]));
            return false;
        }
        Set<String> selectSet = this.getSelectKeyHashSet(this.getModel().getDataEntity().getString("showkeycols"));
        if(selectSet.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("请选择汇总依据。", "DiffResultCompRptPlugin_7", "macc-sca-report", new Object[0]));
            return false;
        }
        DiffResultCompParam param = buildPurDiffAllocParam(this.getModel().getDataEntity());
        this.getQueryParam().getCustomParam().put(DiffResultCompParam.class.getName(), param);
        return true;
    }

    /**
     * When "mergesame" is on, blanks key columns in the returned rows. Configured columns are
     * walked in order; once a column name containing "element" is met, later columns are no longer
     * collected. With columns [org, period, elementx, material] and keys {org, period, material},
     * org and period are collected but material is not.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        if (CadEmptyUtils.isEmpty(rowData)) {
            return;
        }
        // 重复时不显示
        if (this.getModel().getDataEntity().getBoolean("mergesame")) {
            Set<String> selectSet = this.getSelectKeyHashSet(this.getModel().getDataEntity().getString("showkeycols"));
            ReportConf reportConf = ReportDataHandle.loadReportConf(this.getBillEntityId());
            if (reportConf != null) {
                List<String> confs = filterBigtableCols(reportConf, null);
                List<String> needClearCols = new ArrayList<>(10);
                boolean isDown = false;
                for (String conf : confs) {
                    if (conf.contains("element")) {
                        isDown = true;
                    }
                    if (!isDown && selectSet.contains(conf)) {
                        needClearCols.add(conf);
                    }
                }

                if (!needClearCols.isEmpty()) {
                    // For each collected column listed in
                    // DiffResultCompRptSourceCf.ADD_NUM_FIELDS, its companion column with the
                    // "num" suffix is blanked as well.
                    for (String field : DiffResultCompRptSourceCf.ADD_NUM_FIELDS) {
                        if (needClearCols.contains(field)) {
                            needClearCols.add(field + "num");
                        }
                    }

                    ReportUtils.clearFileNameValue(needClearCols.toArray(new String[0]), rowData, needClearCols.toArray(new String[0]));
                }
            }
        }
    }

    /**
     * Prepares a new form. Filter columns whose base field is in filterGrid's list are removed
     * from the common filter grid, then values from an "hpParam" opening parameter are applied.
     * With that parameter the keys are applied and the search starts at once; otherwise, when no
     * organization is preset, defaults are loaded and the key and quantity column settings
     * applied.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FilterGrid filterGrid = this.getView().getControl("commonfs");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
        String fieldName = null;
        for (Map<String, Object> info : filterColumns) {
            fieldName = (String) info.get("fieldName");
            if (this.filterGrid(fieldName)) {
                cols.add(info);
            }
        }

        filterGrid.setFilterColumns(cols);
        this.setCommonValues();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = (String) fsp.getCustomParam("hpParam");
        // 带入参数打开时直接查询
        if (!CadEmptyUtils.isEmpty(openParamStr)) {
            String selectKeyVal = this.getModel().getDataEntity().getString("showkeycols");
            this.showColSet(selectKeyVal);
            ReportFilter filter = this.getControl("reportfilterap");
            filter.search();
            return;
        }

        DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
        if (!org.isEmpty()) {
            return;
        }

        initQueryInfo();
        String selectKeyVal = this.getModel().getDataEntity().getString("showkeycols");
        this.showColSet(selectKeyVal);
        this.showQty(this.getModel().getDataEntity().getString("difftypes"));
    }

    /**
     * Reads the "hpParam" JSON into a DiffResultCompParam and copies its organizations, accounts,
     * currency and periods into the form; without the parameter nothing changes.
     */
    private void setCommonValues() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = (String) fsp.getCustomParam("hpParam");
        if (!CadEmptyUtils.isEmpty(openParamStr)) {
            DiffResultCompParam param = SerializationUtils.fromJsonString(openParamStr, DiffResultCompParam.class);
            this.getModel().setValue("org", param.getOrgIds().toArray());
            this.getModel().setValue("costaccount", param.getCostaccountIds().toArray());
            this.getModel().setValue("currency", param.getCurrency());
            this.getModel().setValue("endperiod", param.getEndperiod());
            this.getModel().setValue("startperiod", param.getStartperiod());
        }
    }

    /**
     * @desc : 公共过滤条件设置过滤
     */
    private boolean filterGrid(String fieldName) {
        // Keeps a filter column only when the part of its field name before the first dot is not
        // in the list: "org.name" gives "org" and is dropped, while a name whose first part is
        // absent from the list is kept.
        String[] split = fieldName.split("\\.");
        Set<String> unRemovedPros = new HashSet<>(16);
        unRemovedPros.add("org");
        unRemovedPros.add("costaccount");
        unRemovedPros.add("period");
        unRemovedPros.add("currency");
        unRemovedPros.add("costcenter");
        unRemovedPros.add("costcenternum");
        unRemovedPros.add("unit");
        unRemovedPros.add("materialgroup");
        unRemovedPros.add("productunit");
        unRemovedPros.add("auxpty");
        unRemovedPros.add("version");
        unRemovedPros.add("isunallocdiff");
        return !unRemovedPros.contains(split[0]);
    }

    /**
     * Gathers every filter value into the query parameter. A missing currency leaves currency and
     * both precisions unset; empty difftypes give an empty list; the period list covers the chosen
     * range for the start period's type.
     */
    private DiffResultCompParam buildPurDiffAllocParam(DynamicObject dataEntity) {
        DiffResultCompParam param = new DiffResultCompParam();

        param.setOrgIds(getDynValues(dataEntity, "org"));
        param.setCostaccountIds(getDynValues(dataEntity, "costaccount"));
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        if (currency != null) {
            param.setCurrency(currency.getLong("id"));
            param.setAmtprecision(currency.getInt("amtprecision"));
            param.setPricePrecision(currency.getInt("priceprecision"));
        }
        param.setStartperiod(getDynId(dataEntity, "startperiod"));
        param.setEndperiod(getDynId(dataEntity, "endperiod"));
        param.setCostcenterIds(getDynValues(dataEntity, "fcostcenter"));
        param.setCostobjectIds(getDynValues(dataEntity, "fcostobject"));
        param.setProductIds(getDynValues(dataEntity, "fproduct"));
        param.setMaterialgrpstd(getDynId(dataEntity, "materialgrpstd"));
        param.setMatGroupIds(getDynValues(dataEntity, "mulmaterialgroup"));
        param.setMaterials(getDynValues(dataEntity, "materials"));
        param.setBizstatus(dataEntity.getString("fbizstatus"));
        String diffTypes = dataEntity.getString("difftypes");
        param.setDisplayUnallocDiff(dataEntity.getBoolean("displayunallocdiff"));
        List<String> diffTypeList = null;
        if (StringUtils.isNotEmpty(diffTypes)) {
            diffTypeList = Lists.newArrayList(diffTypes.split(","));
        } else {
            diffTypeList = Lists.newArrayList();
        }
        param.setDiffTypes(diffTypeList);
        param.setViewTotal(dataEntity.getBoolean(VIEWTOTAL));
        DynamicObject startPeriodDyo = this.getModel().getDataEntity().getDynamicObject("startperiod");
        // The period type comes from the start period; with no start period it is 0.
        long periodType = startPeriodDyo == null ? 0L : startPeriodDyo.getLong("periodtype.id");
        param.setPeriodIds(this.getPeriodIds(param.getStartperiod(), param.getEndperiod(), periodType));
        return param;
    }

    // 获取起止期间之间的期间id
    private List<Long> getPeriodIds(Long startPeriod, Long endPeriod, Long periodType) {
        // Selects bd_period ids between the two ids inclusive and of the given type; the range is
        // defined by id values, so a period counts as inside whenever its id lies between start
        // and end.
        QFilter filter = new QFilter("id", ">=", startPeriod);
        filter.and(new QFilter("id", "<=", endPeriod));
        filter.and(new QFilter("periodtype", "=", periodType));
        DynamicObjectCollection cols = QueryServiceHelper.query("bd_period", "id", filter.toArray(), null);
        return DynamicObjectHelper.getIdList(cols, "id");
    }

    /**
     * Id of a single base-data field, or null when it is empty.
     */
    private Long getDynId(DynamicObject dataEntity, String key) {
        DynamicObject objDyn = dataEntity.getDynamicObject(key);
        if (objDyn == null) {
            return null;
        } else {
            return objDyn.getLong("id");
        }
    }

    /**
     * Ids of a multi-select base-data field in row order, duplicates kept; returns null when the
     * model gives no collection for the key.
     */
    private List<Long> getDynValues(DynamicObject dataEntity, String key) {
        DynamicObjectCollection objDyns = dataEntity.getDynamicObjectCollection(key);
        if (objDyns == null) {
            return null;
        } else {
            return objDyns.stream().map(t -> t.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
        }
    }

    /**
     * Keeps the range from inverting: if the start period begins after the end period, the bound
     * just edited is copied onto the other, so moving the start past the end moves the end with it
     * and vice versa. Equal begin dates, a missing bound or any other editedBound leave the values
     * unchanged.
     */
    public void setPeriodRange(String editedBound) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject beginperiod = dataEntity.getDynamicObject("startperiod");
        DynamicObject endperiod = dataEntity.getDynamicObject("endperiod");
        if (beginperiod == null || endperiod == null) {
            return;
        }

        if (beginperiod.getDate("begindate").compareTo(endperiod.getDate("begindate")) <= 0) {
            return;
        }

        if ("begin".equals(editedBound)) {
            this.getModel().setValue("endperiod", beginperiod);
        } else if ("end".equals(editedBound)) {
            this.getModel().setValue("startperiod", endperiod);
        }
    }

    /**
     * @desc : 初始化查询条件
     */
    private void initQueryInfo() {
        // 初始化查询条件：组织-当前组织
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        // Defaults the organization to the current one only if it passes the checkOrgFunction test
        // with code "10" and the user holds the permission item for it in the app from
        // AppIdHelper; otherwise the form opens with no organization.
        boolean isAccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        if (isAccount && PermItemCheckHelper.isPerm(this.getBillEntityId(), "47150e89000000ac", AppIdHelper.getCurAppNumAndDefaultSca(this.getView()), currentOrgId)) {
            this.getModel().setValue("org", new Object[]{currentOrgId});
            setCostAccount();
            getView().updateView();
        }
    }

    /**
     * Picks default cost accounts for the chosen organizations. Enabled start rows are grouped by
     * organization; an organization with one account takes it, otherwise its first main account is
     * taken, and one with several accounts but no main account contributes nothing. E.g. A with
     * account 11, B with 21 (main) and 22, gives [11, 21].
     */
    public void setCostAccount() {
        IDataModel model = this.getModel();
        DynamicObjectCollection org = (DynamicObjectCollection) model.getValue("org");
        if (CollectionUtils.isEmpty(org)) {
            this.getModel().setValue("costaccount", null);
            return;
        }
        Set<Long> orgIds = new HashSet<>();
        org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
        DynamicObjectCollection costAccounts = this.getCostAccount(orgIds);
        Map<Long, DynamicObjectCollection> orgAndCostMap = new HashMap<>();
        for (DynamicObject costAccount : costAccounts) {
            orgAndCostMap.computeIfAbsent(costAccount.getLong("orgid"), r -> new DynamicObjectCollection())
                    .add(costAccount);
        }

        // 每个组织只有一个账簿时取该账簿，否则取主账簿
        List<Long> accountIds = new ArrayList<>();
        for (Map.Entry<Long, DynamicObjectCollection> entry : orgAndCostMap.entrySet()) {
            DynamicObjectCollection values = entry.getValue();
            if (values.size() == 1) {
                accountIds.add(values.get(0).getLong("accountid"));
                continue;
            }
            for (DynamicObject value : values) {
                if (value.getBoolean("ismainaccount")) {
                    accountIds.add(value.getLong("accountid"));
                    break;
                }
            }
        }

        QFilter orgQF = new QFilter("org", "in", orgIds);
        QFilter costAccountQF = new QFilter("entry.costaccount", "in", accountIds);
        QFilter[] qFilters = new QFilter[]{orgQF, costAccountQF};
        // Reads the current period recorded for those organizations and accounts, to test whether
        // the picked accounts share one current period.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_sysctrlentity", "id, entry.currentperiod AS currentperiod", qFilters);
        Set<Long> periods = new HashSet<>();
        if (!dynamicObjects.isEmpty()) {
            dynamicObjects.forEach(dynamicObject -> periods.add(dynamicObject.getLong("currentperiod")));
        }

        // Accounts are set only when some were picked and they share at most one current period;
        // they must also pass the itemized-reduction filter of getCostAccountIds, otherwise the
        // field is cleared.
        if (!accountIds.isEmpty() && periods.size() <= 1) {
            Set<Long> costAccountIds = this.getCostAccountIds(orgIds);
            Set<Long> collectIds = accountIds.stream().filter(costAccountIds::contains).collect(Collectors.toSet());
            if (collectIds.isEmpty()) {
                this.getModel().setValue("costaccount", null);
            } else {
                model.setValue("costaccount", collectIds.toArray());
                this.getView().updateView("costaccount");
                // Currency and periods are derived directly here after writing the accounts,
                // rather than left to the costaccount change branch.
                this.setCurrencyAndPeriod();
            }
        } else {
            this.getModel().setValue("costaccount", null);
        }
    }

    /**
     * Currency runs first because a currency mismatch clears the accounts; setPeriod then sees no
     * accounts and clears both periods instead of deriving them from accounts just rejected.
     */
    private void setCurrencyAndPeriod() {
        this.setCurrency();
        this.setPeriod();
    }

    /**
     * Derives the currency from the accounts' calculation policies. No accounts, no policies or no
     * currencies clear it; exactly one distinct currency is set; more than one shows a tip and
     * clears the accounts, leaving the currency value unchanged.
     */
    public void setCurrency() {
        DynamicObjectCollection costAccounts = (DynamicObjectCollection) this.getModel().getValue("costaccount");
        if (costAccounts.isEmpty()) {
            this.getModel().setValue("currency", null);
        } else {
            Set<Long> calpolicys = new HashSet<>();
            for (DynamicObject row : costAccounts) {
                DynamicObject calPolicy = row.getDynamicObject("fbasedataid").getDynamicObject("calpolicy");
                if (calPolicy != null) {
                    calpolicys.add(calPolicy.getLong("id"));
                }
            }

            if (calpolicys.isEmpty()) {
                this.getModel().setValue("currency", null);
            } else {
                Set<Long> currencyIds = new HashSet<>();
                QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", calpolicys)};
                DynamicObjectCollection objectCollection = QueryServiceHelper.query("cal_bd_calpolicy", "currency", qFilters);
                for (DynamicObject dynamicObject : objectCollection) {
                    currencyIds.add(dynamicObject.getLong("currency"));
                }

                if (currencyIds.isEmpty()) {
                    this.getModel().setValue("currency", null);
                } else if (currencyIds.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿。",
                            "DiffResultCompRptPlugin_8", "macc-sca-report", new Object[0]));
                    this.getModel().setValue("costaccount", null);
                    this.getView().updateView("costaccount");
                } else {
                    this.getModel().setValue("currency", currencyIds.toArray()[0]);
                    this.getView().updateView("currency");
                }
            }
        }
    }

    /**
     * Sets both periods to the latest current period among the chosen organizations and accounts.
     * Rows are ordered by current period descending, so with current period ids p1 < p2 both
     * fields get p2; mixed period types or no rows clear both.
     */
    public void setPeriod() {
        DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
        DynamicObjectCollection account = (DynamicObjectCollection) this.getModel().getValue("costaccount");

        Set<Long> orgIds = new HashSet<>();
        Set<Long> costAccountIds = new HashSet<>();
        org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
        account.forEach(c -> costAccountIds.add(c.getDynamicObject("fbasedataid").getLong("id")));
        if (orgIds.isEmpty() || costAccountIds.isEmpty()) {
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
            return;
        } else {
            QFilter orgQF = new QFilter("org", "in", orgIds);
            QFilter costAccountQF = new QFilter("entry.costaccount", "in", costAccountIds);
            QFilter[] qFilters = new QFilter[]{orgQF, costAccountQF};
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_sysctrlentity",
                    "id,entry.calpolicy.periodtype as periodtype, entry.currentperiod AS currentperiod",
                    qFilters, "entry.currentperiod desc");
            if (dynamicObjects.isEmpty()) {
                this.getModel().setValue("startperiod", null);
                this.getModel().setValue("endperiod", null);
            } else {
                List<Long> periods = new ArrayList<>(10);
                Set<Long> periodTypes = Sets.newHashSetWithExpectedSize(4);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Long currentPeriod = dynamicObject.getLong("currentperiod");
                    // The contains check keeps each period id once while preserving the descending
                    // order, so index 0 stays the highest.
                    if (!periods.contains(currentPeriod)) {
                        periods.add(currentPeriod);
                    }
                    periodTypes.add(dynamicObject.getLong("periodtype"));
                }
                if (periodTypes.size() > 1) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。",
                                    "DiffResultCompRptPlugin_2", "macc-sca-report", new Object[0]));
                    this.getModel().setValue("startperiod", null);
                    this.getModel().setValue("endperiod", null);
                } else if (!CadEmptyUtils.isEmpty(periods)) {
                    this.getModel().setValue("startperiod", periods.get(0));
                    this.getModel().setValue("endperiod", periods.get(0));
                } else {
                    this.getModel().setValue("startperiod", null);
                    this.getModel().setValue("endperiod", null);
                }
            }

            this.getView().updateView("startperiod");
            this.getView().updateView("endperiod");
        }
    }

    /**
     * Returns one row per enabled entry of the standard-cost start bill for these organizations,
     * with organization id, account id and the account's main-account flag.
     */
    public DynamicObjectCollection getCostAccount(Set<Long> orgIds) {
        QFilter accountorgQF = new QFilter("org", "in", orgIds);  // 组织
        QFilter enablestdtQF = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        return QueryServiceHelper.query("sca_startstdcost",
                "org.id as orgid,entryentity.costaccount.id as accountid,entryentity.costaccount.ismainaccount as ismainaccount",
                new QFilter[]{accountorgQF, enablestdtQF});
    }

    // 期间类型过滤
    public static QFilter getPeriodTypeFilter(
            String appNum,
            Set<Long> orgIds,
            Set<Long> costAccountIds) {
        // Collects the period types of the accounts' calculation policies for this app and these
        // organizations. No rows give periodtype > 0, accepting any type; one distinct type gives
        // an "in" filter on it; several give null, which the period lookups treat as an error.
        QFilter qfAppNum = new QFilter("appnum", "=", appNum);
        QFilter qfOrg = new QFilter("org", "in", orgIds);
        QFilter qfCostAccount = new QFilter("entryentity.costaccount", "in", costAccountIds);
        DynamicObjectCollection result;
        result = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.calpolicy.periodtype periodtype",
                new QFilter[]{qfAppNum, qfOrg, qfCostAccount});

        if (result.isEmpty()) {
            return new QFilter("periodtype", ">", 0L);
        }
        Set<Long> periodTypeIds = new HashSet<>();
        for (DynamicObject row : result) {
            periodTypeIds.add(row.getLong("periodtype"));
        }
        if (periodTypeIds.size() > 1) {
            return null;
        }

        return new QFilter("periodtype", "in", periodTypeIds);
    }

    private void getStartPeriodFilter(
            List<QFilter> qFilters,
            Set<Long> costAccountIds) {
        // Looks up control rows by account only, then adds id >= the smallest start period among
        // them, so no period before any account's start is offered. With no rows the filter id =
        // -1 is added and the list shows nothing.
        QFilter filter = new QFilter("entry.costaccount", "in", costAccountIds);
        DynamicObjectCollection result = QueryServiceHelper.query("cal_sysctrlentity",
                "entry.startperiod.id startperiod,entry.currentperiod.id currentperiod",
                filter.toArray());

        if (result.isEmpty()) {
            qFilters.add(new QFilter("id", "=", -1L));
            return;
        }

        long startPeriod = result.get(0).getLong("startperiod");
        for (DynamicObject dynamicObject : result) {
            long period = dynamicObject.getLong("startperiod");
            if (period < startPeriod) {
                startPeriod = period;
            }
        }

        long lastPeriod = result.get(0).getLong("currentperiod");
        for (DynamicObject dynamicObject : result) {
            long period = dynamicObject.getLong("currentperiod");
            if (period > lastPeriod) {
                lastPeriod = period;
            }
        }

        qFilters.add(new QFilter("id", ">=", startPeriod));
    }

    /**
     * Returns the organizations among the permitted ones that have sca start rows; with none it
     * returns {-1}, so the "in" filter built from it matches no organization.
     */
    private Set<Long> getStandCostOrgs(List<Long> hasPermAccountOrgIds) {
        QFilter filter = new QFilter("org", "in", hasPermAccountOrgIds);
        filter.and("appnum", "=", "sca");
        Set<Long> orgSet = new HashSet<>(16);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("sca_startstdcost",
                "org",
                new QFilter[]{filter});
        if (dynamicObjects.isEmpty()) {
            orgSet.add(-1L);
            return orgSet;
        } else {
            for (DynamicObject dynamicObject : dynamicObjects) {
                orgSet.add(dynamicObject.getLong("org"));
            }
        }
        return orgSet;
    }

    /**
     * Returns the accounts whose system parameter on the cost account tab uses itemized reduction
     * for these organizations; when no such parameter exists the set is {-1}, which no real
     * account matches.
     */
    private Set<Long> getCostAccountIds(Set<Long> orgIds) {
        Set<Long> costIds = new HashSet<>();
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and("reductstrategy", "=", "ITEMIZED_REDUCT");
        filter.and("tab", "=", "costaccounttabpage");
        DynamicObjectCollection sysParams = QueryServiceHelper.query("cad_sysparam", "costaccount.id as costAccountId", new QFilter[]{filter});
        if (sysParams.isEmpty()) {
            costIds.add(-1L);
        }

        sysParams.forEach(s -> {
            costIds.add(s.getLong("costAccountId"));
        });
        return costIds;
    }

    /**
     * Cost-object lookup: organization is required; chosen cost centers narrow the list further;
     * business status filters only when it is "A" or "B", any other value, including empty, adds
     * no status condition.
     */
    private void setCostObjectBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection org = dataEntity.getDynamicObjectCollection("org");
        DynamicObjectCollection costCenter = dataEntity.getDynamicObjectCollection("fcostcenter");
        String bizstatus = dataEntity.getString("fbizstatus");
        if (org.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。", "DiffResultCompRptPlugin_5", "macc-sca-report", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        Set<Long> orgIds = new HashSet<>();
        org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
        QFilter filter = new QFilter("org", "in", orgIds);
        if (!CollectionUtils.isEmpty(costCenter)) {
            Set<Long> costCenterIds = new HashSet<>();
            costCenter.forEach(o -> costCenterIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
            filter.and(new QFilter("costcenter", "in", costCenterIds));
        }
        if ("A".equals(bizstatus) || "B".equals(bizstatus)) {
            filter.and(new QFilter("bizstatus", "=", bizstatus));
        }
        listShowParameter.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * The form's entity type name, used as the id for permission checks, report configuration,
     * cost-center lookup and logging.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Guards only the two export operations: with an organization chosen, the user must hold the
     * permission item for the first selected organization, otherwise the export is cancelled. With
     * no organization, or any other operation, nothing is checked here.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
        if (CadEmptyUtils.isEmpty(org)) {
            return;
        }

        if (!"exportexcel".equals(operateKey) && !"syncexportexcel".equals(operateKey)) {
            return;
        }

        if (!PermItemCheckHelper.isPerm(this.getBillEntityId(), "47150e89000000ac", this.getView().getFormShowParameter().getAppId(), ((DynamicObject) org.get(0)).getDynamicObject("fbasedataid").getLong("id"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“查询”权限，请联系管理员。", "DiffResultCompRptPlugin_14", "macc-sca-report", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * After each query, records a successful query entry through WriteLogUtils with the current
     * request, the form id and the model.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        String opType = ResManager.loadKDString("查询", "DiffResultCompRptPlugin_10", "macc-sca-report", new Object[0]);
        String checkType = ResManager.loadKDString("查询成功", "DiffResultCompRptPlugin_12", "macc-sca-report", new Object[0]);
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType,
                this.getBillEntityId(), this.getModel());
    }
}
