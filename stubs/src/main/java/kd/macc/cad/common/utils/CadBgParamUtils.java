/*
 * Stand-in for the platform's sibling cost app utility CadBgParamUtils: background parameters,
 * rows of cad_bgparam (key, value) in the stand-in database.
 */
package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CadBgParamUtils {

    /** The parameter's value as an int, or the default when it is not set. */
    public static int getCadParamForInt(String key, int defaultValue) {
        DynamicObject row = QueryServiceHelper.queryOne("cad_bgparam", "value",
                new QFilter("key", "=", key).toArray());
        if (row == null || row.getString("value") == null || row.getString("value").trim().isEmpty()) {
            return defaultValue;
        }
        return Integer.parseInt(row.getString("value").trim());
    }
}
