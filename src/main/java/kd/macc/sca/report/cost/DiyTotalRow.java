/*
 * Replaces the product name on subtotal and total rows with localized labels through a select
 * expression, leaving detail rows and all other columns as they were.
 */
package kd.macc.sca.report.cost;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

/**
 * 报表结果转换，分组汇总使用：小计行（datatype 'X'）和合计行（'Z'）在产品名称列显示“小计”、“合计”。
 * 产品名称列不显示时结果不变。
 */
public class DiyTotalRow implements IDataTransform {

    private final CostRedLevelParam costRedLevelParam;

    public DiyTotalRow(CostRedLevelParam costRedLevelParam) {
        this.costRedLevelParam = costRedLevelParam;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        String[] fields = srcData.getRowMeta().getFieldNames();
        // All three must hold: datatype and productname exist and productname is among the shown
        // key columns; otherwise the data is returned unchanged.
        if (srcData.getRowMeta().getFieldIndex("datatype") < 0 || srcData.getRowMeta().getFieldIndex("productname") < 0
                || !costRedLevelParam.getShowKeyCols().contains("productname")) {
            return srcData;
        }
        String subTotal = ResManager.loadKDString("小计", "DiyTotalRow_0", "macc-sca-report");
        String total = ResManager.loadKDString("合计", "DiyTotalRow_1", "macc-sca-report");
        for (int i = 0; i < fields.length; i++) {
            if ("productname".equalsIgnoreCase(fields[i])) {
                // The labels go into the expression as quoted literals; a row with datatype 'Z'
                // shows the total label, and any type other than 'X' or 'Z' keeps its productname.
                fields[i] = "case when datatype = 'X' then '" + subTotal + "' when datatype = 'Z' then '" + total
                        + "' else productname end as productname";
            }
        }
        return srcData.select(fields);
    }
}
