/*
 * Shuts the blackboard process down on request. onTerminate closes the transport, terminates the
 * blackboard and then runs the base class's termination.
 */
package unsw.cse.mica.runner;

import unsw.cse.mica.MicaException;
import unsw.cse.mica.blackboard.Blackboard;
import unsw.cse.mica.blackboard.BlackboardTransport;

/**
 * The thread subclass for the blackboard input watcher.
 */
class BlackboardInputWatcherThread extends ProcessInputWatcherThread {
    Blackboard bb;
    BlackboardTransport transport;

    public BlackboardInputWatcherThread(Blackboard bb, BlackboardTransport transport) {
        super("Blackboard");

        this.bb = bb;
        this.transport = transport;
    }

    // shut down blackboard on terminate.
    public void onTerminate() {
        System.out.println("<PROCESS> terminating");

        try {
            // If close throws, bb.terminate is skipped and "terminated" is not printed, but
            // super.onTerminate still runs.
            transport.close();
            bb.terminate();

            System.out.println("<PROCESS> terminated");
        } catch (MicaException e) {
            System.out.println("Error terminating blackboard: " + e.toString());
        }

        super.onTerminate();
    }
}

// vim:ts=4:sw=4:et:
