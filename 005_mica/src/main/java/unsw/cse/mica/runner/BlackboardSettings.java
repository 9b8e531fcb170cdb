/*
 * Adds blackboard-only settings (autodepend, persistence and the database directory) to the shared
 * process settings. Values come either from config XML elements through process or from
 * command-line entries through processArgs. addParamArgs writes dbPath and persistence as
 * "dbPath=..." and "-persistent" or "-transient", which processArgs later reads back and removes
 * in the child process. For "ssl" connections, the keystore is also added as an exec argument and
 * its password as an environment variable.
 */
package unsw.cse.mica.runner;

import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The settings associated with the blackboard.
 */
public class BlackboardSettings extends ProcessSettings {
    // NOTE: Adding an element?  Update copy constructor!

    public static final String ELEMENT_AUTODEPEND = "autodepend";
    public static final String ELEMENT_PERSISTENT = "persistent";
    public static final String ELEMENT_DB_PATH = "dbPath";

    public static final boolean DEFAULT_AUTODEPEND = true;
    public static final boolean DEFAULT_PERSISTENT = true;
    public static final String DEFAULT_DB_PATH = "data/blackboard";

    private boolean autodepend;
    private boolean persistent;
    private String dbPath;

    public BlackboardSettings() {
        autodepend = DEFAULT_AUTODEPEND;
        persistent = DEFAULT_PERSISTENT;
        dbPath = DEFAULT_DB_PATH;
    }

    public BlackboardSettings(BlackboardSettings other) {
        super(other);

        this.autodepend = other.autodepend;
        this.persistent = other.persistent;
        this.dbPath = other.dbPath;
    }

    public boolean process(Element node, String objectName) {
        String elem = node.getNodeName();

        // "restore" and "persistent" write the same field, so whichever element is processed last
        // wins.
        if (elem.equals("restore")) {
            // backward compatability
            System.out.println("Warning: 'restore' is deprecated, use 'persistent' instead");
            persistent = RunnerUtils.getBooleanAtt(node, "value", objectName, persistent);
        } else if (elem.equals(ELEMENT_AUTODEPEND)) {
            autodepend = RunnerUtils.getBooleanAtt(node, "value", objectName, autodepend);
        } else if (elem.equals(ELEMENT_PERSISTENT)) {
            persistent = RunnerUtils.getBooleanAtt(node, "value", objectName, persistent);
        } else if (elem.equals(ELEMENT_DB_PATH)) {
            // Read from the "dir" attribute, with the current value passed as the fallback.
            dbPath = RunnerUtils.getStringAtt(node, "dir", objectName, dbPath);
        } else {
            // Unrecognised elements go to the superclass, and its result is returned.
            return super.process(node, objectName);
        }

        return true;
    }

    public boolean getAutoDepend() {
        return autodepend;
    }

    public boolean getPersistent() {
        return persistent;
    }

    public String getDBPath() {
        return dbPath;
    }

    // write parameter settings to args list for exec
    public void addParamArgs(ArrayList args) {
        // Order does not matter to processArgs, which scans the whole list for its own entries.
        super.addParamArgs(args);

        args.add(PARAM_DB_PATH + dbPath);
        args.add(persistent ? PARAM_PERSISTENT_TRUE : PARAM_PERSISTENT_FALSE);
    }

    public void processArgs(ArrayList args) {
        // i advances only when an entry is kept, because remove shifts the next entry into slot i.
        // For example, ["dbPath=x", "-transient", "-foo"] loses its first two entries at i = 0,
        // keeps "-foo", and passes ["-foo"] to the superclass.
        for (int i = 0; i < args.size();) {
            String arg = (String) args.get(i);

            if (arg.startsWith(PARAM_DB_PATH)) {
                dbPath = arg.substring(PARAM_DB_PATH.length());
            } else if (arg.equals(PARAM_PERSISTENT_TRUE)) {
                persistent = true;
            } else if (arg.equals(PARAM_PERSISTENT_FALSE)) {
                persistent = false;
            } else {
                i++;
                continue;
            }

            args.remove(i);
        }

        super.processArgs(args);
    }

    public static final String PARAM_DB_PATH = "dbPath=";
    public static final String PARAM_PERSISTENT_TRUE = "-persistent";
    public static final String PARAM_PERSISTENT_FALSE = "-transient";

    static final String KEYSTORE_EXEC_ARG = "-Djavax.net.ssl.keyStore=";
    static final String KEYSTORE_PASSWORD_ENV = "MICA_KEYSTORE_PASSWORD";

    public void addExecArgs(ArrayList execArgs) {
        super.addExecArgs(execArgs);
        
        // Keystore settings are JVM system properties for the standard SSL classes, so they go
        // into the exec arguments rather than the parameter arguments, and only for an "ssl"
        // connection; the password goes in the environment (addExecEnv).
        if (getTransportConnection().equals("ssl")) {
            // Added only for "ssl" connections, as a system property in the exec arguments and not
            // among the parameter arguments.
            execArgs.add(KEYSTORE_EXEC_ARG + getKeyStore());
        }
    }

    public void addExecEnv(Map env) {
        super.addExecEnv(env);

        if (getTransportConnection().equals("ssl")) {
            // The password is converted to a string and passed through the environment, where the
            // child process reads it back through readExecEnv.
            env.put(KEYSTORE_PASSWORD_ENV, "" + getKeyStorePassword());
        }
    }
}

// vim:ts=4:sw=4:et:
