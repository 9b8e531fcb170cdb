package unsw.cse.framescript;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Dialogs shared by the FrameScript windows.
 */
public class GUI {

	/**
	 * Shows the exception's message in an error dialog over the given component.
	 */
	public static void showException(Exception e, Component parent) {
		// The dialog is modal, so this returns only once it is closed. The title is the
		// exception's simple class name.
		JOptionPane.showMessageDialog(parent, e.getMessage(),
				e.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
	}
}
