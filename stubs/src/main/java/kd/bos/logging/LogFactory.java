package kd.bos.logging;

/** Stand-in for the platform's log factory: info is dropped, errors go to standard error. */
public class LogFactory {
	public static Log getLog(Class<?> type) {
		return new Log() {
			@Override
			public void info(String message) {
			}

			@Override
			public void info(String message, Object... args) {
			}

			@Override
			public void error(String message) {
				System.err.println("ERROR " + type.getName() + ": " + message);
			}

			@Override
			public void error(String message, Throwable t) {
				error(message + " " + t);
			}

			@Override
			public void error(String message, Object... args) {
				error(message + " " + java.util.Arrays.toString(args));
			}
		};
	}
}
