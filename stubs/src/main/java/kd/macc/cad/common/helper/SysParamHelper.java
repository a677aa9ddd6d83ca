/*
 * Stand-in for the platform's sibling cost app helper SysParamHelper: cost-account system
 * parameters (cad_sysparam) of the stand-in database.
 */
package kd.macc.cad.common.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SysParamHelper {

    /**
     * The reduction dimension and calc range of each of the cost accounts' parameter rows that hold a
     * reduction dimension (rows of other parameter tabs are left out).
     */
    public static DynamicObjectCollection getRestoreCalcRangeByCostAccount(Set<Long> costAccountIds) {
        QFilter filter = new QFilter("costaccount", "in", costAccountIds);
        filter.and(new QFilter("restoredimension", "is not null", null));
        return QueryServiceHelper.query("cad_sysparam", "costaccount,restoredimension,restorecalcrange",
                filter.toArray());
    }
}
