package kd.macc.sca.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Material base-data filters of the standard-cost app.
 */
public class MatBaseDataFilterHelper {

    /**
     * The materials any of the orgs may use: the base-data filters of bd_material for each org,
     * joined by OR. No org gives a filter that matches no material.
     */
    public static QFilter getBaseFilter(List<Long> orgIds) {
        QFilter filter = new QFilter("id", "in", new ArrayList<Long>());
        for (Long orgId : orgIds) {
            filter.or(BaseDataServiceHelper.getBaseDataFilter("bd_material", orgId));
        }
        return filter;
    }
}
