/*
 * Mica exception built from a message, a cause, or both together.
 */
package unsw.cse.mica;

public class InitException extends MicaException
{
	public InitException(String message, Throwable cause) {super(message,cause);}
	public InitException(String message) {super(message);}
	public InitException(Throwable cause) {super(cause);}
}
