/*
 * Supplies the data setup and post-processing for the product production cost reduction report.
 * setupCtx runs first: it stores the report parameter, expands the chosen period into period-id
 * lists keyed by comparison prefix, and builds the fixed query filters from them. Every later hook
 * reads rptParam, which only setupCtx assigns. The union, group and result stages then add
 * transforms. buildShowColumn formats the quantity, amount and price columns and moves the
 * standard and per-period columns under caption groups.
 */
package kd.macc.sca.report.reduction;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 产品生产成本还原报表取数类
 */
public class CostAnalyzeRptSourceCf implements IReportDataHandle {
    private final Log logger = LogFactory.getLog(CostAnalyzeRptSourceCf.class);

    public static final List<String> materialFields = Lists.newArrayList("submaterial", "submaterialnum",
            "treepath");
    public static final List<String> groupFields = Lists.newArrayList("materialgroup", "materialgroupnum");
    public static final List<String> elementFields = Lists.newArrayList("element", "elementnum");
    public static final List<String> subelementFields = Lists.newArrayList("subelement", "subelementnum");

    public static final String AUXFIELD = "auxprop";

    /**
     * These are combined with a prefix to form per-period column keys, e.g. CUR_PRE + "sumqty"
     * gives "cursumqty". stdFields are used without a prefix.
     */
    public static final List<String> actFields = Lists.newArrayList("sumqty", "sumamt");
    public static final List<String> calcFields = Lists.newArrayList("qty", "price", "unitamt");
    public static final List<String> stdFields = Lists.newArrayList("stdqty", "stdprice", "stdunitamt");

    /**
     * These prefixes are both the keys of periodYearMap and the leading part of every per-period
     * column key.
     */
    public static final String CUR_PRE = "cur";
    public static final String PREPERIOD_PRE = "pre";
    public static final String PREYEAR_PRE = "preyear";
    public static final String CURYEARALL_PRE = "curyearall";
    public static final String PREYEARALL_PRE = "preyearall";

    /**
     * Stays null until setupCtx runs.
     */
    private CostAnalyzeRptParam rptParam = null;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        IReportDataHandle.super.setupCtx(ctx);
        logger.info("CostAnalyzeRptSourceCf-开始设置上下文");

        // The parameter is stored in the context under the parameter class's full name.
        rptParam = ctx.getParam(CostAnalyzeRptParam.class.getName());

        ctx.setShowBlockEntity(false);
        //处理查询期间范围
        dealQueryPeriodRange(rptParam);
        //加载固定取数条件
        List<QFilter> fixedFs = ctx.getFixedFs();
        // When the context has no fixed filter list yet, a new one is installed. Otherwise the
        // filters are appended so that existing filters are kept.
        if (fixedFs == null) {
            ctx.setFixedFs(getFixedFilter(rptParam));
        } else {
            fixedFs.addAll(getFixedFilter(rptParam));
        }

        // period is always a key column, and manuorg only becomes one when production orgs are
        // shown separately.
        ctx.getShowKeyCols().add("period");
        if (rptParam.isShowProdOrg()) {
            ctx.getShowKeyCols().add("manuorg");
        }

        logger.info("CostAnalyzeRptSourceCf-结束设置上下文");
    }

    /**
     * 处理查询期间范围
     *
     * @param rptParam : 参数
     */
    private void dealQueryPeriodRange(CostAnalyzeRptParam rptParam) {
        // The current period is always queried under the "cur" key, whatever comparison options
        // are set.
        rptParam.getPeriodYearMap().put(CUR_PRE, Collections.singletonList(rptParam.getPeriodId()));
        //上期期间
        if (rptParam.isViewpreperiod()) {
            DynamicObject prePeriodDyn = PeriodHelper.getPreviousPeriod(rptParam.getPeriodId());
            // When no previous period exists, no "pre" entry is added, and that period adds
            // nothing to the query.
            if (prePeriodDyn != null) {
                rptParam.getPeriodYearMap().put(PREPERIOD_PRE, Collections.singletonList(prePeriodDyn.getLong("id")));
            }
        }

        DynamicObject curPeriodDyn = null;
        // The period record is loaded only when one of the branches below needs it; otherwise it
        // stays null.
        if (rptParam.isViewpreyear() || rptParam.isViewtotal()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType("bd_period");
            curPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache(rptParam.getPeriodId(), type);
        }

        // The cost account's start period is used below to drop earlier periods from the preyear
        // and cumulative lists.
        Long startPeriod = StartCostHelper.getCostaccountStartPeriod(rptParam.getAppnum(), rptParam.getOrgId(), rptParam.getCostaccountId());

        //上年同期
        if (rptParam.isViewpreyear()) {
            // The ids that PeriodHelper returns for code "1" are trimmed to the start period.
            List<Long> periodIds = this.filterStartPeriodId(PeriodHelper.getPeriodIdByType(curPeriodDyn, "1"), startPeriod);
            rptParam.getPeriodYearMap().put(PREYEAR_PRE, periodIds);
        }
        //获取累计期间
        if (rptParam.isViewtotal()) {
            // The lists for codes "2" and "3" go through the same start-period trimming.
            List<Long> periodIds = this.filterStartPeriodId(PeriodHelper.getPeriodIdByType(curPeriodDyn, "2"), startPeriod);
            //本年累计查询期间的取数
            rptParam.getPeriodYearMap().put(CURYEARALL_PRE, periodIds);
            //上年累计查询期间的取数
            periodIds = this.filterStartPeriodId(PeriodHelper.getPeriodIdByType(curPeriodDyn, "3"), startPeriod);
            rptParam.getPeriodYearMap().put(PREYEARALL_PRE, periodIds);
        }

        // All lists are merged into queryPeriodIds, so one query fetches every compared period,
        // and the rows are later told apart by period.
        for (List<Long> ids : rptParam.getPeriodYearMap().values()) {
            rptParam.getQueryPeriodIds().addAll(ids);
        }
    }

    //过滤掉成本账簿启用期间以前的期间
    private List<Long> filterStartPeriodId(List<Long> periodIds, Long startPeriod) {
        // With no start period set, the input list itself is returned unfiltered.
        if (CadEmptyUtils.isEmpty(startPeriod)) {
            return periodIds;
        }

        // Removals go to a copy, so the list being iterated is not modified during the loop.
        List<Long> filteredPeriodIds = new ArrayList<>(periodIds);
        for (Long id : periodIds) {
            // Raw ids are compared, e.g. ids [5, 8, 12] with start 8 give [8, 12]. Because id is a
            // Long, remove(Object) is called, not remove(int index).
            if (id < startPeriod) {
                filteredPeriodIds.remove(id);
            }
        }
        return filteredPeriodIds;
    }

    /**
     * 获取固定取数条件
     *
     * @param rptParam 报表参数
     * @return 取数条件
     */
    private List<QFilter> getFixedFilter(CostAnalyzeRptParam rptParam) {
        List<QFilter> qFilterList = new ArrayList<>(10);
        //成本组织
        qFilterList.add(new QFilter("org", "=", rptParam.getOrgId()));
        //成本核算体系
        qFilterList.add(new QFilter("costaccount", "=", rptParam.getCostaccountId()));
        //查询期间
        qFilterList.add(new QFilter("period", "in", rptParam.getQueryPeriodIds()));
        qFilterList.add(new QFilter("period", "in", rptParam.getQueryPeriodIds()));
        //生产组织
        if (!CadEmptyUtils.isEmpty(rptParam.getProdOrg())) {
            qFilterList.add(new QFilter("manuorg", "=", rptParam.getProdOrg()));
        }
        // Results are restricted to the products chosen in the parameter.
        qFilterList.add(new QFilter("material", "in", rptParam.getProducts()));

        return qFilterList;
    }

    /**
     * Runs after the data blocks are unioned. The period union handle is added first, and only
     * when some comparison view is on. The standard-cost union handle is always added after it.
     */
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("transFormAfterUnion多个数据块union完成后执行，可在此添加自己实现的IDataXTransform处理数据");
        ctx.logInfo(ResManager.loadKDString("处理数据块数据", "CostAnalyzeRptSourceCf_0", "macc-sca-report", new Object[0]));

        if (rptParam.isViewpreperiod() || rptParam.isViewpreyear() || rptParam.isViewtotal()) {
            transCollector.add(new CostAnalyzePeriodUnionHandle(this.rptParam, ctx));
        }
        transCollector.add(new CostAnalyzeStdUnionHandle(this.rptParam, ctx));
    }

    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        IReportDataHandle.super.beforeGroupData(ctx);
        // Clears the group plans that the default hook above may have set. Grouping is handled by
        // CostAnalyzeDataGroupHandle in transFormAfterGroup.
        ctx.setGroupPlans(null);
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new CostAnalyzeDataGroupHandle(rptParam, ctx));
    }

    /**
     * Returns the five column keys of one period block, calc fields first, e.g. "cur" gives
     * curqty, curprice, curunitamt, cursumqty, cursumamt.
     */
    private List<String> getGroupFields(String keyPre) {
        List<String> list = new ArrayList<>(10);
        for (String field : calcFields) {
            list.add(keyPre + field);
        }
        for (String field : actFields) {
            list.add(keyPre + field);
        }

        return list;
    }

    /**
     * Adds the field under all five prefixes, e.g. "qty" gives curqty, preqty, preyearqty,
     * curyearallqty, preyearallqty.
     */
    private void addPropFields(String field, Set<String> fields) {
        fields.add(CUR_PRE + field);
        fields.add(PREPERIOD_PRE + field);
        fields.add(PREYEAR_PRE + field);
        fields.add(CURYEARALL_PRE + field);
        fields.add(PREYEARALL_PRE + field);
    }

    /**
     * Columns are styled by value type, and matching columns are moved from cols into caption
     * groups that are appended at the end. cols is changed in place and also returned.
     */
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        logger.info("展示列调整开始");

        ReportColumnGroup stdGroup = new ReportColumnGroup();
        stdGroup.setCaption(new LocaleString(ResManager.loadKDString("标准成本", "CostAnalyzeRptSourceCf_1", "macc-sca-report", new Object[0])));
        stdGroup.setFieldKey("stdgroup");

        ReportColumnGroup curGroup = new ReportColumnGroup();
        curGroup.setCaption(new LocaleString(ResManager.loadKDString("本期实际", "CostAnalyzeRptSourceCf_7", "macc-sca-report", new Object[0])));
        curGroup.setFieldKey("curgroup");
        List<String> curFields = this.getGroupFields(CUR_PRE);

        ReportColumnGroup preGroup = new ReportColumnGroup();
        preGroup.setCaption(new LocaleString(ResManager.loadKDString("上期实际", "CostAnalyzeRptSourceCf_8", "macc-sca-report", new Object[0])));
        preGroup.setFieldKey("pregroup");
        List<String> preFields = this.getGroupFields(PREPERIOD_PRE);

        ReportColumnGroup preyearGroup = new ReportColumnGroup();
        preyearGroup.setCaption(new LocaleString(ResManager.loadKDString("上年同期实际", "CostAnalyzeRptSourceCf_4", "macc-sca-report", new Object[0])));
        preyearGroup.setFieldKey("preyeargroup");
        List<String> preyearFields = this.getGroupFields(PREYEAR_PRE);

        ReportColumnGroup curyearallGroup = new ReportColumnGroup();
        curyearallGroup.setCaption(new LocaleString(ResManager.loadKDString("本年累计实际", "CostAnalyzeRptSourceCf_5", "macc-sca-report", new Object[0])));
        curyearallGroup.setFieldKey("curyearallgroup");
        List<String> curyearallFields = this.getGroupFields(CURYEARALL_PRE);

        ReportColumnGroup preyearallGroup = new ReportColumnGroup();
        preyearallGroup.setCaption(new LocaleString(ResManager.loadKDString("上年累计实际", "CostAnalyzeRptSourceCf_6", "macc-sca-report", new Object[0])));
        preyearallGroup.setFieldKey("preyearallgroup");
        List<String> preyearallFields = this.getGroupFields(PREYEARALL_PRE);

        // These sets pick the display type of each column. Quantity columns use the baseunit
        // field, and amount and price columns use the currency column that transformResult adds.
        Set<String> qtyProps = new HashSet<>(10);
        Set<String> amtProps = new HashSet<>(10);
        Set<String> priceProps = new HashSet<>(10);
        addPropFields("qty", qtyProps);
        addPropFields("sumqty", qtyProps);
        addPropFields("unitamt", priceProps);
        addPropFields("sumamt", amtProps);
        addPropFields("price", priceProps);
        priceProps.add("stdprice");
        priceProps.add("stdunitamt");
        qtyProps.add("stdqty");

        Iterator<AbstractReportColumn> iterator = cols.iterator();
        while (iterator.hasNext()) {
            // Every entry of cols must be a ReportColumn, or this cast throws.
            ReportColumn repCol = (ReportColumn) iterator.next();
            String fieldKey = repCol.getFieldKey();

            if (qtyProps.contains(fieldKey)) {
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                repCol.setFieldType("qty");
                repCol.setMeasureUnitField("baseunit");
                repCol.setNoDisplayScaleZero(false);
            }
            if (amtProps.contains(fieldKey)) {
                repCol.setZeroShow(false);
                repCol.setFieldType("amount");
                repCol.setHideSingleColumnRow(false);
                repCol.setNoDisplayScaleZero(false);
                repCol.setCurrencyField("currency");
            }
            if (priceProps.contains(fieldKey)) {
                repCol.setZeroShow(false);
                repCol.setFieldType("price");
                repCol.setHideSingleColumnRow(false);
                repCol.setNoDisplayScaleZero(false);
                repCol.setCurrencyField("currency");
            }
            // The six group key lists are disjoint (e.g. "preqty" and "preyearqty" differ), so
            // each column matches at most one of them and iterator.remove runs at most once per
            // step.
            if (stdFields.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                stdGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (curFields.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                curGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (preFields.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                preGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (preyearFields.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                preyearGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (curyearallFields.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                curyearallGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (preyearallFields.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                preyearallGroup.getChildren().add(repCol);
                iterator.remove();
            }

            // Lets the level column show zero values, so top rows with level 0 are not blank.
            if ("level".equals(fieldKey)) {
                repCol.setZeroShow(true);
            }
        }

        // Only non-empty groups are appended, in the fixed order standard, current, previous, last
        // year, cumulative this year, cumulative last year, after the ungrouped columns.
        if (!stdGroup.getChildren().isEmpty()) {
            cols.add(stdGroup);
        }
        if (!curGroup.getChildren().isEmpty()) {
            cols.add(curGroup);
        }
        if (!preGroup.getChildren().isEmpty()) {
            cols.add(preGroup);
        }
        if (!preyearGroup.getChildren().isEmpty()) {
            cols.add(preyearGroup);
        }
        if (!curyearallGroup.getChildren().isEmpty()) {
            cols.add(curyearallGroup);
        }
        if (!preyearallGroup.getChildren().isEmpty()) {
            cols.add(preyearallGroup);
        }

        return cols;
    }

    /**
     * 对结果进行后处理
     * 补充币别字段，合计行的层级显示为空
     *
     * @param transCollector
     * @param ctx
     */
    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        IReportDataHandle.super.transformResult(transCollector, ctx);

        transCollector.add(new IDataTransform() {

            @Override
            public DataSet doTransform(DataSet dataSet) {
                // The field names are copied into a mutable list so that columns can be added and
                // removed before the select.
                List<String> fieldNames = new ArrayList<>(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
                // Adds a constant currency column from the currency id written as a long literal,
                // e.g. id 7 gives the expression "7L currency".
                fieldNames.add(rptParam.getCurencyId() + "L currency");
                // level is dropped and re-added as a string expression. The linetype value '3' is
                // the total-row mark that CostAnalyzeUnitAmtDealFunction sets.
                fieldNames.remove("level");
                //层级转为字符串，合计行（linetype为3）不显示层级
                fieldNames.add("case when linetype='3' then '' else cast(level as String) end level");
                return dataSet.select(fieldNames.toArray(new String[0]));
            }
        });
    }

}
