package unsw.cse.mica.blackboard.secure;

import unsw.cse.mica.data.Mob;

/*
 * Project     : MICA
 * Package     : unsw.cse.mica.blackboard.secure
 * Class       : BlackboardSecurityManager.java
 * Description : Provides a means of classifying blackboard agents, and applying
 * 				 specific authorisation rules to agent actions.
 */

/**
 * Provides a means of classifying blackboard agents, and providing specific
 * authorisation rules applied to agent actions.
 * <p>
 * Authorisation is either provided or denied for reading and writing of 
 * particular {@link unsw.cse.mica.data.Mob}s.
 */
public interface BlackboardSecurityManager {

	/** Indicates a reading blackboard action */
	public static final int ACTION_READMOB = 1;
	/** Indicates a writing blackboard action */
	public static final int ACTION_WRITEMOB = 2;
	
	/**
	 * Takes a plain agent name and returns the name of the class the agent 
	 * belongs to or a structured representation of the agent name detailing 
	 * group membership.
	 * 
	 * @param agent plain name of the agent to classify.
	 * @param password the password supplied by the agent.
	 * @return a classification of the agent.
	 * @throws AgentClassificationException if the agent cannot be classified.
	 */
	public String classifyAgent(String agent, String password) throws AgentClassificationException;
	
	/**
	 * Returns <code>true</code> if the given agent is authorised to perform the
	 * specified action on the specified object, otherwise returns <code>false</code>.
	 * 
	 * @param agent the classified agent name.
	 * @param action the specified agent action.
	 * @param mob the mob involved in the agent action.
	 * @return <code>true</code> if the given agent is authorised to perform the
	 * 	specified action on the specified object, otherwise returns <code>false</code>.
	 */
	public boolean isAuthorised(String agent, int action, Mob mob);
	
}
