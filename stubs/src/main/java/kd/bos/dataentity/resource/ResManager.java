package kd.bos.dataentity.resource;

/** Stand-in for the platform's resource manager: the given text itself, formatted with any arguments. */
public class ResManager {
	public static String loadKDString(String text, String resourceId, String project, Object... args) {
		return args.length == 0 ? text : String.format(text, args);
	}

	public static String loadResFormat(String text, String resourceId, String project, Object... args) {
		return loadKDString(text, resourceId, project, args);
	}
}
