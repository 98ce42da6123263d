/*
 * Static helpers that show Swing message and confirmation dialogs with one shared parent frame and
 * log errors through java.util.logging. At class load the option-pane button and title texts are
 * replaced by localized strings from the core/Bundle resource bundle where present, and
 * noYesDialog reads those UIManager entries back for its buttons. Message dialogs go through
 * showMessage, which by default queues the dialog on the event dispatch thread when called from
 * another thread. Confirmation dialogs run on the caller's thread and return the user's choice.
 */
package psi.bioreactor.core.utils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class DialogUtils {

	private static final Logger logger = Logger.getLogger(DialogUtils.class.getName());


	static {
		// Localized option pane texts from the bundle
		String[] keys = {"OptionPane.yesButtonText", "OptionPane.noButtonText", "OptionPane.okButtonText",
			"OptionPane.cancelButtonText", "OptionPane.titleText"};

		ResourceBundle bundle = ResourceBundle.getBundle("core/Bundle");

		// Keys absent from the bundle are skipped, leaving the Swing defaults in place.
		for(String key : keys) {
			try {
				String val = bundle.getString(key);
				UIManager.put(key, val);
			}
			catch(MissingResourceException ignored) {}
		}
	}


	/**
	 * Owner for dialogs that take no explicit component; while it is null, JOptionPane uses its
	 * default frame.
	 */
	private static JFrame parent;


	public static void setParent(JFrame frame) {
		parent = frame;
	}


	public static JFrame getParent() {
		return parent;
	}


	public static void showErrorMessage(Throwable e) {
		logMessage(e);
		// For example an IOException with message "disk full" shows as "IOException: disk full".
		String msg = e.getClass().getSimpleName() + ": " + e.getMessage();
		showMessage(JOptionPane.ERROR_MESSAGE, msg, true);
	}


	public static void showErrorMessage(String msg) {
		logMessage(msg);
		showMessage(JOptionPane.ERROR_MESSAGE, msg, true);
	}


	public static void showWarningMessage(String msg) {
		showMessage(JOptionPane.WARNING_MESSAGE, msg, true);
	}


	public static void showInfoMessage(String msg) {
		showMessage(JOptionPane.INFORMATION_MESSAGE, msg, true);
	}


	/**
	 * Shows on the calling thread without the event-thread check, so the call blocks until the
	 * dialog is closed.
	 */
	public static void showInfoMessageN(String msg) {
		showMessage(JOptionPane.INFORMATION_MESSAGE, msg, false);
	}


	private static void showMessage(int msgType, Object msg, boolean useEDT) {
		String type;
		switch (msgType) {
			case JOptionPane.ERROR_MESSAGE:
				type = "Error";
				break;
			case JOptionPane.WARNING_MESSAGE:
				type = "Warning";
				break;
			default:
				type = "Info";
				break;
		}

		if (useEDT) {
			// Off the event thread the dialog is queued with invokeLater, so this call returns
			// before the user sees or closes it.
			if (!EventQueue.isDispatchThread()) {
				Runnable run = () -> JOptionPane.showMessageDialog(parent, msg, type, msgType);

				EventQueue.invokeLater(run);
			}
			else {
				JOptionPane.showMessageDialog(parent, msg, type, msgType);
			}
		}
		else {
			JOptionPane.showMessageDialog(parent, msg, type, msgType);
		}
	}


	public static void showInfoMessageCp(String msg) {
		// Copyable text area
		JTextArea textArea = new JTextArea(msg);
		Font font = textArea.getFont();
		if (font.getSize() < 10) {
			font = font.deriveFont(font.getSize() + 3f);
			textArea.setFont(font);
		}
		textArea.setEditable(false);
		textArea.setSize(textArea.getPreferredSize().width, 1);
		JScrollPane scrollPane = new JScrollPane(textArea);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setPreferredSize(null);
		Dimension dim = scrollPane.getPreferredSize();
		// Caps the size at 800x500 after adding 20 to the width: a 300x900 preferred size becomes
		// 320x500 and scrolls vertically.
		dim.height = Math.min(dim.height, 500);
		dim.width = Math.min(dim.width + 20, 800);
		scrollPane.setPreferredSize(dim);
		// Moves the caret to the start so the scroll pane opens on the first line.
		textArea.setCaretPosition(0);
		
		showMessage(JOptionPane.INFORMATION_MESSAGE, scrollPane, true);
	}


	public static void logMessage(String msg) {
		logger.severe(msg);
	}


	public static void logMessage(Throwable e) {
		logger.log(Level.SEVERE, "", e);
	}


	/**
	 * Show confirmation dialog. UI must be in Event Dispatch Thread
	 *
	 * @param msg
	 * @return True if Yes option was chosen, false otherwise
	 */
	public static boolean yesNoDialog(String msg) {
		return JOptionPane.showConfirmDialog(parent, msg, null, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}


	public static boolean yesNoDialog(Component parentComp, String msg) {
		return yesNoDialog(parentComp, msg, null);
	}


	public static boolean yesNoDialog(Component parentComp, String msg, String title) {
		return JOptionPane.showConfirmDialog(parentComp, msg, title, JOptionPane.YES_NO_OPTION)
			== JOptionPane.YES_OPTION;
	}


	/**
	 * Dialog with the No default button that is focused
	 * @param msg
	 * @return
	 */
	public static boolean noYesDialog(String msg) {
		return noYesDialog(parent, msg);
	}


	public static boolean noYesDialog(Component parentComp, String msg) {
		return noYesDialog(parentComp, msg, null);
	}


	public static boolean noYesDialog(Component parentComp, String msg, String title) {
		String yes = (String) UIManager.get("OptionPane.yesButtonText");
		String no = (String) UIManager.get("OptionPane.noButtonText");

		// Spaces pad the button labels; index 0 is Yes, so a Yes click returns YES_OPTION (0) and
		// closing the dialog gives false.
		Object[] options = {" " + yes + " ", " " + no + " "};
		// Passing No as the initial value makes it the focused default button.
		Object def = options[1];

		return JOptionPane.showOptionDialog(parentComp, msg, title, JOptionPane.YES_NO_OPTION,
			JOptionPane.QUESTION_MESSAGE, null, options, def) == JOptionPane.YES_OPTION;
	}
}
