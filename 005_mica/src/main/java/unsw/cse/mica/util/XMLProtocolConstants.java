package unsw.cse.mica.util;

/**
 * The elements and attributes used in the blackboard input/output messages to the server. 
 *
 *
 **/
public interface XMLProtocolConstants {

  /*-----------------------------------------------------------*/
  /**
   * The open element for agentmessages from a client
   **/
  public static final String AGENTMESSAGE_OPEN = "<agentmessage>";

  /**
   * The close element for agentmessages from a client
   **/
  public static final String AGENTMESSAGE_CLOSE = "</agentmessage>";

  /**
   * The open element for bbmessages sent to a client
   **/
  public static final String BBMESSAGE_OPEN = "<bbmessage>";

  /**
   * The close element for bbmessages sent to a client
   **/
  public static final String BBMESSAGE_CLOSE = "</bbmessage>";

  /*-----------------------------------------------------------*/
  /**
   * The connect message sent by a client to connect to a blackboard
   **/
  public static final String ELEMENT_CONNECT = "connect";

  /**
   * The graceful disconnect message sent to a server to tell the server,
   * that the disconnect was not abnormal and must not be tried to reverse.
   **/
  public static final String ELEMENT_DISCONNECT = "disconnect";

  /**
   * The register agent sent to the server to register for a mob type.
   **/
  public static final String ELEMENT_REGISTER = "register";

  /**
   * The Unregister agent sent to the server to unregister from all mob types.
   **/
  public static final String ELEMENT_UNREGISTER = "unregister";

  /**
   * The writemob message to write a mob to the blackboard.
   **/
  public static final String ELEMENT_WRITEMOB = "writemob";

  /**
   * The readmob message sent to the server to get a mob.
   **/
  public static final String ELEMENT_READMOB = "readmob";

  /**
   * The deletemob message sent to the server to delete a mob.
   **/
  public static final String ELEMENT_DELETEMOB = "deletemob";

  /**
   * The replacemob message sent to the server to replace a local mob.
   **/
  public static final String ELEMENT_REPLACEMOB = "replacemob";

  /**
   * The mobsearch message sent to the server to search the blackboard.
   **/
  public static final String ELEMENT_MOBSEARCH = "mobsearch";

  /**
   * The typemanager request message sent to the server to get all types on the blackboard.
   **/
  public static final String ELEMENT_TYPEMANAGER = "typemanger";

  /**
   * <p>The status reply from the server
   **/
  public static final String ELEMENT_STATUS = "statusreply";

  /*-----------------------------------------------------------*/
  /**
   * The connect reply message sent by the server to connect to a blackboard
   **/
  public static final String ELEMENT_CONNECTREPLY = "connectreply";

  /**
   * The readmob reply which contains exactly one mob object.
   **/
  public static final String ELEMENT_READMOBREPLY = "readmobreply";

  /**
   * the mobsearch reply which contains iterated writemob replies.
   **/
  public static final String ELEMENT_MOBSEARCHREPLY = "mobsearchreply";

  /**
   * The writemob reply after a writemob from a client.
   **/
  public static final String ELEMENT_WRITEMOBREPLY = "writemobreply";

  /**
   * The typemanager reply with all type definition in it.
   **/
  public static final String ELEMENT_TYPEMANAGERREPLY = "typemangerreply";

  /*-----------------------------------------------------------*/
  /**
   * <p>The newmob message, which informs an agent about a new mob
   * in the blackboard.</p>
   **/
  public static final String ELEMENT_NEWMOB = "newmob";

  /**
   * 
   * <p>The deletedmob message, which informs an agent about a deleted mob
   * in the blackboard.</p>
   *
   */
  public static final String ELEMENT_DELETEDMOB = "deletedmob";

  /**
   * <p>The replacedmob message, which informs an agent about a replaced mob
   * in the blackboard.</p>
   *
   */
  public static final String ELEMENT_REPLACEDMOB = "replacedmob";

  /**
   *
   * <p>This messages is send to all mobTypes watched by an agent as well as
   * to all agents if a new type was added to the typemanager</p>
   *
   */
  public static final String ELEMENT_TYPEMANAGERCHANGED = "typemanagerchanged";

  /*-----------------------------------------------------------*/
  /**
   * <p>The agent name that wants to connect or disconnect or the agent that
   * has written a mob.</p>
   */
  public static final String ATTRIBUTE_AGENTNAME = "agentname";

  /**
   * <p>The mob type of a register, unregister or readmob request.</p>
   */
  public static final String ATTRIBUTE_MOBTYPE = "mobtype";

  /**
   * <p>The name of a new or a deleted mob.
   **/
  public static final String ATTRIBUTE_MOBNAME = "mobname";

  /**
   * <p>The query request with an sql-like query language.
   **/
  public static final String ATTRIBUTE_QUERY = "query";

  /**
   * <p>The result if an agents request.
   **/
  public static final String ATTRIBUTE_RESULT = "result";

  /**
   * <p>The number of mobs that have passed the server's local firewall.
   **/
  public static final String ATTRIBUTE_NUMMOBS = "nummobs";

  /**
   * <p>The password for a given agentname
   */
  public static final String ATTRIBUTE_PASSWORD = "password";

}
