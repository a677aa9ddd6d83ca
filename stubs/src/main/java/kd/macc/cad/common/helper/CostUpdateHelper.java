/*
 * Stand-in for the platform's sibling cost app helper CostUpdateHelper: whether standard costs of a
 * cost account are updated by period (cad_sysparam.updatebyperiod), the periods to query, and the
 * effective-date conditions of a period.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostUpdateHelper {

    /** True when the org's cost account updates standard costs by period; false otherwise. */
    public static Boolean isUpdateByPeriod(Long orgId, Long costAccountId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("costaccount", "=", costAccountId));
        for (DynamicObject row : QueryServiceHelper.query("cad_sysparam", "updatebyperiod", filter.toArray())) {
            if (row.getBoolean("updatebyperiod")) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /** The periods the cost account has been used in, latest first (its current period first). */
    public static List<Long> getPeriodIds(Long orgId, Long costAccountId) {
        List<Long> ids = new ArrayList<>();
        QFilter filter = StartCostHelper.getUsePeriodFilter(orgId, costAccountId);
        for (DynamicObject row : QueryServiceHelper.query("bd_period", "id", filter.toArray(), "id desc")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The query-period list: the periods of getPeriodIds. */
    public static QFilter getRptPeriodQFilter(Long orgId, Long costAccountId) {
        return new QFilter("id", "in", getPeriodIds(orgId, costAccountId));
    }

    /** Adds the conditions for the standard costs in effect at the end of the period {begin, end}. */
    public static List<QFilter> getPeriodQFilter(List<QFilter> filters, Date[] periodTime) {
        filters.add(new QFilter("effectdate", "<=", periodTime[1]));
        filters.add(new QFilter("expdate", ">", periodTime[1]));
        return filters;
    }
}
