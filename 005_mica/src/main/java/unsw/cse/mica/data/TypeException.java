package unsw.cse.mica.data;

import unsw.cse.mica.MicaException;

/**
 * A type could not be declared or a type file could not be read.
 */
public class TypeException extends MicaException {

	public TypeException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying exception as the cause, for example when a type file cannot be read.
	 */
	public TypeException(Throwable cause) {
		super(cause);
	}
}
