package unsw.cse.mica.runner;

import java.util.List;

import javax.swing.JOptionPane;

import unsw.cse.mica.TransportException;
import unsw.cse.mica.agent.AgentTransport;
import unsw.cse.mica.agent.MessageHandler;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.data.TypeManager;

/**
 * Wrapper for an AgentTransport. catches all exceptions and shows
 * them in a dialog
 * 
 *
 */
public class RunnerAgentTransportWrapper implements AgentTransport {
	AgentTransport at;
	
	public RunnerAgentTransportWrapper(AgentTransport at)  {
		this.at = at;
	}

	public AgentTransport getUnderlyingTransport() { return at; }

	/**
	 * Returns whether or not the transport is connected
	 * @return boolean
	 */
	public boolean isConnected() {
		// Status, name, handler and type manager calls are passed straight through without
		// catching.
		return at.isConnected();
	}
		
	/**
	 * Returns the name of the agent associated with the transport.
	 * @return String
	 */
	public String getAgentName() {
		return at.getAgentName();
	}
		
	/**
	 * Sets the message handler for the agent transport.
	 * @param handler The MessageHandler that will handle the transport's
	 * messages.
	 */
	public void setMessageHandler(MessageHandler handler) {
		at.setMessageHandler(handler);
	}
	
	/**
	 * Gets the type manager from the wrapped transport.
	 * @return TypeManager
	 * @exception unsw.cse.mica.TransportException if the wrapped transport
	 * fails.
	 */
	public TypeManager getTypeManager() throws TransportException {
		return at.getTypeManager();
	}
	
	/**
	 * Method connect.
	 * @param name
	 * @return String
	 */
	public String connect(String name) {
		try {
			return at.connect(name);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(
				null,
				RunnerUtils.getExceptionString(e),
				"Exception raised (Caught by runner)",
				JOptionPane.ERROR_MESSAGE);
			// A failed connect returns null rather than an agent name.
			return null;
		}
	}

	/**
	 * Method deleteMob.
	 * @param mobName
	 */
	public void deleteMob(String mobName) {
		try {
			at.deleteMob(mobName);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(
				null,
				RunnerUtils.getExceptionString(e),
				"Exception raised (Caught by runner)",
				JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Method disconnect.
	 */
	public void disconnect() {
		try {
			at.disconnect();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(
				null,
				RunnerUtils.getExceptionString(e),
				"Exception raised (Caught by runner)",
				JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Method mobSearch.
	 * @param r
	 * @return List
	 */
	public List mobSearch(String r) {
		try {
			return at.mobSearch(r);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(
				null,
				RunnerUtils.getExceptionString(e),
				"Exception raised (Caught by runner)",
				JOptionPane.ERROR_MESSAGE);
		}
		// Reached only after an exception, since the try returns on success.
		return null;
	}

	/**
	 * Method readMob.
	 * @param moboid
	 * @return Mob
	 */
	public Mob readMob(String moboid) {
		try {
			return at.readMob(moboid);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(
				null,
				RunnerUtils.getExceptionString(e),
				"Exception raised (Caught by runner)",
				JOptionPane.ERROR_MESSAGE);
		}
		return null;
	}

	/**
	 * Method register.
	 * @param name
	 */
	public void register(String name) {
		try {
			at.register(name);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(
				null,
				RunnerUtils.getExceptionString(e),
				"Exception raised (Caught by runner)",
				JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Method unregister.
	 * @param name
	 */
	public void unregister(String name) {
		try {
			at.unregister(name);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(
				null,
				RunnerUtils.getExceptionString(e),
				"Exception raised (Caught by runner)",
				JOptionPane.ERROR_MESSAGE);
		}		
	}

	/**
	 * Method writeMob.
	 * @param newMob
	 * @return String
	 */
	public String writeMob(Mob newMob) {
		try {
			return at.writeMob(newMob);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(
				null,
				RunnerUtils.getExceptionString(e),
				"Exception raised (Caught by runner)",
				JOptionPane.ERROR_MESSAGE);
		}
		return null;
	}
	
	/**
	 * Method replaceMob.
	 * @param replacementMob
	 */
	public void replaceMob(Mob replacementMob) {
		try {
			at.replaceMob(replacementMob);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(
				null,
				RunnerUtils.getExceptionString(e),
				"Exception raised (Caught by runner)",
				JOptionPane.ERROR_MESSAGE);
		}
	}

}
