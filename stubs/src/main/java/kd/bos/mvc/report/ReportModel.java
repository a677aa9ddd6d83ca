package kd.bos.mvc.report;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.report.FormDef.FieldDef;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the platform's form data model: one DynamicObject holding the form's fields. setValue
 * turns ids, id lists and objects into the field's kind (basedata: the referenced DynamicObject;
 * mulbasedata: a collection of rows pkid / fbasedataid / fbasedataid_id, never null; checkbox: a
 * Boolean, never null; date: the day, without its time) and, outside beginInit/endInit, fires
 * propertyChanged synchronously when the value really changed (setting an equal value fires nothing).
 */
public class ReportModel implements IDataModel {
    private final FormDef def;
    private final ReportView view;
    private final DynamicObject data;
    private boolean initializing;

    ReportModel(FormDef def, ReportView view) {
        this.def = def;
        this.view = view;
        this.data = new DynamicObject(def.formId);
        for (FieldDef field : def.fields.values()) {
            data.set(field.key, convert(field, field.defaultValue));
        }
    }

    @Override
    public Object getValue(String key) {
        def.field(key);
        return data.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        FieldDef field = def.field(key);
        Object oldValue = data.get(key);
        Object newValue = convert(field, value);
        data.set(key, newValue);
        if (!initializing && !Objects.equals(identity(oldValue), identity(newValue))) {
            view.firePropertyChanged(key, oldValue, newValue);
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return data.getDataEntityType();
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    /** What makes two values of a field the same: basedata by id, mulbasedata by the ids in order. */
    private static Object identity(Object value) {
        if (value instanceof DynamicObjectCollection rows) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : rows) {
                DynamicObject ref = row.getDynamicObject("fbasedataid");
                ids.add(ref == null ? null : ref.getPkValue());
            }
            return ids;
        }
        if (value instanceof DynamicObject object) {
            return object.getPkValue();
        }
        return value;
    }

    private static Object convert(FieldDef field, Object value) {
        switch (field.kind) {
        case "basedata":
            return toBasedata(field.entity, value);
        case "mulbasedata":
            return toRows(field, value);
        case "date":
            return toDate(value);
        case "checkbox":
            return value instanceof Boolean b ? b : Boolean.valueOf(value != null && Boolean.parseBoolean(value.toString()));
        case "integer":
            return value == null ? 0 : value instanceof Number n ? n.intValue() : Integer.parseInt(value.toString().trim());
        case "decimal":
            return value == null ? BigDecimal.ZERO : value instanceof BigDecimal d ? d : new BigDecimal(value.toString().trim());
        case "combo":
        case "text":
            return value == null ? "" : value.toString();
        default:
            throw new IllegalArgumentException("field " + field.key + " has an unknown kind " + field.kind);
        }
    }

    private static DynamicObject toBasedata(String entity, Object value) {
        if (value == null || value instanceof String s && s.isBlank()) {
            return null;
        }
        if (value instanceof DynamicObject object) {
            Object pk = object.getPkValue();
            DynamicObject loaded = pk == null ? null : load(entity, pk);
            return loaded == null ? object : loaded;
        }
        return load(entity, value);
    }

    private static DynamicObject load(String entity, Object id) {
        long pk = id instanceof Number n ? n.longValue() : Long.parseLong(id.toString().trim());
        return pk == 0 ? null : BusinessDataServiceHelper.loadSingleFromCache(pk, entity);
    }

    private static DynamicObjectCollection toRows(FieldDef field, Object value) {
        List<?> items;
        if (value == null) {
            items = List.of();
        } else if (value instanceof Collection<?> c) {
            items = new ArrayList<>(c);
        } else if (value instanceof Object[] array) {
            items = Arrays.asList(array);
        } else if (value instanceof String s) {
            String list = s.replace("[", "").replace("]", "").trim();
            items = list.isEmpty() ? List.of() : Arrays.asList(list.split(","));
        } else {
            items = List.of(value);
        }
        MainEntityType rowType = new MainEntityType(field.key);
        rowType.addProperty("pkid");
        rowType.addProperty("fbasedataid");
        rowType.addProperty("fbasedataid_id");
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (Object item : items) {
            if (item instanceof DynamicObject object && object.getDataEntityType().getProperties().containsKey("fbasedataid")) {
                item = object.getDynamicObject("fbasedataid");
            }
            DynamicObject ref = toBasedata(field.entity, item);
            if (ref != null) {
                DynamicObject row = rows.addNew();
                row.set("pkid", (long) rows.size());
                row.set("fbasedataid", ref);
            }
        }
        return rows;
    }

    private static Date toDate(Object value) {
        if (value == null) {
            return null;
        }
        String text = value instanceof Date date ? new SimpleDateFormat("yyyy-MM-dd").format(date) : value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date (yyyy-MM-dd): " + text);
        }
    }
}
