/*
 * Provides a JavaScript editor panel with a toolbar for load, save and save-as, a status label,
 * and syntax checking through a ScriptExecutor. The constructor builds the widgets, and initialize
 * must be called before setText or validateScript because both use the executor it supplies.
 * validateScript hands the text to the executor, reports the result in the status label, and marks
 * the failing line with a yellow highlight kept in hl so the next check can remove it. Typing
 * restarts a two-second timer that triggers validation. Load and save-as attach a file to the
 * executor, and save writes back to that file.
 */
package psi.bioreactor.core.gui.scripting;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.ScriptException;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DefaultHighlighter;

import psi.bioreactor.core.gui.MyJToolBar;
import psi.bioreactor.core.scripting.ScriptExecutor;
import psi.bioreactor.core.utils.DialogUtils;
import psi.bioreactor.core.utils.Utilities;

public class ScriptEditorPanel extends JPanel {
    private static final Logger logger = Logger.getLogger(ScriptEditorPanel.class.getName());
    /** Timer to perform script check after timeout */
    private Timer validationTimer;
    /** Highlight for error line */
    private Object hl;
    /** Script validator */
    private ScriptExecutor executor;
    /** Original tip for save button */
    private final String origSaveTip;

    /**
     * Construct a panel.
     */
    public ScriptEditorPanel() {
        // initComponents must run first because it creates toolBar, statusLabel and saveButton,
        // which the following lines use.
        initComponents();
        ((MyJToolBar)toolBar).setBackground("Table.selectionBackground");
        ((MyJToolBar)toolBar).setForeground("Table.selectionForeground");
        statusLabel.setText("");
        statusLabel.setBorder(new EmptyBorder(0, 5, 0, 0));
        // The bare tooltip is captured once so load and save-as can append "(name)" to it without
        // piling up earlier file names.
        origSaveTip = saveButton.getToolTipText();
    }

    /**
     * Initialize the panel.
     * @param executorP Script validation engine
     * @param editable True to make text field editable
     * @param kit Editor kit for code display
     */
    public void initialize(ScriptExecutor executorP, boolean editable, DefaultEditorKit kit) {
        // Before this assignment executor is null, so setText and validateScript would fail with a
        // NullPointerException.
        executor = executorP;
        editorPane.setEditable(editable);
        editorPane.setEditorKitForContentType("text/javascript", kit);
        editorPane.setContentType("text/javascript");
        // Save starts enabled only when the executor already has a target file; typing or loading
        // enables it later.
        saveButton.setEnabled(executor.getFile() != null);
        bindKey(saveButton, KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
        bindKey(loadButton, KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK));
        // The Timer repeats by default, so the listener stops it to make each typing pause trigger
        // exactly one validation.
        ActionListener validationListener = e -> {
            validationTimer.stop();
            validateScript();
        };
        validationTimer = new Timer(2000, validationListener);
        // Only keyTyped is handled, so text changes made by setText or pasting through the API
        // neither enable Save nor schedule validation.
        editorPane.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                saveButton.setEnabled(true);
                // Restarting on every keystroke debounces the check: validation runs 2000 ms after
                // the last typed character, not after the first.
                if (validationTimer.isRunning()) {
                    validationTimer.restart();
                } else {
                    validationTimer.start();
                }
            }
        });
    }

    /**
     * Create and add button to the toolbar.
     * @param icon Button icon
     * @param action Button action
     * @param tip Button tip
     * @param stroke Key stroke bound to the button (may be null)
     * @return Button that has been created
     */
    public JButton addToolbarButton(Icon icon, Action action, String tip, KeyStroke stroke) {
        JButton button = new JButton(action);
        button.setOpaque(false);
        button.setIcon(icon);
        button.setToolTipText(tip);
        button.setText("");
        // Index 4 is the slot after load, save, save-as and the separator, just before
        // statusLabel, so the status stays last. Each later call also inserts at 4, so the newest
        // button sits leftmost among the added ones.
        toolBar.add(button, 4);
        if (stroke != null) {
            bindKey(button, stroke);
        }
        return button;
    }

    /**
     * The key, pressed anywhere in the window, clicks the button (nothing while it is disabled).
     */
    private static void bindKey(AbstractButton button, KeyStroke stroke) {
        // The stroke's string form serves as the action-map key that joins the input binding to
        // the action, so two distinct strokes never share an action.
        button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, stroke.toString());
        button.getActionMap().put(stroke.toString(), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                button.doClick();
            }
        });
    }

    public void setText(String text) {
        editorPane.setText(text);
        editorPane.setCaretPosition(0);
        // Dropping the reference means validateScript below will not try to remove the previous
        // highlight through this handle.
        hl = null;
        validateScript();
    }

    public String getText() {
        return editorPane.getText();
    }

    public void setEditable(boolean editable) {
        // Setting enabled as well as editable also greys the pane out and blocks selection, not
        // just typing.
        editorPane.setEnabled(editable);
        editorPane.setEditable(editable);
    }

    public void setStatusText(String msg, boolean isError) {
        // Errors show in yellow and success in white, both readable on the toolbar's selection
        // background.
        if (isError) {
            statusLabel.setForeground(Color.YELLOW);
        } else {
            statusLabel.setForeground(Color.WHITE);
        }
        statusLabel.setText(msg);
    }

    public void validateScript() {
        String source = editorPane.getText();
        // The previous error highlight is cleared before each check so a fixed line does not stay
        // marked; hl keeps the old handle until a new error replaces it.
        if (hl != null) {
            editorPane.getHighlighter().removeHighlight(hl);
        }
        try {
            executor.setSource(source);
            executor.validateScript();
            setStatusText("Syntax OK", false);
        } catch (IOException e) {
            String msg = e.getMessage();
            setStatusText(msg, true);
        } catch (ScriptException e) {
            String msg = ScriptExecutor.getScriptError(e);
            setStatusText(msg, true);
            int line = e.getLineNumber();
            // A non-positive line number means the exception carries no usable position, so only
            // the message is shown.
            if (line > 0) {
                highlightLine(source, line);
            }
        }
    }

    private void highlightLine(String source, int line) {
        if (line > 0) {
            int[] bounds = lineBounds(source, line);
            DefaultHighlighter.DefaultHighlightPainter highlightPainter = new DefaultHighlighter.DefaultHighlightPainter(Color.YELLOW);
            try {
                // When lineBounds returns -1 for a line past the end of the text, addHighlight
                // throws BadLocationException, which is ignored, so nothing is marked.
                hl = editorPane.getHighlighter().addHighlight(bounds[0], bounds[1], highlightPainter);
            } catch (BadLocationException e) {
            }
        }
    }

    /**
     * Compute start and end offsets of a 1-based line; start is -1 if the line does not exist.
     */
    private int[] lineBounds(String text, int line) {
        // Splitting on an optional carriage return followed by a newline accepts both line-ending
        // styles, but the offset sum adds 1 per line, that is, one separator character per line.
        // Trailing empty lines are dropped by split.
        String[] lines = text.split("\r?\n");
        int[] ret = new int[2];
        int toLine = Math.min(line - 1, lines.length);
        for (int i = 0; i < toLine; i++) {
            ret[0] += lines[i].length() + 1;
        }
        if (toLine < lines.length) {
            ret[1] = ret[0] + lines[toLine].length();
        } else {
            ret[0] = -1;
        }
        return ret;
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        toolBar = new MyJToolBar();
        loadButton = new JButton();
        saveButton = new JButton();
        saveAsButton = new JButton();
        jSeparator1 = new JToolBar.Separator();
        statusLabel = new JLabel();
        scrollPane = new JScrollPane();
        editorPane = new JEditorPane();

        // The constructor overrides this grey with the table selection colours through MyJToolBar.
        toolBar.setBackground(new Color(153, 153, 153));
        toolBar.setFloatable(false);
        toolBar.setRollover(true);

        loadButton.setIcon(new ImageIcon(getClass().getResource("/resources/file_open.png"))); // NOI18N
        // All tooltips and the initial status text come from the core/Bundle resource bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("core/Bundle"); // NOI18N
        loadButton.setToolTipText(bundle.getString("ScriptEditorPanel.loadButton.toolTipText")); // NOI18N
        loadButton.setActionCommand("Load");
        loadButton.setFocusable(false);
        loadButton.setHorizontalTextPosition(SwingConstants.CENTER);
        loadButton.setMargin(new Insets(2, 2, 2, 2));
        loadButton.setName("Load"); // NOI18N
        loadButton.setOpaque(false);
        loadButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        loadButton.addActionListener(evt -> loadButtonActionPerformed(evt));
        toolBar.add(loadButton);

        saveButton.setIcon(new ImageIcon(getClass().getResource("/resources/file_save.png"))); // NOI18N
        saveButton.setToolTipText(bundle.getString("ScriptEditorPanel.saveButton.toolTipText")); // NOI18N
        saveButton.setActionCommand("Save");
        // Save stays disabled until initialize finds a bound file or the user types or loads.
        saveButton.setEnabled(false);
        saveButton.setFocusable(false);
        saveButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        saveButton.setMargin(new Insets(2, 2, 2, 2));
        saveButton.setName("Save"); // NOI18N
        saveButton.setOpaque(false);
        saveButton.addActionListener(evt -> saveButtonActionPerformed(evt));
        toolBar.add(saveButton);

        saveAsButton.setIcon(new ImageIcon(getClass().getResource("/resources/file_save_as.png"))); // NOI18N
        saveAsButton.setToolTipText(bundle.getString("ScriptEditorPanel.saveAsButton.toolTipText")); // NOI18N
        saveAsButton.setActionCommand("SaveAs");
        saveAsButton.setFocusable(false);
        saveAsButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        saveAsButton.setMargin(new Insets(2, 2, 2, 2));
        saveAsButton.setName("SaveAs"); // NOI18N
        saveAsButton.setOpaque(false);
        saveAsButton.addActionListener(evt -> saveAsButtonActionPerformed(evt));
        toolBar.add(saveAsButton);
        // The separator keeps the status label apart from the file buttons, and it fixes the
        // insertion index 4 used by addToolbarButton.
        toolBar.add(jSeparator1);

        statusLabel.setForeground(new Color(255, 255, 255));
        statusLabel.setText(bundle.getString("ScriptEditorPanel.statusLabel.text")); // NOI18N
        statusLabel.setToolTipText(bundle.getString("ScriptEditorPanel.statusLabel.toolTipText")); // NOI18N
        toolBar.add(statusLabel);

        editorPane.setSelectionColor(new Color(51, 189, 127));
        scrollPane.setViewportView(editorPane);

        // The toolbar is pinned at 25 px high, and the scroll pane takes the remaining height,
        // starting from 400x274 and stretching freely.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(toolBar, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(scrollPane, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(0, 0, 0)
                                .addComponent(toolBar, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                                .addGap(1, 1, 1)
                                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 274, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void loadButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_loadButtonActionPerformed
        try {
            // selectFile returns null on cancel or when the choice is not an existing regular
            // file, so nothing changes in that case.
            File file = ScriptFileUtils.selectFile();
            if (file != null) {
                String source = Utilities.readFile(file);
                // setText validates once with the bare source. The file is attached afterwards, so
                // executor.getFile() points to the loaded file for later saves.
                setText(source);
                saveButton.setEnabled(true);
                // For example, a tooltip of "Save" and the file a.js give "Save(a.js)".
                saveButton.setToolTipText(origSaveTip + "(" + file.getName() + ")");
                executor.setSource(file, source);
                executor.validateScript();
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Load failed", e);
            DialogUtils.showErrorMessage("Error loading script from file");
        } catch (ScriptException e) {
            String msg = ScriptExecutor.getScriptError(e);
            // A load-time script error is shown in red, unlike the yellow that setStatusText uses
            // for errors.
            statusLabel.setForeground(Color.RED);
            statusLabel.setText(msg);
        }
    }//GEN-LAST:event_loadButtonActionPerformed

    private void saveButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_saveButtonActionPerformed
        File f = executor.getFile();
        // Without a bound file the button does nothing; initialize normally leaves it disabled
        // then.
        if (f != null) {
            try {
                String source = getText();
                ScriptFileUtils.saveFile(f, source);
                // Save is disabled after a successful write and re-enabled by the next typed key,
                // so its state shows unsaved edits.
                saveButton.setEnabled(false);
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "Error saving file", ex);
                DialogUtils.showErrorMessage("Error saving script to file");
            }
        }
    }//GEN-LAST:event_saveButtonActionPerformed

    private void saveAsButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_saveAsButtonActionPerformed
        try {
            String source = getText();
            // saveToFile returns null when the chooser is cancelled; its saveFile call skips a
            // null file.
            File file = ScriptFileUtils.saveToFile(source);
            if (file != null) {
                // Binding the chosen file makes later Save clicks write there. The Save button's
                // enabled state is left as it was.
                executor.setSource(file, source);
                saveButton.setToolTipText(origSaveTip + "(" + file.getName() + ")");
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Error saving file", ex);
            DialogUtils.showErrorMessage("Error saving script to file");
        }
    }//GEN-LAST:event_saveAsButtonActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JEditorPane editorPane;
    private JToolBar.Separator jSeparator1;
    private JButton loadButton;
    private JButton saveAsButton;
    private JButton saveButton;
    private JScrollPane scrollPane;
    private JLabel statusLabel;
    /**
     * Declared as JToolBar but created as MyJToolBar in initComponents, which makes the
     * constructor's casts hold.
     */
    private JToolBar toolBar;
    // End of variables declaration//GEN-END:variables
}
