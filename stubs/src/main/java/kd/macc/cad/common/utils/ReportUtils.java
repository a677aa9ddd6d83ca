/*
 * Stand-in for the platform's sibling cost app utility ReportUtils.
 */
package kd.macc.cad.common.utils;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ReportUtils {

    /**
     * Merge-same display: in each row, clearCols[i] is blanked when the row repeats the previous
     * row's values of keyCols[0..i] (compared before any blanking).
     */
    public static void clearFileNameValue(String[] keyCols, DynamicObjectCollection rows, String[] clearCols) {
        Object[] previous = null;
        for (DynamicObject row : rows) {
            Object[] current = new Object[keyCols.length];
            for (int i = 0; i < keyCols.length; i++) {
                current[i] = row.get(keyCols[i]);
            }
            if (previous != null) {
                for (int i = 0; i < keyCols.length && i < clearCols.length; i++) {
                    if (!Objects.equals(previous[i], current[i])) {
                        break;
                    }
                    row.set(clearCols[i], null);
                }
            }
            previous = current;
        }
    }
}
