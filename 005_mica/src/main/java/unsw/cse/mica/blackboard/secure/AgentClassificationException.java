package unsw.cse.mica.blackboard.secure;

import unsw.cse.mica.MicaException;

/*
 * Project     : MICA
 * Package     : unsw.cse.mica.blackboard.secure
 * Class       : AgentClassificationException.java
 */

/**
 * An <code>AgentClassificationException</code> details an exception that occurs during 
 * agent classification.
 */
public class AgentClassificationException extends MicaException {

	/**
	 * Shared message used by SimpleBlackboardSecurityManager.classifyAgent when no name and
	 * password pair matches. It is package-private, so only classes in this package can reuse it.
	 */
	static final String CLASSIFICATIONFAILED = "Agent classification failed.";
	
	/**
	 * Constructs an <code>AgentClassificationException</code> with the specified
	 * detail message.
	 * 
	 * @param msg the detail message.
	 */
	public AgentClassificationException(String msg) {
		super(msg);
	}

	/**
	 * Constructs an <code>AgentClassificationException</code> with the specified
	 * detail message and nested <code>Throwable</code>.
	 * 
	 * @param msg the detail message.
	 * @param cause the <code>Throwable</code> that caused the error.
	 */
	public AgentClassificationException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	/**
	 * Constructs an <code>AgentClassificationException</code> with the specified
	 * <code>Throwable</code>.
	 * 
	 * @param cause the <code>Throwable</code> that caused the error.
	 */
	public AgentClassificationException(Throwable cause) {
		super(cause);
	}

}
