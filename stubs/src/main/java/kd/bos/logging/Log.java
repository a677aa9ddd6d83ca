package kd.bos.logging;

/** Stand-in for the platform's logger. */
public interface Log {
	/**
	 * Only info and error are declared in this stub, while the platform's logger also has other
	 * levels such as debug and warn.
	 */
	void info(String message);

	void info(String message, Object... args);

	void error(String message);

	void error(String message, Throwable t);

	void error(String message, Object... args);
}
