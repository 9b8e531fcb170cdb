package unsw.cse.mica.blackboard;

import unsw.cse.mica.MicaException;
import unsw.cse.mica.util.MicaProperties;

/**
 * Defines the functions which an implementation needs
 * to provide to be a Blackboard.
 */
public interface Blackboard extends BlackboardActions {

  /**
   * Initialise the blackboard, and create any internal resources that
   * it will need. The properties are not modified, so the blackboard can
   * keep a reference to the passed object if it needs to.
   *
   * @param props blackboard initialisation parameters.
   */
  public void init(MicaProperties props) throws MicaException;

  /**
   * Terminate the blackboard, and free up the entire set of resources
   * that it has used. This also includes saving the contents if that is
   * required.
   */
  public void terminate() throws MicaException;

  /**
   * Return the transport layer associated with this blackboard.
   * (May be null if it is not being used with a transport layer).
   * Don't modify the transport's state, except through this blackboard,
   * and don't set it to null.
   */
  public BlackboardTransport getTransport();

  /**
   * Set the transport layer associated with this blackboard. This allows
   * you to load a pre-existing set of items onto the blackboard, possibly
   * from a previous session with an existing blackboard, and then allow
   * connections to be made through the given transport later.
   */
  public void setTransport(BlackboardTransport transport);
}
