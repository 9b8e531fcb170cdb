/*
 * Agent that keeps ProxySets in step with the blackboard, one set per mob type. add stores the set
 * by type, registers the type with the transport and hands the set this agent. New and deleted mob
 * notifications then go to the set for the mob's exact type, and mobs of other types are ignored.
 * write and delete are the calls through which proxies and sets reach the transport.
 */
package unsw.cse.mica.tools.proxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unsw.cse.mica.MicaException;
import unsw.cse.mica.agent.DefaultAgent;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.util.MicaProperties;

public class ProxyAgent extends DefaultAgent {

  private final Map typeToSets = new HashMap();
  
  public void init(MicaProperties p) { }
  
  /**
   * A second set for the same type replaces the first one in the map.
   */
  public void add(ProxySet set) throws MicaException {
    typeToSets.put(set.getType(), set); 
    getTransport().register(set.getType());
    set.setAgent(this);
  }
  
  public boolean write(Proxy proxy) throws MicaException {
    proxy.setMobName(getTransport().writeMob(proxy.getMob()));
    return true;
  }
  
  /**
   * A transport failure is reported as false rather than thrown, so callers update their own state
   * only when the delete went through.
   */
  public boolean delete(Proxy proxy) {
    try {
      getTransport().deleteMob(proxy.getMobName());
      return true;
    }
    catch (MicaException ex) { 
      return false;
    }
  }

  /**
   * Never returns null: a null search result becomes an empty list.
   */
  public List getMobs(String type) throws MicaException {
    List matches = getTransport().mobSearch("select * from mobs where typeOf(mob,'" + type + "')");
    if (matches == null) {
      matches = new ArrayList();
    }
    return matches;
  }
  
  public void handleNewMob(Mob mob) {
    ProxySet set = (ProxySet)typeToSets.get(mob.getType());
    if (set != null) {
      set.addMob(mob);
    }
  }

  public void handleDeletedMob(Mob mob) {
    ProxySet set = (ProxySet)typeToSets.get(mob.getType());
    if (set != null) {
      set.deleteMob(mob);
    }
  }
  
  public void handleTypeManagerChanged() { 
    return;
  }
}
