/*
 * Rolls each row's material group up to an ancestor group taken from `matTypeMap`. For each row it
 * looks for a map key that, followed by the long-number delimiter, prefixes the row's long number.
 * If one is found, it overwrites `longnumber`, `materialgroupnumber` and `materialgroup` with that
 * ancestor's values. The row layout is unchanged.
 */
package kd.macc.sca.report.clac;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.helper.MaterialGroupHelper;

public class MatTypeSumDataDealFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    /**
     * Keys are group long numbers and values are "number / id" strings, as filled by
     * `UnabSorbCalcHandleDataRow.getMaterialGroup`.
     */
    Map<String, String> matTypeMap = new HashMap<>(16);

    public MatTypeSumDataDealFunction(Map<String, String> matTypeMap) {
        this.matTypeMap = matTypeMap;
    }

    @Override
    public RowMeta getResultRowMeta() {

        return sourceRowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        int longNumberIndex = getSourceRowMeta().getFieldIndex("longnumber");
        int materialGroupNumberIndex = getSourceRowMeta().getFieldIndex("materialgroupnumber");
        int materialGroupIndex = getSourceRowMeta().getFieldIndex("materialgroup");
        String longnumber = rowX.getString(longNumberIndex);
        for (Map.Entry<String, String> entry : matTypeMap.entrySet()) {
            String groupLongNumber = entry.getKey();
            String groupNumberAndId = entry.getValue();
            String longNumberDLM = MaterialGroupHelper.getLongNumberDLM();
            // Requiring the delimiter after the key stops a key from matching a sibling whose long
            // number merely starts with the same characters. A row equal to a key is left as it
            // is. If several keys match, the first one in HashMap iteration order wins.
            if (longnumber.startsWith(groupLongNumber + longNumberDLM)) {
                // A value such as "0102 / 123" splits into group number "0102" and group id 123L.
                String[] numberAndId = groupNumberAndId.split(" / ");
                rowX.set(longNumberIndex, groupLongNumber);
                rowX.set(materialGroupNumberIndex, numberAndId[0]);
                rowX.set(materialGroupIndex, Long.valueOf(numberAndId[1]));
                break;
            }
        }

        return rowX;
    }

}
