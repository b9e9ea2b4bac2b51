/*
 * Opens an 800×600 window titled with the application name and holding one tabbed panel; closing
 * it disposes the window and calls Shared.exit instead of the default close action. Tabs are added
 * and removed by title through invokeLater, so callers on any thread change them on the Swing
 * event thread, in the order of the calls.
 */
package art.servers.gui;

import art.servers.Shared;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Main window of the server: a tab per device controller
 */
public class ArticWindow extends JFrame {

	private final ArticPanel panel = new ArticPanel();

	public ArticWindow() {
		super(Shared.getApplicationName());
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				dispose();
				Shared.exit();
			}
		});
		add(panel);
		setSize(800, 600);
		setVisible(true);
	}

	public ArticPanel getArticPanel() {
		return panel;
	}

	/**
	 * Tabs of the window, by title
	 */
	public static class ArticPanel extends JTabbedPane {

		/**
		 * Adds a tab showing the text
		 */
		public void addTab(String title, String text) {
			SwingUtilities.invokeLater(() -> {
				JTextArea area = new JTextArea(text);
				area.setEditable(false);
				addTab(title, new JScrollPane(area));
			});
		}

		public void removeTab(String title) {
			SwingUtilities.invokeLater(() -> {
				// When several tabs share a title, only the first is removed; an unknown title
				// does nothing.
				int index = indexOfTab(title);
				if (index >= 0) {
					removeTabAt(index);
				}
			});
		}
	}
}
