package unsw.cse.framescript;

/** 
*   an expression list is a list of expressions that are to evaluated in
*   turn. This is typically a body of code (ie, between parentheses), so
*   its value is the result of the last expression evaluated in the body.
*/
public class ExprList extends Term { // a list of expressions
    Term first;
    ExprList next = null;

    /** to make a new expression list
    *  @param first the the expression to initialise the list with
    */
    public ExprList(Term first) {
        this.first = first;
    }

    /** to make a new expression list */
    public ExprList(Term first, ExprList next) {
        this.first = first;
        this.next = next;
    }

    /** evaluate an expression list. The value is always the value of the 
    *   last exression.
    */
    public Term eval(Instance inst, StackFrame stack) throws FSException {
        // first is always present, so a list is never empty. Each expression is evaluated for its
        // effects, and only the last value is kept.
        Term p = first.eval(inst, stack);
        for (ExprList e = next; e != null; e = e.next) 
            p = e.first.eval(inst, stack);
        return p; // only return value of last one
    }

    /**
    *   check to see if two expression lists are equal if they are different
    *   lengths their not. If they are the same length then each expression
    *   in one list must equal the expression in the other list.
    */
    public boolean equals(Term l) {
        if (!(l instanceof ExprList))
            return false;
        return equals(this, (ExprList)l);
    }

    /**
     * Both lists end together only if they have equal length. Reaching null on just one side means
     * the lengths differ.
     */
    private boolean equals(ExprList l1, ExprList l2) { // recursive helper used
													   // by equals(Term)
        if (l1 == l2)                                  
            return true;
        if (l1 == null || l2 == null)
            return false;
        if(!(l1.first.equals(l2.first)))
            return false;
        return equals(l1.next, l2.next);
    }

    /** convert all var names to register numbers in the exprList and it's
    *   children
    *   @see StackFrame
    */
    public Term mapVars(FSList localVars) throws SyntaxError {
        // Each element is mapped with the same variable list. A var declaration inside the list
        // does not add scope here.
        if (next == null)
            return new ExprList(first.mapVars(localVars));
        else
            return new ExprList(first.mapVars(localVars),
                                (ExprList)next.mapVars(localVars));
    }

    /** convert an expression list to a string */
    public String toString() {
        return Utils.compress(asString(0, false));
    }

    /** pretty print */
    public String asString(int indentLevel, boolean debug) {
        // Multi-line output with one expression per line. toString compresses it into a single
        // line.
        String s = "(\n" + indents(indentLevel + 1) + first.asString(indentLevel + 1, debug);
        for (ExprList l = next; l != null; l = l.next)
            s += ";\n" + indents(indentLevel + 1) + l.first.asString(indentLevel + 1, debug);
        s += "\n" + indents(indentLevel) + ")";
        return s;
    }
}
