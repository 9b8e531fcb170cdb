package unsw.cse.mica.util;

import java.util.ArrayList;

/**
 *  <p>Implements a simple list property parser: a list of 
 *  parameter/value pairs. In addition to implementing
 * MicaProperties, it also offers reading and writing the pairs
 * as escaped string arrays.</p>
 *
 *
 **/
public class ListProperties implements MicaProperties {

    /**
     * <p>The list of pairs
     **/
    ArrayList pairs;

    public ListProperties () {
	this.pairs = new ArrayList();
    }
    
    /**
     *  Copy constructor
     **/
    public ListProperties (ListProperties properties) {
	this.pairs = new ArrayList();
	for (int i=0;i<properties.pairs.size();i++) {
	    // Each Pair is copied, so replace() on the copy never changes a value seen by the original
	    // list.
	    this.pairs.add (new Pair ((Pair)properties.pairs.get (i)));
	}
    }
    
    /**
     * <p>Adds a parameter without value 
     **/
    public void add (String param) {
	pairs.add (new Pair (param, null));
    }

    /**
     * <p>Adds a parameter/value pair
     **/
    public void add (String param, String value) {
	pairs.add (new Pair (param, value));
    }

    /**
     * <p>Replaces a parameter value or adds the parameter if
     * not found
     **/
    public void replace (String param, String value) {
	for (int i=0;i<pairs.size();i++) {
	    Pair pair = ((Pair)pairs.get (i));
	    // Only the first matching pair is changed; later duplicates added with add() keep their
	    // old values.
	    if (pair.param.equals (param)) {
		pair.value = value;
		return;
	    }
	}
	// A new parameter goes at the end, so index order stays insertion order.
	pairs.add (new Pair (param, value)); 
    }
    
    /**
     * <p>Removes a parameter value
     **/
    public void remove (String param) {
	for (int i=0;i<pairs.size();i++) {
	    if (((Pair)pairs.get (i)).param.equals (param)) {
		// Removes only the first matching pair; any duplicates stay.
		pairs.remove (i); return;
	    }
	}	
    }
    
    /**
     * <p>Searches for a parameter
     **/
    public boolean hasParam (String param) {
	for (int i=0;i<pairs.size();i++) {
	    if (((Pair)pairs.get (i)).param.equals (param)) {
				return true;
			}
		}
		return false;
    }
    
    /**
     * <p>Retrieves a value, which may be null
     **/
    public String getValue (String param) {
	for (int i=0;i<pairs.size();i++) {
	    Pair pair = ((Pair)pairs.get (i));
	    if (pair.param.equals (param)) {
		return pair.value;
	    }
	}
	return null;
    }
    
    /**
     * <p>Retrieves a value, may be null
     **/
    public String getValue (String param, String defaultValue) {
	for (int i=0;i<pairs.size();i++) {
	    Pair pair = ((Pair)pairs.get (i));
	    if (pair.param.equals (param)) {
		// A parameter that is present but has a null value returns null; the default applies only
		// when the parameter is absent.
		return pair.value;
	    }
	}
	return defaultValue;
    }

    /**
     * <p>Retrieves a boolean value
     **/
    public boolean getBooleanValue (String param, boolean defaultValue) {
	for (int i=0;i<pairs.size();i++) {
	    Pair pair = ((Pair)pairs.get (i));
	    if (pair.param.equals (param)) {
               // Boolean.valueOf gives true only for "true" in any case; a null or other value
               // gives false, not the default.
               return Boolean.valueOf (pair.value).booleanValue();
	    }
	}
	return defaultValue;
    }

    /**
     * <p>Retrieves an integer value
     **/
    public int getIntegerValue (String param, int defaultValue) {
	for (int i=0;i<pairs.size();i++) {
	    Pair pair = ((Pair)pairs.get (i));
	    if (pair.param.equals (param)) {
               // A present but non-numeric or valueless parameter throws NumberFormatException
               // instead of giving the default.
               return Integer.parseInt (pair.value);
	    }
	}
	return defaultValue;
    }

    /**
     * <p>Retrieves a float value
     **/
    public float getFloatValue (String param, float defaultValue) {
	for (int i=0;i<pairs.size();i++) {
	    Pair pair = ((Pair)pairs.get (i));
	    if (pair.param.equals (param)) {
               return Float.parseFloat (pair.value);
	    }
	}
	return defaultValue;
    }

    /**
     * <p>Retrieves a double value
     **/
    public double getDoubleValue (String param, double defaultValue) {
	for (int i=0;i<pairs.size();i++) {
	    Pair pair = ((Pair)pairs.get (i));
	    if (pair.param.equals (param)) {
               return Double.parseDouble (pair.value);
	    }
	}
	return defaultValue;
    }
    
    /**
     * <p>Returns the number of name/value pairs
     **/
    public int getSize () {
	return pairs.size();
    }
    
    /**
     * Returns the name at index idx.
     **/
    public String getParam (int idx) {
	// An index out of range gives null rather than an exception, as a valueless pair does in
	// getValue(int).
	return (idx>=0 && idx<pairs.size()) ? ((Pair)pairs.get (idx)).param : null;
    }
    
    /**
     * Returns the value at index idx.
     **/
    public String getValue (int idx) {
	return (idx>=0 && idx<pairs.size()) ? ((Pair)pairs.get (idx)).value : null;
    }
    
    
    /**
     * <p>Prints pairs in a comma separated list
     **/
    public String toString () {
	StringBuffer buffer = new StringBuffer();
	for (int i=0;i<pairs.size();i++) {    
	    if (i>0) buffer.append (",");            
	    buffer.append (pairs.get (i).toString());
	}
	return buffer.toString();
    }

    /**
     * <p>Returns a list of escaped strings of the form
     * "param=value"
     **/
    public String[] writeToStringArray () {
	String[] strings = new String[pairs.size()];
	for (int i=0;i<strings.length;i++) {
	    strings[i] = ((Pair)pairs.get (i)).toEscapedString(); 
	}
	return strings;
    }

    /**
     * <p>Reads from a list of escaped strings of the form
     * "param=value"
     **/
    public void readFromStringArray (String[] strings) {
	// Existing pairs are discarded, so reading replaces the list rather than merging into it.
	pairs.clear();
	for (int i=0;i<strings.length;i++) {
	    Pair pair = new Pair (null, null);
	    pair.fromEscapedString (strings[i]); 
	    pairs.add (pair);
	}	
    }

    /*-----------------------------------------------------------*/    
    private class Pair {
	
	public Pair (String p, String v) {
	    param=p; value=v;
	}
	
	public Pair (Pair p) {
	    this.param = p.param; this.value = p.value;
	}

	/**
	 * <p>The parameter name
	 **/
	String param;	
	
	/**
	 * <p>The parameter value (may be null)
	 **/
	String value;
	
	public String toString () {
	    return param + "=\"" + value + "\"";
	}
	
	/**
	 * <p>Returns an escaped string of the form
	 * param=value
	 **/
	public String toEscapedString () {
	    // '&' is escaped before '=' so the "&eq;" inserted next is not escaped again. Example:
	    // param "a=b&c" with value "1" gives "\"a&eq;b&amp;c=1\"". The value is not escaped; it
	    // may hold '=' because the reader splits at the first one.
	    String tmp = MicaUtils.replaceAll (param, "&", "&amp;");
	    tmp = MicaUtils.replaceAll (tmp, "=", "&eq;");
	    if (value!=null) {
		tmp = "\"" + tmp + "=" + value + "\"";
	    }
	    else {
		tmp = "\"" + tmp + "\"";
	    }
	    return tmp;
	}
	
	/**
	 * <p>Reads from an escaped string of the form
	 * param=value
	 **/
	public void fromEscapedString (String arg) {
	    // Needs a non-empty string; when it starts with a quote, the last character is dropped as
	    // the closing quote.
	    if (arg.charAt (0)=='"') {
		arg = arg.substring (1,arg.length()-1);
	    }
	    int eqpos = arg.indexOf ("=");
	    if (eqpos>=0) {
		param = arg.substring (0, eqpos);
		value = arg.substring (eqpos+1);
	    }
	    else {
		param = arg;
		value = null;
	    }
	    // Undo in reverse order of escaping: "&amp;eq;" (a literal "&eq;" param) becomes "&eq;";
	    // decoding "&amp;" first would turn it into "=".
	    param = MicaUtils.replaceAll (param, "&eq;", "=");
	    param = MicaUtils.replaceAll (param, "&amp;", "&");   
	}
    }
}
