package unsw.cse.mica.runner;

import java.awt.Component;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import unsw.cse.mica.util.Debug;

/**
 * The parent-side controller of one child process (the blackboard or an agent). The child's
 * output is copied to output and to logs/name.log by an InputOutputBridge, which passes its
 * "&lt;PROCESS&gt; ..." lines to onMessage. The child stops when it reads the terminate command
 * or the end of its standard input (ProcessInputWatcherThread).
 */
public abstract class ProcessHandler {
    /** The command that makes the child terminate. */
    public static final String TERMINATE = "terminate";

    /** The state before the child has reported anything, and after it has exited. */
    public static final String STOPPED = "stopped";

    ProcessSettings settings;
    Process process;
    OutputStream output = System.out;
    String name;
    Component parentFrame;

    private String state = STOPPED;
    private InputOutputBridge bridge;
    private boolean stopping;

    public ProcessHandler(String name, ProcessSettings settings) {
        this.name = name;
        this.settings = settings;
    }

    public String getName() {
        return name;
    }

    public Component getParentFrame() {
        return parentFrame;
    }

    /**
     * The last state the child reported (initialising, initialised, terminating, terminated), or
     * stopped.
     */
    public synchronized String getState() {
        return state;
    }

    public synchronized boolean isRunning() {
        return process != null && process.isAlive();
    }

    /**
     * Starts the child and the copying of its output. Returns false if it runs already or could
     * not be started.
     */
    public synchronized boolean start() {
        if (isRunning()) {
            return false;
        }
        // Cleared on every start, so a child stopped earlier can be auto-restarted again after a
        // fresh start.
        stopping = false;
        if (!startProcess()) {
            return false;
        }
        bridge = new InputOutputBridge(this);
        bridge.start();
        // The watcher holds on to the Process it waits on. onExit compares it with process, so a
        // late exit of an old child leaves the bridge and state of a newer child alone.
        final Process p = process;
        Thread exitWatcher = new Thread("ProcessHandler-" + name) {
            public void run() {
                try {
                    p.waitFor();
                } catch (InterruptedException e) {
                    return;
                }
                onExit(p);
            }
        };
        // Daemon, so a child that never exits does not keep this JVM alive.
        exitWatcher.setDaemon(true);
        exitWatcher.start();
        return true;
    }

    /**
     * Sends the terminate command and closes the child's input; the child is killed if it has not
     * ended within the given time.
     */
    public void stop(long timeoutMs) {
        Process p;
        // stopping is set before the terminate command is sent, so onExit, when it sees the exit,
        // does not restart the child.
        synchronized (this) {
            stopping = true;
            p = process;
        }
        if (p == null) {
            return;
        }
        try {
            OutputStream in = p.getOutputStream();
            in.write((TERMINATE + "\n").getBytes());
            in.close();
        } catch (IOException e) {
            // The write or close fails when the child has already exited and its pipe is closed;
            // the wait below still runs.
            Debug.dp(Debug.INFORMATION, "ProcessHandler(" + name + "): child input already closed");
        }
        // Waits without holding the monitor, so onExit and getState are not blocked while the
        // child winds down.
        try {
            if (!p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                p.destroy();
            }
        } catch (InterruptedException e) {
            p.destroy();
        }
    }

    void onMessage(String message) {
        Debug.dp(Debug.INFORMATION, "ProcessHandler(" + name + "): " + message);
        synchronized (this) {
            // The message text becomes the state verbatim; Runner waits for exactly "initialised".
            state = message;
        }
    }

    /**
     * The child has exited: restart it if the restart mode is auto and nobody stopped it.
     */
    private void onExit(Process p) {
        boolean restart;
        synchronized (this) {
            if (p != process) {
                return;
            }
            bridge.stop();
            state = STOPPED;
            restart = !stopping && ProcessSettings.RESTART_AUTO.equals(settings.getRestart());
        }
        Debug.dp(Debug.INFORMATION, "ProcessHandler(" + name + "): exited with " + p.exitValue());
        if (restart) {
            // Called outside the synchronized block. start is synchronized itself, resets stopping
            // and starts a new exit watcher for the new process.
            start();
        }
    }

    /**
     * Starts the child process and sets process; returns false on failure.
     */
    protected abstract boolean startProcess();
}
