/*
 * Callback that receives each newly accepted agent connection from a BlackboardConnection.
 */
package unsw.cse.mica.blackboard.transport;

public interface BlackboardConnectionHandler {
	public void agentConnectionOpened(BlackboardAgentConnection abc);
}
