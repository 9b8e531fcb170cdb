/*
 * Runs the blackboard in its own process, following the same pattern as the agent launcher.
 * startProcess builds the command from the exec arguments, this class's name and the parameter
 * arguments. In the child, main parses those arguments into BlackboardSettings and initialises an
 * SQLBlackboard with the home, type path, database path and persistence flag. It then opens a
 * transport chosen by createTransport and hands shutdown to a BlackboardInputWatcherThread.
 * "<PROCESS>" lines on standard output mark progress for the runner.
 */
package unsw.cse.mica.runner;

import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import unsw.cse.mica.MicaException;
import unsw.cse.mica.blackboard.Blackboard;
import unsw.cse.mica.blackboard.BlackboardTransport;
import unsw.cse.mica.blackboard.SQLBlackboard;
import unsw.cse.mica.blackboard.XMLOverTCPBlackboardTransport;
import unsw.cse.mica.blackboard.secure.SecureXMLOverSSLBlackboardTransport;
import unsw.cse.mica.blackboard.secure.SecureXMLOverTCPBlackboardTransport;
import unsw.cse.mica.blackboard.secure.SimpleBlackboardSecurityManager;
import unsw.cse.mica.blackboard.secure.XMLOverSSLBlackboardTransport;
import unsw.cse.mica.util.Debug;
import unsw.cse.mica.util.ListProperties;

/**
 * The handler (runner and controller) for the blackboard itself.
 */
public class BlackboardHandler extends ProcessHandler {
    public BlackboardHandler(BlackboardSettings settings) {
        super("Blackboard", settings);
    }

    /**
     * Comes from the settings, which default to true.
     */
    public boolean getAutoDepend() {
        return ((BlackboardSettings) settings).getAutoDepend();
    }

    public boolean terminateAllowed() {
        // The blackboard handler refuses termination, unlike the agent handler.
        return false;
    }

    // start the process
    public boolean startProcess() {
        ArrayList args = new ArrayList();

        settings.addExecArgs(args);

        // Class to run...
        args.add(getClass().getName());

        // No extra class-name argument follows the main class here, so main treats every argument
        // as a setting.
        settings.addParamArgs(args);

        String[] argsList = (String[]) args.toArray(new String[args.size()]);

        Debug.dp(Debug.INFORMATION, "ProcessHandler(" + getName() + "): Command is: " + RunnerUtils.makeArrayString(argsList));

        try {
            // start the other process
            ProcessBuilder builder = new ProcessBuilder(argsList);
            // For an "ssl" connection, BlackboardSettings.addExecEnv puts the keystore password
            // into this environment.
            settings.addExecEnv(builder.environment());
            process = builder.start();
        } catch (IOException e) {
            String err = RunnerUtils.getExceptionString(e);
            JOptionPane.showMessageDialog(parentFrame, err, "Blackboard Construction Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return true;
    }

    /**
     * Makes the same four-way choice as the agent side, but passes only the port and no host. The
     * secure variants also get a security manager loaded from two files under the home directory;
     * for example, home "/opt/mica" gives "/opt/mica/config/security/agents.xml" and
     * ".../rules.xml".
     */
    static BlackboardTransport createTransport(Blackboard blackboard, BlackboardSettings settings) {
        BlackboardTransport transport;
        if (settings.getTransportProtocol().equals("secure")) {
            SimpleBlackboardSecurityManager securityManager = new SimpleBlackboardSecurityManager(settings.getHome()
                + "/config/security/agents.xml", settings.getHome() + "/config/security/rules.xml", blackboard
                .getTypeManager());

            if (settings.getTransportConnection().equals("ssl")) {
                transport = new SecureXMLOverSSLBlackboardTransport(blackboard, settings.getPort(), securityManager);
            } else {
                transport = new SecureXMLOverTCPBlackboardTransport(blackboard, settings.getPort(), securityManager);
            }
        } else {
            if (settings.getTransportConnection().equals("ssl")) {
                transport = new XMLOverSSLBlackboardTransport(blackboard, settings.getPort());
            } else {
                transport = new XMLOverTCPBlackboardTransport(blackboard, settings.getPort());
            }
        }
        return transport;
    }

    public static void main(String[] args) {
        // wrap up debugging so it goes to system.out.
        Debug.setDebugOut(System.out);
        // Stack traces go to stdout, because the runner reads only the process's standard output.
        System.setErr(System.out);
        // the keystore passwords the runner passed in the environment
        ProcessSettings.readExecEnv();

        Debug.dp(Debug.INFORMATION, "BlackboardHandler: Starting new blackboard process with args: " + RunnerUtils.makeArrayString(args));

        ArrayList arglist = new ArrayList();

        // Every argument is copied, with no leading class name to skip.
        for (int i = 0; i < args.length; i++) {
            arglist.add(args[i]);
        }

        BlackboardSettings settings = new BlackboardSettings();
        settings.processArgs(arglist);
        Debug.setDebugLevel(settings.getDebug());

        // check for unknown argument and report.
        for(int i = 0; i < arglist.size(); i++) {
            Debug.dp(Debug.IMPORTANT, "BLACKBOARDHANDLER: Warning: Unknown command line parameter \"" + arglist.get(i) + "\"");
        }

        ListProperties props = new ListProperties();

        props.add("micaHome", settings.getHome());
        props.add("typePath", settings.getTypePath());
        props.add("dbPath", settings.getDBPath());
        // The boolean is turned into the text "true" or "false" for the properties list.
        props.add("persistent", "" + settings.getPersistent());

        SQLBlackboard blackboard = new SQLBlackboard();

        // Printed before init, so if init fails the runner sees "initialising" with no matching
        // "initialised".
        System.out.println("<PROCESS> initialising");

        try {
            blackboard.init(props);
        } catch (MicaException e) {
            e.printStackTrace();
            // A failed init only returns from main; the transport has not been created yet, so
            // there is nothing to close.
            return;
        }

        BlackboardTransport transport = createTransport(blackboard, settings);

        try {
            transport.open();
        } catch (MicaException e) {
            // only way to handle is to uninit and quit.
            System.err.println("Error opening transport: " + e);
            e.printStackTrace();

            try {
                // The blackboard is terminated before exiting, so that a failed transport open
                // does not leave it initialised.
                blackboard.terminate();
            } catch (MicaException e2) {
                System.err.println("Error closing blackboard: " + e2);
            }

            // Exits with status 1 rather than returning, so the process ends even if other threads
            // are still running.
            System.exit(1);
        }

        // Reported only after the transport has opened.
        System.out.println("<PROCESS> initialised");

        (new BlackboardInputWatcherThread(blackboard, transport)).start();
    }
}
