/*
 * Configures the cost reduction report's data pipeline and column layout. setupCtx reads the
 * report parameter from the context and merges query filters built from it into the context's
 * fixed filters. It also adds three key columns and records on the parameter whether reduction key
 * columns exist for the first organization and cost account. beforeGroupData switches grouping
 * off, and transFormAfterGroup appends a row handler built from the same parameter and context.
 * buildShowColumn hides helper columns, formats quantity, amount and price columns, and moves the
 * four cost column families into captioned groups chosen by the view flags. setupCtx must run
 * first, because every other method reads the parameter it stores.
 */
package kd.macc.sca.report.reduction;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * <b> 降本增效报表数据处理插件</b><br>
 */
public class CostReductionRptSourceCf implements IReportDataHandle {

    private final Log logger = LogFactory.getLog(CostReductionRptSourceCf.class);

    /**
     * 本期完工列组
     */
    private static final List<String> CUR_GROUP = Lists.newArrayList("curperqty", "curqty", "curprice", "curunitamt", "curamt");
    /**
     * 本期调入成本列组
     */
    public static final List<String> TRANSIN_GROUP = Lists.newArrayList("transinperqty", "transinqty", "transinprice", "transinunitamt", "transinamt");
    /**
     * 本期采购成本列组
     */
    public static final List<String> PUR_GROUP = Lists.newArrayList("purperqty", "purqty", "purprice", "purunitamt", "puramt");
    /**
     * 本年累计完工成本列组
     */
    public static final List<String> SUM_GROUP = Lists.newArrayList("sumperqty", "sumqty", "sumprice", "sumunitamt", "sumamt");

    /**
     * 以下为列字段分类 用于设置格式
     */
    private static final List<String> qtyProps = Lists.newArrayList("curperqty", "curqty", "transinperqty", "transinqty", "purperqty", "purqty", "sumperqty", "sumqty");
    /**
     * Unit amounts are formatted as amounts rather than prices, so each family has two quantity
     * fields, two amount fields and one price field spread over these lists.
     */
    private static final List<String> amtProps = Lists.newArrayList("curunitamt", "curamt", "transinunitamt", "transinamt", "purunitamt", "puramt", "sumunitamt", "sumamt");
    private static final List<String> priceProps = Lists.newArrayList("curprice", "transinprice", "purprice", "sumprice");

    /**
     * 非含层级报表隐藏列
     */
    private static final List<String> hideProps = Lists.newArrayList("currency", "treepath", "calckeycol", "keytreepath", "subcalckeycol", "isleaf", "level",
            "periodyear", "element", "subelement", "group");
    /**
     * 含层级报表隐藏列
     */
    private static final List<String> hideLevelProps = Lists.newArrayList("currency", "treepath", "calckeycol", "keytreepath", "subcalckeycol", "isleaf",
        "periodyear", "element", "subelement", "group");

    /**
     * Null until setupCtx runs; getFixedFilter, transFormAfterGroup and buildShowColumn all read
     * it, and getFixedFilter also writes its period-year map.
     */
    private CostReductionRptParam costReductionRptParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        IReportDataHandle.super.setupCtx(ctx);
        logger.info("开始设置上下文");
        // The parameter is looked up under the class's fully qualified name, so whoever fills the
        // context must store it under that same key.
        this.costReductionRptParam = ctx.getParam(CostReductionRptParam.class.getName());
        // 不显示分块实体
        ctx.setShowBlockEntity(false);
        // 底层的查询过滤
        List<QFilter> fixedFs = ctx.getFixedFs();
        // The plugin's filters are appended to the existing list rather than replacing it, so both
        // sets of conditions apply together.
        if (fixedFs == null) {
            // 底层没有过滤，新设置
            ctx.setFixedFs(getFixedFilter());
        } else {
            // 底层有过滤，与插件的过滤合并
            fixedFs.addAll(getFixedFilter());
        }
        // These three keys also appear in both hide lists, so they are kept in the data but
        // buildShowColumn hides their columns.
        ctx.getShowKeyCols().add("calckeycol");
        ctx.getShowKeyCols().add("subcalckeycol");
        ctx.getShowKeyCols().add("keytreepath");
        // Only the first organization and the first cost account are checked, so both id lists
        // must hold at least one element or get(0) throws; the flag is true when the helper
        // returns a non-empty result.
        costReductionRptParam.setCalckeycol(!CadEmptyUtils.isEmpty(CalcKeycolHelper.getCostaccountReductKeyCols(costReductionRptParam.getOrgIds().get(0),
                costReductionRptParam.getCostAccountIds().get(0), costReductionRptParam.getAppnum())));
        logger.info("结束设置上下文");
    }

    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        IReportDataHandle.super.beforeGroupData(ctx);
        // 不需要分组
        ctx.setGroupPlans(null);
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        IReportDataHandle.super.transFormAfterGroup(transCollector, ctx);
        logger.info("处理数据，过滤满足条件的数据并计算当年累计数据开始");
        // The handler receives the parameter after getFixedFilter has filled its period-year map,
        // which it needs when year totals are viewed.
        transCollector.add(new CostReductionDataRowHandle(costReductionRptParam, ctx));
        logger.info("处理数据，过滤满足条件的数据并计算当年累计数据结束");
    }

    /**
     * 获取过滤条件
     *
     * @return fixed filter
     */
    private List<QFilter> getFixedFilter() {
        // Each condition below is added only when its id list is non-empty; an empty or missing
        // list places no restriction on that dimension.
        List<QFilter> filters = new ArrayList<>(10);
        // 1. 组织
        if (!CadEmptyUtils.isEmpty(costReductionRptParam.getOrgIds())) {
            filters.add(new QFilter("org", "in", costReductionRptParam.getOrgIds()));
        }
        // 2. 成本账簿
        if (!CadEmptyUtils.isEmpty(costReductionRptParam.getCostAccountIds())) {
            filters.add(new QFilter("costaccount", "in", costReductionRptParam.getCostAccountIds()));
        }
        // 3. 生产组织
        if (!CadEmptyUtils.isEmpty(costReductionRptParam.getPrdOrgIds())) {
            filters.add(new QFilter("prdorg", "in", costReductionRptParam.getPrdOrgIds()));
        }
        // 4.存储组织
        if (!CadEmptyUtils.isEmpty(costReductionRptParam.getStorageOrgUnitIds())) {
            filters.add(new QFilter("storageorgunit", "in", costReductionRptParam.getStorageOrgUnitIds()));
        }
        // 5.产品
        if (!CadEmptyUtils.isEmpty(costReductionRptParam.getMulProductIds())) {
            filters.add(new QFilter("material", "in", costReductionRptParam.getMulProductIds()));
        }
        // 6.子项物料
        if (!CadEmptyUtils.isEmpty(costReductionRptParam.getMulMaterialIds())) {
            // 保留根节点，或子项物料在所选范围内的行
            filters.add(new QFilter("level", "=", 0).or(new QFilter("submaterial", "in", costReductionRptParam.getMulMaterialIds())));
        }
        // 7.会计期间,查询本年累计时按所在年份的全部期间过滤
        if (costReductionRptParam.isViewTotal()) {
            // The query covers every period of each selected period's year, so the year-to-date
            // totals can be built from the same rows.
            Set<Long> queryPeriodIds = new HashSet<>(10);
            for (Long periodId : costReductionRptParam.getPeriodids()) {
                // 查询当前期及当前期所在年份的所有期间ID
                Set<Long> yearPeriodIds = PeriodHelper.getCurPeriodYear(periodId);
                // Each selected period maps to its own year's period set; for two selected periods
                // in the same year, both entries hold that year's periods, and the HashSet union
                // keeps each id once.
                costReductionRptParam.getPeriodYearMap().put(periodId, yearPeriodIds);
                queryPeriodIds.addAll(yearPeriodIds);
            }
            filters.add(new QFilter("period", "in", queryPeriodIds));
        } else {
            filters.add(new QFilter("period", "in", costReductionRptParam.getPeriodids()));
        }
        // 8.含层级的报表 - 存在显示层级 - 根据显示层级将过滤查询
        if (costReductionRptParam.isLevelRpt() && costReductionRptParam.getDisplayLevel().intValue() != -1) {// -1为无限级
            // Keeps tree rows up to the chosen depth; for example, display level 2 keeps levels 0,
            // 1 and 2, and the value -1 adds no level condition.
            filters.add(new QFilter("level", "<=", costReductionRptParam.getDisplayLevel()));
        }
        return filters;
    }

    /**
     * 构建显示列
     * @param cols cols
     * @param ctx ctx
     * @return col list
     */
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        logger.info("展示列调整开始");
        // These Boolean flags are unboxed in the conditions below, so a null flag throws
        // NullPointerException.
        Boolean isLevelRpt = this.costReductionRptParam.isLevelRpt(); // 是否含层级报表
        Boolean viewPurCost = this.costReductionRptParam.getViewPurCost(); // 是否查看采购成本
        Boolean viewTransinCost = this.costReductionRptParam.getViewTransinCost(); // 是否查看调入成本
        Boolean viewTotal = this.costReductionRptParam.isViewTotal(); // 是否查看累计数据

        // 列组
        ReportColumnGroup curGroup = new ReportColumnGroup();
        curGroup.setCaption(new LocaleString(ResManager.loadKDString("本期完工成本", "CostReductionRptSourceCf_0", "macc-sca-report", new Object[0])));
        curGroup.setFieldKey("curgroup");

        ReportColumnGroup transinGroup = new ReportColumnGroup();
        transinGroup.setCaption(new LocaleString(ResManager.loadKDString("本期调入成本", "CostReductionRptSourceCf_1", "macc-sca-report", new Object[0])));
        transinGroup.setFieldKey("transingroup");

        ReportColumnGroup purGroup = new ReportColumnGroup();
        purGroup.setCaption(new LocaleString(ResManager.loadKDString("本期采购成本", "CostReductionRptSourceCf_2", "macc-sca-report", new Object[0])));
        purGroup.setFieldKey("purgroup");

        ReportColumnGroup sumGroup = new ReportColumnGroup();
        sumGroup.setCaption(new LocaleString(ResManager.loadKDString("本年累计完工成本", "CostReductionRptSourceCf_3", "macc-sca-report", new Object[0])));
        sumGroup.setFieldKey("sumgroup");

        for (Iterator<AbstractReportColumn> iterator = cols.iterator(); iterator.hasNext();) {
            // Every entry in cols must be a ReportColumn; any other column type, such as a group
            // already present, makes this cast throw.
            ReportColumn repCol = (ReportColumn) iterator.next();
            String fieldKey = repCol.getFieldKey();
            // 非含层级报表隐藏列
            if (!isLevelRpt && hideProps.contains(fieldKey)) {
                // hideLevelProps is hideProps without "level", so the level column stays visible
                // only in the level report.
                repCol.setHide(true);
            }
            // 含层级报表不隐藏“层级”列
            if (isLevelRpt && hideLevelProps.contains(fieldKey)) {
                repCol.setHide(true);
            }
            // 设置数量列属性
            if (qtyProps.contains(fieldKey)) {
                repCol.setZeroShow(false); // 零值隐藏
                repCol.setHideSingleColumnRow(false); // 不隐藏行
                repCol.setFieldType("qty");
                // Quantity precision is taken from the unit in the row's subbaseunit field.
                repCol.setMeasureUnitField("subbaseunit");
                repCol.setNoDisplayScaleZero(false);// 不去掉小数点后的0
            }
            // 设置金额列属性
            if (amtProps.contains(fieldKey)) {
                repCol.setZeroShow(false);
                repCol.setFieldType("amount");
                repCol.setHideSingleColumnRow(false);
                repCol.setNoDisplayScaleZero(false);// 不去掉小数点后的0
                repCol.setCurrencyField("currency");
            }
            // 设置单价列属性
            if (priceProps.contains(fieldKey)) {
                repCol.setZeroShow(false);
                repCol.setFieldType("price");
                repCol.setHideSingleColumnRow(false);
                repCol.setNoDisplayScaleZero(false);// 不去掉小数点后的0
                repCol.setCurrencyField("currency");
            }

            // Grouped columns are removed from the flat list and re-added only inside their group,
            // so they end up after all ungrouped columns.
            if (CUR_GROUP.contains(fieldKey)) {// 本期完工成本
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                curGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (TRANSIN_GROUP.contains(fieldKey)) {// 本期调入成本
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                transinGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (PUR_GROUP.contains(fieldKey)) { // 本期采购成本
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                purGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (SUM_GROUP.contains(fieldKey)) { // 本年累计完工成本
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                sumGroup.getChildren().add(repCol);
                iterator.remove();
            }
            // 层级列显示零值
            if ("level".equals(fieldKey)) {
                // Root rows have level 0, so zero must be shown here or the root level cell would
                // appear empty.
                repCol.setZeroShow(true);
            }
        }
        // The current-period group is always added; the others are added in the order purchase,
        // transfer-in, year total. When a flag is false, that family's columns were already
        // removed above and do not appear at all.
        cols.add(curGroup);
        if (viewPurCost) { // 是否查看采购成本
            cols.add(purGroup);
        }
        if (viewTransinCost) { // 是否查看调入成本
            cols.add(transinGroup);
        }
        if (viewTotal) { // 是否查看累计数据
            cols.add(sumGroup);
        }
        return cols;
    }
}
