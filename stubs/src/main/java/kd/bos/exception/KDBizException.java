package kd.bos.exception;

/** Stand-in for the platform's business exception: a message shown to the user. */
public class KDBizException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(message);
	}
}
