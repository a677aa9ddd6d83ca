/*
 * Applies only when material is a shown key and otherwise returns the input unchanged. It first
 * fills empty units from products with DiffResultCompRptResUnitFunction, then applies
 * DiffResultCompRptCalcUnitFunction as a map to set the unit price. The unit fill runs first, so
 * the price step sees the completed rows.
 */
package kd.macc.sca.report.restore.handle;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.sca.report.restore.function.DiffResultCompRptCalcUnitFunction;
import kd.macc.sca.report.restore.function.DiffResultCompRptResUnitFunction;
import kd.macc.sca.report.restore.model.DiffResultCompParam;

/**
 * 差异期未结存结果表-行数据处理
 * a)单位为空时，根据产品重新设置物料和单位
 * b)设置单价为=金额/数量
 */
public class DiffResultCompRptHandleUnitRow implements IDataXTransform {

    private ReportDataCtx ctx;
    private DiffResultCompParam resultCompParam;

    public DiffResultCompRptHandleUnitRow(DiffResultCompParam reportParam, ReportDataCtx ctx){
        this.ctx = ctx;
        this.resultCompParam = reportParam;
    }


    @Override
    public DataSetX doTransform(DataSetX srcDataDsx) {
        if(!ctx.getShowKeyCols().contains("material")){
            return srcDataDsx;
        }
        //处理单位为空的行，按产品设置物料和单位
        srcDataDsx = srcDataDsx.reduceGroup(new DiffResultCompRptResUnitFunction(resultCompParam.getPricePrecision(), ctx.getShowKeyCols()));

        //单价计算：金额比数量
        srcDataDsx = srcDataDsx.map(new DiffResultCompRptCalcUnitFunction(resultCompParam.getPricePrecision()));

        return srcDataDsx;
    }
}
