/*
 * Stand-in for the platform's sibling cost app helper OrgHelper: answers from the stand-in
 * database (permission rows perm_userperm, orgs, org relations, standard-cost start records).
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgHelper {

    /** Permission item of plain query rights in perm_userperm. */
    public static final String PERM_QUERY = "query";

    /** Accounting orgs on which the current user holds query rights for the entity. */
    public static List<Long> getHasPermAccountOrgIds(String entityId, String appId) {
        return getHasPermAccountOrgIdsByPermItem(entityId, appId, PERM_QUERY);
    }

    /** Accounting orgs on which the current user holds the permission item for the entity. */
    public static List<Long> getHasPermAccountOrgIdsByPermItem(String entityId, String appId, String permItem) {
        List<Long> orgIds = new ArrayList<>();
        for (Long orgId : getPermOrgIds(entityId, permItem)) {
            if (OrgUnitServiceHelper.checkOrgFunction(orgId, "10")) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }

    /** Orgs of the current user's permission rows for the entity and item, in row order. */
    static Set<Long> getPermOrgIds(String entityId, String permItem) {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        filter.and(new QFilter("entity", "=", entityId));
        filter.and(new QFilter("permitem", "=", permItem));
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userperm", "org", filter.toArray())) {
            orgIds.add(row.getLong("org"));
        }
        return orgIds;
    }

    /** An accounting org runs several factories when more than one production org is tied to it. */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        return OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, true).size() > 1;
    }

    /** The org's main cost account of the app (see StartCostHelper.getCostAccountByOrg). */
    public static Long getCostAccountByOrg(Long orgId, String appId) {
        return StartCostHelper.getCostAccountByOrg(orgId, appId);
    }
}
