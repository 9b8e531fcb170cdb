package unsw.cse.mica.runner;

import javax.swing.JOptionPane;

import unsw.cse.mica.MicaException;
import unsw.cse.mica.agent.Agent;
import unsw.cse.mica.agent.AgentTransport;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.util.MicaProperties;

/**
 * Wrapper for an Agent. Catches exceptions raised by the agent's
 * handlers and shows them in a dialog.
 */
class RunnerAgentWrapper implements Agent {
	Agent agent;
	
	public RunnerAgentWrapper(Agent agent)  {
		this.agent = agent;
	}
	
	/**
	 * Method getTransport.
	 * @return AgentTransport
	 */
	public AgentTransport getTransport() {
		return agent.getTransport();
	}
	
	/**
	 * Method setTransport.
	 * @param transport
	 */
	public void setTransport(AgentTransport transport) {
		agent.setTransport(transport);
	}
	
	/**
	 * Initialises the wrapped agent.
	 * @param props MicaProperties passed to the wrapped agent.
	 * @exception unsw.cse.mica.MicaException if init. fails.
	 */
	public void init(MicaProperties props) throws MicaException {
		// Init is not wrapped, so a MicaException reaches the caller and can abort startup.
		agent.init(props);
	}

	/**
	 * Method handleNewMob.
	 * @param newMob
	 */
	public void handleNewMob(Mob newMob) {
		try {
			agent.handleNewMob(newMob);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(
				null,
				RunnerUtils.getExceptionString(e),
				"Exception raised (Caught by runner)",
				JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Handles a deleted mob.
	 * @param delMob Mob that has been deleted.
	 */
	public void handleDeletedMob(Mob delMob) {
		try {
			agent.handleDeletedMob(delMob);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(
				null,
				RunnerUtils.getExceptionString(e),
				"Exception raised (Caught by runner)",
				JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Handles a replaced mob.
	 * @param oldMob Old mob that has been replaced.
	 * @param newMob New mob that has replaced old mob.
	 */
	public void handleReplacedMob(Mob oldMob, Mob newMob) {
		try {
			agent.handleReplacedMob(oldMob, newMob);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(
				null,
				RunnerUtils.getExceptionString(e),
				"Exception raised (Caught by runner)",
				JOptionPane.ERROR_MESSAGE);
		}
	}

	/** 
	 * Handles TypeManager changes.
	 */
	public void handleTypeManagerChanged() { 
		try {
			agent.handleTypeManagerChanged();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(
				null,
				RunnerUtils.getExceptionString(e),
				"Exception raised (Caught by runner)",
				JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Terminates the wrapped agent.
	 */
	public void terminate() {
		try {
			// A failure during terminate is reported but not rethrown, so shutdown continues.
			agent.terminate();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(
				null,
				RunnerUtils.getExceptionString(e),
				"Exception raised (Caught by runner)",
				JOptionPane.ERROR_MESSAGE);
		}
	}

}
