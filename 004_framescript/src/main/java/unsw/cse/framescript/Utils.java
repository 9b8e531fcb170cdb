/*
 * Reads and evaluates FrameScript statements from the console or from files, loads Java modules
 * through class loaders, and redirects output through a stack of saved streams. It also provides
 * argument type checks for built-in functions, pattern helpers, comment formatting, and a
 * reference checker. evloop parses one statement at a time and passes each to evaluteStatement.
 * The "load" built-in reaches evloop through loadFile, which passes a non-null file URL, so no
 * prompt is shown and error messages name the file. setOutput pushes the current FrameScript.out
 * onto outputStreams and closeOutput pops it, so the two must pair up. init registers the built-in
 * subrs, and checkAllReferences walks every object reachable from the symbol table.
 */
package unsw.cse.framescript;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** This class implements utility functions and Subr objects for built in
 * FrameScript functions.
 */

public class Utils {
  public Utils(){
  }

// -============================================================

  /** Trims the string and collapses every run of whitespace
   * into a single space.
   */
  public static String compress(String s){
    // Trimming first means the first kept character is never whitespace, and a string shorter than
    // two characters cannot hold a run to collapse.
    s = s.trim();
    if (s.length() < 2) return s;
    int x = s.length();
    char lastChar = s.charAt(0);
    String snew = "" + lastChar;
    // lastChar becomes ' ' after any whitespace character, so a tab, newline and space in a row
    // give one space; for example "  a \t\n b " trims to "a \t\n b" and becomes "a b".
    for (int i = 1; i < x; i++){
      char c = s.charAt(i);
      if (Character.isWhitespace(c)){
	if (lastChar != ' ') snew += " ";
	lastChar = ' ';
      }
      else
	snew += (lastChar = c);
    }
    return snew;
  }

// -============================================================
// loadFile
// -============================================================

  /** This is used by the function "load". It reads the named file
   * and evaluates the statements in it.
   */
  public static void loadFile(String fileName) throws FSException{
    // The name is resolved through File, so a relative name is taken against the process's working
    // directory; unlike the File overload, an IOException is reported with the name as given.
    File f = new File(fileName);
    try(FileReader inputFile = new FileReader(f)){
      Atomiser inAtomiser = new Atomiser(inputFile);
      // A non-null file URL tells evloop to skip the prompt and to put the file in error messages.
      inAtomiser.file = f.toURI().toURL();
      evloop(new Parser(inAtomiser), inAtomiser.file);
    } catch(FileNotFoundException e){
      Utils.FileNotFound("load", f.getPath(), e);
    } catch(IOException e){
      Utils.IOError("load", fileName, e);
    }
  }

// -============================================================

  /** Loads the file that the given URL refers to.
   */
  public static void loadFile(URL fname) throws FSException{
    try{
      // File's URI constructor accepts only hierarchical file: URIs, so other URL schemes are
      // rejected before any reading starts.
      loadFile(new File(fname.toURI()));
    } catch(URISyntaxException e){
      throw new FSException(e);
    }
  }

// -============================================================

  public static void loadFile(File f) throws FSException{
    // Works the same way as the String overload; both IO errors are reported with the file's path.
    try(FileReader inputFile = new FileReader(f)){
      Atomiser inAtomiser = new Atomiser(inputFile);
      inAtomiser.file = f.toURI().toURL();
      evloop(new Parser(inAtomiser), inAtomiser.file);
    } catch(FileNotFoundException e){
      Utils.FileNotFound("load", f.getPath(), e);
    } catch(IOException e){
      Utils.IOError("load", f.getPath(), e);
    }
  }

// -============================================================
// loadModule
// -============================================================

  public static void loadModule(URL moduleURL, String className) throws FSException{
    // The loader of Utils becomes the parent loader, so a module can see the interpreter's classes.
    ClassLoader loader = Utils.class.getClassLoader();
    try{
      if (moduleURL != null){
        URL[] urls = { moduleURL};
        // A module URL adds a child loader on top of the earlier ones, kept so a restore can find
        // the module's subrs. With null, the class must already be reachable from the
        // interpreter's own loader.
        loader = moduleLoader = new URLClassLoader(urls, moduleLoader != null ? moduleLoader : loader);
      }
      // The class is looked up through the chosen loader: the newest module loader when a URL was
      // given, otherwise the loader of Utils.
      Class c = loader.loadClass(className);
      // init must be a public method with no parameters; invoke ignores the Class object passed as
      // target for a static init, while an instance init would fail the target check and end in
      // the IllegalArgumentException branch.
      Method m = c.getMethod("init", new Class[] { });
      m.invoke(c, new Object[] { });
      // Atomiser.loadAtoms runs only after init has returned without error.
      Atomiser.loadAtoms();
    } catch(ClassNotFoundException e){
      throw new FSException("load_module - class "+className+" not found");
    } catch(NoSuchMethodException e){
      throw new FSException("load_module - class "+className+" has no init method");
    } catch(IllegalArgumentException e){
      throw new FSException("load_module - "+className+" : illegal argument exception");
    } catch(IllegalAccessException e){
      throw new FSException("load_module - "+className+" : illegal access exception");
    } catch(InvocationTargetException e){
      // An FSException thrown inside init is rethrown unchanged so the script sees its own
      // message; any other cause has its stack trace printed and is wrapped.
      if (e.getTargetException() instanceof FSException)
        throw (FSException)e.getTargetException();
      else{
        e.getTargetException().printStackTrace();
        throw new FSException("load_module - "+className+" : invocation target exception");
      }
    }
  }

// -============================================================

  /** The loader of the modules loaded from a path so far, or null. */
  static ClassLoader moduleLoader;


// -============================================================
// setOutput and closeOutput
// -============================================================

  static class OutputStreamStack{
    /**
     * Each node keeps the stream and name that were current before a setOutput; next links to
     * older nodes, so the head of outputStreams holds the most recent redirection.
     */
    PrintStream stream;
    String streamName;
    OutputStreamStack next;

    OutputStreamStack(PrintStream s, String name, OutputStreamStack n){
      stream = s; streamName = name; next = n;
    }
  }

// 	  ---------------------------------

  static OutputStreamStack outputStreams = null;

// 	  ---------------------------------

  public static void setOutput(String outStreamName, boolean append) throws FileNotFoundException{
    // The file is opened before anything is pushed, so if FileOutputStream throws
    // FileNotFoundException the current output and the stack stay unchanged; append false
    // truncates the file.
    PrintStream outputStream = new PrintStream(new FileOutputStream(outStreamName, append));
    // The current stream is saved before it is replaced so closeOutput can restore it later.
    outputStreams = new OutputStreamStack(FrameScript.out, FrameScript.outStreamName, outputStreams);
    FrameScript.out = outputStream;
    FrameScript.outStreamName = outStreamName;
  }

// 	  ---------------------------------

  public static void closeOutput(String f){
    // With nothing pushed there is nothing to restore, so the base output is never closed here.
    if (outputStreams == null) return;
    // Only the current top stream can be closed: null closes it whatever its name, and a name
    // closes it only if it matches. After output_to_file("a") then output_to_file("b"),
    // close_output("a") does nothing because "b" is current.
    if (f == null || f.equals(FrameScript.outStreamName)){
      FrameScript.out.flush();
      // The redirected stream is flushed and closed before the saved stream and name are popped
      // back into FrameScript.
      FrameScript.out.close();
      FrameScript.out = outputStreams.stream;
      FrameScript.outStreamName = outputStreams.streamName;
      outputStreams = outputStreams.next;
    }
  }

// -============================================================
// evloop
// -============================================================

  /** This is the top level Read, Eval, Print Loop. It is also
   * used by the "load" function to evaluate the statements in the
   * input file. Statements are evaluated as read.
   */

  public static void evloop(Parser inParser, URL file) throws IOException{
    // term starts as a non-null atom so the loop runs at least once; the loop ends when
    // statement() returns null.
    Term term = Atom._null;
    	
    while (term != null){
      // The prompt is printed only for interactive input, where file is null.
      if (file == null) FrameScript.out.print("> ");
      try{
        term = inParser.statement();
        if (term != null){
          try{
            // Evaluation errors are caught by the inner handler, so they are reported without
            // calling skip on the parser; only errors thrown while parsing reach the outer
            // handler.
            term = evaluteStatement(term);
            // A result is shown at the console, or for files only in verbose mode; Atom._null is
            // shown as "** Done".
            if (file == null || FrameScript.verbose){
              if (term == Atom._null)
                FrameScript.out.println("** Done");
              else
                FrameScript.out.println(term.toString());
            }
          } catch(FSException e){
            FrameScript.out.println("FS Exception: "+e.getMessage());
            if (FrameScript.verbose){
              e.dumpStack();
            }
          }
        }
      } catch(FSException e){
        // Syntax errors and other parse-stage FSExceptions get different prefixes, and file input
        // adds the file URL to the message.
        if (e instanceof SyntaxError)
          if (file == null){
            FrameScript.out.println("Syntax Error: "+e.getMessage());
          } else{
            FrameScript.out.println("Syntax Error: "+file+": "+e.getMessage());
          }
        else if (file == null){
          FrameScript.out.println("FS Exception: "+e.getMessage());
        } else{
          FrameScript.out.println("FS Exception: "+file+": "+e.getMessage());
        }
        if (FrameScript.verbose){
          e.dumpStack();
        }
        // After a parse error, term keeps its earlier value, so the loop goes on reading; skip is
        // called on the parser only on this path, before the next statement is read.
        FrameScript.out.flush();
        inParser.skip();
      }
    }
  }

// -============================================================
// evaluteStatement
// -============================================================

  public static Term evaluteStatement(Term term) throws FSException{
    // A plain statement is evaluated with an empty default frame.
    StackFrame stack = new StackFrame();
    // This matches a statement that starts with a var declaration followed by more expressions.
    // The declaration only names variables, and the rest of the list is what gets evaluated.
    if (term instanceof ExprList && ((ExprList)term).next != null 
	&& ((ExprList)term).first instanceof Compound 
	&& ((Compound)((ExprList)term).first).functor == Atom.var){
      // ncvSize is taken before the names are added, so the size difference counts the names that
      // addVariable added.
      FSList commonVariables = Variable.commonVariables;
      int ncvSize = commonVariables.size();
      Compound varFunc = ((Compound)((ExprList)term).first);
      // Arguments of a Compound start at index 1 throughout this code, so a Compound with n
      // arguments has args.length n+1.
      for (int i = 1; i < varFunc.args.length; i++){
        if (!(varFunc.args[i] instanceof Atom)){
          // A non-atom name is reported through Parser.InvalidName before the cast on the next
          // line.
          Parser.InvalidName("variable", varFunc.args[i], null);
        }
        commonVariables = Variable.addVariable((Atom)varFunc.args[i], commonVariables);
      }

      // The new frame is sized by the number of added variables: if the list held 3 entries and
      // grows to 5, the frame gets 2 slots.
      stack = new StackFrame(Atom._null, stack, commonVariables.size()-ncvSize);
      // The rest of the statement is rewritten with mapVars against the extended list, and the var
      // compound itself is never evaluated.
      term = ((ExprList)term).next.mapVars(commonVariables);
    }

    // Evaluation starts with a null default instance.
    return term.eval(null, stack);
  }

// -============================================================
//	Check_functions.
// -============================================================

  public static Alternatives check_alternatives(String errNameFunt, Instance def, Term[] args, int nargs, StackFrame stack)
      throws FSException{
    // Every check_ helper works this way: it evaluates args[nargs] with the caller's def and
    // stack, and returns the value cast to the wanted type. Otherwise it throws an FSException
    // that names the function, the argument index, the unevaluated expression and its value, for
    // example "f - argument 2 must be an alternatives.\n(x == 3)".
    Term tempTerm = args[nargs].eval(def, stack);
    if (tempTerm instanceof Alternatives)
      return (Alternatives)tempTerm;
    String message = errNameFunt+" - argument "+nargs+" must be an alternatives.\n";
    message += "(";
    message += args[nargs];
    message += " == ";
    message += tempTerm;
    message += ")";
    throw new FSException(message, stack);
  }

// -============================================================

  public static Atom check_atom(String errNameFunt, Instance def, Term[] args, int nargs, StackFrame stack)
      throws FSException{
    Term tempTerm = args[nargs].eval(def, stack);
    // Atom._null is an Atom but is still rejected here.
    if (tempTerm instanceof Atom && tempTerm != Atom._null)
      return (Atom)tempTerm;
    String message = errNameFunt+" - argument "+nargs+" must be an atom.\n";
    message += "(";
    message += args[nargs];
    message += " == ";
    message += tempTerm;
    message += ")";
    throw new FSException(message, stack);
  }

// -============================================================

  public static Atom check_boolean(String errNameFunt, Instance def, Term[] args, int nargs, StackFrame stack)
      throws FSException{
    Term tempTerm = args[nargs].eval(def, stack);
    // Only the two shared boolean atoms pass, compared by identity.
    if (tempTerm == Atom._true || tempTerm == Atom._false)
      return (Atom)tempTerm;
    String message = errNameFunt+" - argument "+nargs+" must be a boolean.\n";
    message += "(";
    message += args[nargs];
    message += " == ";
    message += tempTerm;
    message += ")";
    throw new FSException(message, stack);
  }

// -============================================================

  public static Compound check_compound(String errNameFunt, Instance def, Term[] args, int nargs, StackFrame stack)
      throws FSException{
    Term tempTerm = args[nargs].eval(def, stack);
    if (tempTerm instanceof Compound)
      return (Compound)tempTerm;
    String message = errNameFunt+" - argument "+nargs+" must be a compound.\n";
    message += "(";
    message += args[nargs];
    message += " == ";
    message += tempTerm;
    message += ")";
    throw new FSException(message, stack);
  }

// -============================================================

  public static Domain check_domain(String errNameFunt, Instance def, Term[] args, int nargs, StackFrame stack)
      throws FSException{
    Term tempTerm = args[nargs].eval(def, stack);
    if (tempTerm instanceof Domain)
      return (Domain)tempTerm;
    // An atom bound to a Domain is accepted as well, so a domain can be passed by its name.
    if (tempTerm instanceof Atom && ((Atom)tempTerm).value instanceof Domain)
      return (Domain)((Atom)tempTerm).value;
    String message = errNameFunt+" - argument "+nargs+" must be a domain.\n";
    message += "(";
    message += args[nargs];
    message += " == ";
    message += tempTerm;
    message += ")";
    throw new FSException(message, stack);
  }

// -============================================================

  public static ExprList check_exprlist(String errNameFunt, Instance def, Term[] args, int nargs, StackFrame stack)
      throws FSException{
    Term tempTerm = args[nargs].eval(def, stack);
    if (tempTerm instanceof ExprList)
      return (ExprList)tempTerm;
    String message = errNameFunt+" - argument "+nargs+" must be an expression list.\n";
    message += "(";
    message += args[nargs];
    message += " == ";
    message += tempTerm;
    message += ")";
    throw new FSException(message, stack);
  }

// -============================================================

  public static Frame check_frame(String errNameFunt, Instance def, Term[] args, int nargs, StackFrame stack)
      throws FSException{
    Term tempTerm = args[nargs].eval(def, stack);
    if (tempTerm instanceof Frame)
      return (Frame)tempTerm;
    // As with domains, an atom whose value is a Frame is unwrapped to that frame.
    if (tempTerm instanceof Atom && ((Atom)tempTerm).value instanceof Frame)
      return (Frame)((Atom)tempTerm).value;
    String message = errNameFunt+" - argument "+nargs+" must be a frame.\n";
    message += "(";
    message += args[nargs];
    message += " == ";
    message += tempTerm;
    message += ")";
    throw new FSException(message, stack);
  }

// -============================================================

  public static Generic check_generic(String errNameFunt, Instance def, Term[] args, int nargs, StackFrame stack)
      throws FSException{
    Term tempTerm = args[nargs].eval(def, stack);
    if (tempTerm instanceof Generic)
      return (Generic)tempTerm;
    // An atom bound to a Generic is unwrapped as well, so a generic frame can be passed by name.
    if (tempTerm instanceof Atom && ((Atom)tempTerm).value instanceof Generic)
      return (Generic)((Atom)tempTerm).value;
    String message = errNameFunt+" - argument "+nargs+" must be a generic frame.\n";
    message += "(";
    message += args[nargs];
    message += " == ";
    message += tempTerm;
    message += ")";
    throw new FSException(message, stack);
  }

// -============================================================

  public static Instance check_instance(String errNameFunt, Instance def, Term[] args, int nargs, StackFrame stack)
      throws FSException{
    Term tempTerm = args[nargs].eval(def, stack);
    if (tempTerm instanceof Instance)
      return (Instance)tempTerm;
    // An atom bound to an Instance is unwrapped, so an instance can be given by its name.
    if (tempTerm instanceof Atom && ((Atom)tempTerm).value instanceof Instance)
      return (Instance)((Atom)tempTerm).value;
    String message = errNameFunt+" - argument "+nargs+" must be an instance frame.\n";
    message += "(";
    message += args[nargs];
    message += " == ";
    message += tempTerm;
    message += ")";
    throw new FSException(message, stack);
  }

// -============================================================

  public static FSInteger check_integer(String errNameFunt, Instance def, Term[] args, int nargs, StackFrame stack)
      throws FSException{
    Term tempTerm = args[nargs].eval(def, stack);

    // Only FSInteger passes; check_number is the helper that accepts any FSNumber.
    if (tempTerm instanceof FSInteger){
      return (FSInteger)tempTerm;
    }

    String message = errNameFunt+" - argument "+nargs+" must be an integer.\n";
    message += "(";
    message += args[nargs];
    message += " == ";
    message += tempTerm;
    message += ")";
    throw new FSException(message, stack);
  }

// -============================================================

  public static FSList check_list(String errNameFunt, Instance def, Term[] args, int nargs, StackFrame stack)
      throws FSException{
    Term tempTerm = args[nargs].eval(def, stack);

    if (tempTerm instanceof FSList)
      return (FSList)tempTerm;

    String message = errNameFunt+" - argument "+nargs+" must be a list.\n";
    message += "(";
    message += args[nargs];
    message += " == ";
    message += tempTerm;
    message += ")";
    throw new FSException(message, stack);
  }

// -============================================================

  public static FSNumber check_number(String errNameFunt, Instance def, Term[] args, int nargs, StackFrame stack)
      throws FSException{
    Term tempTerm = args[nargs].eval(def, stack);

    if (tempTerm instanceof FSNumber)
      return (FSNumber)tempTerm;

    String message = errNameFunt+" - argument "+nargs+" must be a number.\n";
    message += "(";
    message += args[nargs];
    message += " == ";
    message += tempTerm;
    message += ")";
    throw new FSException(message, stack);
  }

// -============================================================

  public static Pattern check_pattern(String errNameFunt, Instance def, Term[] args, int nargs, StackFrame stack)
      throws FSException{
    Term tempTerm = args[nargs].eval(def, stack);

    if (tempTerm instanceof Pattern)
      return (Pattern)tempTerm;

    String message = errNameFunt+" - argument "+nargs+" must be a pattern.\n";
    message += "(";
    message += args[nargs];
    message += " == ";
    message += tempTerm;
    message += ")";
    throw new FSException(message, stack);
  }

// -============================================================

  public static RDR check_rdr(String errNameFunt, Instance def, Term[] args, int nargs, StackFrame stack)
      throws FSException{
    Term tempTerm = args[nargs].eval(def, stack);

    if (tempTerm instanceof RDR)
      return (RDR)tempTerm;

    String message = errNameFunt+" - argument "+nargs+" must be a rdr.\n";
    message += "(";
    message += args[nargs];
    message += " == ";
    message += tempTerm;
    message += ")";
    throw new FSException(message, stack);
  }

// -============================================================

  public static Script check_script(String errNameFunt, Instance def, Term[] args, int nargs, StackFrame stack)
      throws FSException{
    Term tempTerm = args[nargs].eval(def, stack);
    if (tempTerm instanceof Script){
      return (Script)tempTerm;
    }
    // An atom naming a script is unwrapped to the Script it is bound to.
    if (tempTerm instanceof Atom && ((Atom)tempTerm).value instanceof Script)
      return (Script)((Atom)tempTerm).value;
    String message = errNameFunt+" - argument "+nargs+" must be a script.\n";
    message += "(";
    message += args[nargs];
    message += " == ";
    message += tempTerm;
    message += ")";
    throw new FSException(message, stack);
  }

// -============================================================

  public static Sequence check_sequence(String errNameFunt, Instance def, Term[] args, int nargs, StackFrame stack)
      throws FSException{
    Term tempTerm = args[nargs].eval(def, stack);

    if (tempTerm instanceof Sequence)
      return (Sequence)tempTerm;

    String message = errNameFunt+" - argument "+nargs+" must be a sequence.\n";
    message += "(";
    message += args[nargs];
    message += " == ";
    message += tempTerm;
    message += ")";
    throw new FSException(message, stack);
  }

// -============================================================

  public static FSString check_string(String errNameFunt, Instance def, Term[] args, int nargs, StackFrame stack)
      throws FSException{
    Term tempTerm = args[nargs].eval(def, stack);

    if (tempTerm instanceof FSString)
      return (FSString)tempTerm;

    String message = errNameFunt+" - argument "+nargs+" must be a string.\n";
    message += "(";
    message += args[nargs];
    message += " == ";
    message += tempTerm;
    message += ")";
    throw new FSException(message, stack);
  }

// -============================================================
//	More utility stuff
// -============================================================

  public static String getMessage(Term term){
    // Strings give their raw text without quotes, and patterns are rendered with asString and then
    // whitespace-collapsed by compress; anything else uses toString.
    if (term instanceof FSString)
      return ((FSString)term).str;
    if (term instanceof Pattern){
      return compress(term.asString(0, true));
    }
    return term.toString();
  }

// -============================================================

  public static Term getName(Term term){
    // The name atom is returned only when its value still points back to this same object;
    // otherwise the term itself is returned.
    if (term instanceof Frame && ((Frame)term).name != null && ((Frame)term).name.value == term)
      return ((Frame)term).name;
    if (term instanceof Domain && ((Domain)term).name != null && ((Domain)term).name.value == term)
      return ((Domain)term).name;
    return term;
  }

// -============================================================

  public static Term getValue(Atom atm){
    // An atom with no value stands for itself.
    if (atm.value != null){
      return atm.value;
    }
    return atm;
  }

// -============================================================

  public static Pattern getPattern(String s) throws SyntaxError, IOException{
    // A blank or whitespace-only string gives an empty Pattern whose first is null.
    if (s.trim().equals("")){
      return new Pattern();
    }

    Atomiser in = new Atomiser(s);
    Parser parser = new Parser(in);

    try{
      // Each element is first tried as a pattern element; when patternElement returns null, the
      // raw next token is taken instead.
      Term term = parser.patternElement();
      if (term == null)
        term = in.nextToken();
      if (term == null){
        return new Pattern();
      }
      Pattern pattern, tail;
      // pattern keeps the head and tail the last node, so each new element is linked on through
      // next in input order.
      pattern = tail = new Pattern(term);
      term = parser.patternElement();
      if (term == null)
        term = in.nextToken();
      while (term != null){
        tail.next = new Pattern(term);
        tail = tail.next;
        term = parser.patternElement();
        if (term == null)
          term = in.nextToken();
      }

      return pattern;
    } catch(StringNotClosedException e){
      // The text "\"\\\"" puts a quote, a backslash and a quote before the last double quote, and
      // the result is parsed again; for s = say "hi, i is 4 and the retried text is say "\""hi.
      int i = s.lastIndexOf('"');
      return getPattern(s.substring(0, i)+"\"\\\""+s.substring(i));
    }
  }

// -============================================================

  public static void sortAtomList(FSList list){
    // An empty list or one with a single element is already sorted.
    if (list == FSList.nil || list.next == FSList.nil) return;
    // This is an in-place insertion sort that swaps first values, not nodes. The tail is sorted,
    // then the head is swapped into the tail and sorted there when it is larger. For [c, a, b],
    // the tail [a, b] stays as it is, c > a gives [a, c, b], and sorting the tail gives [a, b, c].
    // Every element must be an Atom.
    sortAtomList(list.next);
    if (((Atom)list.first).name.compareToIgnoreCase(((Atom)list.next.first).name) > 0){
      Term t = list.first;
      list.first = list.next.first;
      list.next.first = t;
      sortAtomList(list.next);
    }
  }

// -============================================================
//	Errors
// -============================================================

  public static FSException IOError(String type, String fname, IOException e) throws FSException{
    // This always throws; the declared return type lets callers write "throw Utils.IOError(...)"
    // so the compiler sees the path end.
    throw new FSIOException(type, fname, e);
  }

// -============================================================

  public static FSException FileNotFound(String type, String fname, FileNotFoundException e) throws FSException{
    // This always throws, using the same pattern as IOError; the message names the caller and file
    // but leaves out the exception's own text.
    throw new FSException(type+" - file "+fname+" not found.");
  }

// -============================================================
//	Pattern Utilities.
// -============================================================

  public static boolean isPattern(Pattern pat){
    // An empty pattern, with a null first, counts as a valid pattern.
    if (pat.first == null){
      return true;
    }
    // Every node's element must pass isPatternElement, following next until null.
    while (pat != null){
      if (! isPatternElement(pat.first))
        return false;
      pat = pat.next;
    }
    return true;
  }

// -============================================================

  public static boolean isUnaryPattern(Term term){
    // A unary pattern has exactly one node, whose element is non-null.
    if (! (term instanceof Pattern && ((Pattern)term).first != null && ((Pattern)term).next == null))
      return false;
    return isPatternElement(((Pattern)term).first);
  }

// -============================================================

  public static boolean isPatternElement(Term term){
    if (term instanceof FSNumber || term instanceof FSString)
      return true;
    // Any atom passes except the listed delimiter and terminator atoms.
    if (term instanceof Atom && term != Atom._terminator && term != Atom.rquote && term != Atom.rbrace
        && term != Atom.rbracket && term != Atom.double_arrow && term != Atom.bar)
      return true;
    if (term instanceof Alternatives || term instanceof Sequence)
      return true;
    if (term instanceof Compound){
      Compound comp = (Compound)term;
      // Since arguments start at index 1, length 2 means one argument for hash, hat and
      // non_terminal, and arrow needs two arguments.
      if ((comp.functor == Atom.hash || comp.functor == Atom.hat || comp.functor == Atom.non_terminal) && comp.args.length == 2)
        return true;

      if (comp.functor == Atom.arrow && comp.args.length == 3)
        return true;
    }
    return false;
  }

// -============================================================
//	Utils for Comments
// -============================================================

  public static String formatComment(String s){
    return formatComment(s, 0);
  }

// -============================================================

  public static String formatComment(String s, int indent){
    // A null comment stays null so callers can pass absent comments through.
    if (s == null){
      return null;
    }
    // Text containing a line break becomes an unindented block comment; single-line text becomes a
    // line comment prefixed by Term.indents(indent), ending in a newline.
    if (s.indexOf('\n') != -1 || s.indexOf('\r') != -1){
      return "/* "+s+" */\n";
    }
    return Term.indents(indent)+"// "+s+"\n";
  }

// -============================================================

  public static String unformatComment(String s){
    // This only trims; comment markers added by formatComment are not removed.
    if (s == null){
      return null;
    }
    return s.trim();
  }

// -============================================================
//	Initialisation of i/o functions
// -============================================================

  static void init() throws FSException{
// -============================================================
// Output, etc.
// -============================================================

    new Subr("as_string"){
      // Strings are added as raw text and other values through toString; with no arguments the
      // result is an empty FSString.
      public Term apply(Instance def, Term[] args, StackFrame stack) throws FSException{
        String s = "";
        for (int i = 1; i < args.length; i++){
          Term tempTerm = args[i].eval(def, stack);
          if (tempTerm instanceof FSString)
            s += ((FSString)tempTerm).str;
          else
            s += tempTerm.toString();
        }
        return new FSString(s);
      }
    };

// -============================================================

    new Subr("print"){
      // With exactly one argument the evaluated value itself is returned, for example print(3)
      // gives 3; otherwise the joined text is returned as an FSString, so print("a", 3) gives
      // "a3".
      public Term apply(Instance def, Term[] args, StackFrame stack) throws FSException{
        String s = "";
        Term tempTerm = Atom._null;
        for (int i = 1; i < args.length; i++){
          tempTerm = args[i].eval(def, stack);
          s += Utils.getMessage(tempTerm);
        }
        FrameScript.out.println(s);
        if (args.length == 2)
          return tempTerm;
        return new FSString(s);
      }
    };

// -============================================================

    new Subr("error"){
      // All arguments are evaluated and joined with getMessage before the exception is thrown, so
      // the message holds their values.
      public Term apply(Instance def, Term[] args, StackFrame stack) throws FSException{
        String s = "";
        for (int i = 1; i < args.length; i++){
          s += Utils.getMessage(args[i].eval(def, stack));
        }
        throw new FSException(s, stack);
      }
    };

// -============================================================
// Interaction
// -============================================================

    new Subr("ask", 1){

      // The question is printed, then a fresh Parser reads one factor from FrameScript.in; when
      // factor yields null, Atom._null is returned.
      public Term apply(Instance def, Term[] args, StackFrame stack) throws FSException{
        String question = Utils.getMessage(args[1].eval(def, stack));
        FrameScript.out.println(question);

        Parser parser = new Parser(FrameScript.in);
        try{
          Term answer = parser.factor();
          return (answer == null) ? Atom._null : answer;
        } catch(SyntaxError e){
          // The syntax error is linked to the caller's stack before it is rethrown.
          throw e.setParentStackFrame(stack);
        } catch(IOException e){
          throw Utils.IOError("ask", null, e);
        }
      }
    };

// -============================================================
// Evaluation, etc.
// -============================================================

    new Subr("eval", 1){
      // args: Statement

      public Term apply(Instance def, Term[] args, StackFrame stack) throws FSException{
        // The argument is evaluated twice: first to get a term, then that term is evaluated in the
        // same def and stack.
        Term result = args[1].eval(def, stack);
        return result.eval(def, stack);
      }
    };

// -============================================================

    new Subr("quote", 1){

      public Term apply(Instance def, Term[] args, StackFrame stack) throws FSException{
        // The argument is returned unevaluated; a Variable is given back as its name atom instead
        // of the Variable object.
        if (args[1] instanceof Variable){
          return ((Variable)args[1]).name;
        }else{
          return args[1];
        }
      }
    };

// -============================================================

    new Subr("load", 1){
      public Term apply(Instance def, Term[] args, StackFrame stack) throws FSException{
        // When the current stack has a file URL, the name is resolved against it, so a base of
        // file:/x/a.fs with "b.fs" gives file:/x/b.fs; otherwise the name goes to the String
        // overload of loadFile.
        String fileName = Utils.getMessage(args[1].eval(def, stack));
        try{
          if (stack.file != null){
            Utils.loadFile(new URL(stack.file, fileName));
          } else{
            Utils.loadFile(fileName);
          }
        } catch(FSException e){
          throw e.setParentStackFrame(stack);
        } catch(MalformedURLException e){
          throw new FSException(e, stack);
        }
        return Atom._null;
      }
    };

// -============================================================

    new Subr("load_module", 1){
      public Term apply(Instance def, Term[] args, StackFrame stack) throws FSException{
        String className = Utils.getMessage(args[1].eval(def, stack));
        try{
          // A null URL means the class must be reachable through the interpreter's own class
          // loader.
          Utils.loadModule(null, className);
        } catch(FSException e){
          throw e.setParentStackFrame(stack);
        }
        return Atom._null;
      }
    };

// -============================================================

    new Subr("load_module", 2){
      public Term apply(Instance def, Term[] args, StackFrame stack) throws FSException{
        String root = Utils.getMessage(args[1].eval(def, stack));
        // URLClassLoader treats a URL ending in "/" as a directory and other URLs as JAR files, so
        // a root that is not a .jar gets a trailing slash.
        if (! root.endsWith(".jar") && ! root.endsWith("/")){
          root += "/";
        }
        URL url = null;
        try{
          // A relative root is resolved against file:./, the current directory.
          url = new URL(new URL("file:./"), root);
        } catch(MalformedURLException e){
          throw new FSException(e);
        }
        String className = Utils.getMessage(args[2].eval(def, stack));
        try{
          Utils.loadModule(url, className);
        } catch(FSException e){
          throw e.setParentStackFrame(stack);
        }
        return Atom._null;
      }
    };

// -============================================================

    new Subr("output_to_file", 1){
      public Term apply(Instance def, Term[] args, StackFrame stack) throws FSException{
        String fName = Utils.getMessage(args[1].eval(def, stack));
        try{
          // The file is truncated, not appended to.
          Utils.setOutput(fName, false);
        } catch(FileNotFoundException e){
          throw Utils.FileNotFound("output_to_file", fName, e);
        }
        return Atom._null;
      }
    };

// -============================================================

    new Subr("output_to_file", 2){
      public Term apply(Instance def, Term[] args, StackFrame stack) throws FSException{
        String fName = Utils.getMessage(args[1].eval(def, stack));
        // The second argument must evaluate to a boolean, and only Atom._true turns on appending.
        Atom append = check_boolean(def, args, 2, stack);
        try{
          Utils.setOutput(fName, append == Atom._true);
        } catch(FileNotFoundException e){
          throw Utils.FileNotFound("output_to_file", fName, e);
        }
        return Atom._null;
      }
    };

// -============================================================

    new Subr("close_output", 0){
      public Term apply(Instance def, Term[] args, StackFrame stack) throws FSException{
        // With no name, the most recent redirection is closed.
        Utils.closeOutput(null);
        return Atom._null;
      }
    };

// -============================================================

    new Subr("close_output", 1){
      public Term apply(Instance def, Term[] args, StackFrame stack) throws FSException{
        // The stream is closed only if the evaluated name matches the current output's name.
        Utils.closeOutput(Utils.getMessage(args[1].eval(def, stack)));
        return Atom._null;
      }
    };

// -============================================================

    new Subr("print_as_text", 1){
      public Term apply(Instance def, Term[] args, StackFrame stack) throws FSException{
        // Frames are printed with asText and other values with asString(0, false); the evaluated
        // value is returned either way.
        Term frame = args[1].eval(def, stack);
        if (frame instanceof Frame){
          FrameScript.out.println(((Frame)frame).asText());
        }else{
          FrameScript.out.println(frame.asString(0, false));
        }
        return frame;
      }
    };

  }

  
  /** Walks everything reachable from the atoms in the symbol table
   * and returns the reference errors found.
   */
  public static List checkAllReferences(){
    // One visited set is shared across all atoms, so each object is checked once over the whole
    // walk and errors from every atom are collected together.
    HashSet references = new HashSet();
    List errors = new ArrayList();
    // Errors come out in the order the symbol table's keys are enumerated.
    Enumeration e = Atom.SymTable.keys();
    while (e.hasMoreElements()){
      errors.addAll(checkReferences((Atom)Atom.SymTable.get(e.nextElement()), references));
    }
    return errors;
  }
  
  static List checkReferences(Term term, Set references){
    // Each branch casts the term so the matching overload is chosen at compile time. Script is
    // tested before Instance, and Instance and Generic are tested before Atom, so the more
    // specific overloads win. A type that matches no branch gives one error and is added to
    // references, so it is reported only once.
    if (term instanceof FSNumber){ return new ArrayList();
    }else if (term instanceof FSString){ return new ArrayList();
    }else if (term instanceof Variable){ return new ArrayList();
    }else if (term instanceof Domain){ return checkReferences((Domain)term, references);
    }else if (term instanceof Script){ return checkReferences((Script)term, references);
    }else if (term instanceof Instance){ return checkReferences((Instance)term, references);
    }else if (term instanceof Generic){ return checkReferences((Generic)term, references);
    }else if (term instanceof Alternatives){ return checkReferences((Alternatives)term, references);
    }else if (term instanceof Atom){ return checkReferences((Atom)term, references);
    }else if (term instanceof Compound){ return checkReferences((Compound)term, references);
    }else if (term instanceof ExprList){ return checkReferences((ExprList)term, references);
    }else if (term instanceof FSList){ return checkReferences((FSList)term, references);
    }else if (term instanceof InputPattern){ return checkReferences((InputPattern)term, references);
    }else if (term instanceof Pattern){ return checkReferences((Pattern)term, references);
    }else if (term instanceof RDR){ return checkReferences((RDR)term, references);
    }else if (term instanceof Sequence){ return checkReferences((Sequence)term, references);
    }else if (term instanceof Subr){ return new ArrayList();
    }else if (references.contains(term)){ return new ArrayList();
    }
    FSException e = new FSException("Unable to check links for type: "+term.getClass().getName());
    List list = new ArrayList();
    list.add(e);
    references.add(term);
    return list;
  }

  static List checkReferences(Alternatives term, Set references){
    if (references.contains(term)){
      return new ArrayList();
    }
    references.add(term);
    List list = new ArrayList();
    FSList alts = term.alts;
    while (alts != FSList.nil){
      list.addAll(checkReferences(alts.first, references));
      alts = alts.next;
    }
    return list;
  }

  static List checkReferences(Atom term, Set references){
    if (references.contains(term)){
      return new ArrayList();
    }
    references.add(term);
    List list = new ArrayList();
    // Both the bound value and each Expr in the atom's subr chain are checked; subrs that are not
    // Expr are skipped.
    if (term.value != null){
      list.addAll(checkReferences(term.value, references));
    }
    // also check the bodies of user-defined functions on this atom
    Subr s = term.subr;
    while (s != null){
      if (s instanceof Expr){
        list.addAll(checkReferences((Expr)s, references));
      }
      s = s.next;
    }
    return list;
  }

  static List checkReferences(Compound term, Set references){
    if (references.contains(term)){
      return new ArrayList();
    }
    references.add(term);
    List list = new ArrayList();
    Atom t = term.functor;
    // A non-terminal must have one argument that is an atom bound to a Script. Its error carries
    // the term's file and line, and its argument is not walked further.
    if (t == Atom.non_terminal){
      // a non-terminal must name a script
      FSException e = null;
      if (term.args.length != 2 || (! (term.args[1] instanceof Atom))){
        e = new FSException("match - corrupted non-terminal", null);
      } else if (! (((Atom)term.args[1]).value instanceof Script)){
        e = new FSException("match - "+term.args[1]+" is not the name of a script", null); 
      }
      if (e != null){
        e.file = term.file;
        e.lineno = term.lineno;
        list.add(e);
      }
      return list;
    }
    // The arity is args.length - 1. When no subr fits, the error says whether the functor has
    // subrs with other arities or none at all; if either helper throws instead of returning, the
    // thrown exception is kept.
    Subr body = t.getSubrForNArgs(term.args.length - 1);
    if (body == null){
      FSException e;
      try{
        if (t.subr != null)
          e = t.subr.notForNArgs(term.args.length - 1, null);
        else
          e = Subr.notDefined(t, null);
      } catch(FSException ex){
        e = ex;
      }
      e.file = term.file;
      e.lineno = term.lineno;
      list.add(e);
    }
    // The arguments are walked even when the functor itself was reported.
    for (int i = 1; i < term.args.length; i++){
      list.addAll(checkReferences(term.args[i], references));
    }
    return list;
  }

  static List checkReferences(Domain term, Set references){
    if (references.contains(term)){
      return new ArrayList();
    }
    references.add(term);
    List list = new ArrayList();
    // Context, current topic, failsafe, and both topic chains are each checked when present.
    if (term.currentContext != null){
      list.addAll(checkReferences(term.currentContext, references));
    }
    if (term.currentTopic != null){
      list.addAll(checkReferences(term.currentTopic, references));
    }
    if (term.failsafe != null){
      list.addAll(checkReferences(term.failsafe, references));
    }
    if (term.topics != null){
      Domain.TopicList topics = term.topics;
      while (topics != null){
        list.addAll(checkReferences(topics.topic, references));
        topics = topics.next;
      }
    }
    if (term.history != null){
      Domain.TopicList topics = term.history;
      while (topics != null){
        list.addAll(checkReferences(topics.topic, references));
        topics = topics.next;
      }
    }
    return list;
  }

  static List checkReferences(ExprList term, Set references){
    if (references.contains(term)){
      return new ArrayList();
    }
    references.add(term);
    List list = new ArrayList();
   
    // This list ends at null rather than FSList.nil, and a null result from the recursion is
    // skipped.
    while (term != null){
      List l = checkReferences(term.first, references);
      if (l != null){
        list.addAll(l);
      }
      term = term.next;
    }
    return list;
  }

  static List checkReferences(Frame term, Set references){
    if (references.contains(term)){
      return new ArrayList();
    }
    references.add(term);
    List list = new ArrayList();
    // Only the parents list is walked for a plain frame, up to FSList.nil.
    FSList parents = term.parents;
    while (parents != FSList.nil){
      list.addAll(checkReferences(parents.first, references));
      parents = parents.next;
    }
    return list;
  }

  static List checkReferences(Generic term, Set references){
    if (references.contains(term)){
      return new ArrayList();
    }
    // The term is added to references only after the Frame overload runs, because that overload
    // returns early for anything already in the set and would skip the parents.
    List list = new ArrayList();
    list.addAll(checkReferences((Frame)term, references));
    references.add(term);
    Enumeration e = term.slots.keys();
    while (e.hasMoreElements()){
      // Each facet value that is set is checked, including range, the if_ demons, help and value.
      Facets f = (Facets)term.slots.get(e.nextElement());
      if (f.range != null){
        list.addAll(checkReferences(f.range, references));
      }
      if (f.if_needed != null){
        list.addAll(checkReferences(f.if_needed, references));
      }
      if (f.if_new != null){
        list.addAll(checkReferences(f.if_new, references));
      }
      if (f.if_added != null){
        list.addAll(checkReferences(f.if_added, references));
      }
      if (f.if_replaced != null){
        list.addAll(checkReferences(f.if_replaced, references));
      }
      if (f.if_removed != null){
        list.addAll(checkReferences(f.if_removed, references));
      }
      if (f.if_destroyed != null){
        list.addAll(checkReferences(f.if_destroyed, references));
      }
      if (f.help != null){
        list.addAll(checkReferences(f.help, references));
      }
      if (f.value != null){
        list.addAll(checkReferences(f.value, references));
      }
    }
    return list;
  }

  static List checkReferences(Instance term, Set references){
    if (references.contains(term)){
      return new ArrayList();
    }
    // As with Generic, the frame part is checked before this term is marked, so its parents are
    // still walked.
    List list = new ArrayList();
    list.addAll(checkReferences((Frame)term, references));
    references.add(term);
    Enumeration e = term.slots.keys();
    while (e.hasMoreElements()){
      Slot s = (Slot)term.slots.get(e.nextElement());
      // The value of each slot is checked.
      list.addAll(checkReferences(s.value, references));
    }
    return list;
  }

  static List checkReferences(Script term, Set references){
    if (references.contains(term)){
      return new ArrayList();
    }
    List list = new ArrayList();
    // The Instance overload covers the parents and slots first, and then the script's own parts
    // are checked.
    list.addAll(checkReferences((Instance)term, references));
    references.add(term);
    if (term.domains != null){
      list.addAll(checkReferences(term.domains, references));
    }
    if (term.trigger != null){
      list.addAll(checkReferences(term.trigger, references));
    }
    if (term.onEntry != null){
      list.addAll(checkReferences(term.onEntry, references));
    }
    if (term.onExit != null){
      list.addAll(checkReferences(term.onExit, references));
    }
    if (term.failsafe != null){
      list.addAll(checkReferences(term.failsafe, references));
    }
    if (term.recogniser != null){
      list.addAll(checkReferences(term.recogniser, references));
    }
    return list;
  }

  static List checkReferences(FSList term, Set references){
    if (references.contains(term)){
      return new ArrayList();
    }
    List list = new ArrayList();
    references.add(term);
    // The walk goes through the list until FSList.nil, checking each element.
    while (term != FSList.nil){
      list.addAll(checkReferences(term.first, references));
      term = term.next;
    }
    return list;
  }

  static List checkReferences(InputPattern term, Set references){
    if (references.contains(term)){
      return new ArrayList();
    }
    List list = new ArrayList();
    references.add(term);
    // Only the start and matched components are followed.
    if (term.start != null){
      list.addAll(checkReferences(term.start, references));
    }
    if (term.matchedComponents != null){
      list.addAll(checkReferences(term.matchedComponents, references));
    }
    return list;
  }

  static List checkReferences(Pattern term, Set references){
    if (references.contains(term)){
      return new ArrayList();
    }
    List list = new ArrayList();
    references.add(term);
    // An empty pattern has no elements to check.
    if (term.first == null){
      return list;
    }
    while (term != null){
      list.addAll(checkReferences(term.first, references));
      term = term.next;
    }
    return list;
  }

  static List checkReferences(RDR term, Set references){
    if (references.contains(term)){
      return new ArrayList();
    }
    List list = new ArrayList();
    references.add(term);
    // Each RDR part that is set is walked, and exception and alternative lead to further rules.
    if (term.condition != null){
      list.addAll(checkReferences(term.condition, references));
    }
    if (term.conclusion != null){
      list.addAll(checkReferences(term.conclusion, references));
    }
    if (term.exception != null){
      list.addAll(checkReferences(term.exception, references));
    }
    if (term.cornerstoneCase != null){
      list.addAll(checkReferences(term.cornerstoneCase, references));
    }
    if (term.alternative != null){
      list.addAll(checkReferences(term.alternative, references));
    }
    return list;
  }

  static List checkReferences(Sequence term, Set references){
    if (references.contains(term)){
      return new ArrayList();
    }
    references.add(term);
    List list = new ArrayList();
    // A sequence's elements are walked in the same way as alternatives.
    FSList alts = term.alts;
    while (alts != FSList.nil){
      list.addAll(checkReferences(alts.first, references));
      alts = alts.next;
    }
    return list;
  }

  static List checkReferences(Expr term, Set references){
    if (references.contains(term)){
      return new ArrayList();
    }
    references.add(term);
    List list = new ArrayList();
    // Only the body expression of a user-defined function is checked.
    list.addAll(checkReferences(term.expr, references));
    return list;
  }
}
