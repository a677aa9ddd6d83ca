/*
 * Stand-in for the platform's sibling cost app helper CalcRptHelper: required-field check on the
 * query's filter, and currency / current period from the stand-in database.
 */
package kd.macc.cad.common.helper;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalcRptHelper {

    /** True when every key has a value in the query's filter (no null, empty text or empty list). */
    public static boolean verifyMustInput(ReportQueryParam queryParam, List<String> keys) {
        FilterInfo filter = queryParam.getFilter();
        for (String key : keys) {
            FilterItemInfo item = filter.getFilterItem(key);
            Object value = item == null ? null : item.getValue();
            if (value == null
                    || value instanceof String && ((String) value).trim().isEmpty()
                    || value instanceof Collection && ((Collection<?>) value).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** The currency of the cost account's calc policy, or null. */
    public static Long getCurrency(DynamicObject costAccount) {
        DynamicObject calpolicy = costAccount.getDynamicObject("calpolicy");
        if (calpolicy == null) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
                new QFilter("id", "=", calpolicy.getPkValue()).toArray());
        return row == null ? null : row.getLong("currency");
    }

    /** The current period of the org's cost account in the period control, or null. */
    public static Long getCurrPeriod(Long orgId, Long costAccountId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("entry.costaccount", "=", costAccountId));
        DynamicObject row = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
                filter.toArray());
        return row == null ? null : row.getLong("currentperiod");
    }
}
