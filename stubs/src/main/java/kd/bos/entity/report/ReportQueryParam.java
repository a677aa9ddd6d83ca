package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the platform's ReportQueryParam: the filter of one query and the custom params handed to the data handle. */
public class ReportQueryParam {
    private FilterInfo filter;
    private final Map<String, Object> customParam = new HashMap<>();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    /** The live map: what a plug-in puts here reaches {@code ReportDataCtx.getParam}. */
    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
