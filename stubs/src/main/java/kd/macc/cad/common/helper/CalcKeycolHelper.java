/*
 * Stand-in for the platform's sibling cost app helper CalcKeycolHelper: the reduction key columns
 * a cost account's system parameter (cad_sysparam.reductkeycols, a comma list) names.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalcKeycolHelper {

    /** The reduction key columns of the org's cost account; empty when none are set. */
    public static List<String> getCostaccountReductKeyCols(Long orgId, Long costAccountId, String appNum) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("costaccount", "=", costAccountId));
        List<String> cols = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_sysparam", "reductkeycols", filter.toArray())) {
            String text = row.getString("reductkeycols");
            if (text == null) {
                continue;
            }
            for (String col : text.split(",")) {
                if (!col.trim().isEmpty()) {
                    cols.add(col.trim());
                }
            }
        }
        return cols;
    }
}
