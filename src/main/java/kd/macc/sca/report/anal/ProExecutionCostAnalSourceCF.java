/*
 * Prepares the production cost analysis report and decides how its columns look. setupCtx must run
 * first, because it reads the shared parameter object from the context that every other method
 * uses. It also builds the fixed query filters, and while building them it records the cost type,
 * the inventory organization and the common filters on that parameter. transFormAfterGroup and
 * transformResult then register the row handlers, which receive the same parameter object.
 * buildShowColumn hides and formats columns according to the parameter's flags and moves the cost
 * columns under two grouped headers.
 */
package kd.macc.sca.report.anal;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 *   生产成本分析表   类
 */
public class ProExecutionCostAnalSourceCF implements IReportDataHandle {

    /**
     * Shared by all methods to trace the stages of report setup.
     */
    private final Log logger = LogFactory.getLog(ProExecutionCostAnalSourceCF.class);
    /**
     * Columns in this set are hidden whatever the parameter flags say.
     */
    private Set<String> hideProps = Sets.newHashSet("currency","unit","mat","matname","matnum","matunit",
            "resource","resourcenum","resourcename", "inputqty", "outputqty","tracknumber");
    /**
     * Hidden when plan cost display is switched off.
     */
    private Set<String> planHideProps = Sets.newHashSet("sumplanqty", "sumplanamt", "planqty", "planamt","planamtdiff","planqtydiff");
    /**
     * Hidden when standard cost display is switched off; this includes the plan-versus-standard
     * differences, which therefore need both flags on.
     */
    private Set<String> standardHideProps = Sets.newHashSet("sumstandardqty", "sumstandardamt", "standardqty", "standardamt",
            "standardamtdiff","standardqtydiff","planstandardqtydiff","planstandardamtdiff");
    /**
     * Shown only when plan and standard cost are both displayed.
     */
    private Set<String> planStandardHideProps = Sets.newHashSet("planstandardqtydiff","planstandardamtdiff");
    /**
     * Columns moved under the "allcost" group header; none of them is in inCostProps, so each
     * column is removed from the flat list at most once.
     */
    private List<String> allCostProps = Lists.newArrayList("sumplanqty", "sumplanamt", "sumstandardqty", "sumstandardamt");
    /**
     * Columns moved under the "incost" group header.
     */
    private List<String> inCostProps = Lists.newArrayList("planqty", "planamt","planamtdiff", "standardqty", "standardamt",
            "standardamtdiff","actualqty","actualamt","standardqtydiff","planqtydiff"
            ,"planstandardqtydiff","planstandardamtdiff");
    /**
     * Formatted as quantities with the base unit as their measure unit.
     */
    private List<String> qtyProps = Lists.newArrayList("sumplanqty", "sumstandardqty", "planqty", "standardqty", "actualqty",
            "standardqtydiff","planqtydiff","planstandardqtydiff");
    /**
     * Formatted as amounts, which keeps zero values hidden.
     */
    private List<String> amtProps = Lists.newArrayList("sumplanamt", "sumstandardamt", "planamt", "planamtdiff","standardamt",
            "standardamtdiff","actualamt","planstandardamtdiff");
    private List<String> hyperlinkProps = Lists.newArrayList("srcbillnumber");

    /**
     * Assigned in setupCtx and null before that; later stages and both row handlers read and fill
     * this same instance.
     */
    private ProExecutionCostAnalParam proExecutionCostAnalParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        IReportDataHandle.super.setupCtx(ctx);
        logger.info("开始设置上下文");
        //设置参数
        proExecutionCostAnalParam = ctx.getParam(ProExecutionCostAnalParam.class.getName());
        ctx.setShowBlockEntity(false);//关闭展现维度
        //设置固定过滤条件
        List<QFilter> fixedFs = ctx.getFixedFs();
        // getFixedFilter is called exactly once in either branch, which matters because it also
        // writes the cost type, the inventory organization and the common filters onto the
        // parameter.
        if (fixedFs == null) {
            ctx.setFixedFs(getFixedFilter());
        }else{
            fixedFs.addAll(getFixedFilter());
        }
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        IReportDataHandle.super.transFormAfterGroup(transCollector, ctx);
        logger.info("处理数据，关联入库数量、完工数量、实际成本、计划成本、标准成本");
        // The handler receives the parameter after setupCtx has filled in its cost type and
        // inventory organization.
        transCollector.add(new ProExecutionHandleDataRow(proExecutionCostAnalParam,ctx));
    }


    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        IReportDataHandle.super.transformResult(transCollector, ctx);
        // Runs on the final result after the grouping-stage handler.
        transCollector.add(new ProExecutionHandleResultRow(proExecutionCostAnalParam));
    }

    /**
     * Each column is matched against the property sets in turn, so several rules can apply to one
     * column. For example, with plan cost on and standard cost off, planstandardqtydiff is hidden
     * twice, once by planStandardHideProps and once by standardHideProps. Grouped columns leave
     * the flat list, so the returned list holds the ungrouped columns first and then the two
     * groups.
     */
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        logger.info("配置列是否显示");
        Boolean showPlanCost = proExecutionCostAnalParam.getShowPlanCost();
        Boolean showStandardCost = proExecutionCostAnalParam.getShowStandardCost();
        Boolean showBulk = proExecutionCostAnalParam.getShowBulk();
        // 表头多表头的处理 start
        ReportColumnGroup allCost = new ReportColumnGroup();
        allCost.setCaption(new LocaleString(ResManager.loadKDString("工单总体成本", "ProExecutionCostAnalSourceCF_0", "macc-sca-report", new Object[0])));
        allCost.setFieldKey("allcost");

        ReportColumnGroup inCost = new ReportColumnGroup();
        inCost.setCaption(new LocaleString(ResManager.loadKDString("实际入库成本", "ProExecutionCostAnalSourceCF_1", "macc-sca-report", new Object[0])));
        inCost.setFieldKey("incost");

        Iterator<AbstractReportColumn> iterator = cols.iterator();
        while(iterator.hasNext()){
            // Every incoming column must be a ReportColumn; a column group in the list would fail
            // this cast.
            ReportColumn repCol = (ReportColumn) iterator.next();
            String fieldKey = repCol.getFieldKey();
                //不同时显示计划和标准成本时，隐藏计划与标准的金额数量差异
                if(!showPlanCost || !showStandardCost){
                    if(planStandardHideProps.contains(fieldKey)){
                        repCol.setHide(true);
                    }
                }
                //是否显示大宗物资
                if(!showBulk){
                    if(fieldKey.equals("isbulk")){
                        repCol.setHide(true);
                    }
                }
                //计划成本隐藏
                if(!showPlanCost){
                    if(planHideProps.contains(fieldKey)){
                        repCol.setHide(true);
                    }
                }
                //标准成本隐藏
                if(!showStandardCost){
                    if(standardHideProps.contains(fieldKey)){
                        repCol.setHide(true);
                    }
                }
                //去除表格不需要显示的字段
                if(hideProps.contains(fieldKey)){
                    repCol.setHide(true);
                }


                //关联单号作为超链接处理
                if (hyperlinkProps.contains(fieldKey)) {
                    repCol.setHyperlink(true);
                }
                //列名具体描述处理
                String caption = repCol.getCaption().getLocaleValue();
                if (ResManager.loadKDString("产品编码.名称", "ProExecutionCostAnalSourceCF_2", "macc-sca-report", new Object[0])
                        .equals(caption)) {
                    repCol.setCaption(new LocaleString(ResManager.loadKDString("产品名称", "ProExecutionCostAnalSourceCF_3", "macc-sca-report", new Object[0])));
                }
                if (ResManager.loadKDString("成本要素编码.名称", "ProExecutionCostAnalSourceCF_4", "macc-sca-report", new Object[0])
                        .equals(caption)) {
                    repCol.setCaption(new LocaleString(ResManager.loadKDString("成本要素名称", "ProExecutionCostAnalSourceCF_5", "macc-sca-report", new Object[0])));
                }
                if (ResManager.loadKDString("成本子要素编码.名称", "ProExecutionCostAnalSourceCF_6", "macc-sca-report", new Object[0])
                        .equals(caption)) {
                    repCol.setCaption(new LocaleString(ResManager.loadKDString("成本子要素名称", "ProExecutionCostAnalSourceCF_7", "macc-sca-report", new Object[0])));
                }
                if (ResManager.loadKDString("跟踪号编码", "ProExecutionCostAnalSourceCF_8", "macc-sca-report", new Object[0])
                        .equals(caption)) {
                    repCol.setCaption(new LocaleString(ResManager.loadKDString("跟踪号", "ProExecutionCostAnalSourceCF_9", "macc-sca-report", new Object[0])));
                }
                //根据数据进行格式处理
                //数量处理
                if(qtyProps.contains(fieldKey)){
                    repCol.setZeroShow(false);
                    repCol.setHideSingleColumnRow(false);  //是否隐藏同列的单列
                    repCol.setFieldType("qty");
                    repCol.setMeasureUnitField("baseunit");
                    repCol.setNoDisplayScaleZero(false);
                }
                //金额处理
                if(amtProps.contains(fieldKey)){
                    repCol.setZeroShow(false);
                    repCol.setHideSingleColumnRow(false);  //是否隐藏同列的单列
                    repCol.setNoDisplayScaleZero(false);
                }
                //对多表头进行分组整理
                if (allCostProps.contains(fieldKey)) {
                    repCol.setNoDisplayScaleZero(false);
                    repCol.setZeroShow(false);
                    repCol.setHideSingleColumnRow(false);  //是否隐藏同列的单列
                    allCost.getChildren().add(repCol);
                    iterator.remove();
                }
                if (inCostProps.contains(fieldKey)) {
                    repCol.setNoDisplayScaleZero(false);
                    repCol.setZeroShow(false);
                    repCol.setHideSingleColumnRow(false);  //是否隐藏同列的单列
                    inCost.getChildren().add(repCol);
                    iterator.remove();
                }

        }
        //对多表头进行显示
        cols.add(allCost);
        cols.add(inCost);
        return cols;
    }

    /**
     * 此方法为默认的表头项添加过滤条件
     */
    private List<QFilter> getFixedFilter() {
        // commonFilters holds the organization, date, cost center and status conditions;
        // fixedFilters additionally holds the product, configured code and tracking number
        // conditions.
        List<QFilter> commonFilters = new ArrayList<QFilter>(10);
        List<QFilter> fixedFilters = new ArrayList<QFilter>(10);
        Long orgId = proExecutionCostAnalParam.getOrgId();
        // Added unconditionally; unlike the other conditions, it is not skipped when the ID is
        // empty.
        commonFilters.add(new QFilter("org", QCP.equals, orgId));
        Long manuOrgId = proExecutionCostAnalParam.getManuOrgId();
        if (!CadEmptyUtils.isEmpty(manuOrgId)) {
            commonFilters.add(new QFilter("manuorg", QCP.equals, manuOrgId));
        }
        Date startDate = proExecutionCostAnalParam.getStartDate();
        if (startDate != null) {
            // Together with the end-date condition this makes a half-open range, so rows booked on
            // the end date are excluded.
            commonFilters.add(new QFilter("bookdate", QCP.large_equals, startDate));
        }
        Date endDate = proExecutionCostAnalParam.getEndDate();
        if (endDate != null) {
            commonFilters.add(new QFilter("bookdate", QCP.less_than, endDate));
        }
        Long costCenterId = proExecutionCostAnalParam.getCostCenterId();
        if (!CadEmptyUtils.isEmpty(costCenterId)) {
            commonFilters.add(new QFilter("costcenter", QCP.equals, costCenterId));
        }
        String bizStatus = proExecutionCostAnalParam.getBizStatus();
        if (!CadEmptyUtils.isEmpty(bizStatus)) {
            commonFilters.add(new QFilter("bizstatus", QCP.equals, bizStatus));
        }

        List<Long> materialIds = proExecutionCostAnalParam.getMaterialIds();
        if (!CadEmptyUtils.isEmpty(materialIds)) {
            fixedFilters.add(new QFilter("product", QCP.in, materialIds));
        }

        List<Long> configuredCodeIds = proExecutionCostAnalParam.getConfiguredCodeIds();
        if (!CadEmptyUtils.isEmpty(configuredCodeIds)) {
            fixedFilters.add(new QFilter("configuredcode", QCP.in, configuredCodeIds));
        }
        List<Long> trackNumberIds = proExecutionCostAnalParam.getTrackNumberIds();
        if (!CadEmptyUtils.isEmpty(trackNumberIds)) {
            fixedFilters.add(new QFilter("tracknumber", QCP.in, trackNumberIds));
        }


        //获取成本类型
        // The cost type is worked out once here and stored on the parameter for later use.
        proExecutionCostAnalParam.setCostTypeId(getCostTypeId());

        // Stored before the merge below, so the parameter holds only the common conditions and not
        // the product, configured code or tracking number ones.
        proExecutionCostAnalParam.setCommonFilters(commonFilters);
        // The returned list places the item conditions first and the common conditions after them.
        fixedFilters.addAll(commonFilters);
        return fixedFilters;

    }

    //获取成本类型
    private Long getCostTypeId() {
        //获取参数
        //报表核算组织
        Long orgId = proExecutionCostAnalParam.getOrgId();
        // Only a multi-factory organization with a manufacturing organization selected looks up an
        // inventory organization and a cost type for that manufacturing organization.
        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        Long manuOrgId = proExecutionCostAnalParam.getManuOrgId();
        Long costAccountId = proExecutionCostAnalParam.getCostAccountId();
        if (enableMulFactory && manuOrgId != null) {
            long invOrg = 0L;
            // If the manufacturing organization itself is in the returned list it becomes the
            // inventory organization; otherwise the first entry does; an empty list leaves the
            // value at 0.
            List<Long> invList = OrgUnitServiceHelper.getAllToOrg("04", "05", manuOrgId, true);
            if (!CadEmptyUtils.isEmpty(invList)) {
                if (Sets.newHashSet(invList).contains(manuOrgId)) {
                    invOrg = manuOrgId;
                } else {
                    invOrg = invList.get(0);
                }
            }
            proExecutionCostAnalParam.setInvOrg(invOrg);
            return CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costAccountId, orgId, manuOrgId);
        } else {
            // Without multiple factories the inventory organization is 0 and the cost type is
            // looked up at the accounting organization level.
            proExecutionCostAnalParam.setInvOrg(0L);
            return CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costAccountId, orgId, null);
        }
    }
}
