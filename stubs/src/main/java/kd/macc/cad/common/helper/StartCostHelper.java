/*
 * Stand-in for the platform's sibling cost app helper StartCostHelper: answers from the
 * standard-cost start records (sca_startstdcost), the period control (cal_sysctrlentity) and the
 * calc policies (cal_bd_calpolicy) of the stand-in database.
 */
package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class StartCostHelper {

    private static final String START = "sca_startstdcost";

    /** Cost accounts of the org whose start is enabled and whose opening is finished. */
    public static QFilter getEndInitCostAccountIdsFilter(Long orgId, String appNum) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("appnum", "=", appNum));
        filter.and(new QFilter("entryentity.isenabled", "=", Boolean.TRUE));
        filter.and(new QFilter("entryentity.isinit", "=", Boolean.TRUE));
        return new QFilter("id", "in", costAccountIds(filter));
    }

    /** Same as getCostAccountByOrg. */
    public static Long getCostAccountByAccoutOrg(Long orgId, String appId) {
        return getCostAccountByOrg(orgId, appId);
    }

    /**
     * The org's default cost account: among its enabled, opened and active start entries of the
     * app, the only one, else the main one; 0 when there is none.
     */
    public static Long getCostAccountByOrg(Long orgId, String appId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("appnum", "=", appId));
        filter.and(new QFilter("entryentity.isenabled", "=", Boolean.TRUE));
        filter.and(new QFilter("entryentity.isinit", "=", Boolean.TRUE));
        filter.and(new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE));
        DynamicObjectCollection rows = QueryServiceHelper.query(START,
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

    /** Periods of the period type of the cost account's calc policy in the org's start record. */
    public static QFilter getPeriodTypeFilter(String appId, Long orgId, Long costAccountId) {
        QFilter filter = new QFilter("appnum", "=", appId);
        filter.and(new QFilter("org", "=", orgId));
        filter.and(new QFilter("entryentity.costaccount", "=", costAccountId));
        Set<Long> periodTypes = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(START, "entryentity.calpolicy.periodtype periodtype",
                filter.toArray())) {
            periodTypes.add(row.getLong("periodtype"));
        }
        return new QFilter("periodtype", "in", periodTypes);
    }

    /**
     * Periods the org's cost account has been used in: its period type, from its start period up
     * to its current period (period control).
     */
    public static QFilter getUsePeriodFilter(Long orgId, Long costAccountId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("entry.costaccount", "=", costAccountId));
        DynamicObject ctrl = QueryServiceHelper.queryOne("cal_sysctrlentity",
                "entry.calpolicy.periodtype periodtype,entry.startperiod startperiod,entry.currentperiod currentperiod",
                filter.toArray());
        if (ctrl == null) {
            return new QFilter("id", "=", -1L);
        }
        QFilter periodFilter = new QFilter("periodtype", "=", ctrl.getLong("periodtype"));
        periodFilter.and(new QFilter("id", ">=", ctrl.getLong("startperiod")));
        periodFilter.and(new QFilter("id", "<=", ctrl.getLong("currentperiod")));
        return periodFilter;
    }

    /** Cost accounts with an enabled start entry of the app, in any org. */
    public static Set<Long> getEnabledCostAccount(String appNum) {
        QFilter filter = new QFilter("appnum", "=", appNum);
        filter.and(new QFilter("entryentity.isenabled", "=", Boolean.TRUE));
        return costAccountIds(filter);
    }

    /** Cost accounts with an enabled start entry of the app in one of the orgs. */
    public static QFilter getUseEnabledCostAccountIdsFilter(List<Long> orgIds, String appNum) {
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and(new QFilter("appnum", "=", appNum));
        filter.and(new QFilter("entryentity.isenabled", "=", Boolean.TRUE));
        return new QFilter("id", "in", costAccountIds(filter));
    }

    /** The calc policies of the cost accounts. */
    public static Set<Long> getCalPolicyByCostAccount(Set<Long> costAccountIds) {
        Set<Long> policyIds = new LinkedHashSet<>();
        QFilter filter = new QFilter("id", "in", costAccountIds);
        for (DynamicObject row : QueryServiceHelper.query(CostAccountHelper.ENTITY, "calpolicy", filter.toArray())) {
            if (row.getLong("calpolicy") != 0L) {
                policyIds.add(row.getLong("calpolicy"));
            }
        }
        return policyIds;
    }

    /** The currencies of the calc policies, one row each with "currency". */
    public static DynamicObjectCollection getCurrencyByCalPolicy(Set<Long> calPolicyIds) {
        return QueryServiceHelper.query("cal_bd_calpolicy", "currency",
                new QFilter("id", "in", calPolicyIds).toArray());
    }

    /** True when the cost accounts' calc policies use more than one currency. */
    public static Boolean validateCurrencyWhenChooseCostAcc(Set<Long> costAccountIds) {
        Set<Long> currencies = new HashSet<>();
        for (DynamicObject row : getCurrencyByCalPolicy(getCalPolicyByCostAccount(costAccountIds))) {
            currencies.add(row.getLong("currency"));
        }
        return currencies.size() > 1;
    }

    /** The start period of the org's cost account (period control); null when it has none. */
    public static Long getCostaccountStartPeriod(String appNum, Long orgId, Long costAccountId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("entry.costaccount", "=", costAccountId));
        DynamicObject ctrl = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.startperiod startperiod",
                filter.toArray());
        return ctrl == null ? null : ctrl.getLong("startperiod");
    }

    private static Set<Long> costAccountIds(QFilter filter) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(START, "entryentity.costaccount costaccount",
                filter.toArray())) {
            ids.add(row.getLong("costaccount"));
        }
        return ids;
    }
}
