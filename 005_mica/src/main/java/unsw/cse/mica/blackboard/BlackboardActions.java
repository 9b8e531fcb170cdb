package unsw.cse.mica.blackboard;

import java.util.List;

import unsw.cse.mica.data.Mob;
import unsw.cse.mica.data.TypeManager;

/**
 * The success value differs by method: connect returns the agent's name and writeMob the mob's
 * name; disconnect, register and unregister return null, while deleteMob and replaceMob return an
 * empty string. Callers must test each result by its own rule.
 */
public interface BlackboardActions {

  /**
   * Return the singleton TypeManager instance used by this blackboard.
   */
  public TypeManager getTypeManager();

  /**
   * Attempts to connect the named agent with this blackboard.
   *
   * @return the unique name the blackboard assigned to the agent, which may differ from the one
   *         asked for.
   */
  public String connect(String agentName);

  /**
   * Disconnects the named agent from this blackboard.
   *
   * @return null on success, or an appropriate error message.
   */
  public String disconnect(String agentName);

  /**
   * Registers the specified agent for mobs of the given type.
   *
   * @param agentName making this request.
   * @param mobType   type of mob to register.
   * @return null on success, or an appropriate error message.
   */
  public String register(String agentName, String mobType);

  /**
   * Unregisters the specified agent from mobs of the given type.
   *
   * @param agentName making this request.
   * @param mobType   type of mob to unregister.
   * @return null on success, or an appropriate error message.
   */
  public String unregister(String agentName, String mobType);

  /**
   * Returns a copy of the named mob.
   *
   * @param agentName making this request.
   * @param mobName   name of mob.
   * @return a copy of the named mob.
   */
  public Mob readMob(String agentName, String mobName);

  /**
   * Adds the specified mob to the blackboard.
   *
   * @param agentName making this request.
   * @param mob       to add.
   * @return the name the blackboard assigned to the mob, or "error".
   */
  public String writeMob(String agentName, Mob mob);

  /**
   * Deletes the named mob from this blackboard.
   *
   * @param agentName making this request.
   * @param mobName   to delete.
   * @return an empty string on success, or an appropriate error message.
   */
  public String deleteMob(String agentName, String mobName);

  /**
   * Replaces the specified mob on the blackboard.
   *
   * @param agentName making this request.
   * @param mob       to write.
   * @return an empty string on success, or an appropriate error message.
   */
  public String replaceMob(String agentName, Mob mob);

  /**
   * Return a list of the Mob objects which somehow match the given
   * search expression.
   *
   * @param agentName making this request.
   * @param searchExpression a regular expression or other search string
   *                         where the precise matching specification is
   *                         specific to this implementation.
   *
   * @return a non-null List object containing zero or more Mob objects.
   */
  public List mobSearch(String agentName, String searchExpression);
}
