/*
 * Mica exception declared by every AgentActions method; it takes a message, an Exception cause, or
 * both, and keeps shared message strings as constants.
 */
package unsw.cse.mica;

public class TransportException extends MicaException
{
	public static final String NOTCONNECTED = "not connected";
	public static final String ALREADYCONNECTED= "already connected";
	public static final String CONNECTIONBROKEN= "connection broken";
	
	public TransportException(String message) {super(message);}
	public TransportException(Exception cause) {super(cause);}
	public TransportException(String message, Exception cause) {super(message,cause);}
}
