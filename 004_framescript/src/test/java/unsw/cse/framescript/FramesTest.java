/*
 * Exercises generic and instance frames through Repl, which feeds FrameScript source to the
 * read-eval loop and returns each printed result as one line with its prompts stripped. Each test
 * defines its frames, with Repl.run or inside the same results call, and then compares the printed
 * values in order with an expected list. Atoms and frames persist for the whole JVM, so each test
 * uses frame names of its own. Some tests take a subList to skip the lines that the definitions
 * themselves print.
 */
package unsw.cse.framescript;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Generic and instance frames, facets, daemons and the slot builtins. */
class FramesTest {

    @Test
    void instancesInheritThroughSeveralParents() {
        // When both parents give legs, peti is expected to get 2 from kid, the parent listed first
        // in pet's ako. tail comes only from creature, and toy comes only from kid.
        Repl.run("kid ako object with legs: default 2 toy: default ball.\n"
            + "creature ako object with legs: default 4 tail: default 4.\n"
            + "pet ako kid, creature.\n"
            + "peti isa pet.\n");
        // new(pet, ...) makes an unnamed instance, printed as <Instance Frame of pet>, whose slots
        // are set by the named arguments. instances_of(creature) lists both instances of pet, so
        // it includes the instances of a subframe.
        assertEquals(List.of("2", "ball", "4", "<Instance Frame of pet>", "\"Fido\"", "3",
                "[ <Instance Frame peti> <Instance Frame of pet> ]"),
            Repl.results("legs of peti. toy of peti. tail of peti.\n"
                + "fido = new(pet, name = \"Fido\", age = 3).\n"
                + "name of fido. age of fido. instances_of(creature).\n"));
        // a frame can't be its own parent
        assertEquals(List.of("FS Exception: Adding <Generic Frame > as a parent of <Generic Frame > would create a dependancy cycle.",
                "FS Exception: selfparent is not a valid parent"),
            Repl.results("selfparent ako selfparent.\nselfparenti isa selfparent.\n"));
    }

    @Test
    void slotAccessAndChange() {
        // The multivalued facet is declared on m only; boxi starts with just a set, so b is
        // absent.
        Repl.run("box ako object with m: multivalued true.\nboxi isa box with a: 1.\n");
        // In order: the assignment through of creates b with 7; replace, the read and remove each
        // print 8; the read after remove is an error. On m, two puts and the removal of 2 leave [
        // 3 ]. After destroy, box has no instances.
        assertEquals(List.of("1", "7", "7", "8", "8", "8", "FS Exception: of - no b slot", "[ 3 ]",
                "true false true false false", "true", "** Done", "[ ]"),
            Repl.results("a of boxi.\n"
                + "b of boxi = 7. b of boxi.\n"
                + "replace(boxi, b, 8). b of boxi.\n"
                + "remove(boxi, b). b of boxi.\n"
                + "put(boxi, m, 2); put(boxi, m, 3); remove(boxi, m, 2); m of boxi.\n"
                + "print(frame(boxi), \" \", generic(boxi), \" \", instance(boxi), \" \", instance(box),"
                + " \" \", frame(5)); generic(box).\n"
                + "destroy(boxi). instances_of(box).\n"));
    }

    @Test
    void printAsTextReadsBack() throws Exception {
        // These frames give print_as_text a default, a range, a help daemon, a multivalued slot
        // with if_added, two parents and instance values to write back out.
        String defs = "origa ako object with n: default 1 range 0 to 9 help print(\"no\").\n"
            + "origb ako object with m: multivalued true if_added print(new_value).\n"
            + "origc ako origa, origb.\n"
            + "origi isa origc with n: 2 m: [3, 4].\n";
        Repl.load(defs);
        String shown = Repl.run("print_as_text(origa). print_as_text(origb). print_as_text(origc). print_as_text(origi).");
        // Drops every whole result line such as <Generic Frame ...>, with any prompt before it,
        // and then the remaining prompts, keeping only the source text.
        String text = shown.replaceAll("(?m)^(> )?<.*>$\n?", "").replace("> ", "");
        assertEquals(true, text.contains("origc ako origa, origb."));
        // Read back under other names: the frames print the same text again.
        Repl.load(text.replace("orig", "copy"));
        String again = Repl.run("print_as_text(copya). print_as_text(copyb). print_as_text(copyc). print_as_text(copyi).");
        // Renaming on both sides makes the check exact: the reloaded copies must print the very
        // same text, result lines included.
        assertEquals(shown.replace("orig", "copy"), again);
    }

    @Test
    void rangeAndHelpRejectABadValue() {
        // k accepts only a or b and has a help daemon, n accepts 0 to 150 with no help, and own
        // must hold an instance of checked.
        Repl.run("checked ako object with k: range [a, b] help print(\"bad \", new_value)\n"
            + "  n: range 0 to 150 own: range checked.\n"
            + "checkedi isa checked. checkedo isa checked.\n");
        // In order: 12 is out of k's range, so help prints "bad 12" and 12 follows. 200 for n
        // reports a failed put, then 200, and n stays unset. 5 is accepted, checkedo is a valid
        // own, and 3 fails and leaves own unset.
        assertEquals(List.of("bad 12", "12", "put(checkedi, n, 200) failed", "200", "FS Exception: of - no n slot",
                "5", "<Instance Frame checkedo>", "put(checkedo, own, 3) failed", "3", "FS Exception: of - no own slot"),
            Repl.results("put(checkedi, k, 12). put(checkedi, n, 200). n of checkedi. put(checkedi, n, 5).\n"
                + "put(checkedi, own, checkedo). put(checkedo, own, 3). own of checkedo.\n"));
    }

    @Test
    void multivaluedAndSingleSlots() {
        // subList(2, 4) skips the result lines of the two definitions. put and remove with a value
        // are both errors on a slot that is not multivalued.
        assertEquals(List.of("FS Exception: put - cannot add multiple values to non-multivalued slots, slot s is not multivalued",
                "FS Exception: remove - cannot remove specific values from non-multivalued slots, slot s is not multivalued"),
            Repl.results("single ako object.\n"
                + "singlei isa single with s: 1.\n"
                + "put(singlei, s, 2). remove(singlei, s, 1).\n").subList(2, 4));
    }

    @Test
    void eachDaemonFiresOnceAtItsEvent() {
        // subList(1, 14) skips the definition's line. Creating daemonsi runs a's if_new and then
        // its if_added with 1. put, replace and remove on b and a each fire their own daemon. The
        // later read of a gives the replaced 3, and destroy fires if_destroyed with b's remaining
        // 4.
        assertEquals(List.of("new", "added 1", "<Instance Frame daemonsi>", "added 2 to b of <Instance Frame daemonsi>", "2",
                "replaced 1 by 3", "3", "removed 2", "3", "added 4 to b of <Instance Frame daemonsi>", "4", "destroyed 4", "** Done"),
            Repl.results("daemons ako object with\n"
                + "  a: if_new print(\"new\"); 1 cache true\n"
                + "     if_added print(\"added \", new_value) if_replaced print(\"replaced \", old_value, \" by \", new_value)\n"
                + "  b: if_added print(\"added \", new_value, \" to \", current_slot, \" of \", current_object)\n"
                + "     if_removed print(\"removed \", old_value)\n"
                + "     if_destroyed print(\"destroyed \", old_value).\n"
                + "daemonsi isa daemons.\n"
                + "put(daemonsi, b, 2). replace(daemonsi, a, 3). remove(daemonsi, b); a of daemonsi.\n"
                + "put(daemonsi, b, 4). destroy(daemonsi).\n").subList(1, 14));
    }

    @Test
    void ifNeededWithAndWithoutCache() {
        // subList(2, 9) skips the two definition lines. Without cache, u's if_needed prints on
        // every read; with cache true, c's prints once and the second read still gives 2.
        assertEquals(List.of("need u", "1", "need u", "1", "need c", "2", "2"),
            Repl.results("needed ako object with u: if_needed print(\"need u\"); 1\n"
                + "  c: if_needed print(\"need c\"); 2 cache true.\n"
                + "neededi isa needed.\n"
                + "u of neededi. u of neededi. c of neededi. c of neededi.\n").subList(2, 9));
    }
}
