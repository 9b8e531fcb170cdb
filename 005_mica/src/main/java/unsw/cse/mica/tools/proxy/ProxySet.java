/*
 * Abstract Set of proxies for one mob type, kept as a map from mob name to proxy and observable by
 * a GUI. Changes made through the Set methods go to the blackboard first through the agent, and
 * update the map only if that succeeds. addMob and deleteMob apply changes that the blackboard
 * reports, without writing anything back. Subclasses supply the type and how to build a proxy from
 * a mob. The agent must be set, normally by ProxyAgent.add, before add, remove, clear or refresh
 * are used.
 */
package unsw.cse.mica.tools.proxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

import unsw.cse.mica.MicaException;
import unsw.cse.mica.data.Mob;

public abstract class ProxySet extends Observable implements Set {
  
  // also changed by the agent's message thread as the blackboard reports new and deleted mobs
  private final Map map = Collections.synchronizedMap(new HashMap());
  private ProxyAgent agent;
  
  public abstract String getType(); 
  
  public abstract Proxy createMember(Mob mob);
  
  public Proxy createMember() {
    return createMember(new Mob(getType()));
  }

  public void setAgent(ProxyAgent agent) {
    this.agent = agent;
  }
  
  protected ProxyAgent getAgent() {
    return agent;
  }
  
  public Proxy get(String mobName) {
    return (Proxy)map.get(mobName);
  }
  
  /**
   * Membership is tested with Proxy.equals, so a proxy whose name is already present is refused.
   * The write gives the proxy its blackboard name, which is why the map key is read only
   * afterwards. Anything that is not a Proxy, or a write that throws, returns false.
   */
  public boolean add(Object o) {
    try {
      if (o instanceof Proxy) {
        Proxy proxy = (Proxy)o;
        if (!map.containsValue(proxy)) {
          if (getAgent().write(proxy)) {
            adding(proxy.getMobName(), proxy);
            return true;
          }
        }
      }
      return false;
    } catch (MicaException ex) {
      return false;
    }
  }
  
  // these methods aren't final, can be overridden by subclasses to e.g.,
  // update lists of mob names.
  protected void adding(String mobName, Proxy proxy) {
    map.put(mobName, proxy);
    setChanged();
    notifyObservers();
  }
  
  protected void deleting(String mobName) {
    map.remove(mobName);
    setChanged();
    notifyObservers();
  }
  
  /**
   * Reuses the proxy already held under this name, so observers keep the same object and it simply
   * receives the new mob.
   */
  public void addMob(Mob mob) {
    Proxy proxy = (Proxy)map.get(mob.getName());
    if (proxy == null) {
      proxy = createMember(mob);
    }
    proxy.setMob(mob);
    adding(mob.getName(), proxy);
  }
  
  /**
   * Drops the entry only locally, because the blackboard has already deleted the mob.
   */
  public void deleteMob(Mob mob) {
    deleting(mob.getName());
  }
  
  public boolean addAll(Collection objectsToAdd) {
    boolean setModified = false;
    for (Iterator it = objectsToAdd.iterator(); it.hasNext();) {
      setModified |= add(it.next());
    }
    return setModified;
  }
  
  public void clear() {
    // iterate over a copy, since deleting() changes the map
    for (Iterator it = new ArrayList(map.values()).iterator(); it.hasNext();) {
      Proxy proxy = (Proxy)it.next();
      // Entries whose delete fails stay in the set.
      if (getAgent().delete(proxy)) {
        deleting(proxy.getMobName());
      }
    }
  }
  
  public boolean remove(Object o) {
    Proxy proxy = (Proxy)o;
    if (map.containsValue(proxy)) {
      if (getAgent().delete(proxy)) {
        deleting(proxy.getMobName());
        return true;
      }
    }
    return false;
  }
  
  public boolean removeAll(Collection objectsToRemove) {
    boolean setModified = false;
    for (Iterator it = objectsToRemove.iterator(); it.hasNext();) {
      setModified |= remove(it.next());
    }
    return setModified;
  }
  
  public boolean retainAll(Collection objectsToRetain) {
    boolean setModified = false;
    // iterate over a copy, since remove() changes the map
    for (Iterator it = new ArrayList(map.values()).iterator(); it.hasNext();) {
      Proxy proxy = (Proxy)it.next();
      // Uses the given collection's contains method, so for proxies this is a match by mob name.
      if (!objectsToRetain.contains(proxy)) {
        setModified |= remove(proxy);
      }
    }
    return setModified;
  }
  
  public boolean contains(Object o) {
    return map.containsValue(o);
  }
  
  public boolean containsAll(Collection objectsToSearchFor) {
    return map.values().containsAll(objectsToSearchFor);
  }
  
  public boolean isEmpty() {
    return map.isEmpty();
  }
  
  public Iterator iterator() {
    return map.values().iterator();
  }
  
  public int size() {
    return map.size();
  }
  
  public Object [] toArray() {
    return map.values().toArray();
  }
  
  public Object [] toArray(Object[] array) {
    return map.values().toArray(array);
  }
  
  public void refresh() {
    // overrideable...
    try {
      // Empties the map without notifying, then rebuilds it from a type search, and each addMob
      // notifies observers once. If the search throws, the set is left empty.
      map.clear();
      List mobs = getAgent().getMobs(getType());
      for (Iterator it = mobs.iterator(); it.hasNext();) {
        Mob mob = (Mob)it.next();
        addMob(mob);
      }
    }
    catch (MicaException ex) {
      
    }

  }
}
