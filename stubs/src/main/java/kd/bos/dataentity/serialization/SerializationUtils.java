package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

/** Stand-in for the platform's JSON serialization, handing on to fastjson. */
public class SerializationUtils {
	public static String toJsonString(Object obj) {
		return JSON.toJSONString(obj);
	}

	public static <T> T fromJsonString(String json, Class<T> type) {
		return JSON.parseObject(json, type);
	}

	/**
	 * The elements of a JSON array, each of the given type; asked for a collection type (as the
	 * callers do with List.class) the elements are given as they are parsed.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
		if (Collection.class.isAssignableFrom(type)) {
			return new ArrayList<>((List<T>) JSON.parseArray(json));
		}
		JSONArray array = JSON.parseArray(json);
		List<T> result = new ArrayList<>();
		for (int i = 0; i < array.size(); i++) {
			result.add(array.getObject(i, type));
		}
		return result;
	}
}
