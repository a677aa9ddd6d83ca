package kd.bplat.scmc.report.conf;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the report engine's source block: the entity one block reads, the source path or
 * expression of each configured column, the block's own filter and the form filter fields it maps.
 */
public class SrcBlockConf {
    private final String entity;
    private final Map<String, String> cols;
    private final QFilter dataFs;
    private final List<String[]> filterMap;

    public SrcBlockConf(String entity, Map<String, String> cols, QFilter dataFs, List<String[]> filterMap) {
        this.entity = entity;
        this.cols = cols;
        this.dataFs = dataFs;
        this.filterMap = filterMap;
    }

    public String getEntity() {
        return entity;
    }

    /** Column key to source path or expression; a configured column missing here is null in this block. */
    public Map<String, String> getCols() {
        return cols;
    }

    /** The block's own filter, null when none is configured; handles may and() more into it. */
    public QFilter getDataFs() {
        return dataFs;
    }

    /** Entries {form filter field, block field path, operator, the material groups' standard field}; null where not set. */
    public List<String[]> getFilterMap() {
        return filterMap;
    }
}
