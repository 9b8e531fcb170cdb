/*
 * Builds a frame-script instance from a stored Mob record. The mob's name is kept unless the mob
 * is transient or unnamed. The mob's type generic becomes the parent, and each stored slot's list
 * of strings becomes a slot value. A string that parses as one plain term becomes that term; any
 * other string stays text. initFrame runs last, once the parent and all slots are in place.
 */
package unsw.cse.framescript;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import unsw.cse.mica.data.Mob;

public class MobInstance extends Instance {

    String mobName = "";

    /**
     * Returns the parsed term only when it is non-null and not a Compound, and the atomiser has no
     * token left after it. Trailing tokens, a compound, or a syntax or IO error all fall back to
     * the whole string as an FSString.
     */
    public static Term getSlotValue(String s)  {
        Atomiser as = new Atomiser(s);
        Parser p = new Parser(as);
        try {
            Term t = p.patternElement();
            if (t != null && !(t instanceof Compound) && as.nextToken() == null)
                return t;
        }
        catch (SyntaxError e) {}
        catch (IOException e) {}
        return new FSString(s);
    }

    MobInstance(Mob mob, MicaBot bot) {
        if (!"transient".equals(mob.getPersistence()) && mob.getName() != null) {
            mobName = mob.getName();
        }
        MobGeneric mg = MicaBot.getMobType(mob.getType(), bot, null);
        try {
            addParent(Utils.getName(mg));
            Iterator it = mob.getSlots().iterator();
            while (it.hasNext()) {
                String sn = (String) it.next();
                Atom s = Atom.intern(sn);
                List slotvals = mob.getSlot(s.name);
                // An empty list stores FSList.nil. One value is stored as the bare term, not a
                // one-element list. More values become an FSList in their stored order.
                if (slotvals.size() == 0)
                    slots.put(s, new Slot(s, FSList.nil));
                else if (slotvals.size() == 1) {
                    slots.put(s, new Slot(s, getSlotValue((String) slotvals.get(0))));
                }
                else {
                    // Values...
                    FSList vals = new FSList(getSlotValue((String) slotvals.get(0)));
                    // p tracks the tail so each value is appended in place; stored strings a, b, c
                    // give the list a -> b -> c.
                    FSList p = vals;
                    for(int i=1; i<slotvals.size(); i++) {
                        p.next = new FSList(getSlotValue((String) slotvals.get(i)));
                        p = p.next;
                    }
                    slots.put(s, new Slot(s, vals));
                }
            }
            initFrame();
        }
        catch (FSException e) {
            // Errors from addParent or initFrame are reported rather than thrown, so the
            // constructor still returns, possibly with only some slots filled.
            MicaBot.reportException(e, bot);
        }
    }
}
