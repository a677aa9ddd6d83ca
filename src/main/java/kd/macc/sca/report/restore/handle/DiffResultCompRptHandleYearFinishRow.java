/*
 * Builds year-to-date total columns when the total view is on; otherwise returns the input
 * unchanged. Current-period rows have their total columns zeroed. Then each year's periods are
 * summed, with shown comp columns written into their paired total columns, and each year result is
 * tagged with the year map key as its period. The year results are combined with the current rows
 * and the whole set is summed by the shown key and quantity columns.
 */
package kd.macc.sca.report.restore.handle;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.exception.KDBizException;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetXHelper;
import kd.macc.sca.report.restore.model.DiffResultCompParam;

import org.apache.commons.lang.StringUtils;

/**
 * 差异期未结存结果表-行数据处理
 * 查看年期末时，按年度汇总年期末列，再并入本期数据汇总
 */
public class DiffResultCompRptHandleYearFinishRow implements IDataXTransform {

    private DiffResultCompParam reportParam;
    private ReportDataCtx ctx;

    public DiffResultCompRptHandleYearFinishRow(DiffResultCompParam reportParam, ReportDataCtx ctx) {
        this.reportParam = reportParam;
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // 表格视图-查看年期末:
        if(!reportParam.isViewTotal()){
            return srcData;
        }

        // The two lists pair by position, so compFields[i] feeds yearCompFields[i]; any edit must
        // keep both lists in the same order.
        List<String> compFields = Lists.newArrayList(
                "compqty","compprice","compamt","compdiffqty","compmadediff","compmadeupamt",
                "compunjoindiffamt","compstdcostupamt","comporddiff","compinvoicediff",
                "compfeediff","compfalldiff","compotherdiff","compreservediffx","compreservediffw",
                "compreservediffy","compdiffsum","compactprice","compactcostupamt");
        List<String> yearCompFields = Lists.newArrayList(
                "totalqty","totalprice","totalamt","totaldiffqty","totalmadediff","totalmadeupamt",
                "totalunjoindiffamt","totalstdcostupamt","totalorddiff","totalinvoicediff",
                "totalfeediff","totalfalldiff","totalotherdiff","totalreservediffx","totalreservediffw",
                "totalreservediffy","totaldiffsum","totalactprice","totalactcostupamt");

        Map<String, String> yearFinishMap = new HashMap<>(16);
        int count = 0;
        // count moves on for every comp field, shown or not, so pairing stays positional; e.g. if
        // only compamt is shown, the map holds compamt to totalamt.
        for (String compField : compFields) {
            if(ctx.getShowQtyCols().contains(compField)){
                yearFinishMap.put(compField,yearCompFields.get(count));
            }
            count++;
        }
        // Period ids are joined by commas into an IN filter, e.g. [11, 12] gives "period in
        // (11,12)".
        DataSetX curSrcData = srcData.filter("period in (" + StringUtils.join(reportParam.getPeriodIds().toArray(), ',') + ")");
        // 年末字段直接置为0后汇总
        List<String> yearFinishFields = new ArrayList<>(10);
        yearFinishFields.addAll(yearFinishMap.values());
        // Zeroing the total columns means the current rows add only year sums to them in the final
        // grouping.
        curSrcData = curSrcData.map(new DiffResultComRptDealSumInputFunction(yearFinishFields));
        Set<String> groupCols = new HashSet<>(16);
        groupCols.addAll(ctx.getShowKeyCols());
        // Period is left out of the year grouping because each year result gets the year key as
        // its period afterwards.
        groupCols.remove("period");

        //拆分年度，进行内累，再整体汇总
        DataSetX periodX = null;
        // The key becomes the period value of that year's rows and the value lists the periods
        // summed for it; years with no periods are skipped.
        for (Map.Entry<Long, Set<Long>> entry : reportParam.getPeriodYearMap().entrySet()) {
            if(CadEmptyUtils.isEmpty(entry.getValue())){
                continue;
            }
            // Years are filtered from srcData, not curSrcData, so they are not limited to the
            // report periods.
            DataSetX yearData = srcData.filter("period in (" + StringUtils.join(entry.getValue().toArray(), ',') + ")");
            // 年内sum
            yearData = groupSumDeal(yearData, groupCols.toArray(new String[0]), yearFinishMap);
            // 加period
            yearData = yearData.addFields(new Field[]{new Field("period", DataType.LongType)}, new Object[]{entry.getKey()});
            if (periodX == null){
                periodX = yearData;
            }else{
                periodX = periodX.union(yearData);
            }
        }
        // 年度汇总结果并入本期数据后整体汇总
        if (periodX != null){
            curSrcData = DataSetXHelper.unionIfRowDiff(curSrcData, periodX);
            // The final grouping uses all shown keys including period and sums every shown
            // quantity column; no max columns are used.
            curSrcData = groupSumAndMaxDeal(curSrcData, ctx.getShowKeyCols().toArray(new String[0]),
                    ctx.getShowQtyCols().toArray(new String[0]), null);
        }
        return curSrcData;

    }

    /**
     * Each shown comp column is summed under its paired total column name, so a year's comp values
     * become that year's totals. Throws when there are no group columns, and returns the group
     * columns alone, ungrouped, when nothing is summed.
     */
    private DataSetX groupSumDeal(DataSetX srcDataSetX, String[] groupArr, Map<String, String> yearFinishMap){
        if (groupArr.length == 0){
            throw new KDBizException("group field is null");
        }
        DataSetX dataDsx = null;
        Grouper detailGrouper = srcDataSetX.groupBy(groupArr);
        //年期末字段，按合计规则汇总
        if (yearFinishMap != null){
            for (Map.Entry<String, String> yearFinish : yearFinishMap.entrySet()) {
                if (dataDsx == null) {
                    dataDsx = detailGrouper.sum(yearFinish.getKey(), yearFinish.getValue());
                } else {
                    dataDsx = dataDsx.sum(yearFinish.getKey(), yearFinish.getValue());
                }
            }
        }
        if(dataDsx == null){
            return srcDataSetX.select(groupArr);
        }
        return dataDsx;
    }

    /**
     * Groups by groupArr, chains a sum for each sum column and then a max for each max column,
     * throws when there are no group columns, and returns the input unchanged when neither list
     * adds a column.
     */
    private DataSetX groupSumAndMaxDeal(DataSetX srcDataSetX, String[] groupArr, String[] sumArr, String[] maxArr){
        if (groupArr.length == 0){
            throw new KDBizException("group field is null");
        }
        DataSetX dataDsx = null;
        Grouper detailGrouper = srcDataSetX.groupBy(groupArr);

        //求和列
        if (sumArr != null){
            for(String showQtyCol : sumArr){
                // Sums are chained like in groupSumDeal, starting from the grouper.
                if (dataDsx == null){
                    dataDsx = detailGrouper.sum(showQtyCol);
                }else{
                    dataDsx = dataDsx.sum(showQtyCol);
                }
            }
        }

        //求最大列
        if (maxArr != null){
            for(String maxCol : maxArr){
                if (dataDsx == null){
                    dataDsx = detailGrouper.max(maxCol);
                }else{
                    dataDsx = dataDsx.max(maxCol);
                }
            }
        }
        if(dataDsx == null){
            return srcDataSetX;
        }
        return dataDsx;
    }
}
