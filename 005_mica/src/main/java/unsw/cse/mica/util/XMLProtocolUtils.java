package unsw.cse.mica.util;

import java.util.List;

import unsw.cse.mica.data.Mob;
import unsw.cse.mica.data.TypeManager;

/**
 * Builds the messages of the XML protocol, in both directions: agent to blackboard inside
 * agentmessage, blackboard to agent inside bbmessage. Attribute values are escaped here.
 */
public class XMLProtocolUtils implements XMLProtocolConstants, MicaConstants {

  /*-----------------------------------------------------------*/
  // Agent to blackboard.

  public static String openAgentXML() {
    return AGENTMESSAGE_OPEN;
  }

  public static String closeAgentXML() {
    return AGENTMESSAGE_CLOSE;
  }

  public static String connectMsg(String agentName) {
    // Without a password, no password attribute is written.
    return connectMsg(agentName, null);
  }

  public static String connectMsg(String agentName, String password) {
    // Null values are left out by attribute, so only the attributes that are given appear.
    return "<" + ELEMENT_CONNECT + attribute(ATTRIBUTE_AGENTNAME, agentName)
      + attribute(ATTRIBUTE_PASSWORD, password) + "/>";
  }

  public static String disconnectMsg() {
    return "<" + ELEMENT_DISCONNECT + "/>";
  }

  public static String typeManagerMsg() {
    return "<" + ELEMENT_TYPEMANAGER + "/>";
  }

  /**
   * A null type is sent without the attribute.
   */
  public static String registerMsg(String mobType) {
    return "<" + ELEMENT_REGISTER + attribute(ATTRIBUTE_MOBTYPE, mobType) + "/>";
  }

  /**
   * A null type, sent without the attribute, unregisters the agent from all types.
   */
  public static String unregisterMsg(String mobType) {
    return "<" + ELEMENT_UNREGISTER + attribute(ATTRIBUTE_MOBTYPE, mobType) + "/>";
  }

  public static String readMobMsg(String mobName) {
    return "<" + ELEMENT_READMOB + attribute(ATTRIBUTE_MOBNAME, mobName) + "/>";
  }

  public static String deleteMobMsg(String mobName) {
    return "<" + ELEMENT_DELETEMOB + attribute(ATTRIBUTE_MOBNAME, mobName) + "/>";
  }

  /**
   * Carries exactly one mob: the blackboard's handler reads one mob per writemob.
   */
  public static String writeMobMsg(Mob mob) {
    return "<" + ELEMENT_WRITEMOB + ">" + mob.toXML() + "</" + ELEMENT_WRITEMOB + ">";
  }

  public static String replaceMobMsg(Mob mob) {
    return "<" + ELEMENT_REPLACEMOB + ">" + mob.toXML() + "</" + ELEMENT_REPLACEMOB + ">";
  }

  /**
   * The query is escaped before it is written as an attribute (which escapes it again), because
   * the blackboard unescapes it once more after the parser has.
   */
  public static String mobSearchMsg(String query) {
    // Keep this inner escape in step with the blackboard's extra unescape. Dropping either one
    // changes queries that contain markup characters.
    return "<" + ELEMENT_MOBSEARCH + attribute(ATTRIBUTE_QUERY, MicaUtils.escape(query)) + "/>";
  }

  /*-----------------------------------------------------------*/
  // Blackboard to agent.

  public static String openBBXML() {
    return BBMESSAGE_OPEN;
  }

  public static String closeBBXML() {
    return BBMESSAGE_CLOSE;
  }

  public static String connectReplyMsg(String agentName) {
    return "<" + ELEMENT_CONNECTREPLY + attribute(ATTRIBUTE_AGENTNAME, agentName) + "/>";
  }

  /**
   * A status reply; null or an empty result means success.
   */
  public static String statusReplyMsg(String result) {
    // An empty string is treated like null, so an empty result is never sent; it becomes success.
    if (result == null || result.length() == 0) {
      result = RESULT_SUCCESS;
    }
    return "<" + ELEMENT_STATUS + attribute(ATTRIBUTE_RESULT, result) + "/>";
  }

  public static String disconnectReplyMsg(String result) {
    return statusReplyMsg(result);
  }

  public static String registerReplyMsg(String result) {
    return statusReplyMsg(result);
  }

  public static String unregisterReplyMsg(String result) {
    return statusReplyMsg(result);
  }

  public static String replaceMobReplyMsg(String result) {
    return statusReplyMsg(result);
  }

  public static String deleteMobReplyMsg(String result) {
    return statusReplyMsg(result);
  }

  public static String typeManagerReplyMsg(TypeManager types) {
    return "<" + ELEMENT_TYPEMANAGERREPLY + ">" + types.toXML() + "</" + ELEMENT_TYPEMANAGERREPLY + ">";
  }

  /**
   * A null mob is answered with result nosuchmob.
   */
  public static String readMobReplyMsg(Mob mob) {
    if (mob == null) {
      // Self-closing: a nosuchmob reply carries no mob body.
      return "<" + ELEMENT_READMOBREPLY + attribute(ATTRIBUTE_RESULT, RESULT_NOSUCHMOB) + "/>";
    }
    return "<" + ELEMENT_READMOBREPLY + attribute(ATTRIBUTE_RESULT, RESULT_SUCCESS) + ">"
      + mob.toXML() + "</" + ELEMENT_READMOBREPLY + ">";
  }

  /**
   * The argument is the new mob's name, or "error" (or null) when the write failed.
   */
  public static String writeMobReplyMsg(String mobName) {
    // The literal result value "error" doubles as the failure marker here, so a name equal to it
    // is reported as a failed write.
    if (mobName == null || mobName.equals(RESULT_ERROR)) {
      return "<" + ELEMENT_WRITEMOBREPLY + attribute(ATTRIBUTE_RESULT, RESULT_ERROR) + "/>";
    }
    return "<" + ELEMENT_WRITEMOBREPLY + attribute(ATTRIBUTE_RESULT, RESULT_SUCCESS)
      + attribute(ATTRIBUTE_MOBNAME, mobName) + "/>";
  }

  /**
   * A list of Mob objects; null counts as empty.
   */
  public static String mobSearchReplyMsg(List mobs) {
    // nummobs is written before the mobs so the reader knows how many follow. For null or empty it
    // is 0 and the element has no children.
    int n = (mobs == null) ? 0 : mobs.size();
    StringBuffer buf = new StringBuffer();
    buf.append("<" + ELEMENT_MOBSEARCHREPLY + attribute(ATTRIBUTE_NUMMOBS, "" + n) + ">");
    for (int i = 0; i < n; i++) {
      // Each element must be a Mob; anything else ends in a ClassCastException.
      buf.append(((Mob) mobs.get(i)).toXML());
    }
    buf.append("</" + ELEMENT_MOBSEARCHREPLY + ">");
    return buf.toString();
  }

  public static String newMobMsg(Mob mob) {
    return "<" + ELEMENT_NEWMOB + ">" + mob.toXML() + "</" + ELEMENT_NEWMOB + ">";
  }

  public static String deletedMobMsg(Mob mob) {
    return "<" + ELEMENT_DELETEDMOB + ">" + mob.toXML() + "</" + ELEMENT_DELETEDMOB + ">";
  }

  /**
   * The old mob comes first.
   */
  public static String replacedMobMsg(Mob oldMob, Mob newMob) {
    // The reader takes the first mob as the old one and the second as the new one, so this order
    // is part of the protocol.
    return "<" + ELEMENT_REPLACEDMOB + ">" + oldMob.toXML() + newMob.toXML() + "</" + ELEMENT_REPLACEDMOB + ">";
  }

  public static String typeManagerChangedMsg() {
    return "<" + ELEMENT_TYPEMANAGERCHANGED + "/>";
  }

  /*-----------------------------------------------------------*/
  /**
   * The attribute with a leading space, or nothing for a null value.
   */
  private static String attribute(String name, String value) {
    // Null leaves the attribute out entirely, while an empty string still writes name="".
    if (value == null) {
      return "";
    }
    // The leading space lets callers append this directly after the element name or after another
    // attribute.
    return " " + name + "=\"" + MicaUtils.escape(value) + "\"";
  }
}
