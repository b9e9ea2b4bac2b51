package art.library.gui.flat;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

/**
 * Modal message dialog
 */
public class FlatDialog {

	/**
	 * Shows a modal message; with no display, title and message go to standard error
	 * 
	 * @param parent component the dialog belongs to, or null
	 * @param title title of the dialog
	 * @param message message to show
	 * @param modal true, the dialog is always modal
	 * @param type type of message, 0 for an error
	 */
	public static void showDialog(Component parent, String title, String message, boolean modal, byte type) {
		if (GraphicsEnvironment.isHeadless()) {
			System.err.println(title + ": " + message);
			return;
		}
		JOptionPane.showMessageDialog(parent, message, title, type == 0 ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
	}
}
