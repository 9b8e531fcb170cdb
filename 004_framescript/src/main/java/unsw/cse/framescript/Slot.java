package unsw.cse.framescript;

/**
 * A slot of an instance frame: a name, its value and the comment written above it.
 */
public class Slot {

    Atom name;
    Term value;
    String comment = null;

    Slot(Atom name, Term value) {
        this.name = name;
        this.value = value;
    }

    Term getValue(Instance owner) throws FSException {
        return value;
    }

    /** The slot as source text, "name: value", after its comment. */
    public String asText() {
        // A null value prints as "name: " with nothing after it.
        String s = name + ": " + (value == null ? "" : value.asString(1, false));
        if (comment == null)
            return s;
        // The comment comes first, then the slot indented one level.
        return Utils.formatComment(comment) + Term.indents(1) + s;
    }
}
