package unsw.cse.mica.blackboard.transport;

import org.xml.sax.Attributes;

import unsw.cse.mica.data.Mob;
import unsw.cse.mica.data.MobXMLHandler;
import unsw.cse.mica.util.Debug;
import unsw.cse.mica.util.MicaUtils;
import unsw.cse.mica.util.StackableHandler;
import unsw.cse.mica.util.XMLProtocolConstants;

/**
 * Turns incoming XML elements into calls on the protocol. There is one instance per protocol.
 */
public class BlackboardXMLHandler extends StackableHandler
		implements XMLProtocolConstants {

	/** The protocol object upon which to invoke the methods corresponding
	 * to parsed messages.
	 */
	protected XMLBlackboardProtocol protocol;

	/** Handles parsing of the mob in a writemob or replacemob message.
	 */
	private MobXMLHandler mobHandler;

	/** Constructs a BlackboardXMLHandler, associating it with the given
	 * XMLBlackboardProtocol.
	 */
	public BlackboardXMLHandler(XMLBlackboardProtocol protocol) {
		this.protocol = protocol;

		// One mob handler serves every writemob and replacemob, so only the most recently parsed
		// mob can be read when the element ends.
		mobHandler = new MobXMLHandler();
	}

	/** Called by the parser whenever a new element is encountered.
	 * We must either handle the element ourselves (i.e. if we are
	 * a simple element that we can process without child elements),
	 * or else push a child handler to handle its children.
	 */
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) {
		Debug.dp(Debug.TRACE, "BBHandler: start of " + qName
				+ " with atts " + MicaUtils.toString(atts));

		// Requests whose data sits entirely in attributes act when the element starts. Elements
		// not listed here are ignored.
		if(qName.equals("writemob")) {
			push(mobHandler);
		} else if(qName.equals("replacemob")) {
			push(mobHandler);
		} else if(qName.equals("readmob")) {
			String name = atts.getValue("mobname");
			protocol.readMob(name);
		} else if(qName.equals("connect")) {
			String name = atts.getValue("agentname");
			protocol.connect(name);
		} else if(qName.equals("disconnect")) {
			protocol.disconnect();
		} else if(qName.equals("typemanger")) {
			protocol.typeManager();
		} else if(qName.equals("register")) {
			String mobType = atts.getValue("mobtype");
			protocol.register(mobType);
		} else if(qName.equals("unregister")) {
			String mobType = atts.getValue("mobtype");
			protocol.unregister(mobType);
		} else if(qName.equals("deletemob")) {
			String mobname = atts.getValue("mobname");
			protocol.deleteMob(mobname);
		} else if(qName.equals("mobsearch")) {
			String query = atts.getValue("query");
			// The query attribute arrives escaped and is unescaped before the search.
			query = MicaUtils.unescape(query);
			protocol.mobSearch(query);
		}
	}

	public void endElement(String namespaceURI,
			String localName, String qName) {
		Debug.dp(Debug.TRACE, "End of element " + qName);

		// A mob is complete only when its enclosing element ends, so writes and replaces act here
		// rather than in startElement.
		if(qName.equals("writemob")) {
			Mob m = mobHandler.getLastMob();
			protocol.writeMob(m);
		} else if(qName.equals("replacemob")) {
			Mob m = mobHandler.getLastMob();
			protocol.replaceMob(m);
		}
	}
}
