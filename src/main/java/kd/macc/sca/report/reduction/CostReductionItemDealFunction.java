/*
 * Maps each row of the item (non-level) report to a flat form. Every non-product level becomes
 * "1", and keytreepath shrinks to its first and last "@" segments. When the last segment is "0" or
 * "0-0", the sub-material and group columns are blanked, so those rows merge in a later grouping.
 */
package kd.macc.sca.report.reduction;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

import org.apache.commons.lang3.StringUtils;

public class CostReductionItemDealFunction extends MapFunction {
    private static final long serialVersionUID = 1L;

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public RowX map(RowX row) {
        int levelIndex = sourceRowMeta.getFieldIndex("level");
        String level = row.getString(levelIndex);
        // Only "0" is kept as is; every other value, null included, becomes "1".
        if(!"0".equals(level)){
            row.set(levelIndex, "1");
        }

        String treepath = row.getString(sourceRowMeta.getFieldIndex("keytreepath"));
        if(!StringUtils.isEmpty(treepath)){
            String[] splitArr = treepath.split("@");
            // Example: "P@X@Y" becomes "P@Y"; a path with no "@" is left unchanged.
            if(splitArr.length > 1){
                String last = splitArr[splitArr.length -1];
                // These values are written before keytreepath is shortened, and "P@X@0" ends as
                // "P@0".
                if("0-0".equals(last) || "0".equals(last)){
                    row.set(sourceRowMeta.getFieldIndex("submaterial"), 0L);
                    row.set(sourceRowMeta.getFieldIndex("submaterialnum"), "");
                    row.set(sourceRowMeta.getFieldIndex("subcalckeycol"), 0L);
                    row.set(sourceRowMeta.getFieldIndex("submaterialauxprop"), 0L);
                    row.set(sourceRowMeta.getFieldIndex("subbaseunit"), 0L);
                    row.set(sourceRowMeta.getFieldIndex("group"), 0L);
                    row.set(sourceRowMeta.getFieldIndex("groupname"), "");
                }
                row.set(sourceRowMeta.getFieldIndex("keytreepath"),splitArr[0] + "@" + last );
            }

        }
        return row;
    }
}
