package unsw.cse.framescript;

import java.io.IOException;
import java.io.PrintStream;

/**
 * FrameScript - Frame Based Scripting Language.
 *
 **/
public class FrameScript  {
	
	public static PrintStream out;
	public static String outStreamName = null;

	/**
	 * The input atomiser.
	 **/
	public static Atomiser in;
	
	public static Serialiser serialiser;
	
	static boolean interactive = true;

	public static boolean verbose = false;
	
	public static boolean trace = false;
	public static int callDepth = 0;

	static boolean initialised = false;
	
	/**
	 * Puts one "|" in front of the marker for each level of call depth.
	 */
	static String traceIndent(String s,int tab) {
		String indent = s;
		for (int i=0; i<tab; i++)
			indent = "|"+indent;
		return indent;
	}
	
	static void traceCall(Atom name,Term[] args,StackFrame s) {
		if (args==null) {
			System.err.println(traceIndent("> ",++callDepth)+name);
			return;
		}
		String call = name+"(";
		// args[0] holds the functor, so the real arguments start at index 1.
		if (args.length>1) {
			call = call+args[1];
			for (int i=2;i<args.length;i++)
				call = call+", "+args[i];
		}
		System.err.println(traceIndent("> ",++callDepth)+call+")");
	}
	
	/**
	 * The depth is clamped at zero, so a trace switched on in the middle of a call cannot go
	 * negative.
	 */
	static void traceExit(Atom name,Term result) {
		System.err.println(traceIndent("< ",callDepth--)+name+" - "+result);
		if (callDepth<0)
			callDepth=0;
	}
	
	public static void main(String argv[]) throws FSException {
		init();
		
		out.println("FrameScript System");
		for (int i=0;i<argv.length;i++) {
			try {
				Utils.loadFile(argv[i]);
			} catch (FSException e) {
				System.err.println(e.getMessage());
				e.printStackTrace();
			}
		}

		try {
			Utils.evloop(new Parser(in),null);
			// Exit status 0 is used when the read-eval loop ends normally.
			System.exit(0);
		} catch (IOException e) {
			System.err.println("err: IO error ("+e.getMessage()+")");
			System.exit(1);
		}
	}

	/**
	 * Do all init needed before running scripts.
	 **/
	public static void init() throws FSException {
		// Makes the method idempotent; the flag is set only at the very end, so a failure part-way
		// lets a later call try again.
		if (initialised)
			return;
		// Atoms are set up first; the later inits and the Subr registrations below depend on them.
		Atom.init();
		FSList.init();
		Variable.init();
		FSNumber.init();
		RDR.init();
		Frame.init();
		Utils.init();
		Script.init();
		
		serialiser = new XMLSerialiser();
		
		/**
		 * trace(?Arg)
		 * 
		 * trace/1 - {SUBR}
		 * 
		 * Set an internal flag if Arg is true, and unset it otherwise.
		 * If that flag is set print out subr calls to stderr as they are made.
		 * 
		 * Returns $true if trace is turned on.
		 **/
		new Subr("trace",1) {
			public Term apply(Instance st,Term[] args,StackFrame nestedCall) throws FSException {
				// Only the exact atom $true turns tracing on; any other value turns it off.
				FrameScript.trace = args[1].eval(st,nestedCall)==Atom._true;
				if (FrameScript.trace)
					return Atom._true;
				else
					return Atom._false;
			}
		};
		
		/**
		 * verbose(?Arg)
		 * 
		 * verbose/1 - {SUBR}
		 * 
		 * Set an internal flag if Arg is true, and unset it otherwise.
		 * If that flag is set print out extra information, depending
		 * on the facilities available in the interpreter in use.
		 * 
		 * Returns $true if verbose is turned on.
		 **/
		new Subr("verbose",1) {
			public Term apply(Instance st,Term[] args,StackFrame nestedCall) throws FSException {
				FrameScript.verbose = args[1].eval(st,nestedCall)==Atom._true;
				if (FrameScript.verbose)
					return Atom._true;
				else
					return Atom._false;
			}
		};
		
		/**
		 * save(+File)
		 * 
		 * save/1 - {SUBR}
		 * 
		 * Write the whole state (atoms, frames, scripts, domains, functions and builtins) to File
		 * through the serialiser.
		 **/
		new Subr("save",1) {
			public Term apply(Instance st,Term[] args,StackFrame nestedCall) throws FSException {
				String fName = Utils.getMessage(args[1].eval(st,nestedCall));
				try {
					FrameScript.serialiser.serialiseTo(fName);
				} catch (IOException e) {
					throw Utils.IOError("save",fName,e);
				}
				return Atom._null;
			}
		};
		
		/**
		 * restore(+File)
		 * 
		 * restore/1 - {SUBR}
		 * 
		 * Read back a state written by save/1.
		 **/
		new Subr("restore",1) {
			public Term apply(Instance st,Term[] args,StackFrame nestedCall) throws FSException {
				String fName = Utils.getMessage(args[1].eval(st,nestedCall));
				try {
					FrameScript.serialiser.unserialiseFrom(fName);
				} catch (IOException e) {
					throw Utils.IOError("restore",fName,e);
				} catch (SerialisationException e) {
					throw new FSException(e,nestedCall);
				}
				return Atom._null;
			}
		};
		
		// out is assigned only here, so main needs init to have run before its first println.
		out = System.out;
		
		in = new Atomiser();
		initialised = true;
	}

}
