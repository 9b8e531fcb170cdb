/*
 * Factory making a new XMLBlackboardProtocol for each agent connection, so no protocol state is
 * shared.
 */
package unsw.cse.mica.blackboard.transport;

/** Constructs a new XMLBlackboardProtocol. */
public class XMLBlackboardProtocolFactory
		implements BlackboardProtocolFactory {
	public BlackboardProtocol createProtocol() {
		return new XMLBlackboardProtocol();
	}
}
