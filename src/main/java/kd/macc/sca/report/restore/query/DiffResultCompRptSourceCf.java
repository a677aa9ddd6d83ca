/*
 * Prepares the data side of a difference-result comparison report. setupCtx reads a
 * DiffResultCompParam from the report context, appends this report's fixed query filters and
 * widens the shown key columns, recording in the param which added columns must be cleared later.
 * Building the filters also fills the param's period-year map and replaces its cost object ids
 * with main cost object ids, and getCostobjectCompDs reads both, so setupCtx must run before
 * transFormAfterGroup. The transform hooks then register row handlers after union, grouping and
 * sum rows, all sharing the same reportParam. buildShowColumn removes, hides and regroups the
 * report columns.
 */
package kd.macc.sca.report.restore.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IFilter;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.report.restore.handle.DiffResultCompRptHandleFinalRow;
import kd.macc.sca.report.restore.handle.DiffResultCompRptHandleGroupRow;
import kd.macc.sca.report.restore.handle.DiffResultCompRptHandleSumRow;
import kd.macc.sca.report.restore.handle.DiffResultCompRptHandleUnitRow;
import kd.macc.sca.report.restore.handle.DiffResultCompRptHandleYearFinishRow;
import kd.macc.sca.report.restore.model.DiffResultCompParam;
import kd.macc.sca.report.restore.model.PurDiffAllocRptConstant;

import org.apache.commons.lang.StringUtils;

public class DiffResultCompRptSourceCf implements IReportDataHandle {

    private final Log logger = LogFactory.getLog(DiffResultCompRptSourceCf.class);
    /**
     * Set in setupCtx and then changed in place by dealDimension and getFixedFilter; every later
     * hook hands this same object to its handlers, so a hook run before setupCtx would pass null.
     */
    private DiffResultCompParam reportParam;

    /**
     * Key columns that also get a companion "<name>num" column when shown; for example, showing
     * costcenter adds costcenternum to the shown key columns.
     */
    public final static List<String> ADD_NUM_FIELDS = Arrays.asList("costcenter", "costobject", "product", "element", "subelement","material","materialgroup");

    /**
     * Order matters here: the param is read first, then filters are built, then key columns are
     * adjusted, because filter building and dealDimension both read and update reportParam.
     */
    @Override
    public void setupCtx(ReportDataCtx ctx) {
        logger.info("开始设置上下文");
        //使用自定义的上下文
        this.reportParam = ctx.getParam(DiffResultCompParam.class.getName());

        //关闭报表块汇总
        ctx.setShowBlockEntity(false);

        // reportParam must already be set above, since getFixedFilter reads it. Existing fixed
        // filters are kept and the report's own are appended.
        List<QFilter> fixedFs = ctx.getFixedFs();
        if (fixedFs == null) {
            // With no existing fixed filters, the list built here becomes the context's own list.
            ctx.setFixedFs(this.getFixedFilter());
        } else {
            fixedFs.addAll(this.getFixedFilter());
        }
        dealDimension(ctx, reportParam);
    }

    /**
     * 处理维度固定值
     *
     * @param ctx
     * @param reportParam
     */
    private void dealDimension(ReportDataCtx ctx, DiffResultCompParam reportParam) {
        // Passing a null filter returns every configured big-table column in configuration order,
        // and that full list is stored on the param before the detail columns are worked out from
        // it.
        List<String> allkeyCols = filterBigtableCols(ctx.getReportConf(), null);
        reportParam.setAllKeyCols(allkeyCols);

        boolean detailColsStarted = false;
        // Detail columns begin at the first element, subelement or elementnum in configuration
        // order and run to the end; for columns [costcenter, material, element, subelement],
        // detail columns are element and subelement, and showDetail turns true if either is a
        // shown key column.
        for (String col : allkeyCols) {

            if ("element".equals(col) || "subelement".equals(col) || "elementnum".equals(col)) {
                detailColsStarted = true;
            }
            if (detailColsStarted) {
                if (ctx.getShowKeyCols().contains(col)) {
                    reportParam.setShowDetail(true);
                }
                // Every column from that point on is recorded as a detail column whether it is
                // shown or not, and the started flag never resets.
                reportParam.getDetailCols().add(col);

            }
        }
        //显示币别
        ctx.getShowKeyCols().add("currency");
        //增加数字维度
        for (String field : ADD_NUM_FIELDS) {
            // The loop walks the fixed list, not the shown columns, so adding num columns during
            // the loop does not disturb iteration.
            if (ctx.getShowKeyCols().contains(field)) {
                ctx.getShowKeyCols().add(field + "num");
            }
        }

        //增加基本单位
        if (ctx.getShowKeyCols().contains("material")) {
            // The base unit is shown whenever material is, which buildShowColumn later relies on
            // to attach units to quantity columns.
            ctx.getShowKeyCols().add("unit");
        }
        //增加产品
        if (ctx.getShowKeyCols().contains("materialgroup")) {
            // Product and the two clear marks are added only when add reports material as newly
            // added, so a material column the user chose to show is never marked for clearing.
            if (ctx.getShowKeyCols().add("material")) {
                ctx.getShowKeyCols().add("product");
                reportParam.getNeedClearFields().add("material");
                reportParam.getNeedClearFields().add("product");
            }
        }
        //固定增加成本对象
        if (ctx.getShowKeyCols().add("costobject")) {
            // Same pattern for the columns below: each is always shown for the data, but marked
            // for clearing only when it was not already a shown key column.
            reportParam.getNeedClearFields().add("costobject");
        }
        //固定增加期间
        if (ctx.getShowKeyCols().add("period")) {
            reportParam.getNeedClearFields().add("period");
        }
        //固定增加未分配差异标志
        if (ctx.getShowKeyCols().add("isunallocdiff")) {
            reportParam.getNeedClearFields().add("isunallocdiff");
        }

        //固定增加产品类型标志
        if(!reportParam.isDisplayUnallocDiff()) {
            // producttype is added only when unallocated differences are not being displayed.
            if (ctx.getShowKeyCols().add("producttype")) {
                reportParam.getNeedClearFields().add("producttype");
            }
        }
    }

    /**
     * Keeps each column whose config passes the filter, or every column when the filter is null;
     * order follows the configuration, and an empty configuration gives an empty list.
     */
    public  static List<String> filterBigtableCols(ReportConf conf, IFilter<BigTableColConf> filter) {
        List<String> filteredCols = new ArrayList<>(10);
        for (BigTableColConf colConf : conf.getBigTableColConf()) {
            if (filter == null) {
                filteredCols.add(colConf.getCol());
            } else if (filter.filter(colConf)) {
                filteredCols.add(colConf.getCol());
            }
        }
        return filteredCols;
    }

    /**
     * Leaves the source blocks unchanged.
     */
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {

    }

    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("transFormAfterUnion多个数据块union完成后执行，可在此添加自己实现的IDataXTransform处理数据");
        ctx.logInfo(ResManager.loadKDString("处理数据块数据","DiffResultCompRptSourceCf_0","macc-sca-report"));
        // Handlers are added in this order, so the year-finish handler is listed before the
        // final-row handler.
        transCollector.add(new DiffResultCompRptHandleYearFinishRow(reportParam,ctx));
        transCollector.add(new DiffResultCompRptHandleFinalRow(reportParam,ctx));
    }

    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        // After the default behavior, the group plans are cleared so no grouping scheme is applied
        // to this report.
        IReportDataHandle.super.beforeGroupData(ctx);
        //取消执行分组方案报表不需要使用分组
        ctx.setGroupPlans(null);
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // The completion data set is queried here, after setupCtx has filled periodYearMap and
        // swapped in main cost object ids, since the query is built from both.
        transCollector.add(new DiffResultCompRptHandleGroupRow(reportParam,ctx,getCostobjectCompDs(reportParam)));
        transCollector.add(new DiffResultCompRptHandleUnitRow(reportParam,ctx));
    }

    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // Registers a single sum-row handler, sharing the same param and context.
        transCollector.add(new DiffResultCompRptHandleSumRow(reportParam,ctx));
    }

    private List<QFilter> getFixedFilter() {
        // Builds org, cost account and period filters, then optional cost object, cost center,
        // status, product and material filters; only org, cost account and period are always
        // present.
        List<QFilter> commonFilters = new ArrayList<>(10);
        //核算组织
        commonFilters.add(new QFilter("org", "in",reportParam.getOrgIds()));
        //成本核算体系
        commonFilters.add(new QFilter("costaccount", "in", reportParam.getCostaccountIds()));
        //查询涉及的期间
        List<Long> periodIds = reportParam.getPeriodIds();
        // Starting from the selected ids keeps each selected period in the query even when it is
        // absent from its own year set.
        Set<Long> queryPeriodIds = new HashSet<>(periodIds);

        //期间
        if (reportParam.isViewTotal()) {
            //如果是本年累计，则所有期间都需要取本年的期间
            for (Long periodId : periodIds) {
                // Each selected period is expanded to its year's periods and the mapping is saved
                // so getCostobjectCompDs can reuse it; with two selected periods, the query covers
                // both ids plus both year sets.
                Set<Long> yearPeriodIds = PeriodHelper.getCurPeriodYear(periodId);
                reportParam.getPeriodYearMap().put(periodId, yearPeriodIds);
                queryPeriodIds.addAll(yearPeriodIds);
            }
        }
        if (reportParam.isViewTotal()) {
            commonFilters.add(new QFilter("period", "in", queryPeriodIds));
        } else {
            // Without year-to-date viewing, the period filter is a closed range from start period
            // to end period.
            commonFilters.add(new QFilter("period", ">=", reportParam.getStartperiod()));
            commonFilters.add(new QFilter("period", "<=", reportParam.getEndperiod()));
        }
        //成本对象
        if (!CadEmptyUtils.isEmpty(reportParam.getCostobjectIds())) {
            // The lookup receives only the filters built so far (org, cost account, period), so
            // main cost objects are found within the same scope, and the maincostobject filter
            // added below is not part of that lookup.
            Set<Long> objectIds = getDiffCalcResultMainCostObjectId(commonFilters, reportParam.getCostobjectIds());
            //如果传递了成本对象，先查出对应的主成本对象，用以做成本对象的过滤条件
            reportParam.getCostobjectIds().clear();
            // The param's cost object ids are replaced in place with the main ids, so later
            // queries that read getCostobjectIds filter on main cost objects instead of the ids
            // the user entered.
            reportParam.getCostobjectIds().addAll(objectIds);
             commonFilters.add(new QFilter("maincostobject", "in",objectIds));
        }
        //成本中心
        if (!CadEmptyUtils.isEmpty(reportParam.getCostcenterIds())) {
            commonFilters.add(new QFilter("costcenter", "in", reportParam.getCostcenterIds()));
        }
        //行状态
        if ("A".equals(reportParam.getBizstatus()) || "B".equals(reportParam.getBizstatus())) {
            // Only the values A and B add a status filter; any other value, including null, leaves
            // status unfiltered.
            commonFilters.add(new QFilter("bizstatus", "=", reportParam.getBizstatus()));
        }
        //产品
        if (!CadEmptyUtils.isEmpty(reportParam.getProductIds())) {
            commonFilters.add(new QFilter("product","in", reportParam.getProductIds()));
        }
        if (!CadEmptyUtils.isEmpty(reportParam.getMaterials())) {
            commonFilters.add(new QFilter("material", "in", reportParam.getMaterials()));
        }
        return commonFilters;
    }

    /**
     * Copies the caller's filters before adding its own, so the caller's list is left unchanged;
     * it returns the distinct header costobject of results whose entryentity1 rows have
     * relacostobject1 in the given ids and type1 equal to "5", or an empty set if none match.
     */
    private static Set<Long> getDiffCalcResultMainCostObjectId(List<QFilter> filters, Object costobjectVal) {
        List<QFilter> csfilters = new ArrayList<>(filters);
        csfilters.add(new QFilter("entryentity1.relacostobject1", "in", costobjectVal));
        csfilters.add(new QFilter("entryentity1.type1", "=", "5"));

        DataSet ds = QueryServiceHelper.queryDataSet("diffcalcresult",
                "sca_diffcalcresult", "costobject", csfilters.toArray(new QFilter[]{}), null);
        // Grouping on costobject removes duplicates before the ids are collected into the set.
        ds = ds.groupBy(new String[]{"costobject"}).finish();
        Set<Long> objectIds = new HashSet<>(16);
        for (Row row : ds) {
            objectIds.add(row.getLong("costobject"));
        }
        return objectIds;
    }

    private static DataSet getCostobjectCompDs(DiffResultCompParam reportParam) {
        // Returns one row per type1 "5" entry with its period, cost object, material, unit and
        // start, current, completed and end quantities; prototalqty starts as 0.00 and is filled
        // only in year-to-date mode.
        List<QFilter> commonFilters = new ArrayList<>(10);
        //核算组织
        commonFilters.add(new QFilter("org", "in", reportParam.getOrgIds()));
        //成本核算体系
        commonFilters.add(new QFilter("costaccount", "in", reportParam.getCostaccountIds()));
        //查询涉及的期间
        Set<Long> queryPeriodIds = new HashSet<>(10);
        if (reportParam.isViewTotal()) {
            // Year-to-date mode queries the union of all saved year sets, skipping empty ones.
            for (Map.Entry<Long, Set<Long>> entry : reportParam.getPeriodYearMap().entrySet()) {
                Set<Long> periodIds = entry.getValue();
                if (CadEmptyUtils.isEmpty(periodIds)) {
                    continue;
                } else {
                    queryPeriodIds.addAll(periodIds);
                }
            }
        }
        //期间
        if (reportParam.isViewTotal()) {
            commonFilters.add(new QFilter("period", "in", queryPeriodIds));
        } else {
            commonFilters.add(new QFilter("period", ">=", reportParam.getStartperiod()));
            commonFilters.add(new QFilter("period", "<=", reportParam.getEndperiod()));
        }

        //成本对象
        if (!CadEmptyUtils.isEmpty(reportParam.getCostobjectIds())) {
            // These are the main cost object ids substituted by getFixedFilter, matched against
            // the entry's relacostobject1 aliased as costobject.
            commonFilters.add(new QFilter("costobject", "in", reportParam.getCostobjectIds()));
        }
        commonFilters.add(new QFilter("entryentity1.type1", "=", "5"));
        DataSet dataSet = QueryServiceHelper.queryDataSet("diffcalcresult",
                "sca_diffcalcresult", "period,entryentity1.relacostobject1 costobject,entryentity1.material1 material,entryentity1.baseunit1 unit,entryentity1.startqty1 prostartqty,entryentity1.currqty1 procurrqty,entryentity1.compqty1 procompqty,entryentity1.endqty1 proendqty,0.00 prototalqty", commonFilters.toArray(new QFilter[]{}), null);

        //本年累计 处理累计完工数量
        if (reportParam.isViewTotal()) {
            // Rows for the selected periods only, keeping their own start, current, completed and
            // end quantities.
            DataSet curDataSet = dataSet
                    .copy()
                    .filter("period in (" + StringUtils.join(reportParam.getPeriodIds().toArray(),',') + ")");
            DataSet periodDataSet = null;
            for (Map.Entry<Long, Set<Long>> entry : reportParam.getPeriodYearMap().entrySet()) {
                if (CadEmptyUtils.isEmpty(entry.getValue())) {
                    continue;
                }
                // For each selected period, completed quantity over that period's year is summed
                // per cost object, material and unit and moved into prototalqty, with other
                // quantities zeroed.
                DataSet yearData = dataSet.copy()
                        .filter("period in (" + StringUtils.join(entry.getValue().toArray(),',') + ")");

                yearData = yearData.groupBy(new String[]{"costobject", "material", "unit"})
                        .sum("procompqty", "prototalqty").finish();
                // The selected period id is written as a long literal so the rows carry that
                // period; for period 5 with completed quantities 10 and 20 earlier in its year,
                // the row shows period 5 with prototalqty 30.
                yearData = yearData.select(entry.getKey().toString() + "L as period,costobject,material,unit,0.00 prostartqty,0.00 procurrqty,0.00 procompqty,0.00 proendqty,prototalqty");
                if (periodDataSet == null) {
                    periodDataSet = yearData;
                    continue;
                }
                periodDataSet = periodDataSet.union(yearData);
            }

            // The union and regroup merge each year-total row into the matching current row, so
            // period 5 ends with its own quantities plus prototalqty 30.
            dataSet = curDataSet.union(periodDataSet);

            dataSet = dataSet.groupBy(new String[]{"period", "costobject", "material","unit"})
                    .sum("prostartqty")
                    .sum("procurrqty")
                    .sum("procompqty")
                    .sum("proendqty")
                    .sum("prototalqty")
                    .finish();
        }
        return dataSet;
    }

    /**
     * Removes columns whose difference type is not requested, hides currency and start/end price
     * and amount columns, attaches unit and currency fields, then moves columns into captioned
     * groups by key prefix.
     */
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        logger.info("配置列是否显示 ");
        ReportColumnGroup startdiff = new ReportColumnGroup();
        startdiff.setCaption(new LocaleString(ResManager.loadKDString("期初在产品","DiffResultCompRptSourceCf_1","macc-sca-report")));
        startdiff.setFieldKey("startdiff");
        ReportColumnGroup currdiff = new ReportColumnGroup();
        currdiff.setCaption(new LocaleString(ResManager.loadKDString("本期投入","DiffResultCompRptSourceCf_2","macc-sca-report")));
        currdiff.setFieldKey("currdiff");
        ReportColumnGroup compdiff = new ReportColumnGroup();
        compdiff.setCaption(new LocaleString(ResManager.loadKDString("本期完工","DiffResultCompRptSourceCf_3","macc-sca-report")));
        compdiff.setFieldKey("compdiff");
        ReportColumnGroup enddiff = new ReportColumnGroup();
        enddiff.setCaption(new LocaleString(ResManager.loadKDString("期末在产","DiffResultCompRptSourceCf_4","macc-sca-report")));
        enddiff.setFieldKey("enddiff");
        ReportColumnGroup totaldiff=new ReportColumnGroup();
        totaldiff.setCaption(new LocaleString(ResManager.loadKDString("本年累计完工","DiffResultCompRptSourceCf_5","macc-sca-report")));
        totaldiff.setFieldKey("totaldiff");
        Iterator<AbstractReportColumn> iterator = cols.iterator();
        while (iterator.hasNext()) {
            // The cast expects every incoming column to be a ReportColumn.
            ReportColumn repCol = (ReportColumn) iterator.next();
            String fieldKey = repCol.getFieldKey();
            // Each check removes the column when its type letter is absent from getDiffTypes and
            // it is in that letter's hide list from PurDiffAllocRptConstant, and skips the rest of
            // the loop for it.
            if (!reportParam.getDiffTypes().contains("P")) {
                //不展示 P差异
                if (PurDiffAllocRptConstant.diffTypes_P_Hide.contains(fieldKey)) {
                    iterator.remove();
                    continue;
                }

            }
            if (!reportParam.getDiffTypes().contains("Q")) {
                //不展示 Q差异
                if (PurDiffAllocRptConstant.diffTypes_Q_Hide.contains(fieldKey)) {
                    iterator.remove();
                    continue;
                }

            }
            if (!reportParam.getDiffTypes().contains("S")) {
                //不展示 S差异
                if (PurDiffAllocRptConstant.diffTypes_S_Hide.contains(fieldKey)) {
                    iterator.remove();
                    continue;
                }
            }
            if (!reportParam.getDiffTypes().contains("R")) {
                //不展示 R差异
                if (PurDiffAllocRptConstant.diffTypes_R_Hide.contains(fieldKey)) {
                    iterator.remove();
                    continue;
                }
            }
            if (!reportParam.getDiffTypes().contains("M")) {
                //不展示 M差异
                if (PurDiffAllocRptConstant.diffTypes_M_Hide.contains(fieldKey)) {
                    iterator.remove();
                    continue;
                }
            }
            if (!reportParam.getDiffTypes().contains("G")) {
                //不展示 G差异
                if (PurDiffAllocRptConstant.diffTypes_G_Hide.contains(fieldKey)) {
                    iterator.remove();
                    continue;
                }
            }
            if (!reportParam.getDiffTypes().contains("H")) {
                //不展示 H差异
                if (PurDiffAllocRptConstant.diffTypes_H_Hide.contains(fieldKey)) {
                    iterator.remove();
                    continue;
                }
            }
            if (!reportParam.getDiffTypes().contains("K")) {
                //不展示 K差异
                if (PurDiffAllocRptConstant.diffTypes_K_Hide.contains(fieldKey)) {
                    iterator.remove();
                    continue;
                }
            }
            if (!reportParam.getDiffTypes().contains("C")) {
                //不展示 C差异
                if (PurDiffAllocRptConstant.diffTypes_C_Hide.contains(fieldKey)) {
                    iterator.remove();
                    continue;
                }
            }
            if (!reportParam.getDiffTypes().contains("T")) {
                //不展示 T差异
                if (PurDiffAllocRptConstant.diffTypes_T_Hide.contains(fieldKey)) {
                    iterator.remove();
                    continue;
                }
            }
            if (!reportParam.getDiffTypes().contains("X")) {
               if (PurDiffAllocRptConstant.diffTypes_X_Hide.contains(fieldKey)) {
                    iterator.remove();
                    continue;
                }
            }

            if (!reportParam.getDiffTypes().contains("W")) {
                if (PurDiffAllocRptConstant.diffTypes_W_Hide.contains(fieldKey)) {
                    iterator.remove();
                    continue;
                }
            }
            if (!reportParam.getDiffTypes().contains("Y")){
                if(PurDiffAllocRptConstant.diffTypes_Y_Hide.contains(fieldKey)) {
                    iterator.remove();
                    continue;
                }
            }

            if ("currency".equals(fieldKey)) {
                // The currency column stays in the list, hidden, so amount columns can still take
                // their currency from it.
                repCol.setHide(true);
            }
            //期末单价、金额字段 隐藏
            if ("endprice".equals(fieldKey)||"endamt".equals(fieldKey)) {
                repCol.setHide(true);
            }
            //期初单价、金额字段 隐藏
            if ("startprice".equals(fieldKey)||"startamt".equals(fieldKey)) {
                repCol.setHide(true);
            }

            // Quantity columns take their unit from unit only when unit is shown, which setupCtx
            // arranges when material is shown.
            if (PurDiffAllocRptConstant.qtyField.contains(fieldKey) && ctx.getShowKeyCols().contains("unit")) {
                repCol.setMeasureUnitField("unit");
            }

            if ("amount".equals(repCol.getFieldType()) && ctx.getShowKeyCols().contains("currency")) {
                // Amount columns take their currency from currency, which setupCtx always adds to
                // the shown key columns.
                repCol.setCurrencyField("currency");
            }


            //期初在产品组列
            if (fieldKey.startsWith("start") ) {
                //如果所有列非全列0，则不隐藏有0的列
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                // Each grouped column is removed from the top level so it appears only inside its
                // group; hidden startprice and startamt are grouped here too.
                startdiff.getChildren().add(repCol);
                iterator.remove();
            }
            //本期投入组列
            if(fieldKey.startsWith("curr")&&!"currency".equals(fieldKey)){
                //如果所有列非全列0，则不隐藏有0的列
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                // The currency check above keeps the currency column out of this group even though
                // its key starts with "curr".
                currdiff.getChildren().add(repCol);
                iterator.remove();
            }
            if(fieldKey.startsWith("comp")){
                //如果所有列非全列0，则不隐藏有0的列
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                // Completed-quantity columns are grouped the same way under the completed caption.
                compdiff.getChildren().add(repCol);
                iterator.remove();
            }

            //期末在产品
            if(fieldKey.startsWith("end")){
                //如果所有列非全列0，则不隐藏有0的列
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                // Hidden endprice and endamt also end up inside this group.
                enddiff.getChildren().add(repCol);
                iterator.remove();
            }
            //本年累计完工组
            if(fieldKey.startsWith("total")){
                //如果所有列非全列0，则不隐藏有0的列
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                // Total columns are moved here even when the group is not added, so outside
                // year-to-date mode they drop out of the output.
                totaldiff.getChildren().add(repCol);
                iterator.remove();
            }


        }

        // The groups are appended after the remaining ungrouped columns in the order start,
        // current, completed, year total, end.
        cols.add(startdiff);
        cols.add(currdiff);
        cols.add(compdiff);
        if(!totaldiff.getChildren().isEmpty()&&reportParam.isViewTotal()) {
            // The year-total group is added only when it has columns and year-to-date viewing is
            // on.
            cols.add(totaldiff);
        }
        cols.add(enddiff);
        return cols;
    }
}
