package unsw.cse.mica.util;

/**
 * The constants used in the distributed blackboard implementation.
 *
 *
 **/
public interface MicaConstants {

  /**
   * The IP number of the host. If not present client connects to
   * DEFAULT_HOST.
   **/
  public static final String PARAM_HOST = "host";
  
  /**
   * The port number of the blackboard server. If not present client 
   * connects to DEFAULT_PORT.
   **/
  public static final String PARAM_PORT = "port";
  
  /**
   * <p>The mica home directory. If not present client and server assume
   * DEFAULT_MICA_HOME</p>
   **/
  public static final String PARAM_MICA_HOME = "micaHome";

  /**
   * <p>The XML type specification path. If not present client and server
   * assume DEFAULT_TYPE_PATH</p>
   **/
  public static final String PARAM_TYPE_PATH = "typePath";

  /**
   * <p>The preloaded mobs path. If not present client and server
   * assume DEFAULT_DB_PATH</p>
   **/
  public static final String PARAM_DB_PATH = "dbPath";
  
  /**
   * <p>true if the blackboard should be persistent between sessions.</p>
   **/
  public static final String PARAM_PERSISTENT = "persistent";
  
  /**
   * <p>The debug level for both client and server.
   **/
  public static final String PARAM_DEBUG = "debug";

  /**
   * <p>The default mica home directory</p>
   **/
  public static final String DEFAULT_MICA_HOME = ".";

  /**
   * <p>The default type path</p>
   **/
  public static final String DEFAULT_TYPE_PATH = "config/type";

  /**
   * <p>The default persistence of the blackboard</p>
   **/
  public static final boolean DEFAULT_PERSISTENT = true;

  /**
   * <p>The default database path</p>
   **/
  public static final String DEFAULT_DB_PATH = "data/blackboard";

  /**
   * The default IP number to connect to. This is "localhost."
   **/
  public static final String DEFAULT_HOST = "localhost";
  
  /**
   * <p>The default port number of the blackboard server. This
   * is currently set to 8500.</p>
   **/
  public static final int DEFAULT_PORT = 8500;
  
  /**
   * <p>The creator of a mob object in case the agent ID is for some
   * reason not known.
   **/
  public static final String UNKNOWN_AGENT = "?";

  /*-----------------------------------------------------------*/
  /**
   * <p>The value for result attribute in agentmessage after writemob or readmob
   * requests
   **/
  public static final String RESULT_SUCCESS = "success";

  /**
   * <p>The value for result attribute in agentmessage after writemob or readmob
   * requests when a referenced mob was missing 
   **/
  public static final String RESULT_NOSUCHMOB = "nosuchmob";
  
  /**
   * <p>The value for result attribute in agentmessage after writemob or readmob
   * requests when a referenced agent was missing for deleting its 
   * registration. This can be the deleted agent itself.
   **/
  public static final String RESULT_NOSUCHAGENT = "nosuchagent";

  /**
   * <p>The value for result attribute in agentmessage after writemob or readmob
   * requests, if problems occurred within the server.
   **/
  public static final String RESULT_ERROR = "error";

  /*-----------------------------------------------------------*/
  /**
   * <p>The agent that created the mob.</p>
   **/
  public final static String SLOT_CREATOR = "creator";

  /**
   * <p>The time the mob was created.</p>
   **/
  public final static String SLOT_CREATIONTIME = "creationTime";

  /**
   * <p>The agent that changed the slots last.</p>
   **/
  public final static String SLOT_MODIFIER = "modifier";
  
  /**
   * <p>The last time when the mob was changed.</p>
   **/
  public final static String SLOT_MODIFICATIONTIME = "modificationTime";

  /**
   * <p>The agent that deleted the mob.</p>
   **/
  public final static String SLOT_DELETER = "deleter";

  /**
   * <p>The time the mob was deleted.</p>
   **/
  public final static String SLOT_DELETIONTIME = "deletionTime";

  /**
   * <p>All internal slot names.
   **/
  public final static String[] INTERNAL_SLOT_NAMES = new String[] {
      SLOT_CREATOR, 
      SLOT_CREATIONTIME,
      SLOT_MODIFIER,
      SLOT_MODIFICATIONTIME,
      SLOT_DELETER,
      SLOT_DELETIONTIME
    };

  /*-----------------------------------------------------------*/
  /**
   * <p>Transient persistence.
   **/
  public final String PERSISTENCE_TRANSIENT = "transient";

  /**
   * <p>Connected persistence.
   **/
  public final String PERSISTENCE_CONNECTED = "connected";
  
  /**
   * <p>Permanent persistence.
   **/
  public final String PERSISTENCE_PERMANENT = "permanent";

  /**
   * <p>The default persistence for new blackboards
   **/
  public final String DEFAULT_PERSISTENCE = PERSISTENCE_PERMANENT;

  /**
   * All possible persistence values.
   **/
  public final String[] PERSISTENCES = {
      PERSISTENCE_TRANSIENT,
      PERSISTENCE_CONNECTED,
      PERSISTENCE_PERMANENT};
}
