/*
 * Stand-in for the platform's sibling cost app helper CostTypeHelper: the cost type a cost account
 * uses now for an org, from the cost type assignments (cal_bd_costtypeorg).
 */
package kd.macc.cad.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class CostTypeHelper {

    /**
     * The cost type assigned to the cost account for the accounting org, or, with a manufacturing
     * org, for the storage orgs under it; valid now (effectdate <= now < invaliddate). 0 when none.
     */
    public static Long getCostTypeIdByManuOrgIdFromCal(Long costAccountId, Long orgId, Long manuOrgId) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        if (manuOrgId == null) {
            filter.and(new QFilter("calorg", "=", orgId));
        } else {
            filter.and(new QFilter("storageorgunit", "in", OrgUnitServiceHelper.getAllToOrg("04", "05", manuOrgId, true)));
        }
        Date now = TimeServiceHelper.now();
        filter.and(new QFilter("effectdate", "<=", now));
        filter.and(new QFilter("invaliddate", ">", now));
        DynamicObject row = QueryServiceHelper.queryOne("cal_bd_costtypeorg", "costtype", filter.toArray());
        return row == null ? 0L : row.getLong("costtype");
    }
}
