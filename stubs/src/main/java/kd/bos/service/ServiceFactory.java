package kd.bos.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

/** Stand-in for the platform's service locator. Its log service keeps every entry it is given. */
public class ServiceFactory {
	private static final List<AppLogInfo> LOG_ENTRIES = new ArrayList<>();
	private static final ILogService LOG_SERVICE = LOG_ENTRIES::add;

	@SuppressWarnings("unchecked")
	public static <T> T getService(Class<T> type) {
		if (type == ILogService.class) {
			return (T) LOG_SERVICE;
		}
		throw new IllegalArgumentException("no stand-in service " + type.getName());
	}

	/** Stub-internal: the log entries written so far, oldest first. */
	public static List<AppLogInfo> logEntries() {
		return LOG_ENTRIES;
	}
}
