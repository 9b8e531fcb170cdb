package unsw.cse.framescript;

/** A FrameScript string.
    */
public class FSString extends Term {

    /** A string object represents a FrameScript string */
    public String str;
    
    /** Create a string.
        @param str the java string which will form the basis of the FrameScript string
	*/
    public FSString(String str) {
	this.str = str;
    }
    
    public Term eval(Instance oid, StackFrame stack) throws FSException {
	return this;
    }
    
    /** Returns a string version of the string.
	@return this string enclosed in double quotes
	*/
    public String toString() {
	// str is wrapped in double quotes as is, so ab prints as "ab".
	return "\"" + str + "\"";
    }
    
    /**
     * Equal only to another FSString with the same characters; identity is not required.
     */
    public boolean equals(Term term) {
	return term instanceof FSString && str.equals(((FSString)term).str);
    }
    
}
