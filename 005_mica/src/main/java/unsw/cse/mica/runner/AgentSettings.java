package unsw.cse.mica.runner;

import java.util.ArrayList;

import org.w3c.dom.Element;

import unsw.cse.mica.util.ListProperties;

/**
 * The set of settings used when creating/managing and agent.
 */
public class AgentSettings extends ProcessSettings {
    // NOTE: Adding an element?  Update copy constructor!

    public static final String DEFAULT_HOST = "localhost";
    public static final String ELEMENT_HOST = "host";
    public static final String ELEMENT_ARG = "arg";

    private String host;

    // args is used to send agent parameters. This list of parameters is sent to
    // the agent, using a list of string pairs. The string pairs are composed of
    // "param" and "value" XML attributes in the config file. It is the agent's
    // responsibility to parse the list and extracts the parameters it needs.
    private ListProperties args;

    public AgentSettings() {
        host = DEFAULT_HOST;

        args = new ListProperties();
    }

    public AgentSettings(AgentSettings other) {
        super(other);

        this.host = other.host;
        this.args = new ListProperties(other.args);
    }

    // Add/modify a property.
    // Useful for testing
    public void addParam(String param, String value) {
        args.add(param, value);
    }

    /**
     * Loads the standard settings and one agent specific parameter.
     */
    public boolean process(Element node, String objectName) {
        String elem = node.getNodeName();

        if (elem.equals(ELEMENT_HOST)) {
            host = RunnerUtils.getStringAtt(node, "name", objectName, host);
        } else if (elem.equals(ELEMENT_ARG)) {
            // A missing "value" attribute is stored as null; a missing "param" drops the element
            // with a warning.
            String param = node.hasAttribute("param") ? node.getAttribute("param") : null;
            String value = node.hasAttribute("value") ? node.getAttribute("value") : null;

            if (param != null) {
                args.add(param, value);
            } else {
                System.out.println("Warning: ignoring invalid '" + elem + "' element in object " + objectName + " (no 'param' attribute present)");
            }
        } else {
            return super.process(node, objectName);
        }

        return true;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public ListProperties getArgs() {
        return args;
    }

    /**
     * This writes the agent settings to the exec string.
     * <p>
     * Specific implementations of this function need to
     * follow with super.addParamArgs to picup additional
     * settings from superclass.
     * <p>
     * You have to be consistent and make sure that processArgs
     * for the subclass handles the additional stuff written
     * before the call to super.
     */
    public void addParamArgs(ArrayList args) {
        // Order matters: host and superclass arguments come first, then the separator, then agent
        // parameters; processArgs treats everything after the separator as agent parameters.
        args.add(PARAM_HOST + host);
        // dont' add in agent subclass specific args, these
        // are taken on an opportunistic basis if defined.
        super.addParamArgs(args);
        args.add(PARAM_SEPARATOR);

        // add the agent specific parameters
        String[] ar = this.args.writeToStringArray();

        for (int i = 0; i < ar.length; i++) {
            args.add(ar[i]);
        }
    }

    /**
     * This processes agent/subclass specific arguments.
     * <p>
     * This method assumes that the super class arguments have
     * not yet been stripped from the args list!
     */
    public void processArgs(ArrayList args) {
        // search for first "--" argument.  everything past there we treat as agent props.
        // the part before that is run through using our processing
        int sepPos = args.indexOf(PARAM_SEPARATOR);

        // processing this list will remove the separator token.
        args.remove(sepPos);

        // After removing the separator, the entries from sepPos onward are agent parameters. For
        // example, [-host=a, X, --, p, v] gives sepPos 2, size 4 after removal, and an array of
        // length 2 holding p and v.
        String[] ar = new String[args.size() - sepPos];

        for (int i = 0; i < ar.length; i++) {
            // Each removal shifts the next entry down to sepPos, so the same index is read every
            // time.
            ar[i] = (String) args.remove(sepPos);
        }

        this.args.readFromStringArray(ar);

        // The index advances only when nothing was removed, because a removal shifts the next
        // entry into position i.
        for (int i = 0; i < args.size();) {
            String arg = (String) args.get(i);

            if (arg.startsWith(PARAM_HOST)) {
                host = arg.substring(PARAM_HOST.length());

                args.remove(i);
            } else {
                i++;
            }
        }

        // The superclass sees only what is left; anything it does not recognise stays in the list
        // for main to report.
        super.processArgs(args);
    }

    public static final String PARAM_HOST = "-host=";
    public static final String PARAM_SEPARATOR = "--";
}
