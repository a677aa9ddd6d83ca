/*
 * Stand-in for the platform's sibling cost app helper CostAccountHelper: cost accounts
 * (cal_bd_costaccount: calorg, calpolicy, ismainaccount, enable, enablemulfactory) of the stand-in
 * database.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostAccountHelper {

    /** The cost account entity. */
    static final String ENTITY = "cal_bd_costaccount";

    /** Whether the cost account works with several factories (its enablemulfactory flag). */
    public static boolean isEnableMulFactory(Long costAccountId) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "enablemulfactory",
                new QFilter("id", "=", costAccountId).toArray());
        return row != null && row.getBoolean("enablemulfactory");
    }
}
