/*
 * Turns the raw cost-reduction rows of one report run into the rows shown on screen. doTransform
 * is the entry point. It can swap in material classification groups, then fills keytreepath and
 * adds year-to-date figures. It flattens levels for the item report, drops zero rows and regroups
 * on the visible key columns. Per-product reduce functions run next, then period and grand-total
 * rows are appended and everything is sorted. The parameter object supplies the switches and the
 * report context supplies the key and quantity column sets. doTransform removes treepath from the
 * context's key set, so all later grouping here uses the reduced set.
 */
package kd.macc.sca.report.reduction;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.DataSetXHelper;

import org.apache.commons.lang.StringUtils;

public class CostReductionDataRowHandle implements IDataXTransform {


    private final Log logger = LogFactory.getLog(CostReductionDataRowHandle.class);

    /**
     * Shared with the caller: its show key set is changed in place by doTransform and then read as
     * grouping keys.
     */
    private ReportDataCtx ctx;

    /**
     * Sub-material columns that are dropped from the grouping keys together when "submaterial" is
     * not among the item report's shown key columns.
     */
    private final static List<String> materialFields = Lists.newArrayList("submaterial", "subcalckeycol", "submaterialauxprop", "submaterialnum", "subbaseunit", "isleaf", "keytreepath");

    /**
     * Each of these pairs is a column family that dealSubKeyColView removes from the grouping keys
     * when its token is not shown.
     */
    private final static List<String> groupFields = Lists.newArrayList("group", "groupname");
    private final static List<String> elementFields = Lists.newArrayList("element", "elementname");
    private final static List<String> subelementFields = Lists.newArrayList("subelement", "subelementname");

    /**
     * Current-period columns, always summed in the summary rows.
     */
    private final static List<String> CUR_ARR = Lists.newArrayList("curqty", "curamt");
    /**
     * Cumulative columns: summed in period and total rows only when totals are viewed, and taken
     * as a maximum at the year level.
     */
    private final static List<String> SUM_ARR = Lists.newArrayList("sumqty", "sumamt");

    /**
     * Transfer-in columns, added to the summary sums only when that view is switched on.
     */
    private final static List<String> TRAN_ARR = Lists.newArrayList("transinqty", "transinamt");

    /**
     * Purchase columns, added to the summary sums only when that view is switched on.
     */
    private final static List<String> PUR_ARR = Lists.newArrayList("purqty", "puramt");

    private CostReductionRptParam costReductionRptParam;

    /**
     * Both arguments are kept by reference; nothing is read until doTransform runs.
     */
    public CostReductionDataRowHandle(CostReductionRptParam costReductionRptParam, ReportDataCtx ctx) {
        this.ctx = ctx;
        this.costReductionRptParam = costReductionRptParam;
    }

    /**
     * Order matters: keytreepath must be filled before the item flattening and the regrouping read
     * it, and detail flags must exist before the summary rows are unioned and sorted.
     */
    @Override
    public DataSetX doTransform(DataSetX srcData) {
        logger.info("成本还原分项与分级报表数据处理开始");
        Long startTime = System.currentTimeMillis();

        // 处理根据分类标准与分类加载数据
        if(!(costReductionRptParam.getMaterialGrpStdId().longValue() == 730148448254487552L && CadEmptyUtils.isEmpty(costReductionRptParam.getMaterialGroup()))){
            // Skipped only when the standard id equals the fixed id and no group is selected.
            // Otherwise classification groups replace the incoming group columns. The groupBy
            // removes duplicate group/material pairs so the joins below cannot double rows.
            DataSet  materialDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet(costReductionRptParam.getMaterialGroup(),
                    false, costReductionRptParam.getMaterialGrpStd(), false)
                    .select("materialgroup group,materialgroupname groupname,material")
                    .groupBy(new String[]{"group","groupname","material"}).finish();

            // The DataSet must be wrapped as input of the same job before it can be joined with
            // DataSetX rows.
            DataSetX materialDataSetX = ctx.getCurrentJob().fromInput(new DataSetInput(materialDataSet));

            // The old group columns are removed so the joined values can be selected under the
            // same names.
            srcData = srcData.removeFields("group","groupname");
            DataSetX levelZeroDsx = srcData.filter("level='0'");
            // Product rows (level 0) use a left join, so a product with no classified group still
            // appears with empty group columns.
            levelZeroDsx = levelZeroDsx.leftJoin(materialDataSetX)
                    .on("submaterial","material")
                    .select(levelZeroDsx.getRowMeta().getFieldNames(), new String[]{"group","groupname"});

            DataSetX levelSubDsx = srcData.filter("level<>'0'");
            // Sub rows use an inner join, so a sub row whose submaterial is outside the chosen
            // classification is dropped.
            levelSubDsx = levelSubDsx.join(materialDataSetX)
                    .on("submaterial","material")
                    .select(levelSubDsx.getRowMeta().getFieldNames(), new String[]{"group","groupname"});

            srcData = levelSubDsx.union(levelZeroDsx);
        }


        // Copied into a final local so the anonymous map function can read it.
        final boolean calckeycol = costReductionRptParam.isCalckeycol();

        // treepath stops being a key column, so the regrouping later merges rows that differ only
        // in treepath.
        ctx.getShowKeyCols().remove("treepath");
        srcData = srcData.map(new MapFunction() {
            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }

            @Override
            public RowX map(RowX row) {
                int keytreepathIndex = sourceRowMeta.getFieldIndex("keytreepath");
                int treepathIndex = sourceRowMeta.getFieldIndex("treepath");
                // With calckeycol an existing keytreepath is kept and only an empty one is filled
                // from treepath; without it keytreepath is always overwritten.
                if(calckeycol){
                    if(StringUtils.isEmpty(row.getString(keytreepathIndex))){
                        row.set(keytreepathIndex, row.getString(treepathIndex));
                    }
                }else{
                    row.set(keytreepathIndex, row.getString(treepathIndex));
                }
                return row;
            }
        });


        DataSetX resultDataSetX = srcData;
        // Adds the sumqty/sumamt cumulative columns and merges them with the current-period rows.
        if(costReductionRptParam.isViewTotal()) {
            resultDataSetX = dealPeriodYearSum(srcData);
        }

        if(!costReductionRptParam.isLevelRpt()) {
            // 分项不需要层级查看，不展现子物料信息
            resultDataSetX = resultDataSetX.map(new CostReductionItemDealFunction());
        }

        // 参数为1时过滤数量与金额均为0的行，默认为1
        if(CadBgParamUtils.getCadParamForInt("reductviewzero",1) == 1){
            // With totals viewed, a row with zero current figures survives when its cumulative
            // quantity or amount is non-zero.
            if(costReductionRptParam.isViewTotal()){
                resultDataSetX = resultDataSetX.filter("curqty!=0 or sumqty!=0 or curamt!=0 or sumamt!=0");
            }else{
                resultDataSetX = resultDataSetX.filter("curqty!=0 or curamt!=0");
            }

        }

        // 处理分项与分级对应字段不显示的处理
        Set<String> groupSumCols = dealSubKeyColView();
        // Summed columns are the context's shown quantity columns.
        String[] sumArr = ctx.getShowQtyCols().toArray(new String[]{});
        // 汇总，分项时不需要汇总展现项

        String[] groupSumArr = groupSumCols.toArray(new String[groupSumCols.size()]);
        // Grouping on the reduced key set merges rows that differed only in hidden sub columns. If
        // the quantity set were empty the rows would come back ungrouped.
        resultDataSetX = groupSumAndMaxDeal(resultDataSetX, groupSumArr, sumArr, null);

        // Every detail row starts with all flags 0 and linetype "0"; the summary rows set their
        // own flag and linetype.
        resultDataSetX = resultDataSetX.addFields(new Field[]{new Field("isproductrow", DataType.IntegerType),
                        new Field("isperiodrow", DataType.IntegerType), new Field("istotalrow", DataType.IntegerType),
                    new Field("linetype", DataType.StringType)},
                new Object[]{0, 0, 0, "0"});

        // 处理行倒序
        resultDataSetX = resultDataSetX.groupBy(new String[]{"period","periodyear","materialnum","material","calckeycol","auxprop","modelnum","baseunit"})
                .reduceGroup(new CostRedutionDealFuncyion(costReductionRptParam));

        // Unit amounts are computed per product only in the level report and only while
        // keytreepath is still a grouping key.
        if(costReductionRptParam.isLevelRpt() && groupSumCols.contains("keytreepath")){
            resultDataSetX = resultDataSetX.groupBy(new String[]{"period","periodyear","materialnum","material","calckeycol","auxprop","modelnum","baseunit"})
                    .reduceGroup(new CostRedutionCalcUnitAmtFunction(costReductionRptParam.isViewTotal()));
        }


        /**
         * 行汇总处理
         * 1、期间汇总
         * 2、全期间汇总
         */
        resultDataSetX = dealSumData(resultDataSetX);
        // Sorting runs last, so summary rows placed by the union are also ordered by the flag
        // columns.
        resultDataSetX = resultDataSetX.orderBy(getOrderByStr(groupSumCols));

        logger.info("成本还原分项与分级报表数据处理结束，耗时：%s",System.currentTimeMillis() - startTime);
        return resultDataSetX;
    }


    /**
     * Builds the summary rows from product rows only (level 0), so sub rows never add to the
     * totals. Example with totals viewed: periods 1 and 2 of one year give two period rows. The
     * year step sums curqty over them and takes the larger sumqty. The total step sums those year
     * figures per currency.
     */
    private DataSetX dealSumData(DataSetX resultDataSetX) {

        // The summed columns depend on the switches, so the list is assembled per run.
        List<String> sumList = new ArrayList<String>(10);

        sumList.addAll(CUR_ARR);
        if(costReductionRptParam.isViewTotal()){
            sumList.addAll(SUM_ARR);
        }

        if(costReductionRptParam.getViewTransinCost()){
            sumList.addAll(TRAN_ARR);
        }

        if(costReductionRptParam.getViewPurCost()){
            sumList.addAll(PUR_ARR);
        }

        // 期间汇总
        DataSetX productDataSetX = resultDataSetX.filter("level='0'");

        // One row per period, year and currency, flagged isperiodrow=1 with linetype "2".
        DataSetX periodSumDataSetx = groupSumAndMaxDeal(productDataSetX,new String[]{"period","periodyear","currency"}, sumList.toArray(new String[]{}),null)
                .addFields(new Field[]{new Field("isperiodrow", DataType.IntegerType),
                            new Field("linetype", DataType.StringType)},
                new Object[]{1, "2"});

        // Removed so that at the year level the cumulative columns are passed as max columns
        // instead of being summed.
        sumList.removeAll(SUM_ARR);
        DataSetX periodYearDataSetx = groupSumAndMaxDeal(periodSumDataSetx, new String[]{"periodyear","currency"}, sumList.toArray(new String[]{}),
                costReductionRptParam.isViewTotal() ? SUM_ARR.toArray(new String[]{}) : null);

        // Restored so the grand total sums the per-year cumulative figures.
        if(costReductionRptParam.isViewTotal())
            sumList.addAll(SUM_ARR);

        // 全部汇总，只展示数量与金额
        DataSetX totalSumDataSetx = groupSumAndMaxDeal(periodYearDataSetx, new String[]{"currency"}, sumList.toArray(new String[]{}), null).addFields(new Field[]{new Field("istotalrow", DataType.IntegerType),
                                new Field("linetype", DataType.StringType)},
                        new Object[]{1, "6"});

        // 期间汇总行与全部汇总行按自身的数量与金额计算单价与单位金额：先补齐明细行的列，
        // 未查看累计数据时补上累计列（算子总要读取），再计算
        DataSetX sumDataSetX = DataSetXHelper.unionIfRowDiff(resultDataSetX.filter("1=2"),
                DataSetXHelper.unionIfRowDiff(periodSumDataSetx, totalSumDataSetx));
        if(!costReductionRptParam.isViewTotal()){
            sumDataSetX = DataSetXHelper.addBigDecimalFields(sumDataSetX, CostReductionRptSourceCf.SUM_GROUP.toArray(new String[]{}));
        }
        sumDataSetX = sumDataSetX.map(new CostReductionSumUnitFunction(costReductionRptParam));

        // Filtering with a false condition empties the detail rows but keeps their columns for the
        // union below.
        if(costReductionRptParam.getOlnySumRow()){
            resultDataSetX = resultDataSetX.filter("1=2");
        }

        // The year-level rows are only an intermediate and are not part of the output.
        return DataSetXHelper.unionIfRowDiff(resultDataSetX, sumDataSetX);
    }


    /**
     * Returns a copy of the context's key columns, so removing families here leaves the context
     * set unchanged.
     */
    private Set<String> dealSubKeyColView(){
        Set<String> groupSumCols = new HashSet<>(16);

        groupSumCols.addAll(ctx.getShowKeyCols());

        if(!costReductionRptParam.getSubShowKeyCols().contains("element")){
            groupSumCols.removeAll(elementFields);
        }

        if(!costReductionRptParam.getSubShowKeyCols().contains("subelement")){
            groupSumCols.removeAll(subelementFields);
        }

        if(!costReductionRptParam.getSubShowKeyCols().contains("group")){
            groupSumCols.removeAll(groupFields);
        }

        if(!costReductionRptParam.getSubShowKeyCols().contains("submaterial")){
            groupSumCols.removeAll(materialFields);
        }

        return groupSumCols;
    }

    /**
     * Adds cumulative figures to each selected period. Example: if period 3 maps to {1,2,3}, rows
     * from those periods are summed by key into sumqty/sumamt. The sums are stamped with period 3
     * and merged with period 3's own curqty/curamt row.
     */
    private DataSetX dealPeriodYearSum(DataSetX srcData) {
        // 当期
        List<Long> periodIds = costReductionRptParam.getPeriodids();
        // Only rows of the selected periods keep their current-period figures; earlier periods
        // contribute only through the cumulative sums.
        DataSetX curPeriodDataSetX = srcData.filter("period in (" + StringUtils.join(periodIds.toArray(), ',') + ")");


        // 期间汇总，按期汇总
        Set<String> groupCols = new HashSet<>(16);
        Set<String> showKeyCols = ctx.getShowKeyCols();

        groupCols.addAll(showKeyCols);
        // Period is left out so the year set collapses into one row. The loop below then restores the
        // period key.
        groupCols.remove("period");
        // Grouping keys without period, so all periods of one year set fall into one row per key.
        String[] keyCols = groupCols.toArray(new String[groupCols.size()]);

        DataSetX yearPeriodX = null;
        Map<Long, Set<Long>> periodYearMap = costReductionRptParam.getPeriodYearMap();
        Iterator<Map.Entry<Long, Set<Long>>> iterator = periodYearMap.entrySet().iterator();

        // One cumulative row set per map entry, unioned together.
        while (iterator.hasNext()){
            Map.Entry<Long, Set<Long>> entry = iterator.next();
            Long periodId = entry.getKey();
            Set<Long> yearPeriodIds = entry.getValue();

            // curqty and curamt are summed into new columns named sumqty and sumamt.
            DataSetX yearPeriodTempX =  srcData.filter("period in (" + StringUtils.join(yearPeriodIds.toArray(), ',') + ")")
                    .groupBy(keyCols)
                    .sum("curqty","sumqty")
                    .sum("curamt","sumamt");

            // The period key is restored as the entry's own period id so these rows line up with
            // that period's current rows.
            yearPeriodTempX  = yearPeriodTempX.addFields(new Field[]{new Field("period", DataType.LongType)},
                    new Object[]{periodId});

            if(yearPeriodX == null){
                yearPeriodX = yearPeriodTempX;
            }else {
                yearPeriodX = DataSetXHelper.union(yearPeriodX, yearPeriodTempX);
            }
        }

        DataSetX relDataSetX = DataSetXHelper.unionIfRowDiff(curPeriodDataSetX, yearPeriodX);

        // 汇总，分项时不需要汇总展现项
        Set<String> showQtyCols = ctx.getShowQtyCols();
        String[] groupArr = showKeyCols.toArray(new String[showKeyCols.size()]);
        String[] sumArr = ctx.getShowQtyCols().toArray(new String[showQtyCols.size()]);
        // Regrouping on all key columns, period included, puts the current and cumulative figures
        // of one key into one row.
        return groupSumAndMaxDeal(relDataSetX, groupArr, sumArr, null);
    }


    /**
     * Builds the final sort keys from the switches and the grouping keys in use.
     */
    private String[] getOrderByStr(Set<String> groupSumCols) {
        List<String> fields = new ArrayList<String>(10);

        // Total rows have istotalrow=1, so the descending order moves them to the top and the
        // ascending order leaves them at the bottom.
        if(costReductionRptParam.getTopSumRow()){
            fields.add("istotalrow desc");
        }else{
            fields.add("istotalrow");
        }

        fields.add("period desc");
        // Inside a period, detail rows (0) come before the period summary row (1).
        fields.add("isperiodrow");
        fields.add("materialnum");
        fields.add("calckeycol");
        fields.add("auxprop");
        // Product rows come before their sub rows when isproductrow is set.
        fields.add("isproductrow desc");
        // Sorts by tree path while it is a key; otherwise level is the only order left for sub
        // rows.
        if(groupSumCols.contains("keytreepath")){
            fields.add("keytreepath");
        }else{
            fields.add("level");
        }

        if(groupSumCols.contains("element")){
            fields.add("element desc");
        }

        if(groupSumCols.contains("subelement")){
            fields.add("subelement desc");
        }

        return fields.toArray(new String[]{});
    }

    /**
     * Groups by groupArr, sums sumArr and takes the maximum of maxArr, chaining each aggregate on
     * the same result.
     */
    private DataSetX groupSumAndMaxDeal(DataSetX srcDataSetX, String[] groupArr, String[] sumArr, String[] maxArr) {
        // An empty key list is rejected because a grouping needs at least one key.
        if(groupArr.length == 0)
            throw new KDBizException("group field is null");

        DataSetX dataDsx = null;
        Grouper detailGrouper = srcDataSetX.groupBy(groupArr);

        if(sumArr != null) {
            for (String showQtyCol : sumArr) {
                if (dataDsx == null) {
                    dataDsx = detailGrouper.sum(showQtyCol);
                } else {
                    dataDsx = dataDsx.sum(showQtyCol);
                }
            }
        }

        if(maxArr != null) {
            for (String showQtyCol : maxArr) {
                if (dataDsx == null) {
                    dataDsx = detailGrouper.max(showQtyCol);
                } else {
                    dataDsx = dataDsx.max(showQtyCol);
                }
            }
        }

        // With no sum or max columns the input comes back ungrouped, so duplicate keys are not
        // merged.
        if(dataDsx == null){
            return srcDataSetX;
        }

        return dataDsx;
    }

}
