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
A base class to provide tokenising.
    Note: it is intended to make available the essential stuff
    for writing scanners and parsers - tokens, character
    atomisation and re-atomisation, and lookahead for no more than 1 term.
    The intent is the line by line reading is hidden inside the atomiser.
**/
public class Atomiser {

  /****************************************************************/
  /* Section 1: the opening actions. */
  /****************************************************************/
  // We use this to avoid the problems of raw streams.

  // This is what we really read characters from
  /**
   * The Reader access to a stream to read characters from.
   * It is the result of wrapping streams given as arguments to the
   * constructors. It defaults to a reader on System.in
   */
  Reader reader;

  /**
   * Atomiser on default input stream System.in
   */
  public Atomiser() {
    reader = new InputStreamReader(System.in);
    defaultSyntax();
  }

  /**
   * Atomiser on indicated Reader.
   * @param r the Reader
   */
  public Atomiser(Reader r) { this.reader = r; defaultSyntax(); }

  /**
   * Atomiser on indicated input stream
   * @param r the stream
   */
  public Atomiser(InputStream r) { reader = new InputStreamReader(r); defaultSyntax(); }

  /**
   * Atomiser on a character stream from a String
   * @param r the source
   */
  public Atomiser(String r) { reader = new StringReader(r); defaultSyntax(); }

  /**
   * Returns the next char from the stream.
   * This function is required because we need to examine the stream content
   * more than once to do look-ahead. CharStack does that part.
   * In-line code tries to avoid the overhead of public function calls.
   * @return the char
   */
  private int read() throws IOException {
    debug(0, "read()");
    int c = -1;
    if (cs.isEmpty()) {
      debug(0, "get char");
      c = reader.read();
      debug(0, "got char");
      // A carriage return followed by a newline is folded into a single newline, so a CRLF pair
      // counts as one line; a lone CR keeps the following char on the stack for the next read.
      if (c == '\r') {
	int t = reader.read();
	if (t == '\n')
	  c = t;
	else
	  cs.push(t);
      }
    } else
      c = cs.pop();
    // Line counting happens here for chars from the stack too, which is why push() decrements the
    // count when a newline goes back.
    if ((c == '\n') || (c == '\r')) 
      line++;
    return c;
  }

  /****************************************************************/
  /* Section 1: the opening actions (continued) */
  /****************************************************************/

  /**
   * A char stack for push-back and token look-ahead.
   * A stack of chars is considered to consist of a stack of
   * fixed-sized stacks. By using fixed size stacks we have
   * efficient push and pop.
   */
  private CharStack cs = new CharStack();

  /**
   * Push a character onto the stack.
   * Maintains the line count too on the assumption that any
   * push back relates to the previous char read.
   * @param c the character to push
   */
  private void push(int c) {
    // Undoes the increment read() made for this char, so the count stays right only when pushed
    // chars are the ones just read.
    if ((c == '\n') || (c == '\r')) 
	line--;
    cs.push(c);
  }

    /***************************************************************/
    /*  save recent comments */
    /***************************************************************/

  /**
   * Table of available comments.
   * Examined in LIFO order by matching term.
   */
  private String[] comments = new String[2];
  /**
   * Table of commented terms.
   * Compared in LIFO order to comments.
   */
  private Term[] commentedTerms = new Term[2];
    /**
     The slot for the next available empty comment.
     */
    private int nextcomment = 0;

  /**
   * Return the most recent comment associated with the term.
   */
  public String comment(Term t) {
	// Scans from the most recently written slot backwards; with two slots and nextcomment 1, it
	// checks slot 0 first, then slot 1.
	int i = comments.length-1;
	while (i>=0){ 
  	     if (commentedTerms[(nextcomment + i)%comments.length] == t){
		  return Utils.unformatComment(comments[(nextcomment + i)%comments.length]);
		  }
	     i--;
           }
	return null;
  }

  /**
   * Store the comment associated with the term.
   * Places them in a queue and ensures that terms seen twice
   * in succession do not update the comment more than once.
   */
  private void storeComment(Term t, String comment){
      // A null term claims a fresh slot and advances the ring; nextTerm does this on every entry
      // so each term starts with an empty slot.
      if (t == null){
	   comments[nextcomment] = comment;
	   commentedTerms[nextcomment] = t;
	   nextcomment = (nextcomment+1) % comments.length;
	   }
      else if (nextcomment == 0) { 
	    if (commentedTerms[comments.length-1] != t){
		commentedTerms[comments.length-1] = t;
	  	comments[comments.length-1] = comment;
	  }
	}
      else 
	if (commentedTerms[nextcomment-1] != t){
	   commentedTerms[nextcomment-1] = t;
	   comments[nextcomment-1] = comment;
	   }
  }

  /****************************************************************/
  /* Section 1: the opening actions (continued) */
  /****************************************************************/

  /**
   * Number of different characters in char set.
   */
  static final int numChars = 256;
  /**
   * Char types and their bit descriptors.
   */
  static final int C_ORDINARY          =  0x0;
  /**
   * For chars that make up words.
   */
  static final int C_WORD              =  0x1;
  /**
   * For chars that appear in whitespace.
   */
  static final int C_WHITESPACE        =  0x2;
  /**
   * For chars that represent quotes.
   */
  static final int C_QUOTE             =  0x4;
  /**
   * For chars that start comments.
   */
  static final int C_COMMENT           =  0x8;

  /**
   * Delivers the next term from the input.
   * Creates and returns the term and its char string.
 * The line is incremented by newline characters, and
 * decremented when they are pushed back onto the stream,
   * taking advantage of the idea that push-back is only
 * used to remove the last character result from read().
   */
  private Term nextTerm() throws IOException, SyntaxError {

    Term nextTerm = null;
    int c = 0;
    debug(1, "new token");
    // Reserves a comment slot for this term before anything is read.
    storeComment(null,null);
    debug(1,"cleared comment");

    atomic: {
      c = read();
      debug(1,"got c");
      if (c == -1)   // EOF:
	return null;

      if (eolIsImportant){
        if ((c == '\n') || (c == '\r'))
   	  return Atom.intern("\n");
         }
      debug(1,"no eol");

      /* Swallow up all whitespace, leaving the first non-white character in c. */
  
      if ((c>-1) && (c<ctype.length) && ((ctype[c] & C_WHITESPACE) != 0)) {
	do {
	  c = read();
          if (eolIsImportant){
            if ((c == '\n') || (c == '\r'))
   	      return Atom.intern("\n");
             }
	} while (
        (c>-1) && (c<ctype.length) && ((ctype[c] & C_WHITESPACE) != 0));
      }
      debug(1,"whitespace cleaned");

        // Interpret comments now. 

	/**
		    Single line comment.
	*/
            if (allowSlashSlashComments && (c == '/')) { 
              String s = "";	
              int d = read();
	        if (d == '/') {
		   d = read();
                   while (d != -1 && d != '\n' && d != '\r') {
                     s = s + (char) d;
		     d = read();
                     }
	           // The line ending is pushed back so it can still be returned as a token when
	           // eolIsImportant is set.
	           push(d);
		   // Steps back over the slot the recursive nextTerm is about to claim, so the comment
		   // lands on the same slot as the term that follows it.
		   nextcomment = (nextcomment-1+comments.length)%comments.length; 
		   Term t =  nextTerm();
                   storeComment(t, s.trim());
                   return t;
                   }
		// Not a second slash: the char is returned so the slash-star check or later rules can see
		// it.
		push(d);
		}

      /* this is the start of a potential comment, since
         slash-slash syntax was not applicable. So check
         for a slash-star comment */

	/**
	       Multi-line comment.
	*/
            debug(1,"no // comment");
            if (allowSlashStarComments && (c == '/')) { 
              int d = read();
              if (d == '*') {
               String s = "";	
	       d = read();
               // An unterminated block comment simply runs to end of input without an error.
               while (d != -1) {
                  if (d == '*') {
                      d = read();
                      if (d == '/')
			break;
                      // A star not followed by a slash is kept, and the char after it is examined
                      // again on the next pass without reading further.
                      s = s + '*';
                      continue;
                       }
                s = s + (char) d;
		d = read();
                   }
		nextcomment = (nextcomment-1+comments.length)%comments.length; 
		Term t = nextTerm();
                storeComment(t, s.trim());
                return t;
                }
		push(d);
		}

	/**
	      Number .  Use FSNumber and FSInteger instead
	*/

      debug(1,"no /* comment");
	if (parseNumbers && ((c == '.') || (c == '-') || ((c >= '0') && (c <= '9')))) {
	    debug(1,"number");
	    boolean isNumber = true;
	    // A leading dot or minus is a number only if a digit follows, or for minus, a dot then a
	    // digit; the lookahead chars are pushed back in reverse order so they are read again in
	    // order.
	    if ((c == '.') || (c == '-')) {
		//read a char ahead to ensure it is a number',
		// '. a  number','- a number' or '-. a number'
		int d = read();

		// is this number? -. a number
		if ((c == '-') && (d == '.')) {
		    int anotherc = read();
		    if ((anotherc >= '0') && (anotherc <= '9'))
			isNumber = true;
		    else 
			isNumber = false;
		    push(anotherc);
		}
		else if ((d >= '0') && (d <= '9')) // . a number or - a number
		    isNumber = true;
		else
		    isNumber = false;
		push(d);
	    }

	    if (isNumber) { // then this starts a number
		    debug(1,"numbered");
	      	boolean isDouble = false;
	      	String s = "";

	      	/* Collect numbers. */
		//first check if the first char is - then add to string
		if (c == '-') {
		    s = "-";
		    c = read(); //advance
		}
	      	while ((c >= '0') && (c <= '9')) {
		    s = s + (char) c;
		    c = read();
	      	}

	      	// A dot becomes part of the number only when a digit follows it, so "3.x" yields 3 and
	      	// leaves ".x" on the stack.
	      	if (c == '.') {
		    int here = read();
		    if ((here >= '0') && (here <= '9')) {
		      isDouble = true;
		      s = s + (char) c;
		      while ((here >= '0') && (here <= '9')) {
		        s = s + (char) here;
		        here = read();
		      }
		      push(here);
		    }
		    else {
		      push(here);
		      push(c);
            	    }
		}
		else push(c);


		/*here is recognised
		[Sign] Digit ** Digit [. Digit**]
		now check for exponent part:	
		*/

	      c = read();

		//has exponent part
		if ((c == 'e') || (c == 'E')) {//looks like exponent part
		    int t = read();

		    // For an exponent like "1e-5", the minus is carried into c so the digit loop below
		    // appends "e" then "-" before the digits.
		    if (t == '-') {
			int here = read();
			if ((here >= '0') && (here <= '9')) {
			    //then continue to match a signed integer following e
			    s = s + (char) c;
			    c = t;
			    t = here;
			}
			else push(here);
		    }

	      	    // If there are no exponent digits, "e" and the char after it are pushed back, so
	      	    // "2ex" yields 2 followed by the word "ex".
	      	    if ((t >= '0') && (t <= '9')) { // yes, it is an exponent part
		        isDouble = true;
		        s = s + (char) c;
		        while ((t >= '0') && (t <= '9')) {
		      	    s = s + (char) t;
		      	    t = read();
		        }
		        push(t);
		    }
		    else { //exp part has no digits
		        push(t); //push back the char after	
		        push(c); //push back the char
	           }
		}
		else push(c);
		/*now we'll stop at when we see a char that can't be part of the number*/

        	//get the number: if it is double returns a double, else a string 
	      	if (isDouble) {
		    // Retrieve the value for the token, if necessary, s is a string now
		    double x = Double.parseDouble(s);
  		    nextTerm = FSNumber.getNumber(x);

		}
	      	else {
		    // Digit strings that overflow a long, such as twenty nines, fall back to a double;
		    // anything neither parses as becomes an atom, as a lone "-" would.
		    try {
		    long x = Long.parseLong(s);
		z: {
		  nextTerm = new FSInteger(x);
		    break z; 
	          }
	         }
		    catch (NumberFormatException e) {
			//jump to double
	  		try {
		      	    double y = Double.parseDouble(s);
  		            nextTerm = FSNumber.getNumber(y);
			}
			catch (NumberFormatException e2) {
                            //non-number, treated as an atom
	                    nextTerm = Atom.intern(s);
			}
		  }
	         }

	      break atomic;

            }
	}
          
          
        /**
        	Quoted strings
        */
      debug(1,"no number");
	// The closing quote must be the same char that opened the string.
	if ((c>-1) && (c<numChars) && ((ctype[c] & C_QUOTE) != 0)) {
	String s = "";
    int t = read();           
    if (t == -1 || t == '\n' || t == '\r'){
       push(t);
       throw new StringNotClosedException("string literal not properly closed.", this);                
       }
    // Two adjacent quotes give the empty string immediately.
    if (t == c) return new FSString("");
    int s1 = read();
	  boolean backslash = false;				// handle escape characters
	  
            // t trails s1 by one char, so a quote right after a backslash does not end the string:
            // t being a backslash that is not itself escaped lets the loop continue.
            while ((s1 != -1) && (s1 != '\n') && (s1 != '\r') &&
                   ((s1 != c) || (t == '\\' && !backslash))) {

		if (backslash) {
		    switch (t) {
		    case '\\':
	            	s = s + '\\';
		    	break;
		    case 'n':
		    // A backslash before r also yields a newline, the same as before n.
		    case 'r':
	            	s = s + '\n';
		    	break;
		    case 't':
	            	s = s + '\t';
		    	break;
		    default:
	            	s = s + (char) t;
		    }
		    backslash = false;
		}
		else {
		    if (t == '\\') {
			backslash = true;
		    }
		    else {
	            	s = s + (char) t;
		    }
		}
                t = s1;
                s1 = read();
              }
	      // The char left in t after the loop was not appended inside it; it is added here,
	      // escaped if a backslash preceded it.
	      if (backslash) {				// handle the last character,	
		    switch (t) {			// if it has escape sequence
		    case '\\':
	            	s = s + '\\';
		    	break;
		    case 'n':
		    case 'r':
	            	s = s + '\n';
		    	break;
		    case 't':
	            	s = s + '\t';
		    	break;
		    default:
	            	s = s + (char) t;
		    }
	      }
	      else {
		   s = s + (char) t;
	      }
              // saw EOL before end of string or EOF
	      if (s1 != c) { 
		  if ((s1 == -1) || (s1 == '\n') || (s1 == '\r'))
		      throw new StringNotClosedException("string literal not properly closed by " + (char) c, this);
		  else
		      push(s1);
	      } 

	  nextTerm = new FSString(s);
        
	  break atomic;			// we have a nextToken - ensure 
					// other parsing is bypassed.
	}

      debug(1,"no quote");
      
	// A configured comment char discards the rest of the line and retries, keeping the line ending
	// for eol handling.
	if ((c>-1) && (c<numChars) && ((ctype[c] & C_COMMENT) != 0)) {
	    	// comment character - throw away rest of line
	    while ((c = read()) != -1 && c != '\n' && c != '\r');
	    push(c);
	    return nextTerm();
	}
    debug(1,"no comment");			
	/**
	    Character but not number or quote or comment, which must be a word. 
	    Accummulate in a string from the stack and then make a char or atom.
	*/

	if ((c>-1) && (c<numChars) && ((ctype[c] & C_WORD) != 0)) {
		   String s = "";	
	      do {
		s = s + (char) c;
		c = read();
	      } while ((c>-1) && (c<numChars) && ((ctype[c] & C_WORD) != 0));
	      push(c);
	      return Atom.intern(s);
	   }
      debug(1,"no word");
	/**
	    Compound term.
            Lose the tricky stuff about arrays in favour of a list.
            That makes it a bit slower, but at least it is all Atom work.
        */

       if ((c>-1) && (c<numChars) && (compounds[c] != null)){
				// rest of a compound token
              debug(2, "found compounds for "+(char)c);
	  String s = "" + (char) c;
	  int candidates = 0;
           // delimit search. How big can it be?
	  FSList curAtoms = compounds[c];
	  // Counts the atoms sharing the first char; reading stops once no atom has the collected text
	  // as a prefix.
	  while (curAtoms != FSList.nil){ 
		candidates++;
		curAtoms = curAtoms.next;
		 }
          int s1 = read();   // the next char in the buffer
	  while (s1 != -1 && (candidates > 0)){
	      s = s + ((char) s1); 
	      candidates = 0;
	      curAtoms = compounds[c];
 	      while (curAtoms != FSList.nil){ 
	        if ((((Atom) curAtoms.first).name.startsWith(s)))
		   candidates++;
		curAtoms = curAtoms.next;
		}
	      if (candidates>0) 
		// look for more
                  s1 = read();
	     }
	  // Only end of input is pushed here; any other overshoot char is the last char of s and goes
	  // back with the push loop below.
	  if (s1 == -1) 
		  push(s1); // keep the end of stream for the next read
          Atom tt = null;
	  int m = s.length();
	  // find the longest prefix of s that is a compound atom
	  while ((tt==null) && (m>0)){
	    FSList current = compounds[c];
	    while (current != FSList.nil) {
	    	if (((((Atom) current.first).name).equals(s.substring(0,m)))) 
			tt = (Atom) current.first;
		current = current.next;
	     }
	     m--;
	    }
          debug(2, lineno()+" \""+s+"\" : "+cs);
	  m=0;
	  if (tt!=null)
		m = tt.name.length()-1;
	  // push back the chars beyond the matched atom
	  int p=s.length()-1; 
	  while (p>m){
	      push(s.charAt(p));
	      p--;
		}
          debug(2,""+cs);
          // With no match, control falls to the single-char atom for c.
          if (tt != null) return tt;
	}


      /****************************************************************/
      /* Section 2: the closing. */
      /****************************************************************/ 
	debug(1,"no compound ");

	/**
	    End of file
	*/

	if (c == -1)
	  return null;

      /**
	    Try a single character symbol. 
	*/

	return Atom.intern(""+(char) c);
        }
      return nextTerm;
      }

  /****************************************************************/
  /* Section 1: the opening actions (continued) */
  /****************************************************************/
	/**
	    Atomiser control variables.
            All this type stuff uses an array (lookup table). This
            gets over using nested case statements.
	*/
    private byte[] ctype = new byte [numChars];
    /**
     * Static, so compound atoms are shared by every Atomiser; it is null until loadAtoms runs.
     */
    static FSList[] compounds;

		private boolean eolIsImportant = false;
		private boolean parseNumbers = false;
		private boolean allowSlashSlashComments = false;
		private boolean allowSlashStarComments = false;

  /**
   * Current line number of last character read.
   */
  private int line = 1;


  /**
   * Configure given char to be ordinary char type.
   * @param c the char
   */
  public void ordinaryChar(int c) {
    if ((c>-1) && (c<numChars))
      ctype[c] = C_ORDINARY;
  }

  /**
   * Configure the ordinary range of chars.
   * @param lo lower limit
   * @param hi upper limit
   */
  public void ordinaryChars(int lo, int hi) {
    if (lo < 0) lo = 0;
    if (hi >= numChars) hi = 255;
    while (lo <= hi)
      ctype[lo++] = C_ORDINARY;
  }

  /**
   * Configure the word chars.
   * @param lo lower limit
   * @param hi upper limit
   */
  public void wordChars(int lo, int hi) {
    if (lo < 0) lo = 0;
    if (hi >= numChars) hi = 255;
    while (lo <= hi)
      ctype[lo++] = C_WORD;
  }

  /**
   * Configure the white space characters.
   * @param lo lower limit
   * @param hi upper limit
   */
  public void whitespaceChars(int lo, int hi) {
    if (lo < 0) lo = 0;
    if (hi >= numChars) hi = 255;
    while (lo <= hi)
      ctype[lo++] = C_WHITESPACE;
  }

  /**
   * Configure single quote type.
   * @param c quoting character
   */
  public void quoteChar(int c) {
    if ((c>-1) && (c<numChars))
      ctype[c] = C_QUOTE;
  }

    /**
     * Configure comment char.
     * @param c the char
     */
    public void commentChar(int c) {
      if ((c>-1) && (c<numChars))
        ctype[c] = C_COMMENT;
    }



  /**
   * Configure number handling.
   * @param flag whether or not to parse numbers
   */

	public void parseNumbers(boolean flag) { parseNumbers = flag; }

    /**
     * Configure single line comments.
     * @param flag whether or not to accept C style single line comments
     */
	public void allowSlashSlashComments(boolean flag) {
	    allowSlashSlashComments = flag;
	}

    /**
     * Configure multi-line comments.
     * @param flag whether or not to accept C style multi-line comments
     */
	public void allowSlashStarComments(boolean flag) {
	    allowSlashStarComments = flag;
	}

    /**
     * Configure compound terms. Only atoms of length 2 or more are added.
     * @param s the compound atom to be added
     */
	public static void addCompoundTerm(Atom s) {
	    // Single-char atoms are already handled by the single-char fallback, so only names of two
	    // or more chars go in the table.
	    if (s == null || s.name == null || s.name.length() < 2)
		return;

	  // every term of length 2 or more
	  // is a potential compound!
	    if ((s.name.charAt(0)) < 0 || (s.name.charAt(0)) >= numChars) // outside the compounds table
		return;
	    else if (compounds[s.name.charAt(0)] == null) {
	    	compounds[(int) s.name.charAt(0)] = new FSList (s);
	    }
	    else if (compounds[(int) s.name.charAt(0)].member (s)) {
	      // we already have this one
	    	return;
	    }
	    else {
	    	compounds[(int) s.name.charAt(0)] = compounds[(int) s.name.charAt(0)].append (new FSList (s));
	    }
    	}

    /**
     * Configure compound terms. It converts a String to Atom and then adds them to the table.
     * @param s the compound String to be added
     */
    public static void addCompoundTerm(String s)
    {
        addCompoundTerm(Atom.intern(s));
    }
    /**
     * @param flag whether end of line is delivered as a token
     */
    public void eolIsImportant(boolean flag) {
	this.eolIsImportant = flag;
    }
    /**
     * @return current line number of last character read
     */
    public int lineno() { return line; }
    

  /**
   * Get atomiser ready to read according to atom syntax.
   */
  private void resetSyntax() {
    for (int i = 0; i < numChars; i++)
      ctype[i] = C_ORDINARY;
    parseNumbers = false;
    allowSlashSlashComments = false;
    allowSlashStarComments = false;
    eolIsImportant = false;
    }

  /**
   * Load plain old Java tokens and comments.
   */
    private void defaultSyntax() {
    resetSyntax();
    wordChars('A', 'Z');
    wordChars('a', 'z');
    wordChars(160, 255);
    wordChars('0', '9');
    whitespaceChars(0, ' ');
    quoteChar('"');
    parseNumbers(true);
    ordinaryChar('.');
    ordinaryChar('?');
    ordinaryChar('-');
    ordinaryChar('/');
    // Apostrophe, tilde and underscore are word chars, so a name like don't_x stays one atom.
    wordChars('\'', '\'');
    wordChars('~', '~');
    wordChars('_', '_');
    allowSlashStarComments(true);
    allowSlashSlashComments(true);
	// The compounds table is built once, from the atoms interned before the first Atomiser is
	// made.
	if (compounds == null) {
	    loadAtoms();
	}
  }

    /**
     * Adds all atoms in the symbol table to the compounds table,
     * so that atoms interned before the table existed are
     * recognised as compounds too.
     */

    public static void loadAtoms() {
		compounds = new FSList[numChars];
		Enumeration e = Atom.SymTable.keys();
		while (e.hasMoreElements())
			addCompoundTerm((Atom)(Atom.SymTable.get(e.nextElement())));
    }

    /****************************************************************/
    /* Parsing functions. */
    /****************************************************************/
	/**
	    Lookahead stack.
	*/
	private Stack pushedBack = new Stack();

	/**
	    The source file name. 
	*/
	URL file;

	/**
	    Get the next token. Either one that has been pushed back, 
            or one new from the atomiser. 

            Use lineno() to get its line number.
	*/

        public Term nextToken() throws SyntaxError, IOException {
	    debug (4,"nextToken()");
	    if (pushedBack.isEmpty())
		return nextTerm();
	    else
		return (Term) pushedBack.pop();
		}
	/**
	    Push the given entry back into the lookahead stack.
            This enables 1 symbol of lookahead.
            This requires character stack within the atomiser. (Or a reset.)
	    It seems messy for anything larger, so we will just
            absorb any inefficiencies that a fat interface provokes.
	*/
	public void pushBack(Term a) { 
	    debug (4,"pushBack()");
	    pushedBack.push(a); 
	if (pushedBack.size() > 1) 
	    debug(4,"multi-term lookahead - " + pushedBack.size() + " - " + line) ;
	}
	
	/**
	    Return true only if the next token is equal to the given term.
            Pushback otherwise.
	*/
	public boolean nextToken(Term s) throws SyntaxError, IOException {
	    debug (2,"nextToken(Term) expecting - "+ Utils.compress(""+s));
	    Term res = nextToken();
	    // Terms are compared by identity, which relies on interned atoms for equal names.
	    if (res == s) { 
	        return true;
	    }		
	    else {
		pushBack(res);
	        return false;
	    }
	}

	/**
	   Consume all terms up to the first one equal to t,
	   which is pushed back so that it is the next term.
	   If t never occurs, null is pushed back.

	   Implemented so that it does not use lookahead on
	   the input stream.
        */
	public void skip(Term t) throws IOException {
	    Term s = null;
	    // read from the stack if possible
	    while (!pushedBack.isEmpty()) {
	      s = (Term) pushedBack.pop();
	      if (s == t) {
		  pushBack(s);
		  return;
	      }
	    }

	    // when stack exhausted, read all token.
	    s = Atom._null;
	    do {
		try {
		    s = nextTerm();
		    }
		catch (SyntaxError e) {
		    }
	    } while (s != null && s != t);
	    pushBack(s);
	}	

    static int debugLevel = 4;
  public static void debug(int level, String m) {
	// A message prints only when its level exceeds debugLevel, so at 4 every call shown here is
	// silent.
	if (level > debugLevel)
	    System.err.println("debug: "+ m);
    }

  public static void main(String[] args) {
    try {	    
	FrameScript.init();
	Atomiser r = new Atomiser();
	Term tok = r.nextToken();
	while (tok != null){
	    System.out.println("got " + tok);
	    tok = r.nextToken();
    	}
    }
    catch (SyntaxError e) { System.err.println("err: SyntaxError: "+e.getMessage());}
    catch (FSException e2) { System.err.println("err: FSException: "+e2.getMessage());}
    catch (IOException e3) { System.err.println("err: "+e3.getMessage()); e3.printStackTrace();}
    return;
  }

  /**
   * A stack for pushing back characters.
   * Chars beyond a level's capacity overflow into the next level.
   */
    class CharStack {
        /** Max size for a level */
	      static final int maxSize = 4;
        CharStack next = null;
        int size = 0;
        int[] chars = new int[maxSize];

        /**
         * Pop a character from the stack. Must check size first.
         * @return the int
         */
        public int pop() {
            // An empty stack yields -1, the same value as end of input.
            if (size>0)
                return chars[--size];
            else if (next != null)
                return next.pop();
            else
                return -1;
        }

        /**
         * Push an int onto the stack. Takes advantage of push and pop
         * being used in matching contexts.
		 * @param c the char
         */
        public void push(int c) {
            // A full level moves its oldest char down into the next level and shifts the rest, so
            // the newest four chars stay at the top.
            if (size == maxSize) {
                if (next == null)
                    next = new CharStack();
                next.push(chars[0]);
                for (int k = 0; k < size-1; k++)
                    chars[k] = chars[k+1];
                chars[size-1]=c;
            }
            else
                chars[size++]=c;
        }

        /**
         * @return the length of the stack
         */
        public int size() {
            if (next == null)
                return size;
            return size + next.size();
        }

        /**
         * @return whether or not the stack is empty
         */
        public boolean isEmpty() {
            if (size == 0 &&
                (next == null || next.isEmpty()))
                return true;
            return false;
        }

        @Override
        public String toString() {
            String r = "CS([";
            if (size >0 ) {
                if ((chars[size-1]) != -1)
                    r = r+(char) chars[size-1];
                else
                    r = r + "EOF";
                    
                int k;
                for (k=size-2; k>-1; k--){
                    if ((chars[k]) != -1)
                        r = r+","+(char) chars[k];
                    else
                        r = r + ",EOF";
                }
            }
            r = r+"]";
            if (next != null)
                r = r+", "+next;
            return r+")";
        }
    }
}
