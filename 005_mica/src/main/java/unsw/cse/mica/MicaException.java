/*
 * Abstract checked base for the Mica exceptions, built from a message, a cause, or both.
 */
package unsw.cse.mica;

public abstract class MicaException extends Exception
{
	public MicaException(String message) {super(message);}
	public MicaException(String message, Throwable cause) {super(message,cause);}
	public MicaException(Throwable cause) {super(cause);}
}
