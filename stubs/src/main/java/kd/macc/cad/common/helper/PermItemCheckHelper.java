/*
 * Stand-in for the platform's sibling cost app helper PermItemCheckHelper: the current user's
 * permission rows (perm_userperm: user, org, entity, permitem) of the stand-in database.
 */
package kd.macc.cad.common.helper;

import java.util.Set;

public class PermItemCheckHelper {

    /** True when the current user holds the permission item for the entity on the org. */
    public static boolean isPerm(String entityId, String permItem, String appId, long orgId) {
        return OrgHelper.getPermOrgIds(entityId, permItem).contains(orgId);
    }

    /** True when the current user holds the permission item for the entity on every org. */
    public static boolean isAllPerm(String entityId, String permItem, String appId, Set<Long> orgIds) {
        return OrgHelper.getPermOrgIds(entityId, permItem).containsAll(orgIds);
    }
}
