/*
 * Wraps a mob so it can be edited locally and pushed back through a ProxyAgent. Proxies are
 * identified by mob name: equals and hashCode both use it. An unnamed mob is given the name proxy
 * followed by a static counter that all proxies share. applyChanges deletes the named mob and then
 * writes the current one, after which the agent stores the name the transport returns. update
 * rereads the mob by name.
 */
package unsw.cse.mica.tools.proxy;

import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import unsw.cse.mica.MicaException;
import unsw.cse.mica.data.Mob;

public class Proxy extends Observable {
  static int proxyCount = 0;
  private Mob mob;
  private final ProxyAgent agent;
  
  protected Proxy(Mob mob, ProxyAgent agent) {
    this.agent = agent;
    setMob(mob);
  }
  
  /**
   * A null mob is ignored and the previous mob is kept. The counter increments after use, so the
   * first unnamed mob becomes proxy0 and the next becomes proxy1.
   */
  public void setMob(Mob mob) {
    if (mob == null) {
      return;
    }
    this.mob = mob;
    if (getMobName() == null || getMobName().length() == 0) {
      setMobName("proxy" + proxyCount++);
    }
  }
  
  public Mob getMob() {
    return mob;
  }
  
  public String getMobName() {
    return getMob().getName();
  }
  
  public void setMobName(String name) {
    getMob().setName(name);
  }
  
  protected void setSlot(String slotName, List slotValues) {
    getMob().setSlot(slotName, slotValues);
  }
  
  protected void setSlot(String slotName, String slotValue) {
    setSlot(slotName, Arrays.asList(new String [] {slotValue}));
  }
  
  // two proxies are equal when their mob names are equal
  public boolean equals(Object o) {
    // A proxy with no mob name equals nothing, not even itself.
    if (!(o instanceof Proxy)) {
      return false;
    }
    Proxy p = (Proxy)o;
    if (p == null) {
      return false;
    }
    if (p.getMobName() == null) {
      return false;
    }
    if (getMobName() == null) {
      return false;
    }
    return getMobName().equals(p.getMobName());
  }
  
  public int hashCode() {
    String s = getMobName();
    if (s == null) {
      return 0;
    }
    else {
      return s.hashCode();
    }
  }
  
  /**
   * Deletes the mob of this proxy and writes it again.
   */
  public boolean applyChanges() throws MicaException {
    agent.delete(this);
    return agent.write(this);
  }
  
  public void update() throws MicaException {
    setMob(agent.getTransport().readMob(getMobName()));
  }

  public String toString() {
    return "Proxy (" + getMobName() + "): " + mob.toString();
  }
}
