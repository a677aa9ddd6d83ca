package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's query service, reading the stand-in database (see MemoryQuery for
 * paths, entries and field lists). Rows hold plain values: references are ids.
 */
public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
			String orderBys) {
		MainEntityType type = new MainEntityType(entityName);
		DynamicObjectCollection result = new DynamicObjectCollection(type);
		for (Map<String, Object> row : MemoryQuery.query(entityName, selectFields, filters, orderBys)) {
			DynamicObject obj = new DynamicObject(type);
			row.forEach(obj::set);
			result.add(obj);
		}
		return result;
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The ids of the rows passing the filters, each once; top < 0 means all. */
	public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
		Set<Object> ids = new LinkedHashSet<>();
		for (MemoryQuery.Scope scope : MemoryQuery.select(entityName, new ArrayList<>(), filters, orderBys)) {
			if (top >= 0 && ids.size() >= top) {
				break;
			}
			ids.add(MemoryDB.toId(scope.getRow().get("id")));
		}
		return new ArrayList<>(ids);
	}

	/**
	 * The query as a DataSet. A column's type is that of its values (whole numbers mixed with
	 * decimals become BigDecimal); a column without values takes the type of its expression.
	 */
	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys) {
		List<String[]> items = MemoryQuery.fields(selectFields);
		List<Map<String, Object>> rows = MemoryQuery.query(entityName, selectFields, filters, orderBys);
		Field[] fields = new Field[items.size()];
		List<Object[]> data = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			data.add(row.values().toArray());
		}
		for (int i = 0; i < fields.length; i++) {
			DataType type = null;
			boolean mixed = false;
			boolean numbers = true;
			for (Object[] r : data) {
				if (r[i] == null) {
					continue;
				}
				DataType t = DataType.ofValue(r[i]);
				numbers &= r[i] instanceof Number;
				if (type == null) {
					type = t;
				} else if (!type.equals(t)) {
					mixed = true;
				}
			}
			if (mixed && numbers) {
				type = DataType.BigDecimalType;
				for (Object[] r : data) {
					r[i] = r[i] == null ? null : new BigDecimal(r[i].toString());
				}
			}
			if (type == null) {
				type = Expr.parse(items.get(i)[0]).type(path -> MemoryQuery.pathType(entityName, path));
			}
			fields[i] = new Field(items.get(i)[1], type);
		}
		return DataSet.of(new RowMeta(fields), data);
	}
}
