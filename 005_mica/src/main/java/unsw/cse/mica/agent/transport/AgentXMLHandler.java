package unsw.cse.mica.agent.transport;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import unsw.cse.mica.data.LocalTypeManager;
import unsw.cse.mica.data.LocalTypeManagerXMLHandler;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.data.MobXMLHandler;
import unsw.cse.mica.util.Debug;
import unsw.cse.mica.util.MicaUtils;
import unsw.cse.mica.util.StackableHandler;
import unsw.cse.mica.util.XMLProtocolConstants;

/**
 * Turns the blackboard's XML messages into replies and notifications for the protocol. Mobs are
 * parsed by a MobXMLHandler pushed at each mob element, and type descriptions by a
 * LocalTypeManagerXMLHandler; both pop themselves and their results are collected here.
 */
class AgentXMLHandler extends StackableHandler implements XMLProtocolConstants {

  private XMLAgentProtocol protocol;

  /**
   * One handler is reused for every mob element; it pops itself at each mob's end, so mobs never
   * nest.
   */
  private MobXMLHandler mobHandler = new MobXMLHandler();

  /** The reply or notification being parsed, or null between messages. */
  private XMLAgentProtocol.Reply current;

  public AgentXMLHandler(XMLAgentProtocol protocol) {
    this.protocol = protocol;
  }

  public void startElement(String namespaceURI, String localName,
      String qName, Attributes atts) throws SAXException {
    Debug.dp(Debug.TRACE, "AgentXMLHandler: start of " + qName
        + " with atts " + MicaUtils.toString(atts));

    // Mob elements are matched before message elements, so a mob inside any reply or notification
    // goes to the mob handler.
    if (qName.equals(Mob.ELEMENT_MOB)) {
      // The mob handler gets this start event too, and pops itself at the mob's end.
      push(mobHandler);
      mobHandler.startElement(namespaceURI, localName, qName, atts);
    } else if (qName.equals(ELEMENT_TYPEMANAGERCHANGED)) {
      // Handled at the start tag; no Reply is built, so endElement ignores its end tag.
      protocol.handleTypeManagerChanged();
    } else if (qName.equals(ELEMENT_CONNECTREPLY)
        || qName.equals(ELEMENT_STATUS)
        || qName.equals(ELEMENT_READMOBREPLY)
        || qName.equals(ELEMENT_WRITEMOBREPLY)
        || qName.equals(ELEMENT_MOBSEARCHREPLY)
        || qName.equals(ELEMENT_TYPEMANAGERREPLY)
        || qName.equals(ELEMENT_NEWMOB)
        || qName.equals(ELEMENT_DELETEDMOB)
        || qName.equals(ELEMENT_REPLACEDMOB)) {
      // A new message element replaces any message still being parsed.
      current = new XMLAgentProtocol.Reply(qName);
      // An absent attribute gives null, so callers must accept null for each of these.
      current.result = atts.getValue(ATTRIBUTE_RESULT);
      current.mobName = atts.getValue(ATTRIBUTE_MOBNAME);
      current.agentName = atts.getValue(ATTRIBUTE_AGENTNAME);
      if (qName.equals(ELEMENT_TYPEMANAGERREPLY)) {
        // The type handler pops itself at the end of its typedesc element.
        LocalTypeManager types = new LocalTypeManager();
        current.types = types;
        push(new LocalTypeManagerXMLHandler(types));
      }
    }
  }

  public void onPopped(StackableHandler poppedHandler, Object userInfo) {
    // Mobs parsed while no message is open are dropped. The type handler's pop is also ignored
    // here, because its types were already stored in current.
    if (userInfo instanceof Mob && current != null) {
      current.mobs.add(userInfo);
    }
  }

  public void endElement(String namespaceURI, String localName, String qName) {
    // End tags of nested elements, and of elements that start no message, fall through here.
    if (current == null || !qName.equals(current.element)) {
      return;
    }
    XMLAgentProtocol.Reply message = current;
    // Cleared before dispatch, so mobs popped after this point never attach to a finished message.
    current = null;
    if (qName.equals(ELEMENT_NEWMOB)) {
      // newmob and deletedmob carry one mob; replacedmob carries two, old first, then new.
      protocol.handleNewMob((Mob) message.mobs.get(0));
    } else if (qName.equals(ELEMENT_DELETEDMOB)) {
      protocol.handleDeletedMob((Mob) message.mobs.get(0));
    } else if (qName.equals(ELEMENT_REPLACEDMOB)) {
      protocol.handleReplacedMob((Mob) message.mobs.get(0), (Mob) message.mobs.get(1));
    } else {
      protocol.handleReply(message);
    }
  }
}
