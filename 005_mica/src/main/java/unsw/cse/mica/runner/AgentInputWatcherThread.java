package unsw.cse.mica.runner;

import unsw.cse.mica.agent.Agent;

/**
 * Input watcher thread for communicating with an Agent process.
 */
class AgentInputWatcherThread extends ProcessInputWatcherThread {
    Agent agent;

    public AgentInputWatcherThread(Agent agent) {
        super(agent.getClass().getName());
        this.agent = agent;
    }

    /**
     * Exceptions from terminate are only printed, so "terminated" is still reported and
     * super.onTerminate always runs.
     */
    public void onTerminate() {
        // clean up agent to ensure disconnected from bb.
        System.out.println("<PROCESS> terminating");

        try {
            agent.terminate();
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("<PROCESS> terminated");

        super.onTerminate();
    }
}
