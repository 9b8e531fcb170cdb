package unsw.cse.mica.util;

import java.io.PrintStream;
import java.util.Date;

/**
 * A set of utility methods for debugging.
 *
 * Example useage:
 * * Set the default debug stream (example in this case is System.out)
 *         {@code Debug.setDebugOut(System.out)}
 * * Set the debug level to information (possible values in order of most verbosity: everything,
 *   trace, fn_params, fn_calls, progress, information,
 *   important, emergency)
 *         {@code Debug.setDebugLevel(Debug.getDebugLevel("information"))}
 *
 * * Do some debugging:
 *         {@code Debug.dp(Debug.INFORMATION, "Important Debug: This should be output regardless");}
 *         {@code Debug.dp(Debug.TRACE, "Tracing, This should not be printed");}
 * <p>
 *
 */
public class Debug {

    /**
     * Constant defining emergency debugging level.
     */
    static public final int EMERGENCY = 0;
    /**
     * Constant defining important debugging level.
     */
    static public final int IMPORTANT = 5;
    /**
     * Constant defining information debugging level.
     */
    static public final int INFORMATION = 10;
    /**
     * Constant defining progress debugging level.
     */
    static public final int PROGRESS = 15;
    /**
     * Constant defining function calls debugging level.
     */
    static public final int FN_CALLS = 20;
    /**
     * Constant defining function parameters debugging level.
     */
    static public final int FN_PARAMS = 25;
    /**
     * Constant defining trace debugging level.
     */
    static public final int TRACE = 30;
    /**
     * Constant defining total debugging level.
     */
    static public final int EVERYTHING = 100;
    /**
     * Constant defining default debugging level.
     */
    static public final int DEFAULT_LEVEL = INFORMATION;

    /**
     * Utility method to convert a string to a suitable debugging level.
     * The string needs to be one of the case-insensitive words:
     * <ul>
     * <li>emergency
     * <li>important
     * <li>information
     * <li>progress
     * <li>fn_calls
     * <li>fn_params
     * <li>trace
     * <li>everything
     * <p>
     * Or it must be a parsable integer.
     * If the level is none of the above, DEFAULT_LEVEL is returned.
     */
    static public int getDebugLevel(String levelpp) {
        int debugLevelInt;
        debugLevelInt=DEFAULT_LEVEL;
        try {
            // A parsable integer wins over the names and is taken unchecked: "12" gives 12, which
            // prints INFORMATION messages but not PROGRESS ones.
            debugLevelInt=Integer.parseInt(levelpp);
        }
        catch (NumberFormatException e){
            // Names match case-insensitively. An unknown word silently falls back to DEFAULT_LEVEL
            // instead of failing.
            if (levelpp.equalsIgnoreCase("emergency")) { debugLevelInt=EMERGENCY; }
            else if (levelpp.equalsIgnoreCase("important")) { debugLevelInt=IMPORTANT; }
            else if (levelpp.equalsIgnoreCase("information")) { debugLevelInt=INFORMATION; }
            else if (levelpp.equalsIgnoreCase("progress")) { debugLevelInt=PROGRESS; }
            else if (levelpp.equalsIgnoreCase("fn_calls")) { debugLevelInt=FN_CALLS; }
            else if (levelpp.equalsIgnoreCase("fn_params")) { debugLevelInt=FN_PARAMS; }
            else if (levelpp.equalsIgnoreCase("trace")) { debugLevelInt=TRACE; }
            else if (levelpp.equalsIgnoreCase("everything")) { debugLevelInt=EVERYTHING; }
            else { debugLevelInt=DEFAULT_LEVEL; };
        };
        return debugLevelInt;
    };


    /**
     * Sets the debugging level.  See getDebugLevel(String) for a list
     * of possible values.
     *
     * @param	level	the new debugging level.
     * @see getDebugLevel(String)
     */
    static public void setDebugLevel(int level) {
        // There is no range check. Lower numbers are more urgent, and a message prints when its
        // priority is at most this level, so a negative level silences everything, even EMERGENCY.
        debugLevel = level;
    }


    /**
     * Returns the debugging level.
     *
     * @return	debugging level.
     */
    static public int getDebugLevel() {
        return debugLevel;
    }


    /**
     * Sets the debugging output stream.
     *
     * @param	out	the new debugging output stream
     */
    static public void setDebugOut(PrintStream out) {
        // The default is System.err. The stream is static, so the change applies to every caller.
        debugOut = out;
    }


    /**
     * Returns the current debugging output stream.
     *
     * @return	the current debugging output stream.
     */
    static public PrintStream getDebugOut() {
        return debugOut;
    }


    /**
     * Prints a message to the current debugging output stream.  The print statement 
     * is only performed if the priority is a high enough priority level. 
     *
     * @param	priority	the message's priority.
     * @param	message		the text to be printed.
     */
    static public void dp(int priority,
                          String message) {
        // Example: at level INFORMATION (10), priorities 0, 5 and 10 print, while PROGRESS (15)
        // and above do not.
        if (priority <= debugLevel) {
            // Each line is prefixed with Date.toString of the moment of printing.
            debugOut.println("" + new Date() + ": " + message);
        }
    }

    /**
     * Prints a message to the current debugging output stream.  The print statement 
     * is only performed if the priority is a high enough priority level. 
     * This method allows for arbitrarily long strings, whether or not they contain
     * new lines. Each line is date/time stamped.
     *
     * @param	priority	the message's priority.
     * @param	message		the text to be printed.
     */
    static public void dpnl(int priority,
                            String message) {
        // Taken once, so every line of one message carries the same stamp.
        Date date=new Date();
        int i;
        if (priority <= debugLevel) {
            // Splits on '\n' only. A '\r' stays in the text, and a trailing newline prints a final
            // empty stamped line.
            while ((i=message.indexOf('\n'))>=0){
                debugOut.println("" + date + ": " + message.substring(0,i));
                message=message.substring(i+1);
            };
            debugOut.println("" + date + ": " + message);
        }
    }

    /**
     * If the boolean is false, a message to the current debugging output stream
     * It is the equivalent of asserting, without the exceptions.
     *
     * @param	assertToBeTrue	the assert.
     * @param	message		the text to be printed if false.
     */
    static public void myassert( boolean assertToBeTrue,
                                 String message) {
        if (assertToBeTrue==false) {
            // Printed at priority 0 (EMERGENCY), so it shows at any non-negative level.
            dp(EMERGENCY,message);
        }
    }
    /**
     * If the boolean is false, a message to the current debugging output stream.
     * It is the equivalent of asserting, without the exceptions.
     * The print statement is only performed if the priority is a high enough priority level. 
     *
     * @param	assertToBeTrue	the assert.
     * @param	priority	the message's priority.
     * @param	message		the text to be printed if false.
     */
    static public void myassert( boolean assertToBeTrue,
                                 int priority,
                                 String message) {
        if (assertToBeTrue==false) {
            // Unlike the two-argument form, the message is filtered by the given priority.
            dp(priority,message);
        }
    }

    /*
      Static declarations
    */
    /**
     * Variable storing debugging level.
     */
    static private int debugLevel = DEFAULT_LEVEL;
    /**
     * Variable storing destination of debugging output.
     */
    static private PrintStream debugOut = System.err;
}
