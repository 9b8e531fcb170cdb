/*
 * Builds one SecureXMLBlackboardProtocol per createProtocol call, all sharing the security manager
 * given to the constructor, so every connection is checked against the same manager.
 */
package unsw.cse.mica.blackboard.transport.secure;

import unsw.cse.mica.blackboard.secure.BlackboardSecurityManager;
import unsw.cse.mica.blackboard.transport.BlackboardProtocol;
import unsw.cse.mica.blackboard.transport.BlackboardProtocolFactory;

public class SecureXMLBlackboardProtocolFactory implements
		BlackboardProtocolFactory {

	BlackboardSecurityManager securityManager;
	
	public SecureXMLBlackboardProtocolFactory(BlackboardSecurityManager securityManager) {
		this.securityManager = securityManager;
	}

	/* (non-Javadoc)
	 * @see unsw.cse.mica.blackboard.transport.BlackboardProtocolFactory#createProtocol()
	 */
	public BlackboardProtocol createProtocol() {
		// A new instance each time keeps each connection's agent classification separate.
		return new SecureXMLBlackboardProtocol(securityManager);
	}

}
