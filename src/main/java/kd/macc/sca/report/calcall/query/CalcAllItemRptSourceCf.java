/*
 * Sets up a report's data pipeline from a CalcAllItemRptParam. setupCtx reads the param from the
 * context, builds the fixed query filters from it, and adds the showProps keys to the context's
 * shown key columns. The param is kept in a field that later stages read, so setupCtx must run
 * before transFormAfterGroup and buildShowColumn. After grouping, transFormAfterGroup adds a
 * CalcAllItemRptHandleGroupRow transform built from the same param and context. buildShowColumn
 * hides some columns and moves the period, total and difference columns under six captioned column
 * groups that are appended at the end.
 */
package kd.macc.sca.report.calcall.query;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.report.calcall.handle.CalcAllItemRptHandleGroupRow;
import kd.macc.sca.report.calcall.model.CalcAllItemRptConstant;
import kd.macc.sca.report.calcall.model.CalcAllItemRptParam;

public class CalcAllItemRptSourceCf implements IReportDataHandle {

    private final Log logger = LogFactory.getLog(CalcAllItemRptSourceCf.class);
    private CalcAllItemRptParam calcAllItemRptParam;

    /**
     * Keys in this list are marked hidden in buildShowColumn; a hidden column whose key also
     * matches a group prefix, such as pdstartamount1, is still moved into its group.
     */
    private static final List<String> hideProps = Lists.newArrayList("pdstartamount1", "pdcurramount1", "pdcompanount1", "pdendamount1", "totalamount1", "stdamount1", "diffamount1", "totalupdatediff1",
            "costcenter", "costobject", "period", "periodord", "costcenterord", "datatype", "subelement", "resource", "totalupdatediff", "currency", "material", "costaccount", "matgroup", "group");

    /**
     * Added to the context's shown key columns by configKeyCols; duplicates such as subelement
     * collapse because the target is a Set.
     */
    private static final List<String> showProps = Lists.newArrayList("pdstartamount1", "pdcurramount1", "pdcompanount1", "pdendamount1", "totalamount1", "stdamount1", "diffamount1", "totalupdatediff1",
            "costcenter", "costobject", "costobjectname", "costaccount", "period", "materialgroup", "materialgroupnumber", "material", "manuorg", "manuorgnum", "bizstatus", "costcentername",
            "unit", "element", "elementnum", "subelementnum", "subelement", "subelementname", "matversion", "auxpty", "resource", "diffamount", "totalupdatediff", "periodord", "costcenterord",
            "currency", "periodname", "datatype", "subelement", "productnum", "costobjectnum", "product", "producttype", "costcenternum",
            "pdstartqty", "pdstartamount", "pdcurrqty", "pdcurramount","pdcompqty", "pdcompanount",
            "pdendqty", "pdendamount", "totalqty", "totalamount","stdqty", "stdamount","diff","diffqty", "materialnum", "resourcenum");


    public CalcAllItemRptSourceCf(){

    }

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        logger.info("开始设置上下文");
        // Later stages read this field, so it must be assigned here before getFixedFilter and the
        // transform and column steps use it.
        calcAllItemRptParam = ctx.getParam(CalcAllItemRptParam.class.getName());
        ctx.setShowBlockEntity(false);
        // If the context already has fixed filters they are kept and ours are appended; otherwise
        // our list becomes the context's list.
        List<QFilter> fixedFs = ctx.getFixedFs();
        if (fixedFs == null){
            ctx.setFixedFs(this.getFixedFilter());
        }else{
            fixedFs.addAll(this.getFixedFilter());
        }
        this.configKeyCols(ctx);
    }

    private void configKeyCols(ReportDataCtx ctx){
        Set<String> showKeyCols = ctx.getShowKeyCols();
        showKeyCols.addAll(showProps);
        ctx.setShowKeyCols(showKeyCols);
    }

    /**
     * Builds the filters in a fixed order: org, cost account, currency and period always, then the
     * optional ones. The cost object step depends on this order because it reuses the filters
     * added before it.
     */
    private List<QFilter> getFixedFilter(){
        List<QFilter> commonFilters = new ArrayList(10);
        Long orgId = calcAllItemRptParam.getOrgId();
        commonFilters.add(new QFilter(CalcAllItemRptConstant.ORG, "=", orgId));
        Long costAccountId = calcAllItemRptParam.getCostAccountId();
        commonFilters.add(new QFilter(CalcAllItemRptConstant.COSTACCOUNT, "=", costAccountId));
        Long currency = calcAllItemRptParam.getCurrencyId();
        commonFilters.add(new QFilter(CalcAllItemRptConstant.CURRENCY, "=", currency));
        List<Long> periodIds = calcAllItemRptParam.getPeriodIds();
        // For example, periods [7] give period = 7 and [7, 8] give period in [7, 8]; a null list
        // throws here.
        commonFilters.add(periodIds.size() == 1 ? new QFilter("period", "=", periodIds.get(0)) : new QFilter("period", "in", periodIds));

        List<Long> manuOrgIds = calcAllItemRptParam.getManuOrgIds();
        if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
            commonFilters.add(new QFilter("costobject.manuorg", "in", manuOrgIds));
        }
        List<Long> costCenterIds = calcAllItemRptParam.getCostCenterIds();
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            commonFilters.add(costCenterIds.size() == 1 ? new QFilter("costcenter", "=", costCenterIds.get(0)) : new QFilter("costcenter", "in", costCenterIds));
        }
        // The filters built so far (org, account, currency, period, manufacturing org and cost
        // center) also restrict the sca_calcresult lookup. The status and material filters added
        // later do not. If no rows match, the set is empty and the "in" filter matches nothing.
        if (!CadEmptyUtils.isEmpty(calcAllItemRptParam.getCostObjectIds())) {
            Set<Long> objectIds = CalcAllItemRptSourceCf.getDiffCalcResultMainCostObjectId(commonFilters, calcAllItemRptParam.getCostObjectIds());
            commonFilters.add(new QFilter("costobject", "in", objectIds));
        }
        // Other status values add no filter, so every status is included.
        if ("A".equals(calcAllItemRptParam.getBizStatus()) || "B".equals(calcAllItemRptParam.getBizStatus())) {
            commonFilters.add(new QFilter(CalcAllItemRptConstant.FBIZSTATUS, "=", calcAllItemRptParam.getBizStatus()));
        }
        if (Long.valueOf(CalcAllItemRptHandleGroupRow.BASE_MGS_ID).equals(calcAllItemRptParam.getMaterialgrpstd()) && !CadEmptyUtils.isEmpty(calcAllItemRptParam.getMatGroupIds())) {
            commonFilters.add(new QFilter("mulmaterialgroup", "in", calcAllItemRptParam.getMatGroupIds()));
        }
        if (!CadEmptyUtils.isEmpty(calcAllItemRptParam.getMulgroupmaterial())) {
            commonFilters.add(new QFilter("material", "in", calcAllItemRptParam.getMulgroupmaterial()));
        }
        // The param keeps the original list and the caller gets a copy, so appending to the
        // context's filters does not change the stored list.
        calcAllItemRptParam.setCommonFilters(commonFilters);
        List<QFilter> filters = new ArrayList(10);
        filters.addAll(commonFilters);
        return filters;
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {

    }

    /**
     * The default step runs first and the group plans are then set to null, so none are left on
     * the context.
     */
    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        IReportDataHandle.super.beforeGroupData(ctx);
        ctx.setGroupPlans(null);
    }

    /**
     * The default step runs first; the added transform receives the param that setupCtx stored, so
     * setupCtx must run before this.
     */
    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        IReportDataHandle.super.transFormAfterGroup(transCollector, ctx);
        this.logger.info("处理数据，关联入库数量、完工数量、实际成本、计划成本、标准成本");
        ctx.getShowKeyCols();
        transCollector.add(new CalcAllItemRptHandleGroupRow(this.calcAllItemRptParam, ctx));
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        this.logger.info("生成最终的数据包后，执行的数据转换");
    }

    /**
     * Hidden flags and grouping are decided by field key. Keys starting with pdstart, pdcurr,
     * pdcomp or pdend, and those starting with total or std, move into their groups. For example,
     * stdamount goes to totaldiff and totalupdatediff goes there too. Each moved column shows
     * zeros, which is why three display flags are cleared before the move.
     */
    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        this.logger.info("配置列是否显示 ");
        Iterator iterator = cols.iterator();
        ReportColumnGroup startdiff = new ReportColumnGroup();
        startdiff.setCaption(new LocaleString(ResManager.loadKDString("期初在产品", "CalcAllItemRptSourceCf_0", "macc-sca-report", new Object[0])));
        startdiff.setFieldKey("startdiff");

        ReportColumnGroup currdiff = new ReportColumnGroup();
        currdiff.setCaption(new LocaleString(ResManager.loadKDString("本期投产", "CalcAllItemRptSourceCf_1", "macc-sca-report", new Object[0])));
        currdiff.setFieldKey("currdiff");

        ReportColumnGroup compdiff = new ReportColumnGroup();
        compdiff.setCaption(new LocaleString(ResManager.loadKDString("本期完工", "CalcAllItemRptSourceCf_2", "macc-sca-report",new Object[]{})));
        compdiff.setFieldKey("compdiff");

        ReportColumnGroup enddiff = new ReportColumnGroup();
        enddiff.setCaption(new LocaleString(ResManager.loadKDString("期末在产", "CalcAllItemRptSourceCf_3", "macc-sca-report",new Object[]{})));
        enddiff.setFieldKey("enddiff");

        ReportColumnGroup totaldiff = new ReportColumnGroup();
        totaldiff.setCaption(new LocaleString(ResManager.loadKDString("累计完工", "CalcAllItemRptSourceCf_4", "macc-sca-report",new Object[]{})));
        totaldiff.setFieldKey("totaldiff");

        ReportColumnGroup multdiff = new ReportColumnGroup();
        // With details on, diffamount and diffqty form the settlement difference group and diff
        // stays ungrouped. With details off, diff forms the group and the other two stay
        // top-level. A null value throws NullPointerException when unboxed in the loop.
        Boolean isshowdetail = this.calcAllItemRptParam.getIsshowdetail();
        String groupName_Diff = ResManager.loadKDString("完工结算差异","CalcAllItemRptSourceCf_5",
                "macc-sca-report",new Object[]{});
        multdiff.setCaption(new LocaleString(groupName_Diff));
        multdiff.setFieldKey("multdiff");

        // Columns are removed through the iterator while looping; the groups are added only after
        // the loop, because adding to cols during iteration would raise
        // ConcurrentModificationException.
        while(iterator.hasNext()) {
            ReportColumn repCol = (ReportColumn)iterator.next();
            String fieldKey = repCol.getFieldKey();
            if (hideProps.contains(fieldKey)) {
                repCol.setHide(true);
            }
            if (fieldKey.startsWith("pdstart")) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                startdiff.getChildren().add(repCol);
                iterator.remove();
            }

            if (fieldKey.startsWith("pdcurr")) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                currdiff.getChildren().add(repCol);
                iterator.remove();
            }

            if (fieldKey.startsWith("pdcomp")) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                compdiff.getChildren().add(repCol);
                iterator.remove();
            }

            if (fieldKey.startsWith("pdend")) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                enddiff.getChildren().add(repCol);
                iterator.remove();
            }
            if (fieldKey.startsWith("total") || fieldKey.startsWith("std")) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                totaldiff.getChildren().add(repCol);
                iterator.remove();
            }
            if (isshowdetail) {
                if ("diffamount".equals(fieldKey) || "diffqty".equals(fieldKey)) {
                    repCol.setNoDisplayScaleZero(false);
                    repCol.setZeroShow(false);
                    repCol.setHideSingleColumnRow(false);
                    multdiff.getChildren().add(repCol);
                    iterator.remove();
                }
            } else if ("diff".equals(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                multdiff.getChildren().add(repCol);
                iterator.remove();
            }
        }

        // The groups go after all ungrouped columns in a fixed order: start, current, completed,
        // end, total, difference. A group is appended even if no column moved into it.
        cols.add(startdiff);
        cols.add(currdiff);
        cols.add(compdiff);
        cols.add(enddiff);
        cols.add(totaldiff);
        cols.add(multdiff);
        return cols;
    }

    /**
     * Finds calculation result headers whose entry rows point at the given cost objects and
     * returns the distinct header cost object ids.
     */
    private static Set<Long> getDiffCalcResultMainCostObjectId(List<QFilter> filters, Object costobjectVal) {
        // The filters are copied so the entry filters added below do not leak into the caller's
        // commonFilters.
        List<QFilter> csfilters = new ArrayList(filters);
        csfilters.add(new QFilter("entryentity.obj", "in", costobjectVal));
        csfilters.add(new QFilter("entryentity.caltype", "=", "5"));
        DataSet ds = QueryServiceHelper.queryDataSet("costobject", "sca_calcresult","costobject", csfilters.toArray(new QFilter[0]), null);
        // The groupBy on costobject removes duplicate headers before the ids are read; the HashSet
        // would also absorb duplicates.
        ds = ds.groupBy(new String[]{"costobject"}).finish();
        Set<Long> objectIds = new HashSet(16);
        Iterator rowIterator = ds.iterator();

        while(rowIterator.hasNext()) {
            Row row = (Row)rowIterator.next();
            objectIds.add(row.getLong("costobject"));
        }
        // The DataSet is closed after all rows are read and only the copied ids are returned.
        ds.close();
        return objectIds;
    }
}
