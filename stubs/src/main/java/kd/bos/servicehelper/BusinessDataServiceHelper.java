package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's business data service: whole rows of the stand-in database as
 * DynamicObjects whose references are objects of the referenced rows (read when first used).
 */
public class BusinessDataServiceHelper {

	/** The row with that id, or null. */
	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		Map<String, Object> row = MemoryDB.find(entityName, pk);
		return row == null ? null : DynamicObject.ofRow(entityName, row);
	}

	public static DynamicObject loadSingleFromCache(Object pk, MainEntityType type) {
		return loadSingleFromCache(pk, type.getName());
	}

	/** The first row passing the filters (all its properties, not only the selected ones), or null. */
	public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
		List<MemoryQuery.Scope> scopes = MemoryQuery.select(entityName, MemoryQuery.fieldTexts(selectProperties),
				filters, null);
		return scopes.isEmpty() ? null : DynamicObject.ofRow(entityName, scopes.get(0).getRow());
	}

	/** The rows with those ids, keyed by Long id; ids without a row are left out. */
	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
		Map<Object, DynamicObject> result = new LinkedHashMap<>();
		for (Object pk : pks) {
			DynamicObject obj = loadSingleFromCache(pk, entityName);
			if (obj != null) {
				result.put(MemoryDB.toId(pk), obj);
			}
		}
		return result;
	}
}
