/*
 * Stand-in for the platform's sibling cost app helper PeriodHelper: answers from the periods
 * (bd_period: periodtype, periodyear, periodnumber, begindate, enddate) and the period control
 * (cal_sysctrlentity) of the stand-in database.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodHelper {

    private static final String PERIOD = "bd_period";

    /** The periods of the period's year and type up to and including the period. */
    public static Set<Long> getCurPeriodYear(Long periodId) {
        DynamicObject period = loadPeriod(periodId);
        Set<Long> ids = new LinkedHashSet<>();
        if (period == null) {
            return ids;
        }
        ids.addAll(periodIds(period.getLong("periodtype"), period.getInt("periodyear"),
                period.getInt("periodnumber")));
        return ids;
    }

    /** The period of the same type just before the period, or null. */
    public static DynamicObject getPreviousPeriod(Long periodId) {
        DynamicObject period = loadPeriod(periodId);
        if (period == null) {
            return null;
        }
        QFilter filter = new QFilter("periodtype", "=", period.getLong("periodtype"));
        filter.and(new QFilter("begindate", "<", period.getDate("begindate")));
        DynamicObjectCollection rows = QueryServiceHelper.query(PERIOD, "id,periodyear,periodnumber",
                filter.toArray(), "begindate desc");
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Periods relative to the period: "1" the same period of the previous year, "2" this year's
     * periods up to the period, "3" last year's periods up to the same period number.
     */
    public static List<Long> getPeriodIdByType(DynamicObject periodObj, String type) {
        DynamicObject period = loadPeriod(periodObj.getLong("id"));
        long periodType = period.getLong("periodtype");
        int year = period.getInt("periodyear");
        int number = period.getInt("periodnumber");
        switch (type) {
            case "1":
                QFilter filter = new QFilter("periodtype", "=", periodType);
                filter.and(new QFilter("periodyear", "=", year - 1));
                filter.and(new QFilter("periodnumber", "=", number));
                List<Long> ids = new ArrayList<>();
                for (DynamicObject row : QueryServiceHelper.query(PERIOD, "id", filter.toArray(), "id")) {
                    ids.add(row.getLong("id"));
                }
                return ids;
            case "2":
                return periodIds(periodType, year, number);
            case "3":
                return periodIds(periodType, year - 1, number);
            default:
                return new ArrayList<>();
        }
    }

    /** {begindate, enddate} of the period, or null when there is no such period. */
    public static Date[] getPeriodStartAndEndTime(Long periodId) {
        DynamicObject period = loadPeriod(periodId);
        if (period == null) {
            return null;
        }
        return new Date[]{period.getDate("begindate"), period.getDate("enddate")};
    }

    /** Period control of the cost accounts: rows with periodtype, startperiod, currentperiod. */
    public static DynamicObjectCollection getSysCtrlEntity(List<Long> costAccountIds) {
        return QueryServiceHelper.query("cal_sysctrlentity",
                "org,entry.costaccount costaccount,entry.calpolicy.periodtype periodtype,"
                        + "entry.startperiod startperiod,entry.currentperiod currentperiod",
                new QFilter("entry.costaccount", "in", costAccountIds).toArray());
    }

    private static DynamicObject loadPeriod(Long periodId) {
        return QueryServiceHelper.queryOne(PERIOD, "id,periodtype,periodyear,periodnumber,begindate,enddate",
                new QFilter("id", "=", periodId).toArray());
    }

    /** Periods of the type and year whose number is at most the given one, in number order. */
    private static List<Long> periodIds(long periodType, int year, int maxNumber) {
        QFilter filter = new QFilter("periodtype", "=", periodType);
        filter.and(new QFilter("periodyear", "=", year));
        filter.and(new QFilter("periodnumber", "<=", maxNumber));
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(PERIOD, "id", filter.toArray(), "periodnumber")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
