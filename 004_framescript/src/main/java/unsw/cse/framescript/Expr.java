package unsw.cse.framescript;

/**
*   an expression is a Subr that contains a compound and an expression. The 
*   compound is used to prototype the arguments to the expression. The number
*   of arguments to the expression is taken to be the number of arguments to
*   the compound minus one (the first argument is the function name). The
*   expression is a lambda expression.
*/
public class Expr extends Subr { // An anonymous subroutine expression
    Term expr; //lambda expression
    Compound specification;

    Expr(String name) {
        super(name);
    }

    /**
    * Create the new subroutine. 
    * @param specification the specification we are making a new subroutine for
    * @param expression the lambda expression to evaluate when the subroutine
    * is called
   */
    public Expr(Compound specification, Term expression) throws FSException {
        // The parameter count is the specification's arguments minus the functor slot.
        super(specification.args.length - 1, specification.functor);
        this.specification = specification;
        this.expr = expression;
        // Subroutines on a functor form a chain ordered by ascending numArgs. A user Expr with the
        // same count is replaced in place, while a builtin with that count, or a -1 (any count)
        // definition at the head, is an error.
        if (functor.subr != null && functor.subr.numArgs <= numArgs) {
            // replace lowest
            if (functor.subr.numArgs == -1) 
                throw new FSException(functor +
                    " is already defined for an inderminate number of arguments");
            if (functor.subr.numArgs == numArgs) {
                // check for builtin
                if (functor.subr instanceof Expr) {
                    next = functor.subr.next;
                    functor.subr = this;
                } 
                else 
                    throw new FSException(functor +
                        " is already defined for " + numArgs + " arguments in a subroutine");
            } else {
                Subr s = functor.subr;
                while (s.next != null && s.next.numArgs < numArgs) 
                    s = s.next;
                if (s.next != null && s.next.numArgs <= numArgs) {
                    if (s.next instanceof Expr) {
                        next = s.next.next;
                        s.next = this;
                    } 
                    else 
                        throw new FSException(functor +
                            " is already defined for " + numArgs + " arguments in a subroutine");
                }
                else {
                    next = s.next;
                    s.next = this;
                }
            }
        } else {
            next = functor.subr;
            functor.subr = this;
        }
    }

    /** 
    *   evaluate the expression.
    */
    public Term apply(Instance inst, Term arg[], StackFrame stack) throws FSException {
        // When the body starts with a var declaration, its names get register slots after the
        // parameters and the declaration itself is skipped. For f(a, b) with body (var x, y; ...)
        // called as f(1), v has 4 slots: v[0] = 1 and v[1..3] = Atom._null.
        int nLocals = 0, hasVarDecl = 0;
        if (this.expr instanceof ExprList && ((ExprList)this.expr).first instanceof Compound &&
                    ((Compound)((ExprList)this.expr).first).functor == Atom.var) {
            ExprList c = (ExprList) this.expr;
            nLocals = ((Compound)c.first).args.length - 1;
            hasVarDecl = 1;
        }
        Term[] v = new Term[numArgs + nLocals];
        int k;
        // Arguments are evaluated in the caller's context before the new frame exists.
        for (k = 1; k < arg.length; k++)
            v[k - 1] = arg[k].eval(inst, stack);
        for (; k <= v.length; k++)
            v[k - 1] = Atom._null;
        StackFrame f = new StackFrame(functor, stack, v);
        Term t;
        if (hasVarDecl == 1 && ((ExprList)this.expr).next != null)
            t = ((ExprList)expr).next.eval(null, f);
        else 
            t = expr.eval(null, f); // no local vars
        return t;
    }

    public String toString() {
        return "<Expr " + specification + ">";
    }
}
