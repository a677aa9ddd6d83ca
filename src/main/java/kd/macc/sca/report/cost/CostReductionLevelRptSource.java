/*
 * Data handler for a levelled cost report, driven by the report framework through these hooks.
 * setupCtx must run first: it takes the parameter object from the context, and every later hook
 * reads it. It also adds fixed filters for org, cost account, period, manufacturing and storage
 * org and product. modifyBlocks then narrows each source block by entry level and sub-material.
 * The transform hooks register the final-row, sum-row and total-row transforms built from the same
 * parameter. buildShowColumn reorders, hides and nests the columns under four header groups.
 */
package kd.macc.sca.report.cost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostReductionLevelRptSource implements IReportDataHandle {

    /**
     * Each of these four arrays lists the column keys moved under one header group in
     * buildShowColumn. The arrays share no key, so a column is moved at most once.
     */
    private static final String[] COMPLETE_GROUP_FIELDS = {"amount", "qty", "perqty", "curunitamt", "curprice"};
    private static final String[] TRANS_GROUP_FIELDS = {"transinamount", "transinqty", "transinperqty", "transinunitamt", "transinprice"};
    private static final String[] PUR_GROUP_FIELDS = {"puramount", "purqty", "purperqty", "purunitamt", "purprice"};
    private static final String[] SUM_GROUP_FIELDS = {"sumperqty", "sumqty", "sumprice", "sumunitamt", "sumamt"};
    /**
     * Columns that stay in the data but are hidden in the grid.
     */
    private static final String[] HIDE_FIELDS = {"materialver", "element", "headtransinqty", "headtransinamt", "headpurqty", "headpuramt","subelement","currency"
            ,"periodyear","headqty","headtotalamt"};
    /**
     * Columns moved to the end of the list in this exact sequence by getOrderColumns, after every
     * ungrouped column not listed here.
     */
    private static final String[] ORDER_FIELDS = {"material","productname", "productmodelnum", "baseunit","auxprop",
            "level", "element", "elementname", "subelement", "subelementname","entrymaterialtype",
            "submaterial","submaterialname", "submaterialauxprop", "subbaseunit"};

    /**
     * Assigned in setupCtx and read by every later hook and by the transforms created from it.
     */
    private CostRedLevelParam costRedLevelParam;

    /**
     * 初始化参数和ctx
     *
     * @param ctx ctx
     */
    @Override
    public void setupCtx(ReportDataCtx ctx) {

        // The parameter is stored in the context under the class name. Everything after this line
        // assumes it is present.
        costRedLevelParam = ctx.getParam(CostRedLevelParam.class.getName());

        ctx.setShowBlockEntity(false);
        costRedLevelParam.setShowKeyCols(ctx.getShowKeyCols());
        // 掺入个性化过滤条件
        List<QFilter> fixedFs = ctx.getFixedFs();
        // With no existing list, the fixed filters become the list; otherwise they are appended so
        // that earlier filters remain.
        if (fixedFs == null) {
            ctx.setFixedFs(getFixedFilter());
        } else {
            fixedFs.addAll(getFixedFilter());
        }

        // 处理ctx数据
        configKeyCols(ctx);
    }

    /**
     * ctx转换
     *
     * @param ctx ctx
     */
    private void configKeyCols(ReportDataCtx ctx) {

        // Writes the context's own show-key set back and turns off the block entity display again,
        // as setupCtx already does.
        Set<String> showKeyCols = ctx.getShowKeyCols();

        ctx.setShowKeyCols(showKeyCols);

        ctx.setShowBlockEntity(false);

        ctx.isShowTotalQty();

    }

    /**
     * 配置数据集
     *
     * @param blockCollector block信息
     * @param ctx            ctx
     */
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        for (SrcBlockConf blockConf : blockCollector) {
            QFilter dataFs = blockConf.getDataFs();
            // The display level is parsed as an integer for each block, and a non-numeric value
            // throws NumberFormatException. With "2", entries at levels 1 and 2 are kept.
            String disPlayLevel = costRedLevelParam.getDisPlayLevel();
            QFilter entryFilter = new QFilter("entryentity.level", "<=", Integer.parseInt(disPlayLevel));
            //材料和材料类型互斥
            List<Long> materialIds = costRedLevelParam.getMaterialIds();
            // Explicit material ids take precedence. The material type or standard group is
            // consulted only when no ids are given. A group applies only when its id differs from
            // the one fixed id, and the matching ids are split into in-clauses of at most 20000
            // ids each.
            if (!CadEmptyUtils.isEmpty(materialIds)) {
                entryFilter.and(new QFilter("entryentity.submaterial", "in", materialIds));
            }else {
                DynamicObjectCollection materialType = costRedLevelParam.getMaterialType();
                DynamicObject materialGrpStd = costRedLevelParam.getMaterialGroupStd();
                // 传递标准分组
                if (materialType != null || (materialGrpStd != null && materialGrpStd.getLong("id") != 730148448254487552L)) {
                    Set<Long> allMaterialIds = MaterialGroupHelper.getClassifiedMaterialId(materialType, false, materialGrpStd, true);
                    entryFilter.and(InFilterHelper.getQFilterByBachSize("entryentity.submaterial",
                            new ArrayList<>(allMaterialIds),"in", 20000));
                }
            }
            // A block without a data filter gets no level or material condition.
            if (dataFs != null) {
                dataFs.and(entryFilter);
            }
        }
    }

    /**
     * 合并后处理最终行
     *
     * @param transCollector 转换
     * @param ctx            ctx
     */
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {

        // Runs on the unioned data with the same parameter object that drove the filters.
        transCollector.add(new HandleFinalRow(costRedLevelParam));
    }

    /**
     * 添加合计行
     *
     * @param transCollector 转换
     * @param ctx            ctx
     */
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {

        // Registered after the framework adds its sum row.
        transCollector.add(new DiySumRow());
    }

    /**
     * 报表结果转换，分组汇总使用
     *
     * @param transCollector 转换
     * @param ctx            ctx
     */
    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {

        // Applied to the final result during group summarising.
        transCollector.add(new DiyTotalRow(costRedLevelParam));
    }

    /**
     * 成本表个性化过滤条件
     *
     * @return 固定过滤条件集
     */
    private List<QFilter> getFixedFilter() {
        // The org and cost-account filters are always added, even when their lists are empty.
        // Every other condition is added only when it has values.
        List<QFilter> commonFilters = new ArrayList<>();
        List<Long> orgIds = costRedLevelParam.getOrgIds();
        commonFilters.add(new QFilter("org", "in", orgIds));
        List<Long> costAccountIds = costRedLevelParam.getCostAccountIds();
        commonFilters.add(new QFilter("costaccount", "in", costAccountIds));
        List<DynamicObject> periods = costRedLevelParam.getPeriods();
        Set<Long> allPeriodIds = new HashSet<>(16);
        // For each chosen period, every bd_period id up to that period's id within the same period
        // year is collected, which gives the periods from the start of the year. The set merges
        // overlaps when several periods are chosen. If nothing is found, no period filter is
        // added.
        for (DynamicObject period : periods) {
            QFilter qfPeriod = new QFilter("id", "<=", period.getLong("id"));
            qfPeriod.and("periodyear", "=", period.getInt("periodyear"));
            List<Object> periodKeys = QueryServiceHelper.queryPrimaryKeys("bd_period", qfPeriod.toArray(), null, -1);
            periodKeys.forEach(s -> allPeriodIds.add((Long) s));
        }
        if (!CadEmptyUtils.isEmpty(allPeriodIds)) {
            commonFilters.add(new QFilter("period", "in", allPeriodIds));
        }
        List<Long> manuOrgIds = costRedLevelParam.getManuOrgIds();
        if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
            // A single id uses "=" and several ids use "in"; the storage-org filter below follows
            // the same rule.
            commonFilters.add(manuOrgIds.size() == 1 ? new QFilter("manuorg", "=", manuOrgIds.get(0)) : new QFilter("manuorg", "in", manuOrgIds));
        }
        List<Long> storageOrgIds = costRedLevelParam.getStorageOrgIds();
        if (!CadEmptyUtils.isEmpty(storageOrgIds)) {
            commonFilters.add(storageOrgIds.size() == 1 ? new QFilter("storageorgunit", "=", storageOrgIds.get(0)) : new QFilter("storageorgunit", "in", storageOrgIds));
        }
        List<Long> productIds = costRedLevelParam.getProductIds();
        if (!CadEmptyUtils.isEmpty(productIds)) {
            commonFilters.add(new QFilter("material", "in", productIds));
        }


        return commonFilters;
    }

    /**
     * 构建展示列
     *
     * @param cols cols
     * @return 展示列
     */
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {

        // getOrderColumns reorders cols in place and returns that same list, so removals through
        // this iterator shrink cols itself. Only level shows zero values. Each grouped column
        // leaves the top level and becomes a child of its header group. Because the four key
        // arrays are disjoint, remove is called at most once per column.
        Iterator<AbstractReportColumn> iterator = this.getOrderColumns(cols).iterator();
        ReportColumnGroup completeGroupCol = new ReportColumnGroup();
        completeGroupCol.setCaption(new LocaleString(ResManager.loadKDString("本期完工成本", "CostReductionLevelRptSource_0", "macc-sca-report")));
        completeGroupCol.setFieldKey("completeGroupContent");
        ReportColumnGroup transGroupCol = new ReportColumnGroup();
        transGroupCol.setCaption(new LocaleString(ResManager.loadKDString("本期调入成本", "CostReductionLevelRptSource_1", "macc-sca-report")));
        transGroupCol.setFieldKey("transGroupContent");
        ReportColumnGroup purGroupCol = new ReportColumnGroup();
        purGroupCol.setCaption(new LocaleString(ResManager.loadKDString("本期采购成本", "CostReductionLevelRptSource_2", "macc-sca-report")));
        purGroupCol.setFieldKey("purGroupContent");
        ReportColumnGroup sumGroupCol = new ReportColumnGroup();
        sumGroupCol.setCaption(new LocaleString(ResManager.loadKDString("本年累计完工成本", "CostReductionLevelRptSource_3", "macc-sca-report")));
        sumGroupCol.setFieldKey("sumGroupContent");
        List<String> hideFields = Arrays.asList(HIDE_FIELDS);
        while (iterator.hasNext()) {
            ReportColumn repCol = (ReportColumn) iterator.next();
            String fieldKey = repCol.getFieldKey();
            if ("level".equals(fieldKey)) {
                repCol.setZeroShow(true);
            } else {
                repCol.setZeroShow(false);
            }
            if (hideFields.contains(fieldKey)) {
                repCol.setHide(true);
            }
            if (Arrays.asList(COMPLETE_GROUP_FIELDS).contains(fieldKey)) {
                completeGroupCol.getChildren().add(repCol);
                iterator.remove();
            }
            if (Arrays.asList(TRANS_GROUP_FIELDS).contains(fieldKey)) {
                transGroupCol.getChildren().add(repCol);
                iterator.remove();
            }
            if (Arrays.asList(PUR_GROUP_FIELDS).contains(fieldKey)) {
                purGroupCol.getChildren().add(repCol);
                iterator.remove();
            }
            if (Arrays.asList(SUM_GROUP_FIELDS).contains(fieldKey)) {
                sumGroupCol.getChildren().add(repCol);
                iterator.remove();
            }
        }
        // The complete and year-to-date groups are always appended after the ungrouped columns.
        // The transfer-in and purchase groups are appended only when the matching view flag is
        // set.
        cols.add(completeGroupCol);
        if (costRedLevelParam.isViewTransinCost()) {
            cols.add(transGroupCol);
        }
        if (costRedLevelParam.isViewPurCost()) {
            cols.add(purGroupCol);
        }
        cols.add(sumGroupCol);
        return cols;
    }

    /**
     * 列排序
     *
     * @param cols cols
     * @return 列集
     */
    private List<AbstractReportColumn> getOrderColumns(List<AbstractReportColumn> cols) {
        // Every column is cast to ReportColumn, so cols must hold only plain columns here. If a
        // field key appears twice, the later column wins in the map.
        Map<String, AbstractReportColumn> reportColumns = new HashMap<>(cols.size());
        Iterator<AbstractReportColumn> iterator = cols.iterator();
        while (iterator.hasNext()) {
            AbstractReportColumn column = iterator.next();
            ReportColumn repCol = (ReportColumn) column;
            reportColumns.put(repCol.getFieldKey(), column);
        }
        // This is the same list object as cols, not a copy.
        List<AbstractReportColumn> orderColumns = cols;
        for (String fieldKey : ORDER_FIELDS) {
            dealOrderColumn(reportColumns, orderColumns, fieldKey);
        }
        return orderColumns;
    }

    /**
     * 处理排序
     *
     * @param reportColumns 列集
     * @param orderColumns  需重排列集
     * @param fieldKey      字段key
     */
    private void dealOrderColumn(Map<String, AbstractReportColumn> reportColumns, List<AbstractReportColumn> orderColumns, String fieldKey) {
        // Removing a column and adding it again moves it to the end, and a key that is absent
        // changes nothing. For example, with cols [qty, level, material], handling material and
        // then level gives [qty, material, level].
        for (Map.Entry<String, AbstractReportColumn> entry : reportColumns.entrySet()) {
            if (entry.getKey().equals(fieldKey)) {
                orderColumns.remove(entry.getValue());
                orderColumns.add(entry.getValue());
            }
        }
    }
}
