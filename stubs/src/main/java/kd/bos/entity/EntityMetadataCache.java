package kd.bos.entity;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.MemoryDB;

/**
 * Stand-in for the platform's metadata cache: the type of an entity is read from the stand-in
 * database, its properties being the keys of its rows and its "$refs" properties.
 */
public class EntityMetadataCache {
	public static MainEntityType getDataEntityType(String entityName) {
		MainEntityType type = new MainEntityType(entityName);
		List<Map<String, Object>> rows = MemoryDB.rows(entityName);
		for (Map<String, Object> row : rows) {
			for (String key : row.keySet()) {
				type.addProperty(key);
			}
		}
		for (String property : MemoryDB.refProperties(entityName)) {
			type.addProperty(property);
		}
		return type;
	}
}
