/*
 * Routes each "connect" element's agentname and password attributes to
 * SecureXMLBlackboardProtocol.connect, which authenticates the agent; every other element goes to
 * the inherited handling unchanged.
 */
package unsw.cse.mica.blackboard.transport.secure;

import org.xml.sax.Attributes;

import unsw.cse.mica.blackboard.transport.BlackboardXMLHandler;

public class BlackboardSecureXMLHandler extends BlackboardXMLHandler {
	
	public BlackboardSecureXMLHandler(SecureXMLBlackboardProtocol protocol) {
		super(protocol);
	}
	
	public void startElement(java.lang.String uri, java.lang.String localName, java.lang.String qName, Attributes attributes) {
		if (qName.equals("connect")) {
			// A missing attribute gives null here, and that null is passed on to connect as it is.
			String agentName = attributes.getValue("agentname");
			String password = attributes.getValue("password");
			((SecureXMLBlackboardProtocol) protocol).connect(agentName, password);
		} else {
			super.startElement(uri, localName, qName, attributes);
		}
	}

}
