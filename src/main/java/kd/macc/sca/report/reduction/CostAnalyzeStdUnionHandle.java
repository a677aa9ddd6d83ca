/*
 * Builds standard-cost rows for a cost analysis report and merges them into the report's source
 * data. It starts from the report's products and walks effective calculation results level by
 * level; for the aca app it walks simulation results instead. That walk builds a BOM tree of Node
 * objects, which is flattened depth-first with cumulative bom rates and joined to the per-element
 * standard prices of each component. The rows then get a rebuilt product, level, path and root,
 * plus material and element numbers, and are unioned into the source data before grouping by the
 * context's key columns. The cost type must be set on the report parameter before any price query,
 * because every price filter reads it.
 */
package kd.macc.sca.report.reduction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.report.common.ReportRptHelper;

import org.apache.commons.lang.ArrayUtils;

/**
 * 成本分析表 标准成本数据联合处理类
 * @desc 成本分析表 标准成本数据联合处理类
 **/
public class CostAnalyzeStdUnionHandle implements IDataXTransform {

    private static final Log logger = LogFactory.getLog(CostAnalyzeStdUnionHandle.class);
    /**
     * Holds the query inputs; setCosttype writes the resolved cost type id back into it for the
     * later filters.
     */
    private CostAnalyzeRptParam rptParam = null;

    private ReportDataCtx ctx; //报表上下文

    //需特殊处理的字段
    private static String[] specialFields = {"level","path","root"};

    public CostAnalyzeStdUnionHandle(CostAnalyzeRptParam reportParam, ReportDataCtx ctx ){
        this.rptParam = reportParam;
        this.ctx = ctx;
    }

    /**
     * The three std columns are added to srcData in both branches, so the grouping over the
     * quantity columns registered below finds them even when no standard data exists.
     */
    @Override
    public DataSetX doTransform(DataSetX srcData) {

        //根据报表参数查询生效单中数据
        DataSet stdDs = this.getStandardCostDataRow();
        // After dealResourceDataSet, level 0 marks only the top products' own datatype 1 rows, so
        // this keeps just those rows.
        if(rptParam.isOnlysumrow()){
            //只显示合计行  只取第一层数据
            stdDs = stdDs.filter("level=0");
        }
        // Appending "L" turns the period id into a long literal expression, so every row carries
        // the same constant period.
        stdDs = stdDs.addField(rptParam.getPeriodId()+"L","period");
        if(rptParam.isShowProdOrg()){ //存在内含的生产组织状态
            stdDs = stdDs.addField(rptParam.getProdOrg()+"L","manuorg");
        }
        //补充物料、要素、子要素字段 【编码、单位】
        //物料数据集
        DataSet materialDs = this.queryMaterialDs();
        // The left join keeps std rows that have no matching material; the field list is read from
        // stdDs before stdDs is reassigned.
        stdDs = stdDs.leftJoin(materialDs).on("material", "id").select(stdDs.getRowMeta().getFieldNames(),
                new String[] {"materialnum", "baseunit"}).finish();
        //要素数据集
        DataSet elementDs =  this.queryElementDs();
        stdDs = stdDs.leftJoin(elementDs).on("element", "id").select(stdDs.getRowMeta().getFieldNames(),
                new String[] {"elementnum"}).finish();
        //子要素数据集
        DataSet subelementDs =  this.querySubElementDs();
        stdDs = stdDs.leftJoin(subelementDs).on("subelement", "id").select(stdDs.getRowMeta().getFieldNames(),
                new String[] {"subelementnum"}).finish();
        //进行合并,默认标准价为0
        if(stdDs.isEmpty()){
            srcData = DataSetXHelper.addBigDecimalFields(srcData, new String[] {"stdprice","stdqty","stdunitamt"});
        }else{
            //转datasetx
            DataSetX calcResultDataSetX = ctx.getCurrentJob().fromInput(new DataSetInput(stdDs));
            srcData = DataSetXHelper.addBigDecimalFields(srcData, new String[] {"stdprice","stdqty","stdunitamt"});
            srcData = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(srcData,calcResultDataSetX);
        }
        //重新构建数量列
        ctx.getShowQtyCols().add("stdprice");
        ctx.getShowQtyCols().add("stdqty");
        ctx.getShowQtyCols().add("stdunitamt");
        //根据显示字段分组汇总
        return ReportRptHelper.groupDeal(srcData,ctx.getShowKeyCols().toArray(new String[]{}),1,ctx.getShowQtyCols().toArray(new String[]{}));
    }

    /**
     * 根据物料查询物料数据集
     */
    private DataSet queryMaterialDs(){
        // dealResourceDataSet rewrites every std row's material to its top product, so querying
        // only the report products is enough to fill materialnum and baseunit.
        QFilter filter = new QFilter("id","in",rptParam.getProducts());
        return QueryServiceHelper.queryDataSet("material_query", "bd_material", "id,number materialnum,baseunit", filter.toArray(), null);
    }

    /**
     * 查询要素编码
     */
    private DataSet queryElementDs(){
        // Reads every element without a filter; the left join keeps only the ids that std rows
        // reference.
        return QueryServiceHelper.queryDataSet("element_query", "cad_element", "id,number elementnum",null , null);
    }

    /**
     * 查询子要素编码
     */
    private DataSet querySubElementDs(){
        return QueryServiceHelper.queryDataSet("subelement_query", "cad_subelement", "id,number subelementnum",null , null);
    }

    /**
     * 获取所有需要需要查询的物料
     */
    private Set<Long> getNodeMaterials(List<Node> list){
        // Node ids and pids are material@version@auxproperty keys, and the pid root has one part,
        // so the length checks skip root. The set ends up holding every product and component
        // material in the tree.
        Set<Long> materials = new HashSet<>(10);

        for (Node node : list) {
            String[] ids = node.getId().split("@");
            String[] pids = node.getPid().split("@");
            if(ids.length > 2){
                materials.add(Long.valueOf(ids[0]));
            }
            if(pids.length > 2){
                materials.add(Long.valueOf(pids[0]));
            }
        }
        return materials;
    }

    /**
     * 根据核算组织、核算账簿、生产组织查询成本类型
     */
    private void setCosttype(){
        // Only the sca app looks up the cost type from the cost-type/org table; other apps must
        // already carry a cost type id, or they throw the same message.
        if ("sca".equals(rptParam.getAppnum())) {
            DynamicObject costType = null;
            if(CadEmptyUtils.isEmpty(rptParam.getProdOrg())){
                // With no production org chosen, this tries each production org under the
                // accounting org and keeps the first one that yields a cost type mapping.
                List<Long> prodOrgIds = OrgUnitServiceHelper.getAllToOrg("10", "04", rptParam.getOrgId(), true);
                for(Long prdOrg : prodOrgIds){
                    costType = getCostType(rptParam.getOrgId(),rptParam.getCostaccountId(),prdOrg);
                    if(costType != null){
                        break;
                    }
                }
            }else{
                costType = getCostType(rptParam.getOrgId(),rptParam.getCostaccountId(),rptParam.getProdOrg());
            }

            if(costType == null){
                throw new KDBizException(ResManager.loadKDString("该核算组织未维护成本类型与组织对应表，请维护后再查询", "CostAnalyzeStdUnionHandle_0", "macc-sca-report"));
            }else{
                // Stored on rptParam because getStdPriceQFilters filters every effective-result
                // query by this id.
                rptParam.setCosttypeId(costType.getLong("costtype.id"));
            }
        }else{
            if(CadEmptyUtils.isEmpty(rptParam.getCosttypeId())){
                throw new KDBizException(ResManager.loadKDString("该核算组织未维护成本类型与组织对应表，请维护后再查询", "CostAnalyzeStdUnionHandle_0", "macc-sca-report"));
            }
        }
    }

    /**
     * Seeds the tree with one root node per product key, grows it with getLevelData, flattens it
     * with sortList, then joins each flattened node to the effective prices of its submaterial.
     */
    private DataSet getStandardCostDataRow() {
        // Must run first, since the level and price queries filter on the cost type id it sets.
        this.setCosttype();
        Set<Long> materialIds = new HashSet<>(rptParam.getProducts());
        List<Node> list = new ArrayList<>();

        // Level 0 yields bomrate and calcqty of qty/qty, i.e. 1 for a nonzero qty, and level "1"
        // for the top products.
        DataSet dataSet = this.getLevelDataSet(materialIds, 0);

        // submaterial is aliased from material here, so a top product joins its own effective
        // result in the join below as if it were its own component.
        dataSet = dataSet.select(new String[]{"id","material","matvers","auxproperty","material as submaterial","matvers as submatvers","auxproperty as subauxproperty","bomrate","calcqty","level","path"});
        // This 11-field layout is reused to build bomStructure, and Node.setPath and setBomrate
        // write into it by position.
        RowMeta rowMeta = dataSet.getRowMeta();

        // Level 0 returns one row per datatype 4 entry, so a product with three component entries
        // yields three rows; Node equality on pid plus id keeps a single node per product key.
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String parentKey = "root";
            String key = row.getLong("material")+"@"+row.getLong("matvers")+"@"+row.getLong("auxproperty");
            Node node = new Node(key,parentKey,row.getBigDecimal("bomrate"),parseRow(row, rowMeta));
            if(!list.contains(node)) {
                list.add(node);
            }
        }

        Set<String> queryMaterials = new HashSet<>(10);

        // queryMaterials gathers the parent keys already expanded across all levels, which ends
        // the recursion once no new component keys appear.
        list = this.getLevelData(materialIds,1,list,queryMaterials);
        Set<Long> materials = getNodeMaterials(list);
        List<Node> resultList = new LinkedList<>();
        // Example: A under root with rate 1, B under A with rate 2, and C under B with rate 3 give
        // C the path root-A-B-C with a cumulative bomrate of 6.
        this.sortList(list, "root", BigDecimal.ONE,resultList,"root");
        List<Object[]> dataList = resultList.stream().map(a -> a.getData()).collect(Collectors.toList());

        // Each row is one flattened node, with its cumulative bomrate and its full path from root.
        DataSet bomStructure =  Algo.create("macc.sca.rpt").createDataSet(dataList.iterator(), rowMeta);

        //根据生效估算单查询标准价格
        DataSet calResultDataSet = this.getEffectResultDataSet(materials);

        //关联生效结果，取物料要素标准价格
        DataSet selftCalcDataSet = bomStructure.join(calResultDataSet).on("submaterial", "material").on("submatvers", "matvers").on("subauxproperty", "auxproperty")
                .select(bomStructure.getRowMeta().getFieldNames(), new String[]{"element", "subelement", "qty", "price", "amount", "datatype", "material effmaterial", "matvers effmatvers", "auxproperty effauxproperty", "submaterial effsubmaterial", "submatvers effsubmatvers", "subauxproperty effsubauxproperty", "subelementtype"}).finish();
        //数据类型=1的数据只取第一层
        DataSet zeroDataSet = selftCalcDataSet.filter("level = 1 and datatype = '1'");
        DataSet normalDataSet = selftCalcDataSet.filter("datatype != '1'");
        // Union of the two filters drops datatype 1 rows everywhere except the top products' own
        // level.
        selftCalcDataSet = zeroDataSet.union(normalDataSet);
        //重新计算数量、单价、金额
        String[] recalcFields = (String[]) ArrayUtils.addAll(bomStructure.getRowMeta().getFieldNames(), new String[]{"element", "subelement", "bomrate*qty as qty", "price", "qty*bomrate*price amount", "datatype", "effmaterial", "effmatvers", "effauxproperty", "effsubmaterial", "effsubmatvers", "effsubauxproperty","subelementtype"});
        // Arrays.toString gives "[a, b, ...]", and stripping the brackets leaves the comma list
        // that select accepts. Example: bomrate 2, qty 3 and price 5 give qty 6 and amount 30.
        selftCalcDataSet = selftCalcDataSet.select(Arrays.toString(recalcFields).replace("[", "").replace("]", ""));

        // Placeholder root column so dealResourceDataSet has a slot to fill with the top product
        // id.
        DataSet calcDataSet = selftCalcDataSet.addField("0L" ,"root");
        DataSet resultDataSet = this.dealResourceDataSet(calcDataSet);
        // datatype 2 is reported as 5; the eff submaterial fields are cast to long to match the
        // report columns.
        String selectFields = "material,matvers as materialver,auxproperty as auxprop,element, subelement,cast(effsubmaterial as long) as submaterial,cast(effsubmatvers as long) as submaterialver,cast(effsubauxproperty as long) as submaterialauxprop,qty as stdqty,price as stdprice,amount as stdunitamt,level,root,path as treepath,case when datatype='2' then '5' else datatype end datatype";

        // stdprice is part of the key, so rows are summed only when their price also matches.
        return resultDataSet.select(selectFields).groupBy(new String[]{"material", "materialver", "auxprop", "element", "subelement", "submaterial", "submaterialver", "submaterialauxprop", "stdprice","level","root","treepath","datatype"}).sum("stdqty").sum("stdunitamt").finish();
    }

    /**
     * Issues one query per level; level feeds the level column, and the recursion stops when a
     * level adds no unexpanded component.
     */
    private List<Node> getLevelData(Set<Long> materials,int level,List<Node> list,Set<String> queryMaterials) {
        DataSet dataSet = this.getLevelDataSet(materials,level);
        Set<Long> subMaterials = this.getMaterialSet(list, dataSet, queryMaterials);

        if(!subMaterials.isEmpty()){
            level++;
            list = this.getLevelData(subMaterials,level,list,queryMaterials);
        }
        return list;
    }

    /**
     * Adds one Node per row, keyed by the component and parented by the row's material. It returns
     * the component material ids whose full key is not yet among the expanded parent keys.
     */
    private Set<Long> getMaterialSet(List<Node> list,DataSet dataSet, Set<String> queryMaterials) {
        RowMeta rowMeta = dataSet.getRowMeta();
        Set<Long> subMaterials = new HashSet<>(16);

        while(dataSet.hasNext()){
            Row row = dataSet.next();
            String parentKey = row.getLong("material")+"@"+row.getLong("matvers")+"@"+row.getLong("auxproperty");
            String key = row.getLong("submaterial")+"@"+row.getLong("submatvers")+"@"+row.getLong("subauxproperty");
            // The parent key is recorded before the check, so a row whose component key equals its
            // own parent key is not queued again.
            queryMaterials.add(parentKey);
            if(!queryMaterials.contains(key)){
                subMaterials.add(row.getLong("submaterial"));
            }
            Node node = new Node(key,parentKey, row.getBigDecimal("bomrate"),parseRow(row, rowMeta));

            if(!list.contains(node)) {
                list.add(node);
            }
        }
        return subMaterials;
    }

    /**
     * Reads datatype 1, 2 and 4 entries. An entry without a submaterial is mapped onto the
     * result's own key, so the top product can join its own prices.
     */
    private DataSet getEffectResultDataSet(Set<Long> allMaterials){

        //查询数据类型为1、2、4的生效单
        List<QFilter> stdPriceQFilters = this.getStdPriceQFilters(allMaterials, new String[]{"1","2","4"});

        String entityName =  "cad_calceffectiveresult";
        // An entry with submaterial 0 falls back to the result's own material, version and
        // auxproperty, so the join in getStandardCostDataRow still matches it.
        String selfFields =  "material,matvers,auxproperty,case when entryentity.submaterial=0 then material else entryentity.submaterial end submaterial,case when entryentity.submaterial=0 then matvers else entryentity.submatvers end submatvers,case when entryentity.submaterial=0 then auxproperty else entryentity.subauxproperty end subauxproperty,entryentity.element as element,entryentity.subelement as subelement,entryentity.qty qty,entryentity.price price ,entryentity.stdprice as amount,entryentity.datatype as datatype,entryentity.subelement.type subelementtype";


        // aca reads simulation results, filtered by the named calc record or, when none is named,
        // by results that have no record.
        if ("aca".equals(rptParam.getAppnum())) {
            entityName = "cad_calcsimulationresult";
            //从单据参数中获取计算记录
            if (!CadEmptyUtils.isEmpty(rptParam.getCalRecordName())) {
                stdPriceQFilters.add(new QFilter("calcrecord.name", "=", rptParam.getCalRecordName()));
            } else {
                //未指定计算记录
                QFilter recordFilter = new QFilter("calcrecord", "is null", null)
                        .or(new QFilter("calcrecord", "<=", 0L));
                stdPriceQFilters.add(recordFilter);
            }
        }else{
            // Only the effective-result entity is queried with effectdate, for the period
            // selection below.
            selfFields+=",effectdate";
        }

        DataSet effectResult = QueryServiceHelper.queryDataSet(
                "calcDataQuery",
                entityName ,
                selfFields,
                stdPriceQFilters.toArray(new QFilter[0]),
                null);
        // For a period query, the max effectdate per material key is inner-joined back on all four
        // keys, so only the latest result version of each material remains.
        if(Boolean.TRUE.equals(isQueryPeriod())) {
            //期间触发
            String queryPeriodGroups = "material,matvers,auxproperty";
            String queryPeriodFields = queryPeriodGroups + ",effectdate";
            DataSet queryPeriodDataSet = effectResult.copy().select(queryPeriodFields.split(",")).groupBy(queryPeriodGroups.split(",")).max("effectdate").finish();
            effectResult = effectResult.join(queryPeriodDataSet, JoinType.INNER).on("material", "material").on("matvers", "matvers").on("auxproperty","auxproperty").on("effectdate", "effectdate")
                    .select(effectResult.getRowMeta().getFieldNames(), null).finish();
        }
        //分组汇总
        effectResult = effectResult.groupBy(new String[]{"element", "subelement","material", "matvers", "auxproperty", "submaterial", "submatvers", "subauxproperty", "datatype","subelementtype"})
                .sum("amount").sum("qty").finish();
        //单价 = 金额/数量
        effectResult = effectResult.select(new String[]{"element", "subelement", "material", "matvers", "auxproperty", "submaterial", "submatvers", "subauxproperty", "datatype", "amount", "qty", "case when qty!= 0 then amount/qty else 0 end price","subelementtype"});

        // The returned price is summed amount over summed qty: amount 30 over qty 6 gives 5, and a
        // zero qty gives price 0.
        return effectResult;
    }

    /**
     * Only datatype 4 entries, which link a material to its components, define the tree. The level
     * column is level+1 as a string, and path is an empty slot for Node.setPath.
     */
    private DataSet getLevelDataSet(Set<Long> materials,int level){

        List<QFilter> stdPriceQFilters =  this.getStdPriceQFilters(materials,new String[]{"4"});

        String entityName = "cad_calceffectiveresult";
        String fields = "id,material,matvers,auxproperty,entryentity.submaterial as submaterial,entryentity.submatvers as submatvers,entryentity.subauxproperty as subauxproperty,"
                + (level == 0 ? "entryentity.qty/entryentity.qty bomrate," : "entryentity.qty bomrate,")
                + (level == 0 ? "entryentity.qty/entryentity.qty calcqty," : "entryentity.qty calcqty,") + this.getLevelStr(level) + " level,'' path";

        if ("aca".equals(rptParam.getAppnum())) {
            entityName = "cad_calcsimulationresult";
            //从单据参数中获取计算记录
            if (!CadEmptyUtils.isEmpty(rptParam.getCalRecordName())) {
                stdPriceQFilters.add(new QFilter("calcrecord.name", "=", rptParam.getCalRecordName()));
            } else {
                //未指定计算记录
                QFilter recordFilter = new QFilter("calcrecord", "is null", null)
                        .or(new QFilter("calcrecord", "<=", 0L));
                stdPriceQFilters.add(recordFilter);
            }
        }else{
            fields+=",effectdate";
        }

        DataSet calcEffectDataSet = QueryServiceHelper.queryDataSet(
                "kd.macc.sca.report.CostAnalyzeRptQuery#getLevelDataSet",
                entityName ,
                fields,
                stdPriceQFilters.toArray(new QFilter[0]),
                null);

        // Same latest-effectdate selection as in getEffectResultDataSet, so tree links come from
        // one result version per material.
        if(Boolean.TRUE.equals(isQueryPeriod())){
            //期间触发
            String queryPeriodGroups = "material,matvers,auxproperty";
            String queryPeriodFields = queryPeriodGroups +",effectdate";
            DataSet calcQueryPeriodDataSet = calcEffectDataSet.copy().select(queryPeriodFields.split(",")).groupBy(queryPeriodGroups.split(",")).max("effectdate").finish();
            calcEffectDataSet = calcEffectDataSet.join(calcQueryPeriodDataSet, JoinType.INNER).on("material","material").on("matvers","matvers").on("auxproperty","auxproperty").on("effectdate","effectdate")
                    .select(calcEffectDataSet.getRowMeta().getFieldNames(), null).finish();
        }

        // Removing effectdate keeps the row at the 11 fields that Node and bomStructure expect.
        if (!"aca".equals(rptParam.getAppnum())) {
            calcEffectDataSet = calcEffectDataSet.removeFields(new String[]{"effectdate"});
        }

        return calcEffectDataSet;
    }

    /**
     * A null matIds adds no material filter. For sca, a query date takes precedence over a query
     * period.
     */
    private List<QFilter> getStdPriceQFilters(Set<Long> matIds, String[] datatype) {
        List<QFilter> qFilterList = new ArrayList<>(10);
        qFilterList.add(new QFilter("costtype", "=", rptParam.getCosttypeId()));
        qFilterList.add(new QFilter("entryentity.datatype", "in", datatype));
        if (matIds != null) {
            qFilterList.add(new QFilter("material", "in", matIds));
        }
        qFilterList.add(new QFilter("ismaindata", "=", 1L));
        if ("sca".equals(rptParam.getAppnum())) {
            Date queryDate = rptParam.getQuerydate();
            Long queryPeriodId = rptParam.getQueryperiodId();
            if (queryDate != null) {
                // Keeps results whose validity window contains the date: effectdate <= queryDate <
                // expdate.
                qFilterList.add(new QFilter("effectdate", "<=", queryDate));
                qFilterList.add(new QFilter("expdate", ">", queryDate));
            } else if (!CadEmptyUtils.isEmpty(queryPeriodId)) {
                Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(queryPeriodId);
                if (periodtime != null) {
                        qFilterList  = CostUpdateHelper.getPeriodQFilter(qFilterList, periodtime);
                }
            }
        }

        return qFilterList;
    }

    /**
     * With multi-factory enabled, the mapping is matched by the storage orgs under the production
     * org; otherwise it is matched by the accounting org. Either way it must be valid at the
     * current time.
     */
    private DynamicObject getCostType(Long org,Long costAccount,Long entryProdOrg){
        //获取该核算账簿是否启用多工厂
        boolean enableMulFactory = CostAccountHelper.isEnableMulFactory(costAccount);
        QFilter qFilter = new QFilter("costaccount", "=", costAccount);
        if(!enableMulFactory){
            qFilter.and(new QFilter("calorg","=",org));
        }else{
            List<Long> storageOrgIds = OrgUnitServiceHelper.getAllToOrg("04", "05", entryProdOrg, true);
            qFilter.and(new QFilter("storageorgunit","in",storageOrgIds));
        }
        QFilter timeFilter = new QFilter("effectdate", "<=", TimeServiceHelper.now());
        timeFilter.and("invaliddate", ">", TimeServiceHelper.now());
        qFilter.and(timeFilter);
        return BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costtypeorg", "costtype", qFilter.toArray());
    }

    /**
     * 重新构建层次、路径及根物料
     */
    private DataSet dealResourceDataSet(DataSet dataSet){
        // Rebuilds each row so that material, level, path and root describe the top product's
        // tree; non-special fields are copied as they are.
        List<Object[]> dataList = new ArrayList<>(10);
        RowMeta rowMeta = dataSet.getRowMeta();
        String[] fieldNames = rowMeta.getFieldNames();
        int len = dataSet.getRowMeta().getFields().length;
        while(dataSet.hasNext()){
            Row row = dataSet.next();
            if(row == null){
                continue;
            }
            Object[] rowData = new Object[len];
            String pathValue ="";
            String levelValue = "";
            boolean isProductRow = false;
            // A datatype 1 row at level "1" is the top product's own direct-material row.
            if("1".equals(row.getString("datatype")) && "1".equals(row.getString("level"))){
                //直接材料
                isProductRow = true;
            }
            for(int i = 0;i < len;i++){
                if(!Arrays.asList(specialFields).contains(fieldNames[i])){
                    rowData[i] = row.get(i);
                }else{
                    if("level".equals(fieldNames[i])) {
                        String level = isProductRow ? "0" : (row.get(i) + "");
                        rowData[i] = level;
                        levelValue = level;
                    }
                    if("path".equals(fieldNames[i])){
                        String path = row.getString("path");
                        // Example: "root-100@1@0-200@1@0" becomes "100@200".
                        String newPath = changePath(path);
                        // Rows with subelementtype "001" get the effective submaterial appended
                        // unless they are product rows; every other row gets "@0".
                        if("001".equals(row.getString("subelementtype"))){
                            if(!isProductRow){
                                newPath +="@"+row.getString("effsubmaterial");
                            }
                        }else{
                            newPath +="@0";
                        }

                        rowData[i] = newPath;
                        pathValue = newPath;
                        // The path starts with root, so the second segment is the top product's
                        // key, and it replaces the row's material, version and auxproperty.
                        String[] pathArr = path.split("-");
                        if(pathArr != null && pathArr.length >= 2){
                            //重新构建物料
                            String productKey = pathArr[1];
                            String[] productInfo = productKey.split("@");
                            if(productInfo.length >= 3){
                                rowData[dataSet.getRowMeta().getFieldIndex("material")] = Long.valueOf(productInfo[0]);
                                rowData[dataSet.getRowMeta().getFieldIndex("matvers")] = Long.valueOf(productInfo[1]);
                                rowData[dataSet.getRowMeta().getFieldIndex("auxproperty")] = Long.valueOf(productInfo[2]);
                            }
                        }

                    }
                    //直接材料行的要素、子要素置0
                    if(isProductRow){
                        // This runs for every special field, and root is the last column, after
                        // element and subelement, so the write made at root is the one that
                        // survives the copy loop.
                        rowData[rowMeta.getFieldIndex("element")] = 0L;
                        rowData[rowMeta.getFieldIndex("subelement")] = 0L;
                    }

                    if("root".equals(fieldNames[i])){
                        String path = row.getString("path");
                        // The root column holds the top product's material id, taken from the
                        // second path segment.
                        String productKey = path.split("-")[1];
                        rowData[i] = Long.parseLong(productKey.split("@")[0]);
                    }
                }
            }
            //处理层次
            for(int i = 0;i < len;i++){
                if("level".equals(fieldNames[i])) {
                    if(!"".equals(pathValue) && !"0".equals(levelValue)){
                        // Example: the path "100@200@0" has three parts, giving level 2; product
                        // rows keep level 0.
                        int sum = pathValue.split("@").length-1;
                        rowData[i] = sum+"";
                    }
                }
            }
            dataList.add(rowData);
        }

        // Rows keep the input layout, so the field names used in the final select still apply.
        return Algo.create("macc.sca.rpt").createDataSet(dataList.iterator(), rowMeta);
    }

    /**
     * 重新关联数据
     */
    public void sortList(List<Node> list, String id, BigDecimal parentBomrate, List<Node> resultList, String parentPath) {

        // Depth-first walk: every node whose pid matches id is cloned, given the path
        // parentPath-id and bomrate times parentBomrate, then expanded as a parent in its turn.
        for (Node node : list) {
            if (node.getPid().equals(id)) {
                String path = parentPath + "-" + node.getId();
                Node clone = node.clone();
                clone.setPath(path);

                BigDecimal cumulativeBomrate = clone.getBomrate().multiply(parentBomrate);
                clone.setBomrate(cumulativeBomrate);

                // A clone is skipped when a node with the same full path is already present, so
                // each route through the tree appears once.
                boolean has = false;
                for (Node rNode : resultList) {
                    if (path.equals(rNode.getPath())) {
                        has = true;
                        break;
                    }
                }
                if (!has) {
                    resultList.add(clone);
                }
                // Recursing on the clone's id, which equals the node's id, lets a component used
                // under several parents be expanded separately under each path.
                sortList(list, clone.getId(), cumulativeBomrate, resultList, path);
            }
        }
    }

    /**
     * 对路径中提取数据，除root，只保留数据，去掉前后缀
     */
    private String changePath(String path){
        // Segments without three @-parts, such as root, are skipped, and each kept segment
        // contributes only its material id.
        String[] splits = path.split("-");
        StringBuilder newPath = new StringBuilder();
        //只保留路径中的物料
        for(int i = 0; i < splits.length; i++) {
            if("root".equals(splits[i])){
                continue;
            }
            String[] keyParts = splits[i].split("@");
            if(keyParts.length > 2) {
                if(newPath.length() > 0){
                    newPath.append("@");
                }
                newPath.append(keyParts[0]);
            }
        }
        return newPath.toString();
    }


    /**
     * 树层次
     */
    private String getLevelStr(int level) {
        // Returns level+1, so the level 0 query stores "1" and deeper queries store 2, 3 and so
        // on.
        level++;
        return String.valueOf(level);
    }

    /**
     * 是否按期间查询
     */
    private Boolean isQueryPeriod(){
        //日期查询
        if(rptParam.getQuerydate()!=null){
            // A query date rules out period filtering; period filtering applies only when there is
            // no date and a period id is set.
            return Boolean.FALSE;
        }else{
            //期间查询
            if(!CadEmptyUtils.isEmpty(rptParam.getQueryperiodId())){
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }


    /**
     * 解析row
     */
    private Object[] parseRow(Row row, RowMeta rowMeta){
        // Values are read by name in rowMeta order, so the array matches the layout that Node
        // expects.
        Field[] fields = rowMeta.getFields();
        Object[] rowData = new Object[fields.length];
        for (int j = 0; j < fields.length; j++) {
            String name = fields[j].getName();
            rowData[j] = row.get(name);
        }
        return rowData;
    }


    /**
     * data is one row in the 11-field layout of getStandardCostDataRow. setPath writes the last slot and
     * setBomrate writes the fourth from the end, so that field order must be kept.
     */
    public static class Node implements Cloneable {

        /**
         * Key of the form material@matvers@auxproperty.
         */
        private String id;

        /**
         * Parent key in the same form, or "root" for top products.
         */
        private String pid;

        /**
         * The node's own rate until sortList sets the cumulative rate on its clones.
         */
        private BigDecimal bomrate;

        /**
         * Hyphen-joined keys from root down to this node; set only on clones.
         */
        private String path;

        private Object[] data;

        public Node(String id, String pid, BigDecimal bomrate, Object[] data) {
            this.id = id;
            this.pid = pid;
            this.data = data;
            this.bomrate = bomrate;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getPid() {
            return pid;
        }

        public void setPath(String path) {
            this.path = path;
            // Mirrors the path into the row's last slot so the flattened dataset carries it.
            if (this.data != null) {
                this.data[this.data.length - 1] = path;
            }
        }

        public String getPath() {
            return path;
        }

        public void setPid(String pid) {
            this.pid = pid;
        }

        public Object[] getData() {
            return data;
        }

        public BigDecimal getBomrate() {
            return bomrate;
        }

        public void setBomrate(BigDecimal bomrate) {
            this.bomrate = bomrate;
            if (this.data != null) {
                this.data[this.data.length - 4] = bomrate;
            }
        }

        @Override
        public String toString() {
            return  "[ pid=" + pid + ", " + "id= " + id +"]";
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            // Two nodes match when their pid and id concatenations are equal, which is what
            // list.contains uses to deduplicate.
            return ("" + this.getPid() + this.getId()).equals("" + ((Node) obj).getPid() + ((Node) obj).getId());
        }

        @Override
        public Node clone() {
            Node node = null;
            try {
                // Copying data after the shallow clone keeps setPath and setBomrate on a clone
                // from changing the source node's row.
                node = (Node) super.clone();
            } catch (CloneNotSupportedException e) {
                // Node implements Cloneable, so super.clone does not throw here.
                logger.info(e.getMessage());
            }
            if (node != null) {
                node.data = this.data.clone();
            }
            return node;
        }
    }



}
