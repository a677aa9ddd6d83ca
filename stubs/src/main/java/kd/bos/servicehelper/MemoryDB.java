package kd.bos.servicehelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's database: every entity's rows in memory, loaded from a JSON file
 * {"entity": [rows], "$refs": {"entity.property": "entity"}, "$context": {...}}. Entries are
 * arrays of rows under a property; "$refs" keys of entry properties are "entity.entry.property".
 * On loading, whole numbers become Long, other numbers BigDecimal, and texts of the form
 * yyyy-MM-dd or yyyy-MM-dd HH:mm:ss become Dates.
 */
public final class MemoryDB {
	private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
	private static final Pattern DATE_TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");

	private static Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
	private static Map<String, Map<Long, Map<String, Object>>> byId = new HashMap<>();
	private static Map<String, String> refs = new HashMap<>();
	private static Map<String, String> refsByLowerKey = new HashMap<>();
	private static Map<String, Object> context = new LinkedHashMap<>();

	private MemoryDB() {
	}

	public static void load(Path jsonFile) {
		try {
			loadText(Files.readString(jsonFile));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Replaces all content with that of the JSON text. */
	@SuppressWarnings("unchecked")
	public static synchronized void loadText(String json) {
		Map<String, Object> root = (Map<String, Object>) normalize(JSON.parse(json, Feature.OrderedField));
		Map<String, List<Map<String, Object>>> newTables = new LinkedHashMap<>();
		Map<String, Map<Long, Map<String, Object>>> newById = new HashMap<>();
		Map<String, String> newRefs = new HashMap<>();
		Map<String, Object> newContext = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : root.entrySet()) {
			if ("$refs".equals(e.getKey())) {
				((Map<String, Object>) e.getValue()).forEach((k, v) -> newRefs.put(k, (String) v));
			} else if ("$context".equals(e.getKey())) {
				newContext.putAll((Map<String, Object>) e.getValue());
			} else {
				List<Map<String, Object>> rows = (List<Map<String, Object>>) e.getValue();
				Map<Long, Map<String, Object>> index = new HashMap<>();
				for (Map<String, Object> row : rows) {
					Object id = row.get("id");
					if (id instanceof Number) {
						index.put(((Number) id).longValue(), row);
					}
				}
				newTables.put(e.getKey(), rows);
				newById.put(e.getKey(), index);
			}
		}
		tables = newTables;
		byId = newById;
		refs = newRefs;
		refsByLowerKey = new HashMap<>();
		newRefs.forEach((k, v) -> refsByLowerKey.put(k.toLowerCase(), v));
		context = newContext;
	}

	private static Object normalize(Object v) {
		if (v instanceof Map) {
			Map<String, Object> m = new LinkedHashMap<>();
			((Map<?, ?>) v).forEach((k, x) -> m.put(k.toString(), normalize(x)));
			return m;
		}
		if (v instanceof List) {
			List<Object> l = new ArrayList<>();
			for (Object x : (List<?>) v) {
				l.add(normalize(x));
			}
			return l;
		}
		if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof BigInteger) {
			return ((Number) v).longValue();
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		if (v instanceof String) {
			String s = (String) v;
			try {
				if (DATE.matcher(s).matches()) {
					return new SimpleDateFormat("yyyy-MM-dd").parse(s);
				}
				if (DATE_TIME.matcher(s).matches()) {
					return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
				}
			} catch (ParseException e) {
				return s;
			}
		}
		return v;
	}

	/** The "$context" object. */
	public static Map<String, Object> context() {
		return context;
	}

	/** The rows of an entity (empty when it has none); callers must not change them. */
	public static List<Map<String, Object>> rows(String entity) {
		List<Map<String, Object>> rows = tables.get(entity);
		return rows == null ? Collections.emptyList() : rows;
	}

	/** The entity a property refers to (from "$refs"), or null when it is not a reference. */
	public static String refEntity(String entity, String property) {
		return refsByLowerKey.get((entity + "." + property).toLowerCase());
	}

	/** The reference properties "$refs" names directly under an entity (or entry, "entity.entry"). */
	public static List<String> refProperties(String entity) {
		List<String> names = new ArrayList<>();
		for (String key : refs.keySet()) {
			if (key.startsWith(entity + ".") && key.indexOf('.', entity.length() + 1) < 0) {
				names.add(key.substring(entity.length() + 1));
			}
		}
		return names;
	}

	/** The row of an entity with that id (a number, numeric text or DynamicObject), or null. */
	public static Map<String, Object> find(String entity, Object id) {
		Long key = toId(id);
		Map<Long, Map<String, Object>> index = byId.get(entity);
		return key == null || index == null ? null : index.get(key);
	}

	/** Stub-internal: an id value as Long (DynamicObject → its id; numeric text parsed), else null. */
	public static Long toId(Object id) {
		if (id instanceof DynamicObject) {
			id = ((DynamicObject) id).getPkValue();
		}
		if (id instanceof Number) {
			return ((Number) id).longValue();
		}
		if (id instanceof String) {
			try {
				return new BigDecimal(((String) id).trim()).longValue();
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}
}
