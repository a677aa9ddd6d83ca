/*
 * Stand-in for the platform's sibling cost app helper InFilterHelper.
 */
package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class InFilterHelper {

    /**
     * "field op ids" with the ids cut into batches of batchSize: batches are joined by OR for "in"
     * and by AND for "not in".
     */
    public static QFilter getQFilterByBachSize(String field, List<Long> ids, String op, int batchSize) {
        QFilter filter = new QFilter(field, op, ids.subList(0, Math.min(batchSize, ids.size())));
        for (int from = batchSize; from < ids.size(); from += batchSize) {
            QFilter batch = new QFilter(field, op, ids.subList(from, Math.min(from + batchSize, ids.size())));
            if ("not in".equalsIgnoreCase(op)) {
                filter.and(batch);
            } else {
                filter.or(batch);
            }
        }
        return filter;
    }
}
