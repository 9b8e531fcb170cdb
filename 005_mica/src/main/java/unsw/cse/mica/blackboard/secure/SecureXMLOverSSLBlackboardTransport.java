/*
 * Combines a connection and a protocol factory into one blackboard transport. The constructor
 * builds a CompoundBlackboardTransport from the blackboard, a connection on the given port, and a
 * factory that holds the security manager. Every transport method then forwards to that compound
 * object unchanged, so opening, closing and sending behave, and fail, exactly as it does.
 */
package unsw.cse.mica.blackboard.secure;

import unsw.cse.mica.TransportException;
import unsw.cse.mica.blackboard.Blackboard;
import unsw.cse.mica.blackboard.BlackboardTransport;
import unsw.cse.mica.blackboard.transport.CompoundBlackboardTransport;
import unsw.cse.mica.blackboard.transport.secure.SSLBlackboardConnection;
import unsw.cse.mica.blackboard.transport.secure.SecureXMLBlackboardProtocolFactory;
import unsw.cse.mica.data.Mob;

/*
 * Project     : MICA
 * Package     : unsw.cse.mica.blackboard.secure
 * Class       : SecureXMLOverSSLBlackboardTransport.java
 */

/**
 * Secure transport of blackboard activity, using SSL to encrypt data during transit, 
 * and SXML for data marshalling.
 */
public class SecureXMLOverSSLBlackboardTransport implements BlackboardTransport {

	private SSLBlackboardConnection ssl;
	private SecureXMLBlackboardProtocolFactory sxml;
	private CompoundBlackboardTransport cbt;
	
	/**
	 * The connection and the factory are built first because the compound transport receives both
	 * as arguments. The security manager reaches the transport only through the factory, and the
	 * port is used only by the connection.
	 */
	public SecureXMLOverSSLBlackboardTransport(Blackboard bb, int port, BlackboardSecurityManager bsm) {
		this.ssl = new SSLBlackboardConnection(port);
		this.sxml = new SecureXMLBlackboardProtocolFactory(bsm);
		
		this.cbt = new CompoundBlackboardTransport(bb, ssl, sxml);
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
	 * Send calls pass the destination and mobs straight through.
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
