/*
 * Turns the token stream from an Atomiser into Terms. Each statement is an expression, optionally
 * followed by isa, ako or :: to make it an instance frame, a generic frame or a script, and it
 * must end with the terminator token. Expressions use precedence climbing, driven by the prefix,
 * infix and postfix numbers on operator Atoms, where a smaller number binds tighter. Methods pull
 * tokens from the shared reader and push back the token that ends their construct, so the caller
 * reads it next. The error helpers always throw; they are typed to return SyntaxError only so that
 * call sites can write throw.
 */
package unsw.cse.framescript;

import java.io.IOException;
import java.util.Vector;

public class Parser
{
    /**
     * The single token source shared by every method, so they all share its position and
     * push-back; a method that reads past its construct must return the extra token.
     */
    Atomiser reader;

    public Parser(Atomiser r)
    {
	reader = r;
    }

    /**
     * Always throws. When the unexpected token is the terminator, it goes back to the reader
     * first, so skip() after the error stops at the end of this statement instead of consuming the
     * next one. A null token means the input ran out.
     */
    SyntaxError notAsExpected(Atom t, Term s) throws SyntaxError
    {
	if (s == null)
	    throw SyntaxError("Expected " + t + ", found end of file.");
	if (s == Atom._terminator)
	    reader.pushBack(s);
	throw SyntaxError("Expected " + t + ", found " + s + ".");
    }

    /**
     * Always throws a SyntaxError that carries the reader, which lets callers write throw
     * SyntaxError(...) so the compiler sees the branch end.
     */
    SyntaxError SyntaxError(String s) throws SyntaxError
    {
	throw new SyntaxError(s, reader);
    }

    /**
     * Returns the parsed statement, or null when the input ends before any expression. When isa,
     * ako or :: follows the expression, that expression is the frame or script name. Its comment
     * is fetched before the keyword is read and passed to the builder. For example, in "dog ako
     * animal" the expression is dog, and genericFrame() reads the rest.
     */
    public Term statement() throws FSException, IOException
    {
	Term t = expression();
	Term tt;

	// The null token stands for end of input, so an empty expression there ends parsing; an empty
	// expression anywhere else falls through and still needs the terminator.
	if (t == null && reader.nextToken(null))
	    return null;
	else
	{
	    String comment = reader.comment(t);
	    tt = reader.nextToken();
	    if (tt == Atom.isa)
		t = instanceFrame(t, comment);
	    else if (tt == Atom.ako)
		t = genericFrame(t, comment);
	    else if (tt == Atom.double_colon)
		t = script(t, comment);
	    else
		reader.pushBack(tt);
	    if (!reader.nextToken(Atom._terminator))
		throw notAsExpected(Atom._terminator, reader.nextToken());
	    return t;
	}
    }

    /**
     * Error recovery: discards tokens up to the next terminator and then consumes the terminator
     * itself; a SyntaxError from that last read is ignored.
     */
    public void skip() throws IOException
    {
	reader.skip(Atom._terminator);
	try { reader.nextToken(Atom._terminator); } catch (SyntaxError s) { }
    }

    public Term expression() throws SyntaxError, IOException
    {
	Term t = term();

	if (reader.nextToken(Atom.semi_colon))
	    return exprlist(t);
	else
	    return t;
    }

    /**
     * Builds the list right-nested, so "a; b; c" gives ExprList(a, ExprList(b, ExprList(c))). A
     * semicolon with no term after it, as in "a;", ends the list as ExprList(a), so a trailing
     * semicolon is allowed.
     */
    ExprList exprlist(Term t)  throws SyntaxError, IOException
    {
	Term tt = term();
	
	if (tt == null) return new ExprList(t);
	else
	    if (reader.nextToken(Atom.semi_colon))
		return new ExprList(t, exprlist(tt));
	    else
		return new ExprList(t, new ExprList(tt));
    }

    Term term() throws SyntaxError, IOException
    {
	// Integer.MAX_VALUE as the limit lets every operator qualify, since each test below compares
	// against this bound.
	return term(Integer.MAX_VALUE);
    }

    /**
     * Always throws; the offending token is peeked and pushed back, so recovery starts from it.
     */
    SyntaxError missingOperand(Atom o) throws SyntaxError, IOException
    {
	Term t = reader.nextToken();
	reader.pushBack(t);
	throw SyntaxError("Missing argument for " + o + " operator, found " +
	    (t==null?"end of file":t.toString()) + " instead.");
    }

    /**
     * An infix operator is taken only if its number is below the limit, or equal to it when it is
     * right-associative; its right operand is then parsed with its own number as the new limit.
     * Worked example with '-' left-associative at p, on "a - b - c": the inner term(p) stops
     * before the second '-' because p < p fails, giving -(-(a,b),c). A right-associative '^'
     * passes p <= p and gives ^(a,^(b,c)).
     */
    Term term(int precedence) throws SyntaxError, IOException
    {
	Term t = factor();

	// A prefix operator arrives from factor() as a bare Atom; its operand is parsed with the
	// tighter of its own number and the caller's limit.
	if (t instanceof Atom && ((Atom)t).prefix != 0)
	{
	    Atom o = (Atom)t;
	    int lineno = reader.lineno();
	    Term tt = term(o.prefix < precedence ? o.prefix : precedence);
	    // If the operand is itself an operator atom that binds looser than this prefix, the prefix
	    // atom stays an ordinary operand, and the following atom is pushed back for the loop below
	    // to treat as an operator.
	    if (tt instanceof Atom &&
		(((Atom)tt).postfix > o.prefix || ((Atom)tt).infix > o.prefix))
		reader.pushBack(tt);
	    else
	    {
		if (tt == null) throw missingOperand(o);
		else t = new Compound(o, tt);
		((Compound)t).file = reader.file;
		((Compound)t).lineno = lineno;
	    }
	}
	// Each pass absorbs one postfix or infix operator into t and records where it appeared; the
	// first token that fits neither case is pushed back and ends the term.
	while (true)
	{
	    int lineno = reader.lineno();
	    Term tt = reader.nextToken();
	    // Postfix uses a strict comparison, so a postfix operator whose number equals the limit is
	    // left to the enclosing call.
	    if (tt instanceof Atom &&
		((Atom)tt).postfix != 0 && ((Atom)tt).postfix < precedence)
		t = new Compound((Atom)tt, t);
	    else if (tt instanceof Atom &&
		((Atom)tt).infix != 0 && ((Atom)tt).right &&
		((Atom)tt).infix <= precedence)
	    {
		Term ttt = term(((Atom)tt).infix);
		if (ttt == null) missingOperand((Atom)tt);
		t = new Compound((Atom)tt, t, ttt);
	    }
	    else if (tt instanceof Atom &&
		     ((Atom)tt).infix != 0 &&
		     !((Atom)tt).right &&
		     ((Atom)tt).infix < precedence)
	    {
		Term ttt = term(((Atom)tt).infix);
		if (ttt == null) missingOperand((Atom)tt);
		t = new Compound((Atom)tt, t, ttt);
	    }
	    else
	    {
		reader.pushBack(tt);
		break;
	    }
	    ((Compound)t).file = reader.file;
	    ((Compound)t).lineno = lineno;
	}
	return t;
    }

    /**
     * Punctuation that can never begin a term; factor() returns null on these, so callers treat
     * them as the end of what they were reading.
     */
    public static boolean isReservedAtom(Term t)
    {
	return t == Atom._terminator || t == Atom.semi_colon ||
	    t == Atom.colon ||
	    t == Atom.comma || t == Atom.lpren || t == Atom.rpren ||
	    t == Atom.lbrace || t == Atom.rbrace ||
	    t == Atom.lbracket || t == Atom.rbracket ||
	    t == Atom.lquote || t == Atom.rquote;
    }

    /**
     * Reads one primary. Parentheses, brackets and quotes wrap an expression, a list or a pattern,
     * and each needs its closing token. The keywords if, forall and var start their own
     * constructs, and an Atom directly followed by '(' becomes a Compound. Any other token,
     * operator Atoms included, is returned as is; null means a reserved token that was pushed
     * back, or end of input.
     */
    public Term factor() throws SyntaxError, IOException
    {
	Term t = reader.nextToken();

	if (t == Atom.lpren)
	{
	    t = expression();
	    if (!reader.nextToken(Atom.rpren))
		throw notAsExpected(Atom.rpren, reader.nextToken());
	}
	else if (t == Atom.lbracket)
	{
	    t = list();
	    if (!reader.nextToken(Atom.rbracket))
		throw notAsExpected(Atom.rbracket, reader.nextToken());
	}
	else if (t == Atom.lquote)
	{
	    t = pattern();
	    if (!reader.nextToken(Atom.rquote))
		throw notAsExpected(Atom.rquote, reader.nextToken());
	}
	else if (t == Atom._if)
	    t = rdr();
	else if (t == Atom.forall)
	    t = forall();
	else if (t == Atom.var)
	    t = varlist();
	else if (isReservedAtom(t))
	{
	    reader.pushBack(t);
	    return null;
	}
	else if (t instanceof Atom && reader.nextToken(Atom.lpren))
	    t = compound((Atom)t);
	
	return t;
    }

    /**
     * Reads list elements after '[' up to, but not consuming, ']', ending the FSList in
     * FSList.nil. One comma before each element is skipped, so commas are optional: "[a, b]" and
     * "[a b]" both give FSList(a, FSList(b, nil)).
     */
    FSList list() throws SyntaxError, IOException
    {
	Term t = reader.nextToken();

	if (t == Atom.comma) t = reader.nextToken();
	// The token is only peeked here; expression() reads it again.
	reader.pushBack(t);
	if (t == Atom.rbracket) return FSList.nil;
	else if (t == null || t == Atom._terminator)
        {
            throw notAsExpected(Atom.rbracket, reader.nextToken());
        }
	else
	{
	    Term tt = expression();
	    if (tt == null) throw SyntaxError("Value for list element missing.");
	    return new FSList(tt, list());
	}
    }

    /**
     * Collects elements right-nested until patternElement() returns null, and ends the chain with
     * an empty Pattern. A run with no elements yields a Pattern whose first is null, which rule()
     * tests to find the end of the rules.
     */
    public Pattern pattern() throws SyntaxError, IOException
    {
        Term t = patternElement();
        if (t == null) return new Pattern();
        else return new Pattern(t, pattern());
    }

    /**
     * Returns null at any token that endsPattern() accepts, leaving that token unread. '[' gives a
     * Sequence, '{' gives Alternatives, "<name>" gives a non_terminal Compound, '^' and '#' wrap
     * the next factor, '_' gives an empty Pattern, and any other token is a literal element. A '<'
     * that is not followed by an atom and '>' stays the plain '<' atom.
     */
    public Term patternElement() throws SyntaxError, IOException
    {
        Term t = reader.nextToken();
        int lineno = reader.lineno();

        if (t instanceof Atom && endsPattern((Atom)t))
        {
            reader.pushBack(t);
            t = null;
        }
        else if (t == Atom.lbracket)
        {
            t = sequence();
            if (!reader.nextToken(Atom.rbracket))
                    notAsExpected(Atom.rbracket, reader.nextToken());
        }
        else if (t == Atom.lbrace)
        {
            t = alternatives();
            if (!reader.nextToken(Atom.rbrace))
                notAsExpected(Atom.rbrace, reader.nextToken());
        }
        else if (t == Atom.lt)
        {
            Term tt = reader.nextToken();
            if (tt instanceof Atom && reader.nextToken(Atom.gt))
                t = new Compound(Atom.non_terminal, tt);
            else
                reader.pushBack(tt);
        }
        else if (t == Atom.hat)
        {
            Term tt = factor();
            if (tt == null) SyntaxError("No expression to be evaluated.");
            t = new Compound(Atom.hat, tt);
        }
        else if (t == Atom.hash)
        {
            Term tt = factor();
            if (tt == null) SyntaxError("No expression to be evaluated.");
            t = new Compound(Atom.hash, tt);
        }
        else if (t == Atom.underscore)
            t = new Pattern();
        if (t instanceof Compound)
        {
            ((Compound)t).file = reader.file;
            ((Compound)t).lineno = lineno;
        }
        return t;
    }

    /**
     * Tokens that close a pattern: the closing quote, brace and bracket, the '|' between
     * alternatives, the '->' and '=>' that divide a pattern from what follows, the terminator and
     * end of input.
     */
    boolean endsPattern(Atom t)
    {
        if (t == Atom.rquote || t == Atom.rbrace || t == Atom.rbracket ||
            t == Atom.bar || t == Atom.double_arrow ||
            t == null || t == Atom._terminator || t == Atom.arrow) 
            return true;
        return false;
    }

    Sequence sequence() throws SyntaxError, IOException
    {
        return new Sequence(patternList());
    }

    Alternatives alternatives() throws SyntaxError, IOException
    {
        return new Alternatives(patternList());
    }

    /**
     * Reads '|'-separated patterns into an FSList; a pattern followed by '->' and a second pattern
     * becomes an arrow Compound of the two. Example: "a b | c -> d" gives FSList(Pattern(a,b),
     * FSList(->(Pattern(c), Pattern(d)))).
     */
    FSList patternList() throws SyntaxError, IOException
    {
	Term t = pattern();

        if (reader.nextToken(Atom.arrow))
		t = new Compound(Atom.arrow, t, pattern());
	if (reader.nextToken(Atom.bar))
	    return new FSList(t, patternList());
	else return new FSList(t);
    }

    /**
     * Parses "condition then conclusion [because case] [except rule] [else alternative]" after the
     * if; the optional parts must come in that order. The rule's comment is the one the reader
     * holds for the if keyword.
     */
    RDR rdr() throws SyntaxError, IOException
    {
	RDR rdr = new RDR();

	rdr.comment = reader.comment(Atom._if);
	rdr.condition = term();
	if (rdr.condition == null)
		SyntaxError("No condition given for RDR.");
	if (!reader.nextToken(Atom._then))
		notAsExpected(Atom._then, reader.nextToken());
	rdr.conclusion = term();
	if (rdr.conclusion == null)
		SyntaxError("No conclusion given for RDR.");
	if (reader.nextToken(Atom.because))
	{
	    Term t = reader.nextToken();
	    if (t == null || t == Atom._terminator)
	    {
		reader.pushBack(t);
		throw SyntaxError("No cornerstone case given for RDR.");
	    }
	    if (!(t instanceof Atom))
		throw InvalidName("case", t, reader);
	    rdr.cornerstoneCase = (Atom)t;
	}
	// The exception must be a rule itself. term() returns an RDR only for a factor that starts
	// with if and is not joined to any operator, so anything else is reported as a missing if.
	if (reader.nextToken(Atom.except))
	{
		Term t = term();
		if (!(t instanceof RDR))
        {
            if (t == null)
                notAsExpected(Atom._if, reader.nextToken());
            notAsExpected(Atom._if, t);
        }
		rdr.exception = (RDR)t;
		if (rdr.exception == null)
		    SyntaxError("No exception given for RDR.");
	}
	// else accepts any term, so "else if ..." chains a further rule as the alternative.
	if (reader.nextToken(Atom._else))
	{
		rdr.alternative = term();
		if (rdr.alternative == null)
		    SyntaxError("No alternative given for RDR.");
	}
	return rdr;
    }

    /**
     * Parses "var in list : response" after forall into a forall Compound with those three
     * arguments, recording the line where the variable begins.
     */
    Compound forall() throws SyntaxError, IOException
    {
	Term var, listExpr, response;
	int lineno = reader.lineno();

	var = reader.nextToken();
	if (!(var instanceof Atom))
	    SyntaxError("Variable names must be atoms, " + var +
			" is not an atom.");
	else if (var == Atom._terminator)
	{
	    reader.pushBack(Atom._terminator);
	    SyntaxError(Atom._terminator + " cannot be used as a variable name.");
	}
	if (!reader.nextToken(Atom.in)) notAsExpected(Atom.in, reader.nextToken());
	listExpr = term();
	// A missing list or response puts the token found back, so skip() stops at this statement's
	// end, not the next one's.
	if (listExpr == null)
	{
	    Term t = reader.nextToken();
	    reader.pushBack(t);
	    SyntaxError("Expected a list, found " +
			(t == null ? " end of file." : t + "."));
	}
	if (!reader.nextToken(Atom.colon))
	    notAsExpected(Atom.colon, reader.nextToken());
	response = term();
	if (response == null)
	{
	    Term t = reader.nextToken();
	    reader.pushBack(t);
	    SyntaxError("Expected an expression, found " +
			(t == null ? " end of file." : t + "."));
	}
	Vector args = new Vector();
	args.addElement(var);
	args.addElement(listExpr);
	args.addElement(response);
	Compound c = new Compound(Atom.forall, args);
	c.file = reader.file;
	c.lineno = lineno;
	return c;
    }

    /**
     * Parses "a, b, c" after var up to the semicolon and leaves the semicolon unread. expression()
     * then builds an ExprList whose first element is this var Compound, the shape getDaemon()
     * checks for. A trailing comma is accepted, and "var ;" gives a var Compound with no
     * arguments.
     */
    Compound varlist() throws SyntaxError, IOException
    {
	Term t;
	Vector args = new Vector();
	int lineno = reader.lineno();

	while (!reader.nextToken(Atom.semi_colon))
	{
	    t = reader.nextToken();
	    if (!(t instanceof Atom))
		throw Variable.invalidVariableName(t, reader);
	    else if (t == Atom._terminator)
	    {
		reader.pushBack(Atom._terminator);
		throw notAsExpected(Atom.semi_colon, Atom._terminator);
	    }
	    args.addElement(t);
	    if (!reader.nextToken(Atom.comma))
	    {
		// The semicolon is consumed only to test for it; pushing it back lets the loop condition
		// see it and stop.
		if (reader.nextToken(Atom.semi_colon))
		    reader.pushBack(Atom.semi_colon);
		else throw notAsExpected(Atom.comma, reader.nextToken());
	    }
	}
	reader.pushBack(Atom.semi_colon);
	Compound c = new Compound(Atom.var, args);
	c.file = reader.file;
	c.lineno = lineno;
	return c;
    }

    /**
     * Parses the arguments after "functor(" as comma-separated expressions up to ')'; "f()" gives
     * a Compound holding the functor alone.
     */
    Compound compound(Atom functor) throws SyntaxError, IOException
    {
	Term t;
	Vector args;
	Compound c;
	int lineno = reader.lineno();

	if (reader.nextToken(Atom.rpren))
	    c = new Compound(functor);
	else
	{
	    args = new Vector();
	    t = expression();
	    // An empty expression ends the loop, so a trailing comma is accepted: "f(a,)" parses as
	    // f(a).
	    while (t!=null)
	    {
		args.addElement(t);
		if (reader.nextToken(Atom.comma))
		    t = expression();
		else t = null;
	    }
	    if (!reader.nextToken(Atom.rpren))
		notAsExpected(Atom.rpren, reader.nextToken());
	    c = new Compound(functor, args);
	}
	c.file = reader.file;
	c.lineno = lineno;
	return c;
    }

    /**
     * Always throws; this overload has no reader to attach to the error.
     */
    public static SyntaxError InvalidName(String type, Term t)
	throws SyntaxError
    {
	throw InvalidName(type, t, null);
    }

    static SyntaxError InvalidName(String type, Term t, Atomiser r)
	throws SyntaxError
    {
	throw new SyntaxError(type + " names must be atoms, " + t
			      + " is not an atom.", r);
    }

    /**
     * Reads one or more comma-separated parent names into the frame; the name object is accepted
     * but not added. A with, a reserved token or end of input where a name belongs is an error,
     * and that token is pushed back first.
     */
    void parentList(Frame s) throws FSException, IOException
    {
	Term t = reader.nextToken();

	if (!(t instanceof Atom) && t != null)
		InvalidName("parent", t, reader);
	else if (t == null || t == Atom.with || isReservedAtom(t))
        {
            reader.pushBack(t);
	    throw SyntaxError("Expected name of parent, found " +
			      (t==null?"end of file.":t+"."));
        }
	else
	{
	    if (t != Atom.object)
		s.addParent(t);
	    if (reader.nextToken(Atom.comma))
		parentList(s);
	}
    }

    /**
     * Builds a generic frame from "parents [with slot: facets ...]" after ako; initFrame() is
     * called once the parents and all slots are read.
     */
    Generic genericFrame(Term t, String comment) throws FSException, IOException
    {
	Generic g;

	if (!(t instanceof Atom))
		InvalidName("generic frame", t, reader);
	g = new Generic((Atom)t);
	g.comment = comment;
	parentList(g);
	if (reader.nextToken(Atom.with))
		getFacets(g);
	g.initFrame();
	return g;
    }

    void getFacets(Generic g) throws SyntaxError, IOException
    {
	Facets s;

	for (s = getFacets(); s != null; s = getFacets())
          g.slots.put(s.name, s);
    }

    /**
     * Reads "name:" followed by its facets, capturing the slot's comment before ':' is read. A
     * terminator, a colon or end of input where a name would be ends the slot section, and that
     * token is pushed back.
     */
    Facets getFacets() throws SyntaxError, IOException
    {
	Term t = reader.nextToken();
	Facets s;

	if (t == null || t == Atom._terminator || t == Atom.colon)
	{ reader.pushBack(t); return null; }
	else if (!(t instanceof Atom))
	    throw InvalidName("slot", t, reader);
	else
	{
	    String comment = reader.comment(t);
	    if (!reader.nextToken(Atom.colon))
	        throw notAsExpected(Atom.colon, reader.nextToken());
	    s = new Facets((Atom)t);
	    s.comment = comment;
	    while (getDaemon(s) != null);
	    return s;
	}
    }

    /**
     * Each keyword from if_added to default takes an expression read by getDaemon(), stored with
     * its comment in the matching field; default is stored in value. multivalued and cache take
     * the literal true or false, stored as Facets.TRUE or Facets.FALSE. A repeated keyword
     * overwrites the earlier one.
     */
    Term getDaemon(Facets f) throws SyntaxError, IOException
    {
	Term daemon;
	Term t = reader.nextToken();
	String comment;

	if (t == Atom.if_added || t == Atom.if_needed || t == Atom.if_new ||
		t == Atom.if_removed || t == Atom.if_replaced ||
		t == Atom.if_destroyed || t == Atom.range || t == Atom.help ||
		t == Atom._default)
	{
	    comment = reader.comment(t);
	    daemon = getDaemon();
	    if (daemon == null)
		throw SyntaxError(t + " daemon not found for slot " + f.name + ".");
	    if (t == Atom.if_added)

	    {
		f.if_added = daemon;
		f.if_added_comment = comment;
	    }
	    else if (t == Atom.if_needed)
	    {
		f.if_needed = daemon;
		f.if_needed_comment = comment;
	    }
	    else if (t == Atom.if_new)
	    {
		f.if_new = daemon;
		f.if_new_comment = comment;
	    }
	    else if (t == Atom.if_removed)
	    {
		f.if_removed = daemon;
		f.if_removed_comment = comment;
	    }
	    else if (t == Atom.if_replaced)
	    {
		f.if_replaced = daemon;
		f.if_replaced_comment = comment;
	    }
	    else if (t == Atom.if_destroyed)
	    {
		f.if_destroyed = daemon;
		f.if_destroyed_comment = comment;
	    }
	    else if (t == Atom.range)
	    {
		f.range = daemon;
		f.range_comment = comment;
	    }
	    else if (t == Atom.help)
	    {
		f.help = daemon;
		f.help_comment = comment;
	    }
	    else /* it is default */
	    {
		f.value = daemon;
		f.default_comment = comment;
	    }
	    return daemon;
	}
	else if (t == Atom.multivalued || t == Atom.cache)
	{
	    comment = reader.comment(t);
	    daemon = reader.nextToken();
	    if (daemon == Atom._true || daemon == Atom._false)
	    {   
		if (t == Atom.multivalued)
		{
		    f.multivalued = daemon == Atom._true ? Facets.TRUE : Facets.FALSE;
		    f.multivalued_comment = comment;
		}
		else
		{
		    f.cache = daemon == Atom._true ? Facets.TRUE : Facets.FALSE;
		    f.cache_comment = comment;
		}
		return daemon;
	    }
	    else throw SyntaxError(t + " must be either true or false.");
	}
	else
	{
	    reader.pushBack(t);
	    return null;
	}
    }

    /**
     * Parses one daemon expression, returning null if it is empty. When it starts with a
     * declaration such as "var x, y; body", each declared atom is added with Variable.addVariable
     * to a list that starts from Variable.commonVariables. The whole expression then goes through
     * mapVars with that list.
     */
    public Term getDaemon() throws SyntaxError, IOException
    {
	Term daemon = expression();
	FSList vars = Variable.commonVariables;

	if (daemon instanceof ExprList &&
	    ((ExprList)daemon).first instanceof Compound &&
	    ((Compound)((ExprList)daemon).first).functor == Atom.var)
	{
	    Compound var_comp = (Compound)((ExprList)daemon).first;

	    for (int i=1; i < var_comp.args.length; i++)
		if (!(var_comp.args[i] instanceof Atom))
		    InvalidName("variable", var_comp.args[i], reader);
		else
		    vars = Variable.addVariable
			(((Atom)var_comp.args[i]), vars);
	}
	if (daemon == null) return daemon;

	return daemon.mapVars(vars);
    }

    /**
     * Builds an instance frame from "parents [with slot: value ...]" after isa, calling
     * initFrame() once the slots are read.
     */
    Instance instanceFrame(Term t, String comment) throws FSException, IOException
    {
	Instance i;

	if (!(t instanceof Atom))
		InvalidName("instance frame", t, reader);
	i = new Instance((Atom)t);
	i.comment = comment;
	parentList(i);
	if (reader.nextToken(Atom.with))
		getSlots(i);
	i.initFrame();
	return i;
    }

    /**
     * Reads "name: expression" pairs and stops at a token that is not an atom, the terminator, a
     * colon, or an atom with no colon after it; that token is pushed back. Values need no
     * separator: in "a: 1 b: 2", the expression for a stops before b.
     */
    void getSlots(Instance i) throws SyntaxError, IOException
    {
	Slot s;
	Term t = reader.nextToken();

	while (t instanceof Atom && t != Atom._terminator && t != Atom.colon)
	{
	    if (reader.nextToken(Atom.colon))
	    {
		Term value = expression();
		if (value == null) SyntaxError("no value found for slot " + t);
		s = new Slot((Atom)t, value);
		i.slots.put(s.name, s);
		t = reader.nextToken();
	    }
	    else break;
	}
	reader.pushBack(t);
    }

    /**
     * After "name ::", reads clauses in any order until one ends the script. separator ends it
     * with a recogniser daemon, and the terminator ends it with the terminator pushed back. Any
     * other token begins the rule list.
     */
    Script script(Term t, String comment) throws FSException, IOException
    {
	Script s;

	if (!(t instanceof Atom)) InvalidName("script", t, reader);
	s = new Script((Atom)t);
	s.comment = comment;
	while (true)
	{
          t = reader.nextToken();

          if (t==Atom._instanceof ||
              t==Atom.inherits)
              parentList(s);
          else if (t==Atom.domain || t==Atom.topic)
          {
            t = reader.nextToken();
            if (t == null || t == Atom._terminator)
            {
                reader.pushBack(t);
                throw SyntaxError("no domain given for topic");
            }
            else if (!(t instanceof Atom)) throw InvalidName("domain", t, reader);
            else
            {
                Atom a = (Atom)t;
	        // A domain atom is bound to a new Domain on first use and reused after that; an atom
	        // that already holds another value is rejected. The script registers with the domain
	        // and adds it to its own domains.
	        if (a.value instanceof Domain)
		  ((Domain)a.value).registerTopic(s);
	        else if (a.value == null)
	        {
		  a.value = new Domain(a);
		  ((Domain)a.value).registerTopic(s);
	        }
	        else throw new SyntaxError(a + " cannot be a domain as it is already assigned the value " + a.value + ".");
	        s.domains = s.domains.append(new FSList(a));
            }
          }
          else if (t == Atom.trigger)
          {
            int lineno = reader.lineno();
            t = patternElement();
            if (t == null)
                throw SyntaxError("No trigger found.");
            else
            {
                s.trigger = new Compound(Atom.match, new Pattern(t));
                ((Compound)s.trigger).file = reader.file;
                ((Compound)s.trigger).lineno = lineno;
            }
          }
          else if (t == Atom.failsafe)
          {
            t = reader.nextToken();
            if (!(t instanceof Atom))
                throw InvalidName("failsafe", t, reader);
            if (t == Atom._terminator || t == null)
                throw SyntaxError("No failsafe found.");
            s.failsafe = (Atom)t;
          }
          else if (t == Atom.on_entry)
          {
            s.onEntry = getDaemon();
            if (s.onEntry == null)
                throw SyntaxError("No on_entry daemon found.");
          }
          else if (t == Atom.on_exit)
          {
            s.onExit = getDaemon();
            if (s.onExit == null)
                throw SyntaxError("No on_exit daemon found.");
          }
          else if (t == Atom.separator)
          {
            s.recogniser = getDaemon();
            return s;
          }
          else if (t == Atom._terminator)
          {
            reader.pushBack(t);
            return s;
          }
          else if (t instanceof Atom &&
                   t != Atom.colon &&
                   reader.nextToken(Atom.colon))
          {
            Term term = factor();
            if (term == null)
                throw SyntaxError("No value given for slot " + t + ".");
            else
            {
                s.slots.put((Atom)t, new Slot((Atom)t, term));
            }
          }
          else
          {
            // Rules follow one another with no separator; each becomes the alternative of the one
            // before, forming a chain that ends when rule() returns null.
            reader.pushBack(t);
	    RDR rdr;

	    s.recogniser = rdr = rule();
	    while (rdr != null)
	    {
		rdr.alternative = rule();
		rdr = (RDR)rdr.alternative;
	    }
            if (s.recogniser != null)
                s.recogniser = s.recogniser
                    .mapVars(Variable.commonVariables);
            return s;
        }
      }
    }

    /**
     * The first token is peeked only to get its comment. An empty pattern returns null, which ends
     * the chain. A pattern followed by the terminator gets a conclusion that evaluates the integer
     * 0. The terminator is pushed back, so the next call sees an empty pattern.
     */
    RDR rule() throws SyntaxError, IOException
    {
      Pattern patt;
      Term t = reader.nextToken();
      String comment = reader.comment(t);

      reader.pushBack(t);
      patt = pattern();
      int lineno = reader.lineno();
      if (patt.first == null) return null;
      else
      {
	RDR rule = new RDR();
	rule.comment = comment;
	rule.condition = new Compound(Atom.match, patt);
        ((Compound)rule.condition).file = reader.file;
        ((Compound)rule.condition).lineno = lineno;
	if (reader.nextToken(Atom._terminator))
	{
	  rule.conclusion = new Pattern
	    (new Compound(Atom.hat, new FSInteger(0L)));
	  reader.pushBack(Atom._terminator);
        }
	else if (reader.nextToken(Atom.double_arrow))
	{
	  // The response is one pattern element; a longer response must be grouped, for example in
	  // brackets, or its remaining elements start the next rule.
	  rule.conclusion = patternElement();
	  if (rule.conclusion == null)
	    throw SyntaxError("No response given for rule " + patt + ".");
          else rule.conclusion = new Pattern(rule.conclusion);
        }
	else
	  throw notAsExpected
	    (Atom.double_arrow, reader.nextToken());
	return rule;
      }
    }
}
