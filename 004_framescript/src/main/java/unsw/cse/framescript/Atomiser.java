package unsw.cse.framescript;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Stack;

/**
 * Class for lexical analysis. The Atomiser class transforms a character stream
 * into a stream of Term objects.
 */
public class Atomiser {

	Reader reader;

	private CharStack cs = new CharStack();

	// comment handling:
	private String[] comments = new String[2];

	private Term[] commentedTerms = new Term[2];

	private int nextcomment = 0;

	static final int numChars = 256;

	static final int C_ORDINARY = 0;

	static final int C_WORD = 1;

	static final int C_WHITESPACE = 2;

	static final int C_QUOTE = 4;

	static final int C_COMMENT = 8;

	// the ctype classes for legal characters:
	private byte[] ctype = new byte[numChars];

	// this array is used to quickly determine whether or not a set of
	// characters forms a compound Term:
	static FSList compounds[];

	private boolean eolIsImportant = false;

	private boolean parseNumbers = false;

	private boolean allowSlashSlashComments = false;

	private boolean allowSlashStarComments = false;

	private int line = 1;

	// terms to be returned by nextToken().
	// we save looking too far ahead by using a separate stack.
	private Stack pushedBack = new Stack();

	URL file;

	public Atomiser() {
		reader = new InputStreamReader(System.in);
		defaultSyntax();
	}

	public Atomiser(Reader _r) {
		reader = _r;
		defaultSyntax();
	}

	public Atomiser(InputStream _i) {
		reader = new InputStreamReader(_i);
		defaultSyntax();
	}

	public Atomiser(String _s) {
		reader = new StringReader(_s);
		defaultSyntax();
	}

	// this routine reads a single character from the stream.
	// it contains a bit of hard-coded lookahead behaviour.
	private int read() throws IOException {
		int c;
		debug(0, "read()");
		if (cs.isEmpty()) {
			debug(0, "get char");
			c = reader.read();
			debug(0, "got char");
			// A CR followed by LF is folded into a single LF so a Windows line end counts as one
			// line; a lone CR's following char goes back onto the char stack.
			if (c == 13) {
				int c2 = reader.read();
				if (c2 == 10) {
					c = c2;
				} else {
					cs.push(c2);
				}
			}
		} else {
			c = cs.pop();
		}
		// Line counting happens on every read, including re-reads of pushed-back chars; push()
		// undoes the count so a newline read, pushed and read again is counted once.
		if (c == 10 || c == 13) {
			line = line + 1;
		}
		return c;
	}

	// this method pushes one character back onto the stream.
	// essential for lexical analysis.
	private void push(int c) {
		// Keeps the line counter balanced with read(), which increments on every CR or LF it
		// returns.
		if (c == 10 || c == 13) {
			line = line - 1;
		}
		cs.push(c);
		return;
	}

	/**
	 * Get the comment associated with a particular <code>Term</code>. Whenever
	 * the <code>nextToken()</code> method encounters a comment, it is
	 * associated with the next <code>Term</code> encountered, and can be
	 * retrieved by calling this method with a pointer to that
	 * <code>Term</code>. Two special cases should be noted. Firstly - if two
	 * comments follow each other without an intervening <code>Term</code>, then
	 * the first will be lost. Secondly - it's possible for the same comment to
	 * be associated with more than one <code>Term</code>, in the following
	 * circumstances: <br>
	 * If the <code>nextToken()</code> method is called, and the token it
	 * returns, <i>x </i>, is vetoed using <code>pushBack()</code>, and
	 * <code>nextToken()</code> called again, the returned token - <i>x </i> is
	 * reassociated with any comment. Previously, it will have been associated
	 * with the same comment. A safe approach is to associate comments with the
	 * desired <code>Term</code> immediately after calling
	 * <code>nextToken()</code> the second time upon veto.
	 */
	public String comment(Term t) {
		// Scans newest slot first; nextcomment points one past the newest, so (nextcomment +
		// length - 1) % length is the latest entry.
		for (int i = comments.length - 1; i >= 0; i = i - 1) {
			if (commentedTerms[(nextcomment + i) % comments.length] == t) {
				return Utils.unformatComment(comments[(nextcomment + i)
						% comments.length]);
			}
		}
		return null;
	}

	/**
	 * A null term claims a new slot and advances the ring; a non-null term fills the slot just
	 * before nextcomment, unless that slot already belongs to the same term, so a re-read token
	 * keeps its first comment.
	 */
	private void storeComment(Term t, String comment) {
		if (t == null) {
			comments[nextcomment] = comment;
			commentedTerms[nextcomment] = t;
			nextcomment = (nextcomment + 1) % comments.length;
		} else if (nextcomment == 0) {
			if (commentedTerms[comments.length - 1] != t) {
				commentedTerms[comments.length - 1] = t;
				comments[comments.length - 1] = comment;
			}
		} else {
			if (commentedTerms[nextcomment - 1] != t) {
				commentedTerms[nextcomment - 1] = t;
				comments[nextcomment - 1] = comment;
			}
		}
	}

	private Term nextTerm() throws IOException, SyntaxError {
		int c;

		debug(1, "new token");
		// Reserves a fresh ring slot with no term and no comment; with two slots, only the
		// comments of the last two comment-bearing terms stay retrievable.
		storeComment(null, null);
		debug(1, "cleared comment");

		c = read();

		debug(1, "got c");

		if (c == -1) {
			return null;
		}

		String comment = "";
		int c2;

		if (eolIsImportant && (c == 10 || c == 13)) {
			return Atom.intern("\n");
		}
		debug(1, "no eol");

		// skip whitespace...
		if (c > -1 && c < ctype.length && ctype[c] == C_WHITESPACE) {
			while (c > -1 && c < ctype.length && ctype[c] == C_WHITESPACE) {
				c = read();
				if (eolIsImportant && (c == 10 || c == 13)) {
					return Atom.intern("\n");
				}
			}
		}
		debug(1, "whitespace cleaned");

		// comments...
		if (allowSlashSlashComments && c == '/') {
			// start constructing comment string...
			comment = "";
			c2 = read();
			if (c2 == '/') {
				c2 = read();
				while (c2 != -1 && c2 != 10 && c2 != 13) {
					comment += (char) c2;
					c2 = read();
				}

				push(c2);

				// now associate comment with a term...
				nextcomment = (nextcomment - 1 + comments.length)
						% comments.length;
				Term t = nextTerm();
				storeComment(t, comment.trim());
				// return the next term....
				return t;
			} else {
				push(c2);
			}
		}
		debug(1, "no // comment");

		// other comments...
		if (allowSlashStarComments && c == '/') {
			c2 = read();
			if (c2 == '*') {
				// start constructing comment string...
				comment = "";
				c2 = read();
				while (c2 != -1) {
					if (c2 == '*') {
						c2 = read();
						if (c2 == '/') {
							c2 = -1;
						} else {
							comment += "*";
						}
					} else {
						comment += (char) c2;
						c2 = read();
					}
				}

				// now associate comment with a term...
				nextcomment = (nextcomment - 1 + comments.length)
						% comments.length;
				Term t = nextTerm();
				storeComment(t, comment.trim());
				// return the next term....
				return t;
			} else {
				push(c2);
			}
		}
		debug(1, "no /* comment");

		// numbers...
		// there are many special cases here (integer and fractional parts,
		// exponent, sign).
		if (parseNumbers && (c == '.' || c == '-' || (c >= '0' && c <= '9'))) {
			debug(1, "number");
			boolean isNumberForSure = true;
			// A leading '.' or '-' is a number only when a digit follows, or for '-', when
			// ".digit" follows; e.g. "-.5" is a number, "-x" and ".a" are not. Lookahead chars are
			// pushed back in reverse order so they are re-read in order.
			if (c == '.' || c == '-') {
				int n = read();
				if (c == '-' && n == '.') {
					int n2 = read();
					if (n2 < '0' || n2 > '9') {
						isNumberForSure = false;
					}
					push(n2);
				} else if (n < '0' || n > '9') {
					isNumberForSure = false;
				}
				push(n);
			}
			if (isNumberForSure) {
				debug(1, "numbered");
				boolean isFloat = false;
				String n = "";
				if (c == '-') {
					n = "-";
					c = read();
				}
				while (c >= '0' && c <= '9') {
					n = n + (char) c;
					c = read();
				}
				// A '.' joins the number only when a digit follows it, so "3." yields the integer
				// 3 followed by a '.' term.
				if (c == '.') {
					int c3 = read();
					if (c3 >= '0' && c3 <= '9') {
						isFloat = true;
						n += (char) c;
						while (c3 >= '0' && c3 <= '9') {
							n += (char) c3;
							c3 = read();
						}
						push(c3);
					} else {
						push(c3);
						push(c);
					}
				} else {
					push(c);
				}
				// Exponent handling: "e", "E", "e-" or "E-" joins only if a digit follows, e.g.
				// "2e-3" becomes 0.002, while "2e" stays 2 followed by the word "e"; unused chars
				// are pushed back newest-first.
				c = read();
				if (c == 'e' || c == 'E') {
					// we can have ^e or ^e-.
					c2 = read();
					if (c2 == '-') {
						int c3 = read();
						if (c3 >= '0' && c3 <= '9') {
							n += (char) c;
							c = c2;
							c2 = c3;
						} else {
							push(c3);
						}
					}
					if (c2 >= '0' && c2 <= '9') {
						isFloat = true;
						n += (char) c;
						while (c2 >= '0' && c2 <= '9') {
							n += (char) c2;
							c2 = read();
						}
						push(c2);
					} else {
						push(c2);
						push(c);
					}
				} else {
					push(c);
				}
				if (isFloat) {
					return FSNumber.getNumber(Double.parseDouble(n));
				} else {
					// we need to try and parse this as an integer first,
					// and a double second...
					try {
						return new FSInteger(Long.parseLong(n));
					} catch (NumberFormatException nfe) {
					}
					// couldn't parse it as an integer... parse as a
					// double instead...
					try {
						return FSNumber.getNumber(Double.parseDouble(n));
					} catch (NumberFormatException nfe) {
					}
					// couldn't parse it as a number at all. treat
					// as a word.
					return Atom.intern(n);
				}
			}
		}
		debug(1, "no number");

		// quotes...
		if (c > -1 && c < numChars && ctype[c] == C_QUOTE) {
			String s = "";
			c2 = read();
			// A quote directly followed by end of input or a line end is an unterminated literal;
			// an immediately repeated quote is the empty string.
			if (c2 == -1 || c2 == 10 || c2 == 13) {
				push(c2);
				throw new StringNotClosedException(
						"string literal not properly closed.", this);
			} else if (c2 == c) {
				return new FSString("");
			}
			// unprocessed_char
			int uc = c2;
			boolean escapeProcess = false;
			c2 = read();
			while (c2 != -1 && c2 != 10 && c2 != 13 && (c2 != c || (uc == '\\' && !escapeProcess))) {
				if (escapeProcess) {
					// Both \n and \r become a newline; any other escaped char, including a quote,
					// is taken literally.
					switch (uc) {
					case 'n':
					case 'r':
						s += '\n';
						break;
					case 't':
						s += '\t';
						break;
					case '\\':
						s += '\\';
						break;
					default:
						s += (char) uc;
					}
					escapeProcess = false;
				} else {
					if (uc == '\\') {
						escapeProcess = true;
					} else {
						s += (char) uc;
					}
				}
				uc = c2;
				c2 = read();
			}
			// Flushes the last lagging char, which the loop leaves unprocessed.
			if (escapeProcess) {
				switch (uc) {
				case 'n':
				case 'r':
					s += '\n';
					break;
				case 't':
					s += '\t';
					break;
				case '\\':
					s += '\\';
					break;
				default:
					s += (char) uc;
				}
			} else {
				s += (char) uc;
			}
			// Any end other than the matching quote must be end of input or a line end, which is
			// an error; a line end stays consumed.
			if (c2 != c) {
				if (c2 != -1 && c2 != 10 && c2 != 13) {
					push(c2);
				} else {
					throw new StringNotClosedException(
							"string literal not properly closed by "
									+ ((char) c), this);
				}
			}
			return new FSString(s);
		}
		debug(1, "no quote");

		// comments...
		if (c > -1 && c < numChars && ctype[c] == C_COMMENT) {
			c2 = read();
			while (c2 != -1 && c2 != 10 && c2 != 13) {
				c2 = read();
			}
			push(c2);
			return nextTerm();
		}
		debug(1, "no comment");

		// else words...
		if (c > -1 && c < numChars && ctype[c] == C_WORD) {
			String s = "";
			while (c > -1 && c < numChars && ctype[c] == C_WORD) {
				s += (char) c;
				c = read();
			}
			push(c);
			return Atom.intern(s);
		}
		debug(1, "no word");

		// compound terms...
		if (c > -1 && c < numChars && compounds[c] != null) {
			int len = 0;
			debug(2, "found compounds for " + (char) c);
			String cc = "" + (char) c;
			// len counts compounds starting with c; reading continues while at least one compound
			// still has the read text as a prefix.
			for (FSList ci2 = compounds[c]; ci2 != FSList.nil; ci2 = ci2.next) {
				len = len + 1;
			}

			// read on while some compound still starts with what was read
			c2 = read();
			while (c2 != -1 && len > 0) {
				cc += (char) c2;
				len = 0;
				for (FSList ci2 = compounds[c]; ci2 != FSList.nil; ci2 = ci2.next) {
					if (((Atom) ci2.first).name.startsWith(cc)) {
						len = len + 1;
					}
				}

				if (len > 0) {
					c2 = read();
				}
			}

			// End of input is pushed back so the next read sees it again; any other non-matching
			// last char stays in cc and is pushed back below.
			if (c2 == -1) {
				push(c2);
			}

			// pick the longest compound matching a prefix of what was read
			Atom chosen = null;

			// Tries prefixes from longest to shortest, so "<=" wins over "<" when both are
			// compounds.
			int pos = cc.length();
			while (chosen == null && pos > 0) {
				for (FSList ci2 = compounds[c]; ci2 != FSList.nil; ci2 = ci2.next) {
					String ccl = cc.substring(0, pos);
					if (((Atom) ci2.first).name.equals(ccl)) {
						chosen = (Atom) ci2.first;
					}
				}
				pos = pos - 1;
			}

			debug(2, lineno() + " \"" + cc + "\" : " + cs);
			// push back every character beyond the chosen compound (or
			// beyond the first character if none was chosen)
			int chosenlen = 0;
			if (chosen != null) {
				// Index of the chosen compound's last char; every later char in cc is returned to
				// the stream. With no match, only the first char is kept and it becomes a
				// single-char atom.
				chosenlen = chosen.name.length() - 1;
			}
			for (int i = cc.length() - 1; i > chosenlen; i = i - 1) {
				push(cc.charAt(i));
			}

			debug(2, "" + cs);

			if (chosen != null) {
				return chosen;
			}
		}
		debug(1, "no compound ");

		if (c == -1) {
			return null;
		}

		return Atom.intern("" + (char) c);
	}

	/**
	 * Treat character <code>c</code> as an ordinary character. For example,
	 * this makes it possible to parse '/' as an operator.
	 */
	public void ordinaryChar(int c) {
		if (c > -1 && c < numChars) {
			ctype[c] = C_ORDINARY;
		}
	}

	/**
	 * Treat every character in the range <code>start</code> to
	 * <code>end</code> as an ordinary character.
	 */
	public void ordinaryChars(int start, int end) {
		if (start < 0) {
			start = 0;
		}
		if (end >= numChars) {
			end = numChars - 1;
		}
		while (start <= end) {
			ctype[start++] = C_ORDINARY;
		}
	}

	/**
	 * Treat every character in the range <code>start</code> to
	 * <code>end</code> as a character that could occur within a word. For
	 * example, one can then parse ISBNs as words, if you call
	 * <code>atomiser.wordChars('0', '9')</code>
	 * <code>atomiser.wordChars(':', ':').
	 */
	public void wordChars(int start, int end) {
		if (start < 0) {
			start = 0;
		}
		if (end >= numChars) {
			end = numChars - 1;
		}
		while (start <= end) {
			ctype[start++] = C_WORD;
		}
	}

	/**
	 * Treat every character in the range <code>start</code> to
	 * <code>end</code> as whitespace.
	 */
	public void whitespaceChars(int start, int end) {
		if (start < 0) {
			start = 0;
		}
		if (end >= numChars) {
			end = numChars - 1;
		}
		while (start <= end) {
			ctype[start++] = C_WHITESPACE;
		}
	}

	/**
	 * Treat <code>c</code> as a single line quote character.
	 */
	public void quoteChar(int c) {
		if (c > -1 && c < numChars) {
			ctype[c] = C_QUOTE;
		}
	}

	/**
	 * Treat all characters that follow <code>c</code> on a line as a comment.
	 */
	public void commentChar(int c) {
		if (c > -1 && c < numChars) {
			ctype[c] = C_COMMENT;
		}
	}

	/**
	 * Toggle tokenisation of numbers.
	 */
	public void parseNumbers(boolean q) {
		parseNumbers = q;
	}

	/**
	 * Toggle comment processing for comments that begin with '//'.
	 */
	public void allowSlashSlashComments(boolean q) {
		allowSlashSlashComments = q;
	}

	/**
	 * Toggle comment processing for comments that begin with '/*'.
	 */
	public void allowSlashStarComments(boolean q) {
		allowSlashStarComments = q;
	}

	/**
	 * Add a compound term to the parser. The compound term will then be parsed
	 * as a single term, even if there is no whitespace separating it from
	 * another term.
	 */
	public static void addCompoundTerm(Atom a) {
		// Single-char names are skipped since any char already forms a one-char term; only names
		// whose first char is below 256 are indexed.
		if (a == null || a.name == null || a.name.length() < 2) {
			return;
		}

		char c0 = a.name.charAt(0);
		if (c0 > -1 && c0 < numChars) {
			if (compounds[c0] == null) {
				compounds[c0] = new FSList(a);
			} else {
				if (!compounds[c0].member(a)) {
					compounds[c0] = compounds[c0].append(new FSList(a));
				}
			}
		}
	}

	/**
	 * Add a compound term to the parser. The compound term will then be parsed
	 * as a single term, even if there is no whitespace separating it from
	 * another term.
	 */
	public static void addCompoundTerm(String s) {
		addCompoundTerm(Atom.intern(s));
	}

	/**
	 * Sets whether EOL is seen as an important token. Normally, EOL is just
	 * treated as whitespace and ignored, but in some circumstances - when
	 * trying to write an interactive mode to test a parser for example, EOL is
	 * handy.
	 */
	public void eolIsImportant(boolean q) {
		eolIsImportant = q;
	}

	/**
	 * Returns the current line number.
	 */
	public int lineno() {
		return line;
	}

	private void resetSyntax() {
		for (int i = 0; i < numChars; i = i + 1) {
			ctype[i] = C_ORDINARY;
		}
		// turn off all flags:
		parseNumbers = false;
		allowSlashSlashComments = false;
		allowSlashStarComments = false;
		eolIsImportant = false;
	}

	private void defaultSyntax() {
		resetSyntax();
		wordChars('A', 'Z');
		wordChars('a', 'z');
		// Codes 160 to 255 are treated as letters.
		wordChars(160, 255);
		wordChars('0', '9');
		whitespaceChars(0, 32);
		quoteChar('"');
		parseNumbers(true);
		// These chars are made ordinary so they can start numbers or comments or act as operators.
		ordinaryChar('.');
		ordinaryChar('?');
		ordinaryChar('-');
		ordinaryChar('/');
		wordChars('\'', '\'');
		wordChars('~', '~');
		wordChars('_', '_');

		allowSlashStarComments(true);
		allowSlashSlashComments(true);

		// only load the atoms the first time a system is initialised.
		if (compounds == null) {
			loadAtoms();
		}
	}

	/**
	 * Ensure that any compound symbols previously interned are available for
	 * the lexer to use at some point.
	 */
	public static void loadAtoms() {
		// Rebuilds the index from scratch, dropping compounds added earlier that are no longer in
		// the symbol table.
		compounds = new FSList[numChars];

		Enumeration e = Atom.SymTable.keys();
		while (e.hasMoreElements()) {
			addCompoundTerm((Atom) Atom.SymTable.get(e.nextElement()));
		}
	}

	/**
	 * Returns the next <code>Term</code> object read from the stream of
	 * characters being parsed. <code>null</code> is the end symbol.
	 */
	public Term nextToken() throws SyntaxError, IOException {
		debug(4, "nextToken()");
		if (pushedBack.isEmpty()) {
			return nextTerm();
		} else {
			return (Term) pushedBack.pop();
		}
	}

	/**
	 * Adds a <code>Term</code> to the beginning of this stream. The next
	 * <code>Term</code> returned by <code>nextToken()</code> is guaranteed to
	 * be the term that was passed to this routine.
	 */
	public void pushBack(Term t) {
		debug(4, "pushBack()");
		pushedBack.push(t);
		if (pushedBack.size() > 1) {
			debug(4, "multi-term lookahead - " + pushedBack.size() + " - "
					+ line);
		}
	}

	/**
	 * Returns the next term if it matches the term supplied as an argument.
	 * Returns true if the term matched. If the term doesn't match, the next
	 * term in the stream can be retrieved by just calling
	 * <code>nextToken()</code>, and pushBack can be used to backtrack.
	 */
	public boolean nextToken(Term t) throws SyntaxError, IOException {

		debug(2,
				"nextToken(Term) expecting - "
						+ Utils.compress("" + t));

		Term t2 = nextToken();

		if (t2 == t) {
			return true;
		} else {
			pushBack(t2);
			return false;
		}
	}

	/**
	 * Skip to the specified <code>Term</code> in the stream without having to
	 * call <code>nextToken()</code> each time. If skip() arrives at the
	 * specified term, the token is not consumed.
	 */
	public void skip(Term t) throws IOException {
		// Drops pushed-back terms until t is found; a found t is restored so it is not consumed.
		while (!pushedBack.isEmpty()) {
			Term t2 = (Term) pushedBack.pop();
			if (t2 == t) {
				pushBack(t2);
				return;
			}
		}
		Term t2 = Atom._null;
		do {
			try {
				t2 = nextTerm();
			} catch (SyntaxError ok) {
			}
		} while (t2 != null && t2 != t);
		// Pushes back either t or null, so the next nextToken() returns t or the end symbol.
		pushBack(t2);
	}

	static int debugLevel = 4;

	public static void debug(int l, String s) {
		// Only levels above debugLevel print; with debugLevel 4 no call here prints.
		if (l > debugLevel) {
			System.err.println("debug: " + s);
		}
	}

	/**
	 * Read in a list of tokens and display them one at a time
	 *
	 */
	public static void main(String args[]) {

		try {
			FrameScript.init();
			Atomiser a;
			Term t;

			a = new Atomiser();

			t = a.nextToken();
			while (t != null) {
				System.out.println("got " + t);

				t = a.nextToken();
			}
		} catch (SyntaxError se) {
			System.err.println("err: " + "SyntaxError: " + se.getMessage());

		} catch (FSException fse) {
			System.err.println("err: " + "FSException: " + fse.getMessage());
		} catch (IOException ioe) {
			System.err.println("err: " + ioe.getMessage());
			ioe.printStackTrace();
		}
	}

	/**
	 * A stack of characters.
	 */
	class CharStack {

		static final int maxSize = 4;

		CharStack next = null;

		int size = 0;

		int[] chars = new int[maxSize];

		public int pop() {
			if (size > 0) {
				return chars[--size];
			} else if (next != null) {
				return next.pop();
			} else {
				return -1;
			}
		}

		public void push(int c) {
			if (size == maxSize) {
				if (next == null) {
					next = new CharStack();
				}
				next.push(chars[0]);
				int i = 0;
				while (i < size - 1) {
					chars[i] = chars[++i];
				}
				chars[size - 1] = c;
			} else {
				chars[size++] = c;
			}
		}

		public int size() {
			if (next == null) {
				return size;
			} else {
				return size + next.size();
			}
		}

		public boolean isEmpty() {
			if (size != 0 || (next != null && !next.isEmpty())) {
				return false;
			} else {
				return true;
			}
		}

		public String toString() {
			String r = "CS([";
			if (size > 0) {
				if (chars[size - 1] != -1) {
					r = r + ((char) chars[size - 1]);
				} else {
					r = r + "EOF";
				}
				for (int i = size - 2; i > -1; i = i - 1) {
					if (chars[i] != -1) {
						r = r + "," + ((char) chars[i]);
					} else {
						r = r + ",EOF";
					}
				}
			}
			r = r + "]";
			if (next != null) {
				r = r + ", " + next;
			}
			r = r + ")";
			return r;
		}
	}

}
