package kd.macc.sca.algox.utils;

import kd.macc.cad.common.helper.StartCostHelper;

/**
 * Cost account lookups of the standard-cost app.
 */
public class CostAccountHelper {

    /**
     * The default cost account of an accounting org for the app: the org's started cost account
     * (the only one, else the main one). Never null: 0 when the org has none.
     */
    public static Long getDefaultAccountByAcctOrg(Long orgId, String appNum) {
        Long accountId = StartCostHelper.getCostAccountByOrg(orgId, appNum);
        return accountId == null ? 0L : accountId;
    }
}
