/*
 * Defines string constants for three service-related mob types and four slot names, so code that
 * refers to them through these fields always uses the same spelling.
 */
package unsw.cse.mica.service;

/**
 * Some constants used in various other places.
 */
public class IServiceConstants
{
    public static final String TYPE_SERVICEDESCRIPTION = "serviceDescription";

    public static final String SLOT_TYPE = "type";
    public static final String SLOT_OWNER = "owner";
    public static final String SLOT_LOCATION = "location";
    public static final String SLOT_DESCRIPTION = "description";

    public static final String TYPE_SERVICEREQUEST = "serviceRequest";
    public static final String TYPE_SERVICEINSTANCE = "serviceInstance";
}
