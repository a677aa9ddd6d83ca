/*
 * Fills in missing units on report rows from product master data, one group at a time. reduce
 * keeps every row of a group and gathers the product ids of rows whose unit is empty, but only
 * while product is a shown key column. It then looks all of them up in a single getMatUnitMap
 * query of bd_material, which yields "baseunit@number" strings, and walks the kept rows a second
 * time. Rows with datatype "1" or a non-empty material take the product's base unit. Other
 * empty-unit rows take material and material number from the product, get unit 10 and have their
 * five quantity columns rescaled by setQty. Every row is collected, changed or not, with the input
 * schema.
 */
package kd.macc.sca.report.restore.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 差异结果期未结存-单位算子
 * 当单位为空且显示产品则根据产品设置单位
 */
public class DiffResultCompRptResUnitFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    //显示维度列
    private Set<String> showKeyCols;
    //单价精度
    private int pricePrecision = 4;

    /**
     * pricePrecision is the scale setQty uses for its division; the default of 4 is always
     * replaced here.
     */
    public DiffResultCompRptResUnitFunction(int pricePrecision,Set<String> showKeyCols) {
        this.showKeyCols = showKeyCols;
        this.pricePrecision = pricePrecision;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // A set, so each product id appears once in the query filter even when many rows of the
        // group share it.
        Set<Long> materials = new HashSet<>(10);
        int materialIndex = getSourceRowMeta().getFieldIndex("material");
        int materialNumIndex = getSourceRowMeta().getFieldIndex("materialnum");
        int dataTypeIndex = getSourceRowMeta().getFieldIndex("datatype");
        int unitIndex = getSourceRowMeta().getFieldIndex("unit");
        // Rows are kept because the second pass can only start after the query, which needs every
        // product id of the group first.
        List<RowX> groupRows = new ArrayList<>(10);
        for (RowX rowX : rows) {
            //收集单位为空的行对应的产品，用于查询单位
            groupRows.add(rowX);
            // Rows that already have a unit, or any row when product is not shown, are still kept
            // but add no product id.
            if(!CadEmptyUtils.isEmpty(rowX.getLong(unitIndex))
                    || !showKeyCols.contains("product")){
                continue;
            }
            int productIndex = getSourceRowMeta().getFieldIndex("product");
            Long material = rowX.getLong(productIndex);
            if(materials.contains(material)){
                continue;
            }
            materials.add(material);
        }
        Map<Long, String> matUnitMap = getMatUnitMap(materials);

        for (RowX rowX : groupRows) {
            Long unit = rowX.getLong(unitIndex);
            if(CadEmptyUtils.isEmpty(unit)){
                String dataType = rowX.getString(dataTypeIndex);
                // A datatype of "1" or a filled material marks a detail row; every other
                // empty-unit row is handled as a summary row in the else branch.
                if("1".equals(dataType) || !CadEmptyUtils.isEmpty(rowX.getLong(materialIndex))){
                    //非合计行设置单位
                    if(showKeyCols.contains("product")){
                        int productIndex = getSourceRowMeta().getFieldIndex("product");
                        Long product = rowX.getLong(productIndex);
                        if(matUnitMap.containsKey(product)
                                && matUnitMap.get(product) != null){
                            String productInfo = matUnitMap.get(product);
                            String[] split = productInfo.split("@");
                            // Only the part before "@" is written, as a number; for example "123@M001"
                            // gives unit 123. A product without a base unit ("null") leaves the unit empty.
                            rowX.set(unitIndex, "null".equals(split[0]) ? unit : Long.valueOf(split[0]));
                        }
                    }
                }else{
                    //合计行设置父项物料和单位
                    if(showKeyCols.contains("product")){
                        int productIndex = getSourceRowMeta().getFieldIndex("product");
                        Long product = rowX.getLong(productIndex);
                        // For a product mapped to "123@M001" the row gets material = the product
                        // id and materialnum "M001"; the unit below is set whether or not product
                        // is shown.
                        if(matUnitMap.containsKey(product)){
                            String productInfo = matUnitMap.get(product);
                            String[] split = productInfo.split("@");
                            rowX.set(materialIndex,product);
                            rowX.set(materialNumIndex,split[1]);
                        }
                    }
                    rowX.set(unitIndex,10L);
                    // Each prefix reads and rewrites its own "<prefix>qty" column, so all five
                    // columns must exist in the source schema.
                    this.setQty("start",rowX);
                    this.setQty("curr",rowX);
                    this.setQty("comp",rowX);
                    this.setQty("end",rowX);
                    this.setQty("total",rowX);
                }
            }
            collector.collect(rowX);
        }
    }

    /**
     * Keys are material ids; values join base unit and number with "@", and a null base unit turns
     * into the text "null" through string concatenation, which reduce checks for.
     */
    private Map<Long,String> getMatUnitMap(Set<Long> materials){
        //获取物料编号及计量单位
        QFilter filter = new QFilter("id", "in", materials);
        DataSet dataSet = QueryServiceHelper.queryDataSet("getMatPrecisionMap", "bd_material",
                "id,number,baseunit", new QFilter[] { filter }, null);
        Map<Long, String> matUnitMap = new HashMap<>(16);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            matUnitMap.put(row.getLong("id"), row.getLong("baseunit")+"@"+row.getString("number"));
        }
        // The data set is closed once it has been read to the end, after the map is filled.
        dataSet.close();
        return matUnitMap;
    }

    /**
     * A null quantity counts as zero; for example 120 with pricePrecision 4 becomes 2.0000, and 1
     * becomes 0.0167 with half-up rounding.
     */
    private void setQty(String prefix, RowX row){
        int qtyIndex = this.sourceRowMeta.getFieldIndex(String.format("%sqty", prefix));
        BigDecimal qty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(qtyIndex));
        row.set(qtyIndex, qty.divide(new BigDecimal("60"), this.pricePrecision, BigDecimal.ROUND_HALF_UP));
    }

    /**
     * The schema stays that of the input because reduce only overwrites values in existing
     * columns.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }
}
