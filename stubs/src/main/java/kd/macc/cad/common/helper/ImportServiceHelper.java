/*
 * Stand-in for the platform's sibling cost app helper ImportServiceHelper: production orgs tied to
 * an accounting org (org relations) on which the current user holds query rights (perm_userperm).
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class ImportServiceHelper {

    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityId) {
        Set<Long> permOrgIds = OrgHelper.getPermOrgIds(entityId, OrgHelper.PERM_QUERY);
        List<Long> orgIds = new ArrayList<>();
        for (Long orgId : OrgUnitServiceHelper.getAllToOrg("10", "04", accOrgId, true)) {
            if (permOrgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }

    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityId, String appNum) {
        return getUserHasPermProOrgsByAccOrg(accOrgId, entityId);
    }
}
