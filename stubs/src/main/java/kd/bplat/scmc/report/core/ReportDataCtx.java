package kd.bplat.scmc.report.core;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Input;
import kd.bos.algox.DataSetX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.ReportConf;

/**
 * Stand-in for the report engine's context of one query: the query's custom params, the live sets
 * of shown key and quantity columns, the fixed filters ANDed into every block query, and the
 * configuration. One context serves every hook of one query.
 */
public class ReportDataCtx {
    private static final Log logger = LogFactory.getLog(ReportDataCtx.class);

    private final ReportConf reportConf;
    private final Map<String, Object> params;
    private Set<String> showKeyCols;
    private final Set<String> showQtyCols;
    private List<QFilter> fixedFs;
    private boolean showBlockEntity = true;
    private List<String> groupPlans;
    private final Job currentJob = new Job();

    ReportDataCtx(ReportConf reportConf, Map<String, Object> params, Set<String> showKeyCols, Set<String> showQtyCols) {
        this.reportConf = reportConf;
        this.params = params;
        this.showKeyCols = showKeyCols;
        this.showQtyCols = showQtyCols;
    }

    /** A custom param of the query (ReportQueryParam.getCustomParam()), the very object the plug-in put there. */
    @SuppressWarnings("unchecked")
    public <T> T getParam(String key) {
        return (T) params.get(key);
    }

    public ReportConf getReportConf() {
        return reportConf;
    }

    public Set<String> getShowKeyCols() {
        return showKeyCols;
    }

    public void setShowKeyCols(Set<String> showKeyCols) {
        this.showKeyCols = showKeyCols;
    }

    public Set<String> getShowQtyCols() {
        return showQtyCols;
    }

    /** Null until a handle sets them; callers add to the returned list. */
    public List<QFilter> getFixedFs() {
        return fixedFs;
    }

    public void setFixedFs(List<QFilter> fixedFs) {
        this.fixedFs = fixedFs;
    }

    /** Kept only: the stand-in always shows the unioned rows, without per-block rows. */
    public void setShowBlockEntity(boolean showBlockEntity) {
        this.showBlockEntity = showBlockEntity;
    }

    /** Kept only: the stand-in does no grouping of its own (every handle clears the plans). */
    public void setGroupPlans(List<String> groupPlans) {
        this.groupPlans = groupPlans;
    }

    /** Whether the configuration asks for a total row. */
    public boolean isShowTotalQty() {
        return reportConf.isTotal();
    }

    public void logInfo(String msg) {
        logger.info(msg);
    }

    public Job getCurrentJob() {
        return currentJob;
    }

    /** The running data job: turns an input into a DataSetX. */
    public static class Job {
        public DataSetX fromInput(Input input) {
            return DataSetX.fromDataSet(input.load());
        }
    }
}
