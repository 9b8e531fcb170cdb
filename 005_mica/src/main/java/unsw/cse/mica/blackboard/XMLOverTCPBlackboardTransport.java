package unsw.cse.mica.blackboard;

import unsw.cse.mica.TransportException;
import unsw.cse.mica.blackboard.transport.CompoundBlackboardTransport;
import unsw.cse.mica.blackboard.transport.XMLBlackboardProtocolFactory;
import unsw.cse.mica.blackboard.transport.TCPBlackboardConnection;
import unsw.cse.mica.data.Mob;

/*
 * Project     : MICA
 * Package     : unsw.cse.mica.blackboard
 * Class       : XMLOverTCPBlackboardTransport.java
 */

/**
 * Plain transport of blackboard activity over TCP,
 * and XML for data marshalling.
 */
public class XMLOverTCPBlackboardTransport implements BlackboardTransport {

	/**
	 * No security manager reaches the protocol factory, so this
	 * transport applies no agent authorisation of its own.
	 */
	private TCPBlackboardConnection tcp;
	/**
	 * Built in the constructor and handed to the compound transport, which does the work.
	 */
	private XMLBlackboardProtocolFactory xml;
	private CompoundBlackboardTransport cbt;
	
	/**
	 * The port goes to the TCP connection. The constructor only builds the objects; the transport
	 * starts on open().
	 */
	public XMLOverTCPBlackboardTransport(Blackboard bb, int port) {
		this.tcp = new TCPBlackboardConnection(port);
		this.xml = new XMLBlackboardProtocolFactory();
		
		// The connection and XML factory must exist before the compound transport, which takes
		// both.
		this.cbt = new CompoundBlackboardTransport(bb, tcp, xml);
	}

	/**
	 * Every method below forwards unchanged to the compound transport.
	 */
	public void close() throws TransportException {
		cbt.close();
	}

	public boolean isOpen() {
		return cbt.isOpen();
	}

	public void open() throws TransportException {
		cbt.open();
	}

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
