package unsw.cse.mica.blackboard.transport;

/**
 * Called once for each accepted agent link, so every agent gets its own protocol.
 */
public interface BlackboardProtocolFactory {
	/**
	 * Create a new BlackboardProtocol object.
	 */
	public BlackboardProtocol createProtocol();
}
