package unsw.cse.mica.runner;

import org.w3c.dom.Element;

public class RunnerUtils {
    /**
     * getExceptionString method
     * Returns a string with the contents of exception "e": basically
     * its toString() and its stack trace
     * @param e
     * @return String with the exception and its stack trace
     */
    public static String getExceptionString(Exception e) {
        // The text is the exception's toString followed by one stack frame per line; causes are
        // not included.
        String s = e.toString() + "\n";
        StackTraceElement[] trace = e.getStackTrace(); 
        for (int i = 0; i < trace.length; i++) {
            s = s + trace[i].toString() + "\n";
        }
        return s;
    }

    /**
     * makeArrayString method
     * utility method that creates a String representation of a
     * String[] array
     * @param array
     * @return String representation of the array
     */
    public static String makeArrayString(String[] array) {
        // For example, {"a", "b"} gives "[a b]" and an empty array gives "[]".
        StringBuffer result = new StringBuffer();
        result.append("[");
        for (int i = 0; i < array.length; i++) {
            if (i > 0) result.append(" ");
            result.append(array[i]);
        }
        result.append("]");
        return result.toString();
    }
    
	/**
	 * Reads a String attribute from element.
	 * If not found, return default.
	 * @param element Element to read from.
	 * @param attName Name of attribute to read. 
	 * @param objectName Used to provide context for an optional 
	 * warning message when attribute not found. 
	 * @param defaultValue Default value if attribute not found.
	 * @return String Value of the attribute.
	 */
	public static String getStringAtt(
							Element element, 
							String attName,
							String objectName, 
							String defaultValue) {
		// An attribute that is present but empty returns the empty string, not the default.
		if (element.hasAttribute(attName)) {
			return element.getAttribute(attName);
		}
		System.out.println(
				"Warning: element \"" + 
				element.getNodeName() + "\"" +
				" in " + 
				" specification of " + objectName + 
				" doesn't contain a " +
				"\"" + attName + "\" attribute, " +
				" reverting to default value " + 
				"\"" + defaultValue + "\"");
		return defaultValue;
	}

	/**
	 * Reads a integer attribute from element.
	 * If not found, return default.
	 * @param element Element to read from.
	 * @param attName Name of attribute to read. 
	 * @param objectName Used to provide context for an optional 
	 * warning message when attribute not found. 
	 * @param defaultValue Default value if attribute not found.
	 * @return int Value of the attribute.
	 */
	public static int getIntegerAtt(
							Element element, 
							String attName,
							String objectName, 
							int defaultValue) {
		// The default is formatted as a string so it goes through the same parse, for example 8500
		// becomes "8500" and back; a non-numeric attribute throws NumberFormatException.
		return Integer.parseInt(getStringAtt(element,attName,objectName,"" + defaultValue));
	}

    /**
     * Reads a boolean attribute from element.
     * If not found, return default.
     * @param element Element to read from.
     * @param attName Name of attribute to read. 
     * @param objectName Used to provide context for an optional 
     * warning message when attribute not found. 
     * @param defaultValue Default value if attribute not found.
     * @return boolean Value of the attribute.
     */
    public static boolean getBooleanAtt(
							Element element, 
							String attName,
							String objectName, 
							boolean defaultValue) {
        // Boolean.parseBoolean yields true only for "true" ignoring case, so any other present
        // value reads as false.
        return Boolean.parseBoolean(getStringAtt(element,attName,objectName,"" + defaultValue));
    }
}
