/*
 * Mica exception built from a message only; several AgentActions methods declare it.
 */
package unsw.cse.mica;

public class ActionException extends MicaException
{
	public ActionException(String message) {super(message);}
}
