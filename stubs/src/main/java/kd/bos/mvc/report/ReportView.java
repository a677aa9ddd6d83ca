package kd.bos.mvc.report;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.report.FormDef.FieldDef;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.MemoryDB;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataHandle;
import kd.bplat.scmc.report.core.ReportResult;

/**
 * Stand-in for the platform's report form runtime: one open report form with its show parameter,
 * model, controls and plug-ins. It fires the plug-in events, runs the query cycle, the lookups (F7),
 * operations, clicks and close callbacks, and records what the user would see (notifications, child
 * forms, query columns and rows, hidden and disabled fields, refreshed controls) for ReportRunner.
 */
public class ReportView implements IReportView {
    private static final String REPORT_LIST = "reportlistap";

    private final FormDef def;
    private final ReportShowParameter showParameter = new ReportShowParameter();
    private final ReportModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractReportFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        public void put(String key, String value) {
            cache.put(key, value);
        }

        public String get(String key) {
            return cache.get(key);
        }
    };
    private final ReportQueryParam queryParam = new ReportQueryParam();
    private final Set<String> hidden = new TreeSet<>();
    private final Set<String> disabled = new TreeSet<>();
    private final Set<String> updated = new LinkedHashSet<>();
    private final List<String> messages = new ArrayList<>();
    private final List<CloseCallBack> callBacks = new ArrayList<>();

    /** Creates the form {@code formId} from its definition; {@code appId} (default "sca") and the other params go to the show parameter. */
    public ReportView(String formId, Map<String, Object> params) {
        def = FormDef.load(formId);
        showParameter.setFormId(formId);
        showParameter.setAppId("sca");
        params.forEach((key, value) -> {
            if ("appId".equals(key)) {
                showParameter.setAppId(String.valueOf(value));
            } else {
                showParameter.setCustomParam(key, value);
            }
        });
        model = new ReportModel(def, this);
        for (FieldDef field : def.fields.values()) {
            controls.put(field.key, switch (field.kind) {
            case "basedata" -> new BasedataEdit(field.key);
            case "mulbasedata" -> new MulBasedataEdit(field.key);
            case "date" -> new DateTimeEdit(field.key);
            case "text" -> new TextEdit(field.key);
            default -> new FieldEdit(field.key);
            });
        }
        List<FilterScheme> schemes = new ArrayList<>();
        def.filterSchemes.forEach((name, isDefault) -> schemes.add(new FilterScheme(name, isDefault)));
        controls.put("reportfilterap", new ReportFilter("reportfilterap", this, schemes));
        List<Map<String, Object>> columns = new ArrayList<>();
        for (String column : def.filterColumns) {
            Map<String, Object> info = new HashMap<>();
            info.put("fieldName", column);
            columns.add(info);
        }
        controls.put("commonfs", new FilterGrid("commonfs", columns));
        for (String key : def.controls) {
            controls.putIfAbsent(key, new Control(key));
        }
        for (String className : def.plugins) {
            try {
                AbstractReportFormPlugin plugin = (AbstractReportFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className, e);
            }
        }
    }

    /** Opening: registerListener, afterCreateNewData, beforeBindData, afterBindData, each on every plug-in. */
    public void open() {
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.registerListener(e));
        plugins.forEach(p -> p.afterCreateNewData(e));
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
    }

    void firePropertyChanged(String key, Object oldValue, Object newValue) {
        PropertyChangedArgs args = new PropertyChangedArgs(model.getDataEntityType().getProperty(key), new ChangeData[] {new ChangeData(oldValue, newValue)});
        plugins.forEach(p -> p.propertyChanged(args));
    }

    /**
     * The query cycle (the filter panel's search): a FilterInfo of every field, verifyQuery (a
     * KDBizException or false stops), beforeQuery, the report engine, afterCreateColumn,
     * processRowData, afterQuery; then the columns and rows are recorded.
     */
    public void query() {
        FilterInfo filter = new FilterInfo();
        for (String key : def.fields.keySet()) {
            filter.addFilterItem(key, model.getValue(key));
        }
        queryParam.setFilter(filter);
        try {
            for (AbstractReportFormPlugin plugin : plugins) {
                if (!plugin.verifyQuery(queryParam)) {
                    return;
                }
            }
            plugins.forEach(p -> p.beforeQuery(queryParam));
            ReportResult result = ReportDataHandle.execute(def.formId, queryParam);
            CreateColumnEvent columnEvent = new CreateColumnEvent(this, new ArrayList<>(result.getColumns()));
            plugins.forEach(p -> p.afterCreateColumn(columnEvent));
            DynamicObjectCollection rows = new DynamicObjectCollection();
            String[] names = result.getData().getRowMeta().getFieldNames();
            for (Object[] values : result.getData().rows()) {
                DynamicObject row = rows.addNew();
                for (int i = 0; i < names.length; i++) {
                    row.set(names[i], values[i]);
                }
            }
            plugins.forEach(p -> p.processRowData(REPORT_LIST, rows, queryParam));
            plugins.forEach(p -> p.afterQuery(queryParam));
            recordResult(columnEvent.getColumns(), rows, names);
        } catch (KDBizException e) {
            messages.add("error: " + e.getMessage());
        }
    }

    private void recordResult(List<AbstractReportColumn> columns, DynamicObjectCollection rows, String[] names) {
        StringJoiner header = new StringJoiner(", ", "columns: ", "");
        List<String> shown = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            header.add(columnText(column, shown));
        }
        messages.add(header.toString());
        Set<String> present = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        present.addAll(List.of(names));
        messages.add("rows (" + rows.size() + "): " + String.join(" | ", shown));
        for (DynamicObject row : rows) {
            StringJoiner line = new StringJoiner(" | ", "  ", "");
            for (String key : shown) {
                line.add(present.contains(key) ? valueText(row.get(key)) : "");
            }
            messages.add(line.toString());
        }
    }

    /** "key caption", "(hidden)" when hidden, a group as "[key caption: children]"; visible leaf keys go to {@code shown}. */
    private static String columnText(AbstractReportColumn column, List<String> shown) {
        if (column instanceof ReportColumnGroup group) {
            StringJoiner children = new StringJoiner(", ", "[" + group.getFieldKey() + " " + caption(group.getCaption()) + ": ", "]");
            for (AbstractReportColumn child : group.getChildren()) {
                children.add(columnText(child, shown));
            }
            return children.toString();
        }
        ReportColumn leaf = (ReportColumn) column;
        if (leaf.isHide()) {
            return leaf.getFieldKey() + " " + caption(leaf.getCaption()) + " (hidden)";
        }
        shown.add(leaf.getFieldKey());
        return leaf.getFieldKey() + " " + caption(leaf.getCaption());
    }

    private static String caption(LocaleString caption) {
        return caption == null ? "" : caption.getLocaleValue();
    }

    /** A lookup: beforeF7Select on the field's listeners, then the rows of its entity that pass their filters. */
    public void f7(String key) {
        FieldDef field = def.field(key);
        if (!(controls.get(key) instanceof BasedataEdit edit)) {
            messages.add("error: " + key + " is not a lookup field");
            return;
        }
        ListShowParameter list = new ListShowParameter();
        list.setFormId(field.entity);
        list.setAppId(showParameter.getAppId());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, model.getDataEntityType().getProperty(key), list);
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            messages.add("f7 " + key + " cancelled");
            return;
        }
        List<QFilter> filters = new ArrayList<>();
        for (QFilter f : list.getListFilterParameter().getQFilters()) {
            if (f != null) {
                filters.add(f);
            }
        }
        if (list.getListFilterParameter().getFilter() != null) {
            filters.add(list.getListFilterParameter().getFilter());
        }
        DynamicObjectCollection found = QueryServiceHelper.query(field.entity, "id", filters.toArray(new QFilter[0]));
        String params = list.getCustomParams().isEmpty() ? "" : " " + list.getCustomParams();
        messages.add("list " + field.entity + " (" + found.size() + ")" + params);
        for (DynamicObject row : found) {
            messages.add("  " + describe(field.entity, row.get("id")));
        }
    }

    /** An operation: beforeDoOperation on every plug-in; records whether it was cancelled. */
    public void operate(String operateKey) {
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate(operateKey));
        plugins.forEach(p -> p.beforeDoOperation(args));
        messages.add("op " + operateKey + (args.isCancel() ? " cancelled" : " allowed"));
    }

    /** A click on a control: click on the plug-ins that listen to it. */
    public void click(String key) {
        Control control = controls.get(key);
        if (control == null) {
            messages.add("error: no control " + key);
            return;
        }
        EventObject e = new EventObject(control);
        for (Object listener : control.getClickListeners()) {
            ((AbstractReportFormPlugin) listener).click(e);
        }
    }

    /** The child form opened with {@code actionId} closes with {@code returnData}: closedCallBack on its plug-in. */
    public void close(String actionId, Object returnData) {
        for (int i = callBacks.size() - 1; i >= 0; i--) {
            CloseCallBack callBack = callBacks.get(i);
            if (callBack.getActionId().equals(actionId)) {
                callBacks.remove(i);
                callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, actionId, returnData));
                return;
            }
        }
        messages.add("error: no open child form for " + actionId);
    }

    /** Each field's value as text: basedata "id number name", rows joined by "; ", dates yyyy-MM-dd. */
    public Map<String, String> fieldTexts() {
        Map<String, String> texts = new LinkedHashMap<>();
        for (FieldDef field : def.fields.values()) {
            Object value = model.getValue(field.key);
            String text;
            if (value instanceof DynamicObjectCollection rows) {
                StringJoiner joiner = new StringJoiner("; ");
                for (DynamicObject row : rows) {
                    DynamicObject ref = row.getDynamicObject("fbasedataid");
                    joiner.add(ref == null ? "" : describe(field.entity, ref.getPkValue()));
                }
                text = joiner.toString();
            } else if (value instanceof DynamicObject object) {
                text = describe(field.entity, object.getPkValue());
            } else {
                text = valueText(value);
            }
            texts.put(field.key, text);
        }
        return texts;
    }

    private static String describe(String entity, Object id) {
        Map<String, Object> row = MemoryDB.find(entity, id);
        StringJoiner joiner = new StringJoiner(" ");
        joiner.add(String.valueOf(id));
        if (row != null) {
            Object number = row.containsKey("number") ? row.get("number") : row.get("billno");
            if (number != null) {
                joiner.add(number.toString());
            }
            if (row.get("name") != null) {
                joiner.add(row.get("name").toString());
            }
        }
        return joiner.toString();
    }

    private static String valueText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date date) {
            return new SimpleDateFormat("yyyy-MM-dd").format(date);
        }
        if (value instanceof BigDecimal decimal) {
            return decimal.toPlainString();
        }
        if (value instanceof DynamicObject object) {
            return String.valueOf(object.getPkValue());
        }
        return value.toString();
    }

    public Set<String> hiddenKeys() {
        return new TreeSet<>(hidden);
    }

    public Set<String> disabledKeys() {
        return new TreeSet<>(disabled);
    }

    /** The recorded lines since the last call, then forgets them. */
    public List<String> takeMessages() {
        List<String> taken = new ArrayList<>(messages);
        messages.clear();
        return taken;
    }

    /** The controls refreshed by updateView since the last call ("(all)" for the whole form), then forgets them. */
    public List<String> takeUpdated() {
        List<String> taken = new ArrayList<>(updated);
        updated.clear();
        return taken;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public ReportFilter getCustomFilterContainer() {
        return (ReportFilter) controls.get("reportfilterap");
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public String getEntityId() {
        return def.formId;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void showTipNotification(String message) {
        // Unlike the platform's view, which shows the tip to the user in the client, this stub
        // only adds a "tip:" line to the recorded messages.
        messages.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        // The error notification is likewise only recorded as an "error:" line; no notification
        // reaches a user.
        messages.add("error: " + message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // No child form is opened here, unlike the platform: the stub records one "form" line and
        // keeps the close callback so that a later close(actionId, ...) can call closedCallBack.
        if (parameter.getCloseCallBack() != null) {
            callBacks.add(parameter.getCloseCallBack());
        }
        String style = parameter.getOpenStyle().getShowType() == null ? "" : " " + parameter.getOpenStyle().getShowType();
        messages.add("form " + parameter.getFormId() + style + " " + parameter.getCustomParams());
    }

    @Override
    public void updateView(String key) {
        // Nothing is sent to a client: the key is only noted for takeUpdated, unlike the
        // platform's updateView, which refreshes that control on the page.
        updated.add(key);
    }

    @Override
    public void updateView() {
        // The whole form is not refreshed either; only the marker "(all)" is noted.
        updated.add("(all)");
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            if (Boolean.TRUE.equals(visible)) {
                hidden.remove(key);
            } else {
                hidden.add(key);
            }
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            if (Boolean.TRUE.equals(enable)) {
                disabled.remove(key);
            } else {
                disabled.add(key);
            }
        }
    }
}
