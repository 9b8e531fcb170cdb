package unsw.cse.mica.blackboard.transport;

import java.io.IOException;
import java.io.PrintWriter;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import unsw.cse.mica.TransportException;
import unsw.cse.mica.blackboard.BlackboardActions;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.util.Debug;
import unsw.cse.mica.util.StackHandler;
import unsw.cse.mica.util.XMLProtocolUtils;

/**
 * One instance per agent. A parser thread reads requests and answers each one. Replies and
 * notifications share one writer, and the instance lock keeps whole messages from interleaving.
 */
public class XMLBlackboardProtocol
		implements BlackboardProtocol, Runnable {
	/** Source of data. */
	private BlackboardAgentConnection connection;

	/** Actions to take. */
	protected BlackboardActions actions;

	/** Parses XML sent from connected agent, and makes appropriate
	 * calls to XMLBlackboardProtocol.
	 */
	protected BlackboardXMLHandler xmlHandler;

	/** Remembers this protocol's corresponding agentName. */
	protected String agentName;

	/** Thread for processing incoming messages. */
	private Thread thread;

	/** Output stream. */
	private PrintWriter writer;

	/** Flag set when the XMLBlackboardProtocol instance is being closed
	 * in order to prevent spurious disconnect() calls when the parser
	 * fails because of the close.
	 */
	private boolean closing;

	// --- Constructor ---

	public XMLBlackboardProtocol() {
		xmlHandler = new BlackboardXMLHandler(this);
	}

	public void setActionHandler(BlackboardActions actions) {
		this.actions = actions;
	}

	public void setConnection(BlackboardAgentConnection connection) {
		this.connection = connection;
	}

	public String getAgentName() {
		return agentName;
	}

	public void open() throws TransportException {
		// The opening element is sent before the parser thread starts, so it comes before every
		// reply.
		writer = new PrintWriter(connection.getOutputStream());
		openOutput();

		// The name ends in "?" until connect supplies the agent name.
		thread = new Thread(this, "XMLBlackboardProtocolParser-?");
		thread.start();
	}

	public boolean isOpen() {
		return thread != null;
	}

	/** Closes this XMLBlackboardProtocol. */
	public synchronized void close() {
		// Returns quietly if already closed. run() also calls this when parsing ends.
		if(thread == null) {
			// Already closed.
			return;
		}

		Debug.dp(Debug.PROGRESS, "XMLBlackboardProtocol-" + agentName + ": Closing");
		// Set first, so the IOException caused by closing the connection afterwards is not taken
		// as the agent dying.
		closing = true;
		thread.interrupt();
		thread = null;
		Debug.dp(Debug.PROGRESS, "XMLBlackboardProtocol-" + agentName + ": Closed");
	}

	public void run() {
		closing = false;

		try {
			// Create an InputSource for the connection's input stream...
			InputSource is = new InputSource(connection.getInputStream());

			StackHandler sh = new StackHandler(xmlHandler);

			// Create and call the SAXParser, with external entities disabled...
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// External entities and external DTDs are not loaded, so agent input cannot make the
			// parser fetch outside files or URLs.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Blocks until the agent's stream ends or fails. Each element is dispatched to the
			// handler as soon as it is parsed.
			spf.newSAXParser().parse(is, sh);
		} catch(TransportException e) {
			e.printStackTrace();
		} catch(FactoryConfigurationError e) {
			e.printStackTrace();
		} catch(ParserConfigurationException e) {
			e.printStackTrace();
		} catch(SAXException e) {
			Debug.dp(Debug.IMPORTANT, "XMLBlackboardProtocol-" + agentName + ": Some kind of"
					+ " exception happened while parsing. ");
			e.printStackTrace();
			// A socket closed without disconnect also ends here (the document ends early): the
			// agent has died, as in the IOException case below.
			if(!closing) {
				disconnect();
			}
		} catch(IOException e) {
			// An agent that drops without sending disconnect is still disconnected from the
			// blackboard, unless a close was requested.
			if(!closing) {
				// If e is due to a close() request, then ignore
				// it, otherwise it represents the Agent having died.
				Debug.dp(Debug.EMERGENCY, "XMLBlackboardProtocol-" + agentName + ": Agent"
						+ " seems to have prematurely died");
				disconnect();
			}
		}

		// However the parse ended, the protocol and its connection are closed here.
		close();
		try {
			connection.close();
		} catch(TransportException e) {
			e.printStackTrace();
		}
	}

	/** Sends the given message.
	 */
	protected void sendMessage(String message) {
		Debug.dp(Debug.TRACE, "XMLBlackboardProtocol-" + agentName
				+ ": sending message:\n" + message);
		// Flushed after every message so the agent receives each reply at once.
		writer.print(message);
		writer.flush();
	}

	public synchronized void sendNewMob(Mob m) {
		sendMessage(XMLProtocolUtils.newMobMsg(m));
	}

	public synchronized void sendDeletedMob(Mob m) {
		sendMessage(XMLProtocolUtils.deletedMobMsg(m));
	}

	public synchronized void sendReplacedMob(Mob oldmob, Mob newmob) {
		sendMessage(XMLProtocolUtils.replacedMobMsg(oldmob, newmob));
	}

	public synchronized void sendTypeManagerChanged() {
		sendMessage(XMLProtocolUtils.typeManagerChangedMsg());
	}

	/** Sends the opening element of the output.
	 */
	private void openOutput() {
		sendMessage(XMLProtocolUtils.openBBXML());
	}

	/** Sends the closing element of the output.
	 */
	private void closeOutput() {
		sendMessage(XMLProtocolUtils.closeBBXML());
	}

	// --- Interfaces for BBMQ client (handleXxxMsgs) ---

	public synchronized void connect(String agentName) {
		// Later requests use the name returned by the blackboard, not the one requested.
		this.agentName = actions.connect(agentName);
		thread.setName("XMLBlackboardProtocolParser-" + this.agentName);

		sendMessage(XMLProtocolUtils.connectReplyMsg(this.agentName));
	}

	public synchronized void disconnect() {
		sendMessage(XMLProtocolUtils.disconnectReplyMsg(
				actions.disconnect(agentName)));
		// The closing element ends the output document after the reply. Setting closing stops the
		// parser's coming failure from calling disconnect a second time.
		closeOutput();
		closing = true;
	}

	public synchronized void typeManager() {
		sendMessage(XMLProtocolUtils.typeManagerReplyMsg(
				actions.getTypeManager()));
	}

	public synchronized void register(String mobType) {
		sendMessage(XMLProtocolUtils.registerReplyMsg(
				actions.register(agentName, mobType)));
	}

	public synchronized void unregister(String mobType) {
		sendMessage(XMLProtocolUtils.unregisterReplyMsg(
				actions.unregister(agentName, mobType)));
	}

	public synchronized void readMob(String name) {
		sendMessage(XMLProtocolUtils.readMobReplyMsg(
				actions.readMob(agentName, name)));
	}

	public synchronized void writeMob(Mob m) {
		sendMessage(XMLProtocolUtils.writeMobReplyMsg(
				actions.writeMob(agentName, m)));
	}

	public synchronized void replaceMob(Mob m) {
		sendMessage(XMLProtocolUtils.replaceMobReplyMsg(
				actions.replaceMob(agentName, m)));
	}

	public synchronized void deleteMob(String name) {
		sendMessage(XMLProtocolUtils.deleteMobReplyMsg(
				actions.deleteMob(agentName, name)));
	}

	public synchronized void mobSearch(String query) {
		sendMessage(XMLProtocolUtils.mobSearchReplyMsg(
				actions.mobSearch(agentName, query)));
	}
}
