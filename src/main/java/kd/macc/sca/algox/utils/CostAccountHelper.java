package kd.macc.sca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost account lookups of the standard-cost app.
 */
public class CostAccountHelper {

    /**
     * The default cost account of an accounting org for the app: among the org's standard-cost
     * start entries that are enabled and opened, and whose cost account is active, the only one,
     * else the main account. Never null: 0 when the org has none (or several but no main one).
     */
    public static Long getDefaultAccountByAcctOrg(Long orgId, String appNum) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("appnum", "=", appNum));
        filter.and(new QFilter("entryentity.isenabled", "=", Boolean.TRUE));
        filter.and(new QFilter("entryentity.isinit", "=", Boolean.TRUE));
        filter.and(new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE));
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount.id accountid,entryentity.costaccount.ismainaccount ismainaccount",
                filter.toArray());
        if (rows.size() == 1) {
            return rows.get(0).getLong("accountid");
        }
        for (DynamicObject row : rows) {
            if (row.getBoolean("ismainaccount")) {
                return row.getLong("accountid");
            }
        }
        return 0L;
    }
}
