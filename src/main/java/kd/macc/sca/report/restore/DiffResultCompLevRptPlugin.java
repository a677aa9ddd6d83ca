/*
 * Drives the filter panel of a report that compares difference results across levels of a
 * standard-cost calculation. It restricts each F7 picker with QFilters built from what is already
 * chosen, and most pickers refuse to open until a costing organization is picked. Property changes
 * cascade defaults: org, then cost account, then currency and period, which clears or refills the
 * dependent fields. It keeps the key-column and quantity-column selections consistent with each
 * other. Before a query it checks the required fields and packs the panel into a
 * DiffResultCompParam under that class's name. After a query it blanks repeated grouping cells
 * when mergesame is on, and it logs each query.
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
 * A report form plugin that also serves as the shared BeforeF7SelectListener for the org,
 * costaccount, fcostcenter and fcostobject fields; the other pickers get lambdas in
 * registerListener.
 */
public class DiffResultCompLevRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Obtained once per plugin instance and used only by afterQuery to write the operation log.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    //显示本年合计
    private static final String VIEWTOTAL = "viewtotal";

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        BasedataEdit orgs = this.getControl("org");
        orgs.addBeforeF7SelectListener(this);

        BasedataEdit costaccount = this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);

        // fcostcenter is registered here and again with a lambda further down; beforeF7Select has
        // no case for it, so its filtering comes from that lambda.
        BasedataEdit costcenter = this.getControl("fcostcenter");
        costcenter.addBeforeF7SelectListener(this);

        BasedataEdit costobject = this.getControl("fcostobject");
        costobject.addBeforeF7SelectListener(this);

        BasedataEdit beginPeriod = this.getControl("startperiod");
        // The start-period picker needs both org and cost account. It then shows only periods of
        // the accounts' single period type, at or after the earliest start period of those
        // accounts, and never adjustment periods.
        beginPeriod.addBeforeF7SelectListener(evt -> {
            DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
            if (org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffResultCompRptPlugin_0", "macc-sca-report"));
                evt.setCancel(true);
                return;
            }

            DynamicObjectCollection costAccount = (DynamicObjectCollection) this.getModel().getValue("costaccount");
            if (CadEmptyUtils.isEmpty(costAccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "DiffResultCompRptPlugin_1", "macc-sca-report"));
                evt.setCancel(true);
                return;
            }
            // Ids come from the fbasedataid of each multi-select row; a Set collapses duplicate
            // picks.
            Set<Long> orgIdSet = new HashSet<>();
            org.forEach(o -> {
                orgIdSet.add(o.getDynamicObject("fbasedataid").getLong("id"));
            });

            Set<Long> accountIdSet = new HashSet<>();
            costAccount.forEach(c -> {
                accountIdSet.add(c.getDynamicObject("fbasedataid").getLong("id"));
            });

            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            // getPeriodTypeFilter returns null only when the chosen accounts span more than one
            // period type, so a range across mixed calendars is blocked here.
            QFilter filter = getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), orgIdSet, accountIdSet);
            if (filter == null) {
                this.getView().showTipNotification(ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。", "DiffResultCompRptPlugin_2", "macc-sca-report"));
                evt.setCancel(true);
                return;
            }
            qFilters.add(filter);

            // Appends an "id >=" lower bound taken from the accounts' earliest start period, or an
            // "id = -1" filter when no control record exists.
            getStartPeriodFilter(qFilters, accountIdSet);
            qFilters.add(new QFilter("isadjustperiod", "=", false));
        });

        BasedataEdit endPeriod = this.getControl("endperiod");
        // The end-period picker repeats the start-period checks and filters; keeping start not
        // later than end is handled by setPeriodRange after a value is picked.
        endPeriod.addBeforeF7SelectListener(evt -> {
            DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
            if (org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffResultCompRptPlugin_0", "macc-sca-report"));
                evt.setCancel(true);
                return;
            }

            DynamicObjectCollection costAccount = (DynamicObjectCollection) this.getModel().getValue("costaccount");
            if (CadEmptyUtils.isEmpty(costAccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "DiffResultCompRptPlugin_1", "macc-sca-report"));
                evt.setCancel(true);
                return;
            }
            Set<Long> orgIdSet = new HashSet<>();
            org.forEach(o -> {
                orgIdSet.add(o.getDynamicObject("fbasedataid").getLong("id"));
            });

            Set<Long> accountIdSet = new HashSet<>();
            costAccount.forEach(c -> {
                accountIdSet.add(c.getDynamicObject("fbasedataid").getLong("id"));
            });

            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            QFilter filter = getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), orgIdSet, accountIdSet);
            if (filter == null) {
                this.getView().showTipNotification(ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。", "DiffResultCompRptPlugin_2", "macc-sca-report"));
                evt.setCancel(true);
                return;
            }
            qFilters.add(filter);
            getStartPeriodFilter(qFilters, accountIdSet);
            qFilters.add(new QFilter("isadjustperiod", "=", false));
        });

        BasedataEdit products = this.getControl("materials");
        // The material picker needs an org and a material group standard before it opens.
        products.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
            Set<Long> orgIds = new HashSet<>();
            org.forEach(o -> {
                orgIds.add(o.getDynamicObject("fbasedataid").getLong("id"));
            });

            if (org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffResultCompRptPlugin_0", "macc-sca-report"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            DynamicObject materialGrpStdObj = (DynamicObject) this.getModel().getValue("materialgrpstd");
            if (materialGrpStdObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "DiffResultCompRptPlugin_3", "macc-sca-report"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            // Base material filter for the selected orgs, passed as a list.
            qFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList<>(orgIds)));
            DynamicObject materialGroupStandard = (DynamicObject) this.getModel().getValue("materialgrpstd");
            DynamicObjectCollection mulmaterialGroup = (DynamicObjectCollection) this.getModel().getValue("mulmaterialgroup");
            // A classification filter is added when groups are chosen, or when the standard's id
            // differs from the literal here; with that standard and no groups, only the base
            // filter applies.
            if (!CollectionUtils.isEmpty(mulmaterialGroup) || materialGroupStandard.getLong("id") != 730148448254487552L) {
                qFilters.add(MaterialGroupHelper.getClassifiedMaterialIdFilter(mulmaterialGroup, false, materialGroupStandard));
            }
        });

        BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
        // The group-standard picker shows only the standard ids the bd master-data service returns
        // for the selected orgs on bd_material.
        materialgrpstd.addBeforeF7SelectListener(beforeF7SelectEvent -> {

            DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
            List<Long> orgIds = new ArrayList<>();
            org.forEach(o -> {
                orgIds.add(o.getDynamicObject("fbasedataid").getLong("id"));
            });

            if (org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffResultCompRptPlugin_0", "macc-sca-report"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            // The service result is cast to Set<Long>; the "in" filter below uses it as returned.
            Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[]{"bd_material", orgIds, true});
            QFilter idFilter = new QFilter("id", "in", ids);
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(idFilter);

        });

        MulBasedataEdit mulmaterialgroup = this.getControl("mulmaterialgroup");
        // The material-group picker checks the group standard before it checks the org, the
        // reverse of the other pickers, so a user missing both sees the standard prompt first.
        mulmaterialgroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {

            DynamicObject materialgrpstdObj = (DynamicObject) this.getModel().getValue("materialgrpstd");
            //物料核算组织
            DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
            List<Long> orgIds = new ArrayList<>();
            org.forEach(o -> {
                orgIds.add(o.getDynamicObject("fbasedataid").getLong("id"));
            });
            if (materialgrpstdObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "DiffResultCompRptPlugin_3", "macc-sca-report"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            //物料核算组织
            if (org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "DiffResultCompRptPlugin_4", "macc-sca-report"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // 对分类二级分类过个性化参数传递到列表中
            QFilter materialGroupFilter = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", orgIds, materialgrpstdObj.getPkValue(), false});
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(materialGroupFilter);

            // The org list and group standard go to the list form as custom params, where its own
            // plugins can read them; setF7ClickByFilter(false) is set on the same parameter.
            Map<String, Object> params = new HashMap<>(2);
            params.put("useOrgs", orgIds);
            // 设置参数
            listShowParameter.setCustomParams(params);
            listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
            listShowParameter.setF7ClickByFilter(false);
        });

        BasedataEdit costCenterInput = this.getControl("fcostcenter");
        // Cost-center picker: after the org check it ORs together one cost-center filter per
        // selected org, so a center qualifies if it belongs to any of them. For example, orgs A
        // and B give filterA.or(filterB).
        costCenterInput.addBeforeF7SelectListener(evt -> {
            DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
            if (org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。", "DiffResultCompRptPlugin_5", "macc-sca-report"));
                evt.setCancel(true);
            } else {
                Set<Long> orgIdSet = new HashSet<>();
                org.forEach(o -> {
                    orgIdSet.add(o.getDynamicObject("fbasedataid").getLong("id"));
                });
                QFilter qfId = null;
                for (Long orgId : orgIdSet) {
                    QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactoryForList(orgId, null, this.getView().getFormShowParameter().getAppId(), getBillEntityId());
                    if (qfId != null) {
                        qfId = qfId.or(costCenterIdFilter);
                    } else {
                        qfId = costCenterIdFilter;
                    }
                }
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                // Every cost-center list is also limited to orgduty.number equal to "4".
                QFilter qfNumber = new QFilter("orgduty.number", "=", "4");
                List<QFilter> qFilters = filterParameter.getQFilters();
                // qfId is null only when no org id was collected, and then only the orgduty filter
                // applies.
                if (qfId != null) {
                    qFilters.add(qfId);
                }
                qFilters.add(qfNumber);
            }
        });

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Org ids are gathered before the switch, even though only the costaccount case reads
        // them.
        DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
        Set<Long> orgIds = new HashSet<>();
        org.forEach(o -> {
            orgIds.add(o.getDynamicObject("fbasedataid").getLong("id"));
        });
        switch (name) {
            case "org":
                // The org list is cut to orgs the user holds the given permission item on that
                // also have a standard-cost start record for app "sca".
                List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIdsByPermItem(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId(), "47150e89000000ac");
                Set<Long> orgs = getStandCostOrgs(hasPermAccountOrgIds);
                QFilter idFilter = new QFilter("id", "in", orgs);
                listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
                // Sub-orgs are included only for small lists: with 50 allowed orgs isIncludeAllSub
                // is set, with 51 it is not.
                if (orgs.size() <= 50) {
                    listShowParameter.setCustomParam("isIncludeAllSub", true);
                }
                break;
            case "costaccount":
                if (org.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffResultCompRptPlugin_0", "macc-sca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Accounts are limited to those whose cad_sysparam entry uses itemized reduction
                // for the chosen orgs; getCostAccountIds yields {-1} when there is none.
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", getCostAccountIds(orgIds)));
                break;
            case "fcostobject":
                setCostObjectBeforeF7Select(beforeF7SelectEvent);
                break;
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyname = e.getProperty().getName();
        // Only the first change-set entry is read; it is used by the showkeycols and difftypes
        // branches.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyname) {
            case "org":
                // A new org invalidates everything derived from it, so the dependents are cleared
                // before setCostAccount picks fresh defaults.
                this.getModel().setValue("costaccount", null);
                this.getModel().setValue("currency", null);
                this.getModel().setValue("startperiod", null);
                this.getModel().setValue("endperiod", null);
                this.getModel().setValue("fcostcenter", null);
                this.getModel().setValue("fcostobject", null);
                setCostAccount();
                break;
            // A new cost account selection recomputes currency and then the default period range.
            case "costaccount":
                setCurrencyAndPeriod();
                break;
            case "showkeycols":
                showColSet(newValue);
                break;
            case "difftypes":
                showQty(newValue);
                break;
            // Editing either bound calls setPeriodRange with the bound that changed, so that bound
            // wins when the two conflict.
            case "startperiod":
                setPeriodRange("begin");
                break;
            case "endperiod":
                setPeriodRange("end");
                break;
            // Groups and materials depend on the standard, so they are cleared when it changes; a
            // new group list likewise clears materials.
            case "materialgrpstd":
                this.getModel().setValue("mulmaterialgroup", null);
                this.getModel().setValue("materials", null);
                break;
            case "mulmaterialgroup":
                this.getModel().setValue("materials", null);
                break;
            // Cost objects are filtered by fbizstatus, so a changed status clears the current pick.
            case "fbizstatus":
                this.getModel().setValue("fcostobject", null);
                break;
            // Turning the year total on requires the period key column. This branch adds it and
            // writes the column list back only when it was missing.
            case VIEWTOTAL:
                boolean viewTotal = (boolean) this.getModel().getValue(VIEWTOTAL);
                if (viewTotal) {
                    ReportConf reportConf = ReportDataHandle.loadReportConf(this.getBillEntityId());
                    if (reportConf == null) {
                        this.getModel().setValue(VIEWTOTAL, true);
                        break;
                    }
                    Set<String> selectSet = getSelectKeyHashSet(this.getModel().getDataEntity().getString("showkeycols"));
                    boolean isUpdateViewItem = false;
                    // HashSet.add returns true only if "period" was not already selected, which
                    // decides whether the tip and rewrite happen.
                    if (selectSet.add("period")) {
                        isUpdateViewItem = true;
                    }
                    if (isUpdateViewItem) {
                        this.getView().showTipNotification(ResManager.loadKDString("展示本年累计时，会打开核算期间的展示。", "DiffResultCompRptPlugin_13", "macc-sca-report"));
                        // The rewrite is wrapped in beginInit/endInit, the model's initialization
                        // mode, rather than made as a plain edit.
                        this.getModel().beginInit();
                        setShowCol(selectSet);
                        this.getModel().endInit();
                    }
                }
                break;
        }
    }

    /**
     * Rebuilds showqtycols from the chosen difference types. For each known type code it adds or
     * removes that type's five quantity columns, and it leaves columns of unknown codes untouched.
     */
    private void showQty(Object newValue) {
        String selectKey = (String) newValue;
        Set<String> diffCol = getSelectKeyHashSet(selectKey);

        String showQtyCols = this.getModel().getDataEntity().getString("showqtycols");

        Set<String> showQtyCol = getSelectKeyHashSet(showQtyCols);
        // Example: difftypes "P,Q" adds startdiffqty, currdiffqty, enddiffqty, compdiffqty,
        // totaldiffqty and the same five madediff columns, and removes the columns of every other
        // listed code.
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

        // Rejoined with a trailing comma; getSelectKeyHashSet drops the resulting empty piece when
        // the string is parsed again.
        StringBuilder sb = new StringBuilder();
        for (String field : showQtyCol) {
            sb.append(field).append(",");
        }
        this.getModel().setValue("showqtycols", sb.toString());
        this.getView().updateView("showqtycols");

    }

    private void dealDiffQtyFieldSelect(String difftype, Set<String> diffCol, Set<String> showQtyCol) {
        // Codes without a mapping return null and are skipped, so their columns stay as they were.
        String field = this.getDiffField(difftype);
        if (field == null) {
            return;
        }
        // The five column keys are the field name prefixed with start, curr, end, comp and total.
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

    /**
     * Maps a one-letter difference-type code to the base name of its quantity columns; any other
     * code gives null.
     */
    private String getDiffField(String difftype) {
        String field = null;
        switch (difftype) {
            case "P":
                field = "diffqty";
                break;
            case "Q":
                field = "madediff";
                break;
            case "S":
                field = "madeupamt";
                break;
            case "R":
                field = "unjoindiffamt";
                break;
            case "M":
                field = "stdcostupamt";
                break;
            case "G":
                field = "orddiff";
                break;
            case "H":
                field = "invoicediff";
                break;
            case "K":
                field = "feediff";
                break;
            case "T":
                field = "otherdiff";
                break;
            case "C":
                field = "falldiff";
                break;
            case "X":
                field = "reservediffx";
                break;
            case "W":
                field = "reservediffw";
                break;
            case "Y":
                field = "reservediffy";
                break;
        }

        return field;
    }

    /**
     * Applies the key-column selection to the rest of the panel: the year-total switch, the
     * material filter fields, the cost object versus product fields, and the material column that
     * some fields need.
     */
    private void showColSet(Object newValue) {
        String selectKey = (String) newValue;
        Set<String> selectSet = getSelectKeyHashSet(selectKey);
        //校验本年累计,本期字段必选
        boolean viewTotal = (boolean) this.getModel().getValue(VIEWTOTAL);
        // This mirrors the VIEWTOTAL branch of propertyChanged: when period is dropped from the
        // key columns, the year total is switched off inside beginInit/endInit.
        if (viewTotal) {
            ReportConf reportConf = ReportDataHandle.loadReportConf(this.getBillEntityId());
            if (reportConf != null) {
                boolean isUpdateViewItem = false;
                if (!selectSet.contains("period")) {
                    isUpdateViewItem = true;
                }
                if (isUpdateViewItem) {
                    this.getView().showTipNotification(ResManager.loadKDString("未展示核算期间明细信息，关闭展示本年累计开关。", "DiffResultCompRptPlugin_11", "macc-sca-report"));
                    this.getModel().beginInit();
                    this.getModel().setValue(VIEWTOTAL, false);
                    this.getView().updateView(VIEWTOTAL);
                    this.getModel().endInit();
                }
            }
        }

        // The material filters are enabled only when grouping by material or material group.
        // Otherwise groups and materials are cleared, but the standard keeps its value.
        boolean isdetail = selectSet.contains("material") || selectSet.contains("materialgroup");
        this.getView().setEnable(isdetail, "materialgrpstd");
        this.getView().setEnable(isdetail, "mulmaterialgroup");
        this.getView().setEnable(isdetail, "materials");

        if (!isdetail) {
            this.getModel().setValue("mulmaterialgroup", null);
            this.getModel().setValue("materials", null);
        }

        // Cost object and product filters are mutually exclusive: the hidden one is cleared so a
        // stale value cannot reach buildPurDiffAllocParam.
        boolean iscostobject = selectSet.contains("costobject");
        if (iscostobject) {
            this.getView().setVisible(Boolean.TRUE,
                    "fcostobject", "fbizstatus");
            this.getView().setVisible(Boolean.FALSE,
                    "fproduct");
            this.getModel().setValue("fproduct", null);
        } else {
            this.getView().setVisible(Boolean.FALSE,
                    "fcostobject", "fbizstatus");
            this.getView().setVisible(Boolean.TRUE,
                    "fproduct");
            this.getModel().setValue("fcostobject", null);
            this.getModel().setValue("fbizstatus", null);
        }


        boolean isneedSelMaterial = false;
        // If a field listed in PurDiffAllocRptConstant.materialField is selected without
        // "material", material is added and the column list is written back.
        if (!selectSet.contains("material")) {
            for (String field : PurDiffAllocRptConstant.materialField) {
                if (selectSet.contains(field)) {
                    isneedSelMaterial = true;
                }
            }
        }
        if (isneedSelMaterial) {
            selectSet.add("material");
            //联动修改界面参数
            this.setShowCol(selectSet);
        }

    }


    /**
     * Returns the big-table column keys of the report config in config order. A null filter keeps
     * every column; otherwise only those the filter accepts are kept.
     */
    public static List<String> filterBigtableCols(ReportConf conf, IFilter<BigTableColConf> filter) {
        List<BigTableColConf> bigTableColConf = conf.getBigTableColConf();
        List<String> fsCol = new ArrayList<>(10);
        for (BigTableColConf colConf : bigTableColConf) {
            if (filter == null) {
                fsCol.add(colConf.getCol());
                continue;
            }
            if (filter.filter(colConf)) {
                fsCol.add(colConf.getCol());
            }
        }
        return fsCol;
    }

    /**
     * Joins the set with trailing commas in HashSet iteration order, so column order in the stored
     * string is not preserved.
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
     * Parses a comma list into a mutable set. Null or empty input gives an empty set, and
     * ",org,,period" gives {org, period} after the empty piece is removed.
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


    /*
     * 校验查询参数
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        List<String> pros = Lists.newArrayList(
                "org",
                "costaccount",
                "currency",
                "startperiod",
                "endperiod",
                "materialgrpstd"

        );
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
        if (!isPass) {
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "DiffResultCompRptPlugin_6", "macc-sca-report"));
            return false;
        }

        Set<String> selectSet = getSelectKeyHashSet(this.getModel().getDataEntity().getString("showkeycols"));
        if (selectSet.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择汇总依据。", "DiffResultCompRptPlugin_7", "macc-sca-report"));
            return false;
        }


        DiffResultCompParam param = buildPurDiffAllocParam(this.getModel().getDataEntity());
        this.getQueryParam().getCustomParam().put(DiffResultCompParam.class.getName(), param);
        return true;
    }


    /**
     * 查询后的数据处理，合并相同值
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);

        if (CadEmptyUtils.isEmpty(rowData)) {
            return;
        }
        boolean hidesame = this.getModel().getDataEntity().getBoolean("mergesame");
        if (hidesame) {
            Set<String> selectSet = getSelectKeyHashSet(this.getModel().getDataEntity().getString("showkeycols"));
            ReportConf reportConf = ReportDataHandle.loadReportConf(this.getBillEntityId());
            if (reportConf != null) {
                List<String> confs = filterBigtableCols(reportConf, null);
                List<String> needClearCols = new ArrayList<>(10);
                boolean isDown = false;
                // Only columns before the first key containing "element" count. With config [org,
                // period, element, material] and selection {org, material}, only org is cleared,
                // because material comes after the element column.
                for (String conf : confs) {
                    if (conf.contains("element")) {
                        isDown = true;
                    }
                    if (isDown) {
                        continue;
                    }
                    if (selectSet.contains(conf)) {
                        needClearCols.add(conf);
                    }
                }
                if (!needClearCols.isEmpty()) {
                    // Each listed field that is being cleared also clears its companion column
                    // named with a "num" suffix. The loop reads the source constant, not the
                    // growing list.
                    for (String field : DiffResultCompRptSourceCf.ADD_NUM_FIELDS) {
                        if (needClearCols.contains(field)) {
                            needClearCols.add(field + "num");
                        }
                    }
                    // The same key array is passed for both arguments of the helper.
                    ReportUtils.clearFileNameValue(needClearCols.toArray(new String[]{}), rowData, needClearCols.toArray(new String[]{}));
                }
            }
        }
    }


    /**
     * 新建数据后初始化过滤条件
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
            // filterGrid returns true for columns whose top-level key is not in its set, so only
            // those columns stay in the grid.
            if (filterGrid(fieldName)) {
                cols.add(info);
            }
        }
        filterGrid.setFilterColumns(cols);
        setCommonValues();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = (String) fsp.getCustomParam("hpParam");
        // When opened with hpParam, showColSet syncs the dependent fields and the search runs
        // immediately; the default initialization below is skipped.
        if (!CadEmptyUtils.isEmpty(openParamStr)) {
            String selectKeyVal = this.getModel().getDataEntity().getString("showkeycols");
            this.showColSet(selectKeyVal);
            ReportFilter filter = this.getControl("reportfilterap");
            filter.search();
            return;
        }


        // An org already present means the panel came with values, so the defaults below are not
        // applied over it.
        DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
        if (!org.isEmpty()) {
            return;
        }
        this.initQueryInfo();
        String selectKeyVal = this.getModel().getDataEntity().getString("showkeycols");
        this.showColSet(selectKeyVal);
        // Both column-sync routines run once so enablement, visibility and quantity columns match
        // the default selections.
        this.showQty(this.getModel().getDataEntity().getString("difftypes"));

    }

    /**
     * Copies org, accounts, currency and the period range from the hpParam JSON into the model.
     * Org goes first because each setValue may trigger the org cascade, and the later explicit
     * values then overwrite what the cascade chose.
     */
    private void setCommonValues() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = (String) fsp.getCustomParam("hpParam");
        if (!CadEmptyUtils.isEmpty(openParamStr)) {
            DiffResultCompParam param = SerializationUtils.fromJsonString(openParamStr, DiffResultCompParam.class);
            this.getModel().setValue("org", param.getOrgIds().toArray());
            this.getModel().setValue("costaccount", param.getCostaccountIds().toArray());
            this.getModel().setValue("currency", param.getCurrency());
            // 期间
            this.getModel().setValue("endperiod", param.getEndperiod());
            this.getModel().setValue("startperiod", param.getStartperiod());
        }
    }


    /**
     * Splits a filter-column field name on dots and tests its first segment; names such as
     * "costcenter.number" are judged by "costcenter".
     */
    private boolean filterGrid(String fieldName) {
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
     * Packs the panel into a DiffResultCompParam: multi-selects become id lists, single picks
     * become ids or null, and difftypes becomes a list of codes. It ends with the period ids of
     * the chosen range.
     */
    private DiffResultCompParam buildPurDiffAllocParam(DynamicObject dataEntity) {
        DiffResultCompParam param = new DiffResultCompParam();
        param.setOrgIds(getDynValues(dataEntity, "org"));
        param.setCostaccountIds(getDynValues(dataEntity, "costaccount"));
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        // Without a currency, the currency and both precisions stay unset on the param.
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
        param.setDisplayNextLevelDiff(this.getModel().getDataEntity().getBoolean("displaynleveldiff"));
        this.getQueryParam().getCustomParam().put(DiffResultCompParam.class.getName(), param);

        param.setDisplayUnallocDiff(dataEntity.getBoolean("displayunallocdiff"));
        List<String> diffTypeList = null;
        // "P,Q" becomes [P, Q]; an empty string becomes an empty list rather than null.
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
        param.setPeriodIds(getPeriodIds(param.getStartperiod(), param.getEndperiod(), periodType));

        return param;
    }

    /*
     * 获取期间类型期间集合
     */
    private List<Long> getPeriodIds(Long startPeriod, Long endPeriod, Long periodType) {
        QFilter filter = new QFilter("id", ">=", startPeriod);
        filter.and(new QFilter("id", "<=", endPeriod));

        filter.and(new QFilter("periodtype", "=", periodType));
        DynamicObjectCollection cols = QueryServiceHelper.query("bd_period",
                "id", filter.toArray(), null);

        return DynamicObjectHelper.getIdList(cols, "id");

    }


    /**
     * Returns the picked base-data id, or null when the field is empty.
     */
    private Long getDynId(DynamicObject dataEntity, String key) {
        DynamicObject objDyn = dataEntity.getDynamicObject(key);
        if (objDyn == null) {
            return null;
        }
        return objDyn.getLong("id");
    }

    /**
     * Returns the fbasedataid ids of a multi-select field in row order; a null collection gives
     * null and an empty one gives an empty list.
     */
    private List<Long> getDynValues(DynamicObject dataEntity, String key) {
        DynamicObjectCollection objDyns = dataEntity.getDynamicObjectCollection(key);
        if (objDyns == null) {
            return null;
        }
        return objDyns.stream().map(t -> t.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
    }

    /**
     * Keeps the start period no later than the end period, comparing their begin dates. For
     * example, after picking March as start with January as end, the end is moved to March; after
     * editing the end instead, the start is moved.
     */
    public void setPeriodRange(String editedBound) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject beginperiod = dataEntity.getDynamicObject("startperiod");
        DynamicObject endperiod = dataEntity.getDynamicObject("endperiod");
        if (beginperiod == null || endperiod == null) {
            return;
        }

        // Equal begin dates count as a valid one-period range and are left as they are.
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
     * 初始化查询信息
     */
    private void initQueryInfo() {
        //设置默认的核算组织为所在组织
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        boolean isAccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        if (isAccount && PermItemCheckHelper.isPerm(this.getBillEntityId(), "47150e89000000ac", AppIdHelper.getCurAppNumAndDefaultSca(this.getView()), currentOrgId)) {
            this.getModel().setValue("org", new Object[]{currentOrgId});
            this.setCostAccount();
            this.getView().updateView();
        }
    }


    /**
     * 成本账簿
     */
    public void setCostAccount() {
        IDataModel model = this.getModel();
        DynamicObjectCollection org = (DynamicObjectCollection) model.getValue("org");
        if (CollectionUtils.isEmpty(org)) {
            this.getModel().setValue("costaccount", null);
            return;
        }

        Set<Long> orgIds = new HashSet<>();
        org.forEach(o -> {
            orgIds.add(o.getDynamicObject("fbasedataid").getLong("id"));
        });

        DynamicObjectCollection costAccounts = getCostAccount(orgIds);

        //组织下成本账簿，如果组织的成本账簿不唯一，获取主成本账簿，如果没有，则不取。如果取到成本账簿，判断成本账簿期间类型是否唯一，不唯一，不取
        Map<Long, DynamicObjectCollection> orgAndCostMap = new HashMap<>();
        for (DynamicObject costAccount : costAccounts) {
            // Start-cost rows are grouped by org so each org contributes at most one account.
            orgAndCostMap.computeIfAbsent(costAccount.getLong("orgid"), r -> new DynamicObjectCollection()).add(costAccount);
        }

        List<Long> accountIds = new ArrayList<>();
        // 获取组织下主账簿，
        for (Map.Entry<Long, DynamicObjectCollection> entry : orgAndCostMap.entrySet()) {
            DynamicObjectCollection values = entry.getValue();
            // An org with one enabled account uses it. With several, the first main account is
            // used; if none is marked main, that org contributes nothing.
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

        // 判断核算组织是否启用成本账簿 成本账簿置空
        QFilter orgQF = new QFilter("org", "in", orgIds);
        QFilter costAccountQF = new QFilter("entry.costaccount", "in", accountIds);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_sysctrlentity", "id, entry.currentperiod AS currentperiod", new QFilter[]{orgQF, costAccountQF});
        Set<Long> periods = new HashSet<>();
        if (!dynamicObjects.isEmpty()) {
            dynamicObjects.forEach((dynamicObject) -> {
                periods.add(dynamicObject.getLong("currentperiod"));
            });
        }

        // Example: if org A's account is in period 5 and org B's in period 6, two distinct periods
        // mean no default and the field is cleared.
        if (accountIds.isEmpty() || periods.size() > 1) {
            this.getModel().setValue("costaccount", null);
            return;
        }


        // Only accounts that also appear in the itemized-reduction set survive; an empty
        // intersection clears the field.
        Set<Long> costAccountIds = this.getCostAccountIds(orgIds);
        Set<Long> collectIds = accountIds.stream().filter(costAccountIds::contains).collect(Collectors.toSet());

        if (collectIds.isEmpty()) {
            this.getModel().setValue("costaccount", null);
            return;
        }
        model.setValue("costaccount", collectIds.toArray());
        this.getView().updateView("costaccount");
        this.setCurrencyAndPeriod();
    }

    /**
     * Currency is set before the period, and setCurrency may clear the accounts before setPeriod
     * reads them.
     */
    private void setCurrencyAndPeriod() {
        this.setCurrency();
        this.setPeriod();
    }


    /**
     * 暂支持同种币别的账簿
     */
    public void setCurrency() {
        DynamicObjectCollection costAccounts = (DynamicObjectCollection) this.getModel().getValue("costaccount");
        if (costAccounts.isEmpty()) {
            this.getModel().setValue("currency", null);
            return;
        }

        Set<Long> calpolicys = new HashSet<>();
        for (DynamicObject row : costAccounts) {
            DynamicObject calPolicy = row.getDynamicObject("fbasedataid")
                    .getDynamicObject("calpolicy");
            if (calPolicy == null) {
                continue;
            }
            calpolicys.add(calPolicy.getLong("id"));
        }
        if (calpolicys.isEmpty()) {
            this.getModel().setValue("currency", null);
            return;
        }
        Set<Long> currencyIds = new HashSet<>();
        DynamicObjectCollection objectCollection =
                QueryServiceHelper.query("cal_bd_calpolicy",
                        "currency", new QFilter[]{
                                new QFilter("id", "in", calpolicys)});
        for (DynamicObject dynamicObject : objectCollection) {
            currencyIds.add(dynamicObject.getLong("currency"));
        }
        if (currencyIds.isEmpty()) {
            this.getModel().setValue("currency", null);
            return;
        }
        if (currencyIds.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿。",
                    "DiffResultCompRptPlugin_8", "macc-sca-report"));
            this.getModel().setValue("costaccount", null);
            this.getView().updateView("costaccount");
            return;
        }
        // Exactly one id remains here, so the first array element is that currency.
        this.getModel().setValue("currency", currencyIds.toArray()[0]);
        this.getView().updateView("currency");
    }

    /**
     * 期间根据组织和成本账簿取当前期间字段，判断核算组织和成本账簿之间是否启用存货期初成本
     */
    public void setPeriod() {

        DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
        DynamicObjectCollection account = (DynamicObjectCollection) this.getModel()
                .getValue("costaccount");
        Set<Long> orgIds = new HashSet<>();
        Set<Long> costAccountIds = new HashSet<>();
        org.forEach(o -> {
            orgIds.add(o.getDynamicObject("fbasedataid").getLong("id"));
        });
        account.forEach(c -> {
            costAccountIds.add(c.getDynamicObject("fbasedataid").getLong("id"));
        });

        if (orgIds.isEmpty() || costAccountIds.isEmpty()) {
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
            return;
        }
        // 判断核算组织是否启用成本账簿 成本账簿置空
        QFilter orgQF = new QFilter("org", "in", orgIds);
        QFilter costAccountQF = new QFilter("entry.costaccount", "in", costAccountIds);
        // Sorting by currentperiod descending puts the highest period id first, and the defaults
        // use that row.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_sysctrlentity", "id,entry.calpolicy.periodtype as periodtype, entry.currentperiod AS currentperiod", new QFilter[]{orgQF, costAccountQF}, "entry.currentperiod desc");
        if (dynamicObjects.isEmpty()) {
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
        } else {
            List<Long> periods = new ArrayList<>(10);
            // 支持相同期间类型
            Set<Long> periodTypes = Sets.newHashSetWithExpectedSize(4);

            for (DynamicObject dynamicObject : dynamicObjects) {
                Long currentPeriod = dynamicObject.getLong("currentperiod");
                // The list skips duplicates while keeping the descending order, so periods.get(0)
                // stays the highest id.
                if (!periods.contains(currentPeriod)) {
                    periods.add(currentPeriod);
                }
                periodTypes.add(dynamicObject.getLong("periodtype"));
            }

            if (periodTypes.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。", "DiffResultCompRptPlugin_2", "macc-sca-report"));
                this.getModel().setValue("startperiod", null);
                this.getModel().setValue("endperiod", null);
            } else if (!CadEmptyUtils.isEmpty(periods)) {
                // Example: current periods 12 and 10 with one period type set both bounds to 12.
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

    /**
     * Lists org id, account id and main-account flag for enabled accounts of the given orgs in
     * sca_startstdcost; one row per account entry.
     */
    public DynamicObjectCollection getCostAccount(Set<Long> orgIds) {
        QFilter accountorgQF = new QFilter("org", "in", orgIds);
        QFilter enablestdtQF = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        return QueryServiceHelper.query("sca_startstdcost",
                "org.id as orgid,entryentity.costaccount.id as accountid,entryentity.costaccount.ismainaccount as ismainaccount",
                new QFilter[]{accountorgQF, enablestdtQF});
    }

    /**
     * Builds a period-type filter from the start-cost records of the app, orgs and accounts. No
     * records gives "periodtype > 0", one type gives "periodtype in" that type, and several types
     * give null, which callers treat as an error.
     */
    public static QFilter getPeriodTypeFilter(String appNum, Set<Long> orgIds, Set<Long> costAccountIds) {
        QFilter qfAppNum = new QFilter("appnum", "=", appNum);
        QFilter qfOrg = new QFilter("org", "in", orgIds);
        QFilter qfCostAccount = new QFilter("entryentity.costaccount", "in", costAccountIds);
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", "entryentity.calpolicy.periodtype periodtype", new QFilter[]{qfAppNum, qfOrg, qfCostAccount});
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

    /**
     * Adds an "id >=" filter at the earliest start period among the accounts' control records.
     * With no record it adds "id = -1" instead.
     */
    private void getStartPeriodFilter(List<QFilter> qFilters, Set<Long> costAccountIds) {
        QFilter filter = new QFilter("entry.costaccount", "in", costAccountIds);
        DynamicObjectCollection result = QueryServiceHelper.query("cal_sysctrlentity", "entry.startperiod.id startperiod,entry.currentperiod.id currentperiod", filter.toArray());
        if (result.isEmpty()) {
            qFilters.add(new QFilter("id", "=", -1L));
            return;
        }
        // Minimum scan seeded from the first row: start periods 3, 1 and 5 give 1.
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
     * Keeps the permitted orgs that have an sca standard-cost start record. When none are found
     * the set holds only -1, so the org list matches id -1 rather than an empty in-list.
     */
    private Set<Long> getStandCostOrgs(List<Long> hasPermAccountOrgIds) {
        QFilter filter = new QFilter("org", "in", hasPermAccountOrgIds);
        filter.and("appnum", "=", "sca");
        Set<Long> orgSet = new HashSet<>(16);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("sca_startstdcost", "org", new QFilter[]{filter});
        if (dynamicObjects.isEmpty()) {
            orgSet.add(-1L);
            return orgSet;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            orgSet.add(dynamicObject.getLong("org"));
        }
        return orgSet;
    }

    /**
     * Reads the cost accounts whose cad_sysparam entry for these orgs has reductstrategy
     * ITEMIZED_REDUCT on the costaccounttabpage tab; -1 is added only when there are none.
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
        sysParams.forEach(s -> costIds.add(s.getLong("costAccountId")));
        return costIds;
    }

    /**
     * Limits cost objects to the chosen orgs, to the chosen cost centers when any are set, and to
     * the chosen business status.
     */
    private void setCostObjectBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection org = dataEntity.getDynamicObjectCollection("org");
        DynamicObjectCollection costCenter = dataEntity.getDynamicObjectCollection("fcostcenter");
        String bizstatus = dataEntity.getString("fbizstatus");
        if (org.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。", "DiffResultCompRptPlugin_5", "macc-sca-report"));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        Set<Long> orgIds = new HashSet<>();
        org.forEach(o -> {
            orgIds.add(o.getDynamicObject("fbasedataid").getLong("id"));
        });
        QFilter filter = new QFilter("org", "in", orgIds);
        if (!CollectionUtils.isEmpty(costCenter)) {
            Set<Long> costCenterIds = new HashSet<>();
            costCenter.forEach(o -> {
                costCenterIds.add(o.getDynamicObject("fbasedataid").getLong("id"));
            });
            filter.and(new QFilter("costcenter", "in", costCenterIds));
        }
        // Only status "A" or "B" narrows the list; an empty or other value leaves status
        // unfiltered.
        if ("A".equals(bizstatus) || "B".equals(bizstatus)) {
            filter.and(new QFilter("bizstatus", "=", bizstatus));
        }
        listShowParameter.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * Returns the form's entity name, which is used as the key for report config, permission
     * checks and the log.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);

        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
        // With no org selected the method returns before the check, so the operation continues.
        if (CadEmptyUtils.isEmpty(org)) {
            return;
        }
        if (!"exportexcel".equals(operateKey) && !"syncexportexcel".equals(operateKey)) {
            return;
        }
        boolean perm = PermItemCheckHelper.isPerm(this.getBillEntityId(), "47150e89000000ac", this.getView().getFormShowParameter().getAppId(), org.get(0).getDynamicObject("fbasedataid").getLong("id"));
        if (perm) {
            return;
        }
        this.getView().showErrorNotification(ResManager.loadKDString("无“查询”权限，请联系管理员。", "DiffResultCompRptPlugin_14", "macc-sca-report"));
        args.setCancel(true);
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        String opType = ResManager.loadKDString("查询", "DiffResultCompRptPlugin_10", "macc-sca-report");
        String checkType = ResManager.loadKDString("查询成功", "DiffResultCompRptPlugin_12", "macc-sca-report");
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType,
                this.getBillEntityId(), this.getModel());
    }
}
