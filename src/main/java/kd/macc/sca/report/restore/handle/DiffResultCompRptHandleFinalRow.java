/*
 * When detail is shown and materialgroup is a shown key, attaches material group id and number to
 * each row by joining on material with the classified material data set for the report's group
 * standard and group ids. Before the join, rows are split by material = 0 and material > 0 and
 * tagged with isresource "1" or "0". The zero-material rows borrow the product id and number so
 * they can find a group. After the join the tagged rows get material 0 and materialnum " " back.
 * The isresource column is removed before returning.
 */
package kd.macc.sca.report.restore.handle;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.report.restore.model.DiffResultCompParam;

/**
 * 差异表结果表-物料拆分行数据处理，差异原因结果表-行处理
 * 重新处理 物料和物料编号 ：
 * a)物料为空，则物料=产品，物料编号=产品编号
 * b)补上物料大类字段后，原物料为空的行还原物料为0、物料编号为空
 * 增加字段物料大类标识
 */
public class DiffResultCompRptHandleFinalRow implements IDataXTransform {

    private ReportDataCtx ctx;
    private DiffResultCompParam reportParam;

    public DiffResultCompRptHandleFinalRow(DiffResultCompParam reportParam, ReportDataCtx ctx){
        this.ctx = ctx;
        this.reportParam = reportParam;
    }


    @Override
    public DataSetX doTransform(DataSetX srcDataDsx) {
        if(reportParam.isShowDetail()
                && ctx.getShowKeyCols().contains("materialgroup")){
            DataSet materialDs = MaterialGroupHelper.getClassifiedMaterialDataSet(
                    reportParam.getMaterialgrpstd().longValue(), reportParam.getMatGroupIds());
            // The number column is renamed so the joined columns match the source's
            // materialgroupnum name.
            materialDs = materialDs.select("material,materialgroup,materialgroupnumber as materialgroupnum");
            // The query result is turned into a DataSetX of the current job so it can be joined
            // with the report data.
            DataSetX materialDsX = ctx.getCurrentJob().fromInput(new DataSetInput(materialDs));
            // The old group columns are dropped so the join's two columns are not duplicated.
            srcDataDsx = srcDataDsx.removeFields(new String[]{"materialgroup","materialgroupnum"});

            //合计拆分为 物料为0和不为0的，分别加上【是否为资源】
            DataSetX materialNullDsx = srcDataDsx.filter("material=0").addFields(
                    new Field[]{new Field("isresource", DataType.StringType)},
                    new Object[]{"1"});
            DataSetX materialNotNullDsx = srcDataDsx.filter("material>0").addFields(
                    new Field[]{new Field("isresource", DataType.StringType)},
                    new Object[]{"0"});

            // Indexes are looked up with false and compared with 0 below, so a missing column
            // skips the copy instead of failing.
            int materialNumIndex = materialNullDsx.getRowMeta().getFieldIndex("materialnum", false);
            int productIndex = materialNullDsx.getRowMeta().getFieldIndex("product", false);
            int productNumIndex = materialNullDsx.getRowMeta().getFieldIndex("productnum", false);
            //物料为空，则物料=产品，物料编号=产品编号
            if (productIndex >= 0) {
                materialNullDsx = materialNullDsx.map(new MapFunction() {

                    private static final long serialVersionUID = 1L;

                    @Override
                    public RowMeta getResultRowMeta() {
                        return sourceRowMeta;
                    }

                    @Override
                    public RowX map(RowX row) {
                        Long materialId = row.getLong(getSourceRowMeta().getFieldIndex("material"));
                        // Example: material empty, product 501, productnum "P-01" gives material
                        // 501 and materialnum "P-01"; the number is copied only when both number
                        // columns exist.
                        if(CadEmptyUtils.isEmpty(materialId)){
                            row.set(getSourceRowMeta().getFieldIndex("material"),
                                    row.get(getSourceRowMeta().getFieldIndex("product")));
                            if (materialNumIndex >= 0 && productNumIndex >= 0){
                                row.set(getSourceRowMeta().getFieldIndex("materialnum"),
                                        row.get(getSourceRowMeta().getFieldIndex("productnum")));
                            }
                        }
                        return row;
                    }
                });
            }
            //合并后补上物料大类字段
            srcDataDsx = materialNullDsx.union(materialNotNullDsx);
            // The select keeps every column of the union and adds only materialgroup and
            // materialgroupnum from the material side.
            srcDataDsx = srcDataDsx.join(materialDsX)
                    .on("material", "material")
                    .select(srcDataDsx.getRowMeta().getFieldNames(),
                            new String[]{"materialgroup","materialgroupnum"});
            //若是合计行且顶级（物料主键为空）则形态为资源，物料字段清为0，物料编号字段置为空字符串
            srcDataDsx = srcDataDsx.map(new MapFunction(){

                private static final long serialVersionUID = 1L;

                @Override
                public RowX map(RowX row) {
                    int isresourceIndex = this.getSourceRowMeta().getFieldIndex("isresource", false);
                    int materialIndex = this.getSourceRowMeta().getFieldIndex("material", false);
                    int materialNumIndex = this.getSourceRowMeta().getFieldIndex("materialnum", false);
                    // If any of the three columns is missing the row passes unchanged.
                    if (isresourceIndex < 0 || materialIndex < 0 || materialNumIndex < 0){
                        return row;
                    }
                    // isresource holds the "1"/"0" tag set before the union; only resource rows
                    // are reset.
                    Boolean isResource = row.getBoolean(isresourceIndex);
                    if (isResource){
                        row.set(this.getSourceRowMeta().getFieldIndex("material"), 0L);
                        row.set(this.getSourceRowMeta().getFieldIndex("materialnum"), " ");
                    }
                    return row;
                }

                @Override
                public RowMeta getResultRowMeta() {
                    return sourceRowMeta;
                }
            });
        }
        srcDataDsx = srcDataDsx.removeFields(new String[]{"isresource"});
        return srcDataDsx;
    }
}
