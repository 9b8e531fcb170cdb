package unsw.cse.framescript;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Generic and instance frames, facets, daemons and the slot builtins. */
class FramesTest {

    @Test
    void instancesInheritThroughSeveralParents() {
        Repl.run("j5kid ako object with legs: default 2 toy: default ball.\n"
            + "j5animal ako object with legs: default 4 tail: default 4.\n"
            + "j5pet ako j5kid, j5animal.\n"
            + "j5pi isa j5pet.\n");
        assertEquals(List.of("2", "ball", "4", "<Instance Frame of j5pet>", "\"Fido\"", "3",
                "[ <Instance Frame j5pi> <Instance Frame of j5pet> ]"),
            Repl.results("legs of j5pi. toy of j5pi. tail of j5pi.\n"
                + "j5x = new(j5pet, name = \"Fido\", age = 3).\n"
                + "name of j5x. age of j5x. instances_of(j5animal).\n"));
        // a frame can't be its own parent
        assertEquals(List.of("FS Exception: Adding <Generic Frame > as a parent of <Generic Frame > would create a dependancy cycle.",
                "FS Exception: j5self is not a valid parent"),
            Repl.results("j5self ako j5self.\nj5selfi isa j5self.\n"));
    }

    @Test
    void slotAccessAndChange() {
        Repl.run("j5s ako object with m: multivalued true.\nj5si isa j5s with a: 1.\n");
        assertEquals(List.of("1", "7", "7", "8", "8", "8", "FS Exception: of - no b slot", "[ 3 ]",
                "true false true false false", "true", "** Done", "[ ]"),
            Repl.results("a of j5si.\n"
                + "b of j5si = 7. b of j5si.\n"
                + "replace(j5si, b, 8). b of j5si.\n"
                + "remove(j5si, b). b of j5si.\n"
                + "put(j5si, m, 2); put(j5si, m, 3); remove(j5si, m, 2); m of j5si.\n"
                + "print(frame(j5si), \" \", generic(j5si), \" \", instance(j5si), \" \", instance(j5s),"
                + " \" \", frame(5)); generic(j5s).\n"
                + "destroy(j5si). instances_of(j5s).\n"));
    }

    @Test
    void printAsTextReadsBack() throws Exception {
        String defs = "j5ra ako object with n: default 1 range 0 to 9 help print(\"no\").\n"
            + "j5rb ako object with m: multivalued true if_added print(new_value).\n"
            + "j5rc ako j5ra, j5rb.\n"
            + "j5ri isa j5rc with n: 2 m: [3, 4].\n";
        Repl.load(defs);
        String shown = Repl.run("print_as_text(j5ra). print_as_text(j5rb). print_as_text(j5rc). print_as_text(j5ri).");
        String text = shown.replaceAll("(?m)^(> )?<.*>$\n?", "").replace("> ", "");
        assertEquals(true, text.contains("j5rc ako j5ra, j5rb."));
        // Read back under other names: the frames print the same text again.
        Repl.load(text.replace("j5r", "j5q"));
        String again = Repl.run("print_as_text(j5qa). print_as_text(j5qb). print_as_text(j5qc). print_as_text(j5qi).");
        assertEquals(shown.replace("j5r", "j5q"), again);
    }

    @Test
    void rangeAndHelpRejectABadValue() {
        Repl.run("j5v ako object with k: range [a, b] help print(\"bad \", new_value)\n"
            + "  n: range 0 to 150 own: range j5v.\n"
            + "j5vi isa j5v. j5vo isa j5v.\n");
        assertEquals(List.of("bad 12", "12", "put(j5vi, n, 200) failed", "200", "FS Exception: of - no n slot",
                "5", "<Instance Frame j5vo>", "put(j5vo, own, 3) failed", "3", "FS Exception: of - no own slot"),
            Repl.results("put(j5vi, k, 12). put(j5vi, n, 200). n of j5vi. put(j5vi, n, 5).\n"
                + "put(j5vi, own, j5vo). put(j5vo, own, 3). own of j5vo.\n"));
    }

    @Test
    void multivaluedAndSingleSlots() {
        assertEquals(List.of("FS Exception: put - cannot add multiple values to non-multivalued slots, slot s is not multivalued",
                "FS Exception: remove - cannot remove specific values from non-multivalued slots, slot s is not multivalued"),
            Repl.results("j5m ako object.\n"
                + "j5mi isa j5m with s: 1.\n"
                + "put(j5mi, s, 2). remove(j5mi, s, 1).\n").subList(2, 4));
    }

    @Test
    void eachDaemonFiresOnceAtItsEvent() {
        assertEquals(List.of("new", "added 1", "<Instance Frame j5di>", "added 2 to b of <Instance Frame j5di>", "2",
                "replaced 1 by 3", "3", "removed 2", "3", "added 4 to b of <Instance Frame j5di>", "4", "destroyed 4", "** Done"),
            Repl.results("j5d ako object with\n"
                + "  a: if_new print(\"new\"); 1 cache true\n"
                + "     if_added print(\"added \", new_value) if_replaced print(\"replaced \", old_value, \" by \", new_value)\n"
                + "  b: if_added print(\"added \", new_value, \" to \", current_slot, \" of \", current_object)\n"
                + "     if_removed print(\"removed \", old_value)\n"
                + "     if_destroyed print(\"destroyed \", old_value).\n"
                + "j5di isa j5d.\n"
                + "put(j5di, b, 2). replace(j5di, a, 3). remove(j5di, b); a of j5di.\n"
                + "put(j5di, b, 4). destroy(j5di).\n").subList(1, 14));
    }

    @Test
    void ifNeededWithAndWithoutCache() {
        assertEquals(List.of("need u", "1", "need u", "1", "need c", "2", "2"),
            Repl.results("j5n ako object with u: if_needed print(\"need u\"); 1\n"
                + "  c: if_needed print(\"need c\"); 2 cache true.\n"
                + "j5ni isa j5n.\n"
                + "u of j5ni. u of j5ni. c of j5ni. c of j5ni.\n").subList(2, 9));
    }
}
