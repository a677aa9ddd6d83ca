package kd.bos.mvc.report;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the platform's form metadata: the host's part of {@code forms/<formId>.json} on the
 * classpath (fields, plug-ins, controls, filter grid columns, filter schemes). The report engine reads
 * the {@code report} part itself.
 */
public class FormDef {

    /** One field of the form: key, kind (basedata, mulbasedata, date, checkbox, combo, text, integer, decimal), entity, default. */
    public static class FieldDef {
        public final String key;
        public final String kind;
        public final String entity;
        public final Object defaultValue;

        FieldDef(JSONObject json) {
            key = json.getString("key");
            kind = json.getString("kind");
            entity = json.getString("entity");
            defaultValue = json.get("default");
        }
    }

    public final String formId;
    public final List<String> plugins = new ArrayList<>();
    public final Map<String, FieldDef> fields = new LinkedHashMap<>();
    public final List<String> controls = new ArrayList<>();
    public final List<String> filterColumns = new ArrayList<>();
    /** Saved filter schemes: name and whether it is the default one. */
    public final Map<String, Boolean> filterSchemes = new LinkedHashMap<>();

    private FormDef(JSONObject json) {
        formId = json.getString("formId");
        addStrings(plugins, json.getJSONArray("plugins"));
        addStrings(controls, json.getJSONArray("controls"));
        addStrings(filterColumns, json.getJSONArray("filterColumns"));
        JSONArray fieldList = json.getJSONArray("fields");
        for (int i = 0; fieldList != null && i < fieldList.size(); i++) {
            FieldDef field = new FieldDef(fieldList.getJSONObject(i));
            fields.put(field.key, field);
        }
        JSONArray schemes = json.getJSONArray("filterSchemes");
        for (int i = 0; schemes != null && i < schemes.size(); i++) {
            JSONObject scheme = schemes.getJSONObject(i);
            filterSchemes.put(scheme.getString("name"), scheme.getBooleanValue("default"));
        }
    }

    private static void addStrings(List<String> target, JSONArray source) {
        for (int i = 0; source != null && i < source.size(); i++) {
            target.add(source.getString(i));
        }
    }

    public static FormDef load(String formId) {
        String path = "forms/" + formId + ".json";
        try (InputStream in = FormDef.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("no form definition " + path + " on the classpath");
            }
            return new FormDef(JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }

    public FieldDef field(String key) {
        FieldDef field = fields.get(key);
        if (field == null) {
            throw new IllegalArgumentException("form " + formId + " has no field " + key);
        }
        return field;
    }
}
