package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's cross-app service dispatch: calls a method of a stand-in service
 * found by its name (the cloud and app ids are not used).
 */
public class DispatchServiceHelper {
	private static final Map<String, Object> SERVICES = new HashMap<>();

	static {
		SERVICES.put("IMasterDataStandardService", new MasterDataStandardService());
	}

	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
			Object... params) {
		Object service = SERVICES.get(serviceName);
		if (service == null) {
			throw new IllegalArgumentException("no stand-in service " + serviceName);
		}
		for (Method m : service.getClass().getMethods()) {
			if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
				try {
					return m.invoke(service, params);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
							: new IllegalStateException(e.getCause());
				}
			}
		}
		throw new IllegalArgumentException("no method " + methodName + " in " + serviceName);
	}
}
