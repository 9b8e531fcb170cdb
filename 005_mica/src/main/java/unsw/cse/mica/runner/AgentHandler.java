/*
 * Launches an agent in its own process and, inside that process, builds the agent and connects it.
 * On the runner side, startProcess assembles a command from the settings' exec arguments, this
 * class's name as the main class, the agent class name and the parameter arguments, and starts it
 * with the settings' environment. In the child, main reverses that encoding: it takes the agent
 * class from args[0], parses the rest into AgentSettings, creates the agent reflectively,
 * optionally wraps it, gives it a transport from createTransport and initialises it. Lines
 * starting "<PROCESS>" on standard output report progress to the runner, and after a successful
 * init an input watcher thread handles termination.
 */
package unsw.cse.mica.runner;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import unsw.cse.mica.agent.Agent;
import unsw.cse.mica.agent.AgentTransport;
import unsw.cse.mica.agent.XMLOverTCPAgentTransport;
import unsw.cse.mica.agent.transport.secure.SecureXMLOverSSLAgentTransport;
import unsw.cse.mica.agent.transport.secure.SecureXMLOverTCPAgentTransport;
import unsw.cse.mica.agent.transport.secure.XMLOverSSLAgentTransport;
import unsw.cse.mica.util.Debug;

/**
 * Utility for managing agents.
 */
public class AgentHandler extends ProcessHandler {
    public static final String START = "start";
    public static final String DISCONNECT = "disconnect";

    private String className;

    public AgentHandler(String name, String className, AgentSettings settings) {
        super(name, settings);

        this.className = className;
    }

    /**
     * Returns true for agents, where the blackboard handler returns false.
     */
    public boolean terminateAllowed() {
        return true;
    }

    // start a new process running this agent
    protected boolean startProcess() {
        ArrayList args = new ArrayList();

        // Exec arguments must come before the main class name, because anything after the class is
        // passed to main as program arguments.
        settings.addExecArgs(args);

        // Class to run...
        args.add(getClass().getName());
        // main reads this as args[0], so it must directly follow the class name.
        args.add(className);

        // The parameter arguments put "-host=..." and the shared settings first, then a "--"
        // separator, then the agent properties; AgentSettings.processArgs depends on that layout.
        settings.addParamArgs(args);

        String[] argsList = (String[]) args.toArray(new String[args.size()]);

        Debug.dp(Debug.INFORMATION, "ProcessHandler(" + getName() + "): Command is: " + RunnerUtils.makeArrayString(argsList));

        try {
            // start the other process
            ProcessBuilder builder = new ProcessBuilder(argsList);
            // The environment carries the keystore passwords that the child reads back through
            // ProcessSettings.readExecEnv.
            settings.addExecEnv(builder.environment());
            process = builder.start();
        } catch (IOException e) {
            String err = RunnerUtils.getExceptionString(e);
            JOptionPane.showMessageDialog(parentFrame, err, "Agent Construction Error", JOptionPane.ERROR_MESSAGE);
            // A launch failure is shown in a dialog and reported to the caller as false, with
            // process left unset by this call.
            return false;
        }

        return true;
    }

    /**
     * Two string checks choose among four transports: "secure" selects the password-carrying
     * variants and "ssl" selects SSL over TCP, and any other values fall through to the plain TCP
     * one. For example, protocol "secure" with connection "tcp" gives
     * SecureXMLOverTCPAgentTransport.
     */
    static AgentTransport createTransport(Agent agent, AgentSettings settings) {
        AgentTransport transport;
        if (settings.getTransportProtocol().equals("secure")) {
            if (settings.getTransportConnection().equals("ssl")) {
                transport = new SecureXMLOverSSLAgentTransport(agent, settings.getHost(), settings.getPort(), settings
                    .getTransportPassword());
            } else {
                transport = new SecureXMLOverTCPAgentTransport(agent, settings.getHost(), settings.getPort(), settings
                    .getTransportPassword());
            }
        } else {
            if (settings.getTransportConnection().equals("ssl")) {
                transport = new XMLOverSSLAgentTransport(agent, settings.getHost(), settings.getPort());
            } else {
                transport = new XMLOverTCPAgentTransport(agent, settings.getHost(), settings.getPort());
            }
        }
        return transport;
    }

    /**
     * Main entry point for distributed agent instantiation.
     */
    public static void main(String[] args) throws Exception {
        // wrap up debugging so it goes to system.out.
        Debug.setDebugOut(System.out);
        // The runner reads only this process's standard output, so stack traces written to stderr
        // would otherwise be lost.
        System.setErr(System.out);
        // the keystore passwords the runner passed in the environment
        ProcessSettings.readExecEnv();

        Debug.dp(Debug.INFORMATION, "Start new Agent process with args: ");
        for (int i = 0; i < args.length; i++) {
            Debug.dp(Debug.INFORMATION, "  " + args[i]);
        }

        // With no arguments at all this throws ArrayIndexOutOfBoundsException out of main.
        String agentClassName = args[0];

        ArrayList arglist = new ArrayList();

        for (int i = 1; i < args.length; i++) {
            arglist.add(args[i]);
        }

        AgentSettings settings = new AgentSettings();

        // Removes the entries it recognises, including the "--" separator and every agent property
        // after it, so whatever remains in arglist is unrecognised.
        settings.processArgs(arglist);

        // Set only after parsing, so the argument echo above is filtered by the default debug
        // level.
        Debug.setDebugLevel(settings.getDebug());

        // check for unknown argument and report.
        for(int i = 0; i < arglist.size(); i++) {
            Debug.dp(Debug.IMPORTANT, "Warning: Unknown command line parameter \"" + arglist.get(i) + "\"");
        }

        // Makes the home directory visible to the agent through the properties it receives in
        // init.
        settings.getArgs().add("micaHome", settings.getHome());

        Agent target = null;
        Constructor constructor;

        Class klass = Class.forName(agentClassName);
        // The agent class needs a public no-argument constructor; otherwise NoSuchMethodException
        // propagates out of main.
        constructor = klass.getConstructor();

        try {
            target = (Agent) constructor.newInstance();
        } catch (InvocationTargetException e) {
            // Unwraps the constructor's own exception so it surfaces directly; an Error thrown by
            // the constructor stays wrapped.
            if (e.getTargetException() instanceof Exception) {
                throw (Exception) e.getTargetException();
            } else {
                throw e;
            }
        }

        if (settings.getCatchExceptions()) {
            // The agent is wrapped before the transport is created, so the transport is bound to
            // the wrapper rather than the bare agent.
            target = new RunnerAgentWrapper(target);
        }

        AgentTransport at = createTransport(target, settings);

        if(settings.getCatchExceptions()) {
            at = new RunnerAgentTransportWrapper(at);
        }

        target.setTransport(at);

        try {
            System.out.println("<PROCESS> initialising");
            // Any Throwable from init, including Errors, leads to disconnecting the transport and
            // returning without starting the watcher thread.
            target.init(settings.getArgs());
            System.out.println("<PROCESS> initialised");
        } catch (Throwable e) {
            // failure.  tidy up.
            e.printStackTrace();
            System.out.println("<PROCESS> terminating");
            at.disconnect();
            System.out.println("<PROCESS> terminated");
            return;
        }

        // if everything is ok, we'll let the watcher thread from now on do it.
        new AgentInputWatcherThread(target).start();
    }
}
