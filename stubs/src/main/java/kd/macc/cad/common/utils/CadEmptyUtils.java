package kd.macc.cad.common.utils;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the sibling app's CadEmptyUtils: emptiness checks (a Long id of 0 counts as empty). */
public final class CadEmptyUtils {
    private CadEmptyUtils() {
    }

    public static boolean isEmpty(Long value) {
        return value == null || value == 0L;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(DynamicObject value) {
        return value == null;
    }
}
