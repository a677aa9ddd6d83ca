/*
 * Stand-in for the platform's sibling cost app utility ReportUtils.
 */
package kd.macc.cad.common.utils;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ReportUtils {

    /**
     * Merge-same display: a row that repeats the previous row's values of all keyCols (compared
     * before any blanking) gets its clearCols blanked.
     */
    public static void clearFileNameValue(String[] keyCols, DynamicObjectCollection rows, String[] clearCols) {
        Object[] previous = null;
        for (DynamicObject row : rows) {
            Object[] current = new Object[keyCols.length];
            for (int i = 0; i < keyCols.length; i++) {
                current[i] = row.get(keyCols[i]);
            }
            if (Arrays.equals(previous, current)) {
                for (String col : clearCols) {
                    row.set(col, null);
                }
            }
            previous = current;
        }
    }
}
