/*
 * Builds the Commander window, which connects to one device picked from a combo box and offers two
 * tabs: an interactive command panel and a JavaScript editor whose scripts reach the device
 * through the 'theDevice' binding. Picking an entry tears down the previous device stub and starts
 * a new one. The new stub's status events update the status icon and, on activation, hand a
 * DirectDeviceWrapper to the command panel. Script runs switch the Run and Stop buttons, and the
 * executor's finished callback switches them back. Script output goes to the console area, and
 * without a server tunnel address a serial port detector adds and removes combo entries as ports
 * come and go.
 */
package psi.bioreactor.commander;

import de.sciss.syntaxpane.syntaxkits.JavaScriptSyntaxKit;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.script.ScriptException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultCaret;

import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.communication.dispatch.StatusEvent;
import psi.bioreactor.core.communication.dispatch.StatusListener;
import psi.bioreactor.core.communication.message.MessageListener;
import psi.bioreactor.core.gui.IconSupport;
import psi.bioreactor.core.gui.commander.CommanderPanelBase;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.scripting.ScriptExecutor;
import psi.bioreactor.core.utils.DialogUtils;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.server.live.DeviceStub;
import psi.bioreactor.transport.serial.SerialClient;
import psi.bioreactor.transport.serial.SerialPortDetector;

public class CommanderView extends javax.swing.JFrame {

	/**
	 * Named after CommanderApp's class, so records logged here share the application's logger.
	 */
	private static final Logger logger = Logger.getLogger(CommanderApp.class.getName());

	/**
	 * Application object holding the script executor, the device stub lifecycle and the message
	 * listeners; set once in the constructor.
	 */
	private CommanderApp instance;

	/**
	 * Run and Stop toolbar buttons; notifyStart and notifyStop keep exactly one of them enabled.
	 */
	private JButton runButton;

	private JButton stopButton;

	/**
	 * Backs the scripts' 'stdout' binding: each byte written is appended to the console as one
	 * character.
	 */
	private class CustomOutputStream extends OutputStream {

		public CustomOutputStream() {
		}

		@Override
		public void write(int b) throws IOException {
			addConsole(String.valueOf((char) b));
		}

	}

	/**
	 * Backs the 'stderr' binding the same way, so error output lands in the same console area as
	 * normal output.
	 */
	private class CustomErrorStream extends OutputStream {

		public CustomErrorStream() {
		}

		@Override
		public void write(int b) throws IOException {
			addConsole(String.valueOf((char) b));
		}

	}

	/**
	 * Creates new form CommanderView
	 */
	public CommanderView(CommanderApp instanceP) {
		// Components must exist before anything below touches scriptEditor, consoleArea or
		// deviceCombo.
		initComponents();

		this.instance = instanceP;
		setIconImages(IconSupport.PSI_ICONS);

		ScriptExecutor executor = instance.executor;
		executor.addFinishedListener(new ScriptExecutor.FinishedListener() {

			@Override
			public void notifyFinished(final ScriptException ex) {

				// The UI work is posted with invokeLater, so Swing is touched only on the event
				// thread whatever thread reports completion.
				EventQueue.invokeLater(new Runnable() {

					@Override
					public void run() {
						notifyStop();
						if (ex != null) {
							String err = ScriptExecutor.getScriptError(ex);
							// Errors with no file name, or one starting with '<', are shown in a
							// modal dialog; all others go to the editor's status line.
							if (ex.getFileName() == null || ex.getFileName().startsWith("<")) {
								DialogUtils.showErrorMessage(err);
							}
							else
								scriptEditor.setStatusText(err, true);
						}
					}
				});
			}
		});
		// Both streams and the logger become script globals, so scripts can print to the console
		// and write log records.
		PrintStream outStream = new PrintStream(new CustomOutputStream());
		executor.putBinding("stdout", outStream);
		PrintStream errStream = new PrintStream(new CustomErrorStream());
		executor.putBinding("stderr", errStream);
		executor.putBinding("theLogger", logger);

		// If the kit rejects this configuration, the exception is swallowed and the editor is left
		// uninitialized.
		try {
			JavaScriptSyntaxKit kit = new JavaScriptSyntaxKit();
			// remove execution from script, and the kit's Ctrl+E (delete lines): it executes the script
			kit.getConfig().remove("Action.execute-script");
			kit.getConfig().put("Action.delete-lines", "de.sciss.syntaxpane.actions.DeleteLinesAction");
			scriptEditor.initialize(executor, true, kit);
		} catch (IllegalArgumentException ex) {
		}

		// Sample script shown at startup: three rounds that print a step number, send two commands
		// by name and pause one second.
		scriptEditor.setText("for (var i=0; i<3; i++) {\n  stdout.println(\"step \" + i);\n  theDevice.send(\"who\");\n  theDevice.send(\"get-device-name\");\n  Thread.sleep(1000);\n}");

		// add run button
		Action action = new AbstractAction("Execute") {

			@Override
			public void actionPerformed(ActionEvent evt) {
				// A script needs a connected device; with no sender the run is refused before the
				// buttons change.
				ICommandScripter sender = commanderPanel.getSender();
				if (sender == null) {
					DialogUtils.showErrorMessage("Device not connected");
					return;
				}
				// hasError stays true if any step throws, so the buttons are reset at once; after
				// a successful async start they stay in running state until the finished listener
				// calls notifyStop.
				boolean hasError = true;
				notifyStart();
				try {
					// Bound again on every run, so the script talks to whichever device is
					// selected at that moment.
					executor.putBinding("theDevice", commanderPanel.getSender());
					executor.setSource(scriptEditor.getText());
					executor.executeScriptAsync();
					hasError = false;
				} catch (ScriptException ex) {
					String msg = ScriptExecutor.getScriptError(ex);
					scriptEditor.setStatusText(msg, true);
				} catch (Exception ex) {
					String msg = ScriptExecutor.getScriptError(ex);
					scriptEditor.setStatusText(msg, true);
				}
				if (hasError)
					notifyStop();
			}
		};
		runButton = scriptEditor.addToolbarButton(IconSupport.createIcon("script_run"), action, "Execute the script", KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK));

		action = new AbstractAction("Stop") {

			@Override
			public void actionPerformed(ActionEvent evt) {
				// Stops the script and resets the buttons right away; the finished listener may
				// call notifyStop again, which only sets the same enabled flags.
				instance.executor.stopScript();
				notifyStop();
			}
		};
		stopButton = scriptEditor.addToolbarButton(IconSupport.createIcon("script_stop"), action, "Stop the script", null);

		// Start in idle state: Run enabled, Stop disabled.
		notifyStop();

		DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
		CommanderConfig cfg = CommanderConfig.getConfig();
		// The configured device list and port detection are set up only without a server tunnel
		// address; otherwise the combo keeps the default entries from initComponents.
		if (cfg.serverTunnelAddr == null) {
			for (String connId : cfg.getDeviceConnectList()) {
				model.addElement(connId);
			}

			// serial ports
			String path = cfg.getSerialPortPath();
			logger.info("Serial ports path: '" + path + "'");
			
			Pattern pattern = cfg.getSerialPortPattern();
			if (pattern != null)
				logger.info("Serial ports pattern: " + pattern.toString());
			else
				logger.info("Serial ports pattern: <none>");
			
			String[] portNames = SerialClient.getPortNames(path, pattern);
			logger.info("Detected serial ports: " + Arrays.deepToString(portNames));

			model.addElement("<none>");

			deviceCombo.setModel(model);

			// Ports reported by the detector after startup are added to or removed from the combo,
			// so the list follows attached hardware.
			SerialPortDetector detector = new SerialPortDetector(path, pattern, null);
			detector.addListener(new StatusListener() {

				@Override
				public void statusChanged(StatusEvent e) {
					// Detector events may arrive off the event thread, so model changes are posted
					// with invokeLater; any other event name is ignored.
					switch (e.getName()) {
						case "created":
							EventQueue.invokeLater(new Runnable() {

								@Override
								public void run() {
									addPort(e.getValue().toString());
								}
							});
							break;
						case "destroyed":
							EventQueue.invokeLater(new Runnable() {

								@Override
								public void run() {
									removePort(e.getValue().toString());
								}
							});
							break;
					}
				}
			});

			try {
				// A failed start is only logged, and the window keeps working with the configured
				// entries.
				detector.startup();
			} catch (ModuleException e1) {
				logger.severe("Error starting serial port detector");
			}
		}

		// console stuff
		{
			String delSel = "DeleteSel";
			// Binds the Delete key to removing the selected console text.
			AbstractAction deleteSel = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					consoleArea.replaceSelection("");
				}
			};
			consoleArea.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), delSel);
			consoleArea.getActionMap().put(delSel, deleteSel);

			DefaultCaret caret = (DefaultCaret) consoleArea.getCaret();
			// ALWAYS_UPDATE moves the caret on every document change, even from non-event threads,
			// so the console keeps following the newest output.
			caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		}
	}

	public void clearConsole() {
		consoleArea.setText("");
	}

	/**
	 * Called once per byte by the script print streams.
	 */
	void addConsole(String text) {
		consoleArea.append(text);
	}

	private void addPort(String portName) {
		// The index check keeps a port reported again, or already in the configured list, from
		// showing up twice.
		DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>) deviceCombo.getModel();
		if (model.getIndexOf(portName) < 0)
			deviceCombo.addItem(portName);
	}

	private void removePort(String portName) {
		// Does nothing when the name is not in the list.
		deviceCombo.removeItem(portName);
	}

	private void notifyStart() {
		// Each run starts with an empty console and a cleared status line.
		clearConsole();
		runButton.setEnabled(false);
		stopButton.setEnabled(true);
		scriptEditor.setStatusText("", false);
	}

	private void notifyStop() {
		runButton.setEnabled(true);
		stopButton.setEnabled(false);
	}

	/**
	 * Reacts to one device stub's lifecycle; a new instance is made for each connection attempt in
	 * deviceComboItemStateChanged.
	 */
	private class StubStatusListener implements StatusListener {

		@Override
		public void statusChanged(StatusEvent e) {
			switch (e.getName()) {
				case "activated":
					// On activation the stub is wrapped so commands sent by name are echoed into
					// the panel's results; the panel is then set up with the ADMIN role, and the
					// wait cursor set during selection is cleared.
					DeviceStub<Command, Command> stub = (DeviceStub<Command, Command>) e.getSender();
					DirectDeviceWrapper wrap = new DirectDeviceWrapper(stub) {

						@Override
						protected void onSend(CommanderPanelBase.SentCommand sent) {
							String result = sent.toString() + "\n";
							commanderPanel.addResult(result);
						}

					};
					commanderPanel.initialize(wrap, Role.ADMIN);
					commanderPanel.setCursor(Cursor.getDefaultCursor());

					MessageListener<Command> listener = commanderPanel.messageListener();
					// Removing first keeps an already registered listener from being added a
					// second time.
					instance.removeMessageListener(listener);
					instance.addMessageListener(listener);
					break;
				// The status icon follows the connection: error on error or disconnect, offline
				// once destroyed, busy when connected, online after the handshake.
				case "error":
				case "disconnected":
					devStatusLabel.setIcon(IconSupport.createIcon("device_error"));
					break;
				case "destroyed":
					devStatusLabel.setIcon(IconSupport.createIcon("device_offline"));
					break;
				case "connected":
					devStatusLabel.setIcon(IconSupport.createIcon("device_busy"));
					break;
				case "handshaked":
					devStatusLabel.setIcon(IconSupport.createIcon("device_online"));
					break;
			}
		}
	}

	/**
	 * Creates and lays out the form components.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {

		selectCommandLabel = new javax.swing.JLabel();
		devStatusLabel = new javax.swing.JLabel();
		deviceCombo = new javax.swing.JComboBox<>();
		devLabel = new javax.swing.JLabel();
		tabbedPane = new javax.swing.JTabbedPane();
		commanderPanel = new CommanderPanel();
		scriptPanel = new javax.swing.JPanel();
		splitPane = new javax.swing.JSplitPane();
		consoleScroll = new javax.swing.JScrollPane();
		consoleArea = new javax.swing.JTextArea();
		scriptEditor = new psi.bioreactor.core.gui.scripting.ScriptEditorPanel();

		selectCommandLabel.setText("Select command");

		// Closing this window exits the application.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setTitle("Commander");

		devStatusLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/device_offline.png")));
		devStatusLabel.setToolTipText("Connection status");

		deviceCombo.setEditable(true);
		// Default entries, replaced in the constructor unless a server tunnel address is set; the
		// combo is editable, so any connection id can be typed in.
		deviceCombo.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"<select>", "localhost:3000", "COM1", "COM2", "COM3", "/dev/ttyUSB0", "/dev/ttyUSB1", "/dev/ttyUSB2"}));
		deviceCombo.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				deviceComboItemStateChanged(evt);
			}
		});

		devLabel.setText("Conect to:");

		tabbedPane.addTab("Commander", commanderPanel);

		splitPane.setDividerLocation(-200);
		splitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
		// The script editor on top gets 80% of any extra height and the console gets 20%.
		splitPane.setResizeWeight(0.8);
		splitPane.setToolTipText("");

		consoleArea.setEditable(false);
		consoleArea.setColumns(20);
		// Console font is three points larger than the default.
		consoleArea.setFont(consoleArea.getFont().deriveFont(consoleArea.getFont().getSize() + 3f));
		consoleArea.setRows(5);
		consoleArea.setTabSize(4);
		consoleScroll.setViewportView(consoleArea);

		splitPane.setBottomComponent(consoleScroll);
		splitPane.setTopComponent(scriptEditor);

		javax.swing.GroupLayout scriptPanelLayout = new javax.swing.GroupLayout(scriptPanel);
		scriptPanel.setLayout(scriptPanelLayout);
		scriptPanelLayout.setHorizontalGroup(
				scriptPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, scriptPanelLayout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addComponent(splitPane, javax.swing.GroupLayout.DEFAULT_SIZE, 730, Short.MAX_VALUE)
				.addGap(0, 0, 0))
		);
		scriptPanelLayout.setVerticalGroup(
				scriptPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(scriptPanelLayout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addComponent(splitPane, javax.swing.GroupLayout.DEFAULT_SIZE, 442, Short.MAX_VALUE)
				.addGap(0, 0, 0))
		);

		tabbedPane.addTab("Script", scriptPanel);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addComponent(devLabel)
				.addGap(20, 20, 20)
				.addComponent(deviceCombo, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(devStatusLabel)
				)
				.addComponent(tabbedPane))
				.addContainerGap())
		);
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
				.addComponent(deviceCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addComponent(devLabel)
				.addComponent(devStatusLabel)
				)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(tabbedPane)
				.addContainerGap())
		);

		pack();
	}

	private void deviceComboItemStateChanged(java.awt.event.ItemEvent evt) {
		// Item listeners fire for deselection as well as selection; acting only on SELECTED
		// handles each change once.
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			// The wait cursor stays until the stub activates or starting fails, and the old
			// connection is torn down before anything new starts.
			commanderPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			String connId = (String) deviceCombo.getSelectedItem();
			devStatusLabel.setIcon(IconSupport.createIcon("device_offline"));
			commanderPanel.cleanup();
			instance.shutdownStub();
			if ("<none>".equals(connId)) {
				commanderPanel.setCursor(Cursor.getDefaultCursor());
				return;
			}

			StatusListener listener = new StubStatusListener();

			try {
				// The listener receives this stub's status events and does the panel setup when it
				// activates.
				instance.startupStub(connId, listener);
			} catch (ModuleException ex) {
				commanderPanel.setCursor(Cursor.getDefaultCursor());
				// After a failed start the status icon stays offline, as set above.
				DialogUtils.showErrorMessage("Error starting stub " + connId);
			}

		}
	}

	private CommanderPanel commanderPanel;
	private javax.swing.JTextArea consoleArea;
	private javax.swing.JScrollPane consoleScroll;
	private javax.swing.JLabel devLabel;
	private javax.swing.JLabel devStatusLabel;
	private javax.swing.JComboBox<String> deviceCombo;
	private psi.bioreactor.core.gui.scripting.ScriptEditorPanel scriptEditor;
	private javax.swing.JPanel scriptPanel;
	private javax.swing.JLabel selectCommandLabel;
	private javax.swing.JSplitPane splitPane;
	private javax.swing.JTabbedPane tabbedPane;
}
