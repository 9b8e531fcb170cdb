package unsw.cse.mica.util;

/** 
 * <p>A list of parameter/value pairs.</p>
 * 
 * 
 */
public interface MicaProperties {

    /**
     * <p>Searches for a parameter
     **/
    public boolean hasParam (String param);
    
    /**
     * <p>Adds a parameter/value pair
     **/
    public void add (String param, String value);

    /**
     * <p>Replaces a parameter value or adds the parameter if
     * not found
     **/
    public void replace (String p, String v);
    
    
    /**
     * <p>Removes a parameter value
     **/
    public void remove (String param);
    
    /**
     * <p>Retrieves a string value, which may be null
     **/
    public String getValue (String param);

    /**
     * <p>Retrieves a value, may be null
     **/
    public String getValue (String param, String defaultValue);

    /**
     * <p>Retrieves a boolean value
     **/
    public boolean getBooleanValue (String param, boolean defaultValue);

    /**
     * <p>Retrieves an integer value
     **/
    public int getIntegerValue (String param, int defaultValue);

    /**
     * <p>Retrieves a float value
     **/
    public float getFloatValue (String param, float defaultValue);

    /**
     * <p>Retrieves a double value
     **/
    public double getDoubleValue (String param, double defaultValue);
    
    /**
     * <p>Returns the number of name/value pairs
     **/
    public int getSize();
    
    /**
     * Returns the name at index idx.
     **/
    public String getParam (int idx);
    
    /**
     * Returns the value at index idx.
     **/
    public String getValue (int idx);

}
