/*
 * Reads a report's configuration from the classpath resource forms/<formId>.json and runs one
 * query through it. execute first works out the shown key and quantity columns from the filter,
 * adding an engine-kept datatype column when sum rows are configured and no such column exists. It
 * then builds one ReportDataCtx, which every hook of the handle shares, and creates the handle by
 * reflection, or a no-op handle when none is named. The handle sets up the context and edits a
 * copy of the block list, each block is queried under the fixed, block and mapped form filters,
 * and the parts are unioned. The handle's transforms then run after the union, after grouping,
 * after the sum rows are added and on the final DataSet, before the shown columns are built.
 */
package kd.bplat.scmc.report.core;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.helper.MaterialGroupHelper;

/**
 * Stand-in for the platform's report engine: reads a report's configuration (the "report" part of
 * forms/<formId>.json) and runs one query through the report's data handle. The format is
 * described in the project notes (notes/engine.md).
 */
public class ReportDataHandle {

    /** The configuration of a report form, read afresh on each call; null when the form has none. */
    public static ReportConf loadReportConf(String formId) {
        JSONObject report;
        try (InputStream in = ReportDataHandle.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            if (in == null) {
                return null;
            }
            report = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("report");
        } catch (IOException e) {
            throw new IllegalStateException("cannot read forms/" + formId + ".json", e);
        }
        if (report == null) {
            return null;
        }
        List<BigTableColConf> cols = new ArrayList<>();
        for (Object o : report.getJSONArray("bigTableCols")) {
            JSONObject c = (JSONObject) o;
            cols.add(new BigTableColConf(c.getString("col"), !"qty".equals(c.getString("kind")),
                    c.getString("caption"), c.getString("fieldType")));
        }
        List<SrcBlockConf> blocks = new ArrayList<>();
        for (Object o : report.getJSONArray("blocks")) {
            JSONObject b = (JSONObject) o;
            Map<String, String> colMap = new LinkedHashMap<>();
            b.getJSONObject("cols").forEach((k, v) -> colMap.put(k, String.valueOf(v)));
            QFilter dataFs = null;
            for (Object f : list(b.getJSONArray("dataFs"))) {
                JSONArray t = (JSONArray) f;
                QFilter q = new QFilter(t.getString(0), t.getString(1), t.get(2));
                if (dataFs == null) {
                    dataFs = q;
                } else {
                    dataFs.and(q);
                }
            }
            List<String[]> filterMap = new ArrayList<>();
            for (Object f : list(b.getJSONArray("filters"))) {
                JSONObject m = (JSONObject) f;
                filterMap.add(new String[] {m.getString("filter"), m.getString("field"), m.getString("op"), m.getString("standard")});
            }
            blocks.add(new SrcBlockConf(b.getString("entity"), colMap, dataFs, filterMap));
        }
        JSONObject sumRows = report.getJSONObject("sumRows");
        List<String> subtotalBy = new ArrayList<>();
        boolean total = false;
        if (sumRows != null) {
            for (Object s : list(sumRows.getJSONArray("subtotalBy"))) {
                subtotalBy.add((String) s);
            }
            total = sumRows.getBooleanValue("total");
        }
        return new ReportConf(report.getString("handle"), cols, blocks, subtotalBy, total);
    }

    private static List<Object> list(JSONArray array) {
        return array == null ? List.of() : array;
    }

    /** Runs one query of a report form and returns its rows and columns. */
    public static ReportResult execute(String formId, ReportQueryParam param) {
        ReportConf conf = loadReportConf(formId);
        FilterInfo filter = param.getFilter();
        Set<String> showKeyCols = showCols(filter, "showkeycols", conf, true);
        if (marksRows(conf)) {
            showKeyCols.add("datatype");
        }
        ReportDataCtx ctx = new ReportDataCtx(conf, param.getCustomParam(), showKeyCols, showCols(filter, "showqtycols", conf, false));
        IReportDataHandle handle = newHandle(conf.getHandle());
        handle.setupCtx(ctx);
        List<SrcBlockConf> blocks = new ArrayList<>(conf.getBlocks());
        handle.modifyBlocks(blocks, ctx);
        DataSetX data = null;
        for (SrcBlockConf block : blocks) {
            DataSetX part = DataSetX.fromDataSet(queryBlock(formId, block, conf, ctx, filter));
            data = data == null ? part : data.union(part);
        }
        List<IDataXTransform> trans = new ArrayList<>();
        handle.transFormAfterUnion(trans, ctx);
        data = apply(trans, data);
        handle.beforeGroupData(ctx);
        trans = new ArrayList<>();
        handle.transFormAfterGroup(trans, ctx);
        data = apply(trans, data);
        data = addSumRows(data, conf);
        trans = new ArrayList<>();
        handle.transFormAfterAddSumRow(trans, ctx);
        data = apply(trans, data);
        DataSet result = data.toDataSet();
        List<IDataTransform> resultTrans = new ArrayList<>();
        handle.transformResult(resultTrans, ctx);
        for (IDataTransform t : resultTrans) {
            result = t.doTransform(result);
        }
        List<AbstractReportColumn> cols = handle.buildShowColumn(buildColumns(result, conf, ctx), ctx);
        return new ReportResult(result, cols);
    }

    /** The filter's comma list of shown columns as a live set; every configured key (or quantity) column when the form has no such field. */
    private static Set<String> showCols(FilterInfo filter, String key, ReportConf conf, boolean keyCols) {
        Set<String> cols = new LinkedHashSet<>();
        FilterItemInfo item = filter.getFilterItem(key);
        if (item == null) {
            for (BigTableColConf c : conf.getBigTableColConf()) {
                if (c.isKey() == keyCols) {
                    cols.add(c.getCol());
                }
            }
        } else if (item.getValue() != null) {
            for (String col : item.getValue().toString().split(",")) {
                if (!col.trim().isEmpty()) {
                    cols.add(col.trim());
                }
            }
        }
        return cols;
    }

    private static IReportDataHandle newHandle(String className) {
        if (className == null) {
            return new IReportDataHandle() {
            };
        }
        try {
            return (IReportDataHandle) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create report data handle " + className, e);
        }
    }

    /** Whether the engine keeps its own datatype key column: '1' on detail rows, 'X' and 'Z' on its sum rows. */
    private static boolean marksRows(ReportConf conf) {
        return (conf.isTotal() || !conf.getSubtotalBy().isEmpty())
                && conf.getBigTableColConf().stream().noneMatch(c -> "datatype".equals(c.getCol()));
    }

    /**
     * One block: every configured column from its source (null where the block has none), and the engine's
     * datatype column when it keeps one, under fixedFs, dataFs and the mapped form filters. A mapped filter with a
     * group standard field takes the picked material groups as the materials classified under that standard in them
     * or their sub-groups.
     */
    private static DataSet queryBlock(String formId, SrcBlockConf block, ReportConf conf, ReportDataCtx ctx, FilterInfo filter) {
        List<String> fields = new ArrayList<>();
        for (BigTableColConf c : conf.getBigTableColConf()) {
            String source = block.getCols().get(c.getCol());
            fields.add((source == null ? "null" : source) + " as " + c.getCol());
        }
        if (marksRows(conf)) {
            fields.add("'1' as datatype");
        }
        List<QFilter> filters = new ArrayList<>();
        if (ctx.getFixedFs() != null) {
            filters.addAll(ctx.getFixedFs());
        }
        if (block.getDataFs() != null) {
            filters.add(block.getDataFs());
        }
        for (String[] m : block.getFilterMap()) {
            FilterItemInfo item = filter.getFilterItem(m[0]);
            Object value = item == null ? null : filterValue(item.getValue());
            if (value != null && m[3] != null) {
                FilterItemInfo standard = filter.getFilterItem(m[3]);
                value = MaterialGroupHelper.getClassifiedMaterialId((DynamicObjectCollection) item.getValue(), false,
                        standard == null ? null : (DynamicObject) standard.getValue(), false);
            }
            if (value != null) {
                String op = m[2] != null ? m[2] : value instanceof Collection ? "in" : "=";
                filters.add(new QFilter(m[1], op, value));
            }
        }
        return QueryServiceHelper.queryDataSet(formId, block.getEntity(), String.join(",", fields),
                filters.toArray(new QFilter[0]), null);
    }

    /** A form value as a filter value: basedata as its id, multi-basedata as the list of ids; null (no condition) when empty. */
    private static Object filterValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Collection) {
            List<Object> ids = new ArrayList<>();
            for (Object row : (Collection<?>) value) {
                ids.add(((DynamicObject) row).get("fbasedataid_id"));
            }
            return ids.isEmpty() ? null : ids;
        }
        if (value instanceof String && ((String) value).isEmpty()) {
            return null;
        }
        return value;
    }

    private static DataSetX apply(List<IDataXTransform> trans, DataSetX data) {
        for (IDataXTransform t : trans) {
            data = t.doTransform(data);
        }
        return data;
    }

    /**
     * The configured sum rows: after the rows of each value of the subtotal columns a subtotal row
     * (datatype 'X'), at the end a total row ('Z'). They carry the sums of the qty and amount
     * columns, the subtotal row also its subtotal column values. The rows carry the datatype column from the query.
     */
    private static DataSetX addSumRows(DataSetX data, ReportConf conf) {
        if (conf.getSubtotalBy().isEmpty() && !conf.isTotal()) {
            return data;
        }
        RowMeta meta = data.getRowMeta();
        List<Object[]> rows = data.rows();
        int typeIdx = meta.getFieldIndex("datatype");
        List<Integer> sumIdx = new ArrayList<>();
        for (BigTableColConf c : conf.getBigTableColConf()) {
            int i = meta.getFieldIndex(c.getCol());
            if (!c.isKey() && i >= 0 && ("qty".equals(c.getFieldType()) || "amount".equals(c.getFieldType()))) {
                sumIdx.add(i);
            }
        }
        List<Object[]> out = new ArrayList<>();
        if (conf.getSubtotalBy().isEmpty()) {
            out.addAll(rows);
        } else {
            int[] groupIdx = conf.getSubtotalBy().stream().mapToInt(meta::getFieldIndex).toArray();
            Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
            for (Object[] row : rows) {
                List<Object> k = new ArrayList<>();
                for (int i : groupIdx) {
                    k.add(row[i]);
                }
                groups.computeIfAbsent(k, x -> new ArrayList<>()).add(row);
            }
            for (List<Object[]> group : groups.values()) {
                out.addAll(group);
                Object[] sub = sumRow(group, sumIdx, meta.getFieldCount(), typeIdx, "X");
                for (int i : groupIdx) {
                    sub[i] = group.get(0)[i];
                }
                out.add(sub);
            }
        }
        if (conf.isTotal()) {
            out.add(sumRow(rows, sumIdx, meta.getFieldCount(), typeIdx, "Z"));
        }
        return DataSetX.of(meta, out);
    }

    private static Object[] sumRow(List<Object[]> rows, List<Integer> sumIdx, int width, int typeIdx, String datatype) {
        Object[] sum = new Object[width];
        for (int i : sumIdx) {
            BigDecimal s = BigDecimal.ZERO;
            for (Object[] row : rows) {
                if (row[i] != null) {
                    s = s.add(new BigDecimal(row[i].toString()));
                }
            }
            sum[i] = s;
        }
        sum[typeIdx] = datatype;
        return sum;
    }

    /** A ReportColumn for each field of the result that is a shown key or quantity column: configured ones first, in configured order, with their caption and field type. */
    private static List<AbstractReportColumn> buildColumns(DataSet result, ReportConf conf, ReportDataCtx ctx) {
        Set<String> shown = new LinkedHashSet<>(ctx.getShowKeyCols());
        shown.addAll(ctx.getShowQtyCols());
        Map<String, BigTableColConf> configured = new LinkedHashMap<>();
        for (BigTableColConf c : conf.getBigTableColConf()) {
            configured.put(c.getCol(), c);
        }
        Set<String> names = new LinkedHashSet<>(configured.keySet());
        names.addAll(Arrays.asList(result.getRowMeta().getFieldNames()));
        List<AbstractReportColumn> cols = new ArrayList<>();
        for (String name : names) {
            if (!shown.contains(name) || result.getRowMeta().getFieldIndex(name) < 0 || "datatype".equals(name) && marksRows(conf)) {
                continue;
            }
            BigTableColConf c = configured.get(name);
            ReportColumn col = new ReportColumn();
            col.setFieldKey(name);
            col.setCaption(new LocaleString(c != null && c.getCaption() != null ? c.getCaption() : name));
            if (c != null) {
                col.setFieldType(c.getFieldType());
            }
            cols.add(col);
        }
        return cols;
    }
}
