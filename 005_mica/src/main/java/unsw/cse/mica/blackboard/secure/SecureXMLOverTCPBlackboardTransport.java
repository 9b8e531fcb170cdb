/*
 * Builds a blackboard transport from a TCP connection on the given port and a protocol factory
 * holding the security manager, joining them with the blackboard in a CompoundBlackboardTransport.
 * Opening, closing, the open check and each send method forward to that compound object, so their
 * results and failures are its own.
 */
package unsw.cse.mica.blackboard.secure;

import unsw.cse.mica.TransportException;
import unsw.cse.mica.blackboard.Blackboard;
import unsw.cse.mica.blackboard.BlackboardTransport;
import unsw.cse.mica.blackboard.transport.CompoundBlackboardTransport;
import unsw.cse.mica.blackboard.transport.TCPBlackboardConnection;
import unsw.cse.mica.blackboard.transport.secure.SecureXMLBlackboardProtocolFactory;
import unsw.cse.mica.data.Mob;

/*
 * Project     : MICA
 * Package     : unsw.cse.mica.blackboard.secure
 * Class       : SecureXMLOverTCPBlackboardTransport.java
 */

/**
 * Transport of blackboard activity, using TCP/IP for data transit, 
 * and SXML for data marshalling.
 */
public class SecureXMLOverTCPBlackboardTransport implements BlackboardTransport {

	private TCPBlackboardConnection tcp;
	private SecureXMLBlackboardProtocolFactory sxml;
	private CompoundBlackboardTransport cbt;
	
	/**
	 * Both parts must exist before the compound transport is built, since it takes them as
	 * constructor arguments. The security manager is handed to the factory alone.
	 */
	public SecureXMLOverTCPBlackboardTransport(Blackboard bb, int port, BlackboardSecurityManager bsm) {
		this.tcp = new TCPBlackboardConnection(port);
		this.sxml = new SecureXMLBlackboardProtocolFactory(bsm);
		
		this.cbt = new CompoundBlackboardTransport(bb, tcp, sxml);
	}
	
	public void close() throws TransportException {
		cbt.close();
	}

	public boolean isOpen() {
		return cbt.isOpen();
	}

	public void open() throws TransportException {
		cbt.open();
	}

	/**
	 * Each send passes its arguments unchanged.
	 */
	public void sendDeletedMob(String destination, Mob m) {
		cbt.sendDeletedMob(destination, m);
	}

	public void sendNewMob(String destination, Mob m) {
		cbt.sendNewMob(destination, m);
	}

	public void sendReplacedMob(String destination, Mob oldMob, Mob newMob) {
		cbt.sendReplacedMob(destination, oldMob, newMob);
	}
	
	public void sendTypeManagerChanged(String destination) {
		cbt.sendTypeManagerChanged(destination);
	}

}
