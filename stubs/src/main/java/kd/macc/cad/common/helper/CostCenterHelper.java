/*
 * Stand-in for the platform's sibling cost app helper CostCenterHelper: the cost-center list
 * filter of an accounting org (cost center fields accountorg and, for factories, org).
 */
package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class CostCenterHelper {

    /** Cost centers of the accounting org, narrowed to the factories when some are given. */
    public static QFilter getCostCenterByMultFactoryForList(Long orgId, List<Long> factoryIds, String appId,
            String entityId) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        if (factoryIds != null && !factoryIds.isEmpty()) {
            filter.and(new QFilter("org", "in", factoryIds));
        }
        return filter;
    }
}
