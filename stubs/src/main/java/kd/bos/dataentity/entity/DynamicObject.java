package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MemoryDB;

/**
 * Stand-in for the platform's data entity: ordered named values of an entity type. Names may be
 * dotted paths ("calorg.id"); "x.id" of a value that is a plain id is that id. Objects made from
 * rows of the stand-in database hold references (per "$refs") as ids and turn them into objects
 * of the referenced rows when first read, and entry arrays as collections.
 */
public class DynamicObject {
	private final MainEntityType type;
	private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

	/** A reference not yet read: the referenced entity and id. */
	private static final class Ref {
		final String entity;
		final Object id;

		Ref(String entity, Object id) {
			this.entity = entity;
			this.id = id;
		}
	}

	public DynamicObject(String entityName) {
		this(new MainEntityType(entityName));
	}

	public DynamicObject(MainEntityType type) {
		this.type = type;
		for (DynamicProperty p : type.getProperties()) {
			values.put(p.getName(), null);
		}
	}

	/** Stub-internal: an object of a row of the stand-in database (entries are "entity.entry"). */
	public static DynamicObject ofRow(String entityName, Map<String, Object> row) {
		DynamicObject obj = new DynamicObject(entityName);
		for (Map.Entry<String, Object> e : row.entrySet()) {
			String key = e.getKey();
			Object v = e.getValue();
			String ref = MemoryDB.refEntity(entityName, key);
			if (v instanceof List) {
				DynamicObjectCollection entries = new DynamicObjectCollection(new MainEntityType(entityName + "." + key));
				for (Object entryRow : (List<?>) v) {
					@SuppressWarnings("unchecked")
					Map<String, Object> m = (Map<String, Object>) entryRow;
					entries.add(ofRow(entityName + "." + key, m));
				}
				v = entries;
			} else if (ref != null && v != null) {
				v = new Ref(ref, v);
			}
			obj.type.addProperty(key);
			obj.values.put(key, v);
		}
		return obj;
	}

	public MainEntityType getDataEntityType() {
		return type;
	}

	private String key(String name) {
		if (values.containsKey(name)) {
			return name;
		}
		for (String k : values.keySet()) {
			if (k.equalsIgnoreCase(name)) {
				return k;
			}
		}
		return null;
	}

	private Object value(String key) {
		Object v = values.get(key);
		if (v instanceof Ref) {
			Ref r = (Ref) v;
			Map<String, Object> row = MemoryDB.find(r.entity, r.id);
			v = row == null ? null : ofRow(r.entity, row);
			values.put(key, v);
		}
		return v;
	}

	public Object get(String name) {
		String key = key(name);
		if (key != null) {
			return value(key);
		}
		int dot = name.indexOf('.');
		if (dot > 0) {
			Object head = get(name.substring(0, dot));
			String rest = name.substring(dot + 1);
			if (head instanceof DynamicObject) {
				return ((DynamicObject) head).get(rest);
			}
			if (head != null && "id".equalsIgnoreCase(rest)) {
				return head;
			}
		}
		return null;
	}

	public Object get(int index) {
		return value(new ArrayList<>(values.keySet()).get(index));
	}

	public void set(String name, Object value) {
		String key = key(name);
		if (key == null) {
			key = name;
			type.addProperty(name);
		}
		values.put(key, value);
		if (value instanceof DynamicObject) {
			String idKey = key(key + "_id");
			if (idKey != null) {
				values.put(idKey, ((DynamicObject) value).getPkValue());
			}
		}
	}

	public void set(int index, Object value) {
		set(new ArrayList<>(values.keySet()).get(index), value);
	}

	public Object getPkValue() {
		Object id = get("id");
		return id instanceof Number ? (Object) ((Number) id).longValue() : id;
	}

	public long getLong(String name) {
		Object v = get(name);
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? 1L : 0L;
		}
		if (v == null || v.toString().trim().isEmpty()) {
			return 0L;
		}
		return new BigDecimal(v.toString().trim()).longValue();
	}

	public int getInt(String name) {
		return (int) getLong(name);
	}

	public String getString(String name) {
		Object v = get(name);
		return v == null ? null : v.toString();
	}

	public boolean getBoolean(String name) {
		Object v = get(name);
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public BigDecimal getBigDecimal(String name) {
		Object v = get(name);
		if (v == null || v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		return new BigDecimal(v.toString());
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	/** The collection under that name; an absent or null one becomes an empty collection. */
	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object v = get(name);
		if (v == null) {
			v = new DynamicObjectCollection();
			set(name, v);
		}
		return (DynamicObjectCollection) v;
	}

	/** Values as text; referenced objects are shown by their id. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(type.getName()).append('{');
		String sep = "";
		for (Map.Entry<String, Object> e : values.entrySet()) {
			Object v = e.getValue();
			if (v instanceof Ref) {
				v = ((Ref) v).id;
			} else if (v instanceof DynamicObject) {
				v = ((DynamicObject) v).getPkValue();
			}
			sb.append(sep).append(e.getKey()).append('=').append(v);
			sep = ", ";
		}
		return sb.append('}').toString();
	}
}
