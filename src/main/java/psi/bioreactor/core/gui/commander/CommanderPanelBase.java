/*
 * Swing panel for picking a device command from a list, filling in its parameters, sending it
 * through an ICommandSender and logging sent commands and responses in a read-only text area.
 * initialize must run first: it stores the sender and role, subscribes to who-changed
 * notifications and asks for the command definitions, whose callback fills the list. Selecting a
 * command or a history entry rebuilds the parameter panel with one IParamField per parameter and
 * puts a temporary entry at the top of the history combo. Sending validates every field, sends the
 * values and moves the command to the head of a history of at most MAX_HISTORY_ITEMS sent entries.
 * The fromComboEvent flag mutes the combo's item listener while the code itself edits the combo,
 * and subclasses use the protected helpers to format responses.
 */
package psi.bioreactor.core.gui.commander;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.text.DefaultCaret;

import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.command.CommandDef;
import psi.bioreactor.core.command.CommandParam;
import psi.bioreactor.core.command.CommandParamType;
import psi.bioreactor.core.command.ICommandSender;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.DeviceOutgoingMessage;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.formatting.MyDecimalFormatter;
import psi.bioreactor.core.utils.DialogUtils;
import psi.bioreactor.core.utils.Utilities;

public abstract class CommanderPanelBase extends JPanel
{
    private static final Logger logger = Logger.getLogger(CommanderPanelBase.class.getName());

    /**
     * Cap on sent entries kept in the history combo; the one temporary prepared entry can sit
     * above them, so the combo may hold one item more.
     */
    private static final int MAX_HISTORY_ITEMS = 10;

    /**
     * Assigned in initialize; tooltips, sending and response formatting all dereference it, so
     * they require initialize to have run.
     */
    protected ICommandSender sender;

    /**
     * One field per parameter of the command on show, in parameter order; null until the first
     * fillParamsPanel call, then reused and cleared on each rebuild.
     */
    private List<IParamField<?>>    paramFields;

    /**
     * History combo entry: a command definition with its parameter values; isTemp marks the
     * prepared, not yet sent, entry that fillParamsPanel keeps at index 0.
     */
    public static class SentCommand
    {
        private final CommandDef def;
        private final Object [] pars;
        private final boolean isTemp;

        public SentCommand(CommandDef def, Object[] pars, boolean isTemp)
        {
            this.def = def;
            this.pars = pars;
            this.isTemp = isTemp;
        }

        /**
         * Temporary entries show only the command name; sent ones show the name and arguments,
         * e.g. name "cmd" with pars {1, true} gives "cmd(1,true)" and null pars give "cmd()".
         */
        @Override public String toString()
        {
            String name = def.getName();
            StringBuilder bld = new StringBuilder();
            bld.append(name);
            if (!isTemp)
            {
                bld.append("(");
                boolean first = true;
                if (pars != null)
                {
                    for (Object par : pars)
                    {
                        if (!first)
                        {
                            bld.append(",");
                        }
                        else
                        {
                            first = false;
                        }
                        bld.append(par);
                    }
                }
                bld.append(")");
            }
            return bld.toString();
        }

        /**
         * Two entries match when they share the definition id and all parameter values are equal
         * element by element; isTemp is ignored, so a prepared entry equals a sent one with the
         * same values.
         */
        @Override public boolean equals(Object obj)
        {
            if (obj == null)
            {
                return false;
            }
            SentCommand sent = (SentCommand)obj;
            if (sent.def.getId() != this.def.getId())
            {
                return false;
            }
            // If either array is null, the entries match only when both are null.
            if (sent.pars == null || this.pars == null)
            {
                return sent.pars == this.pars;
            }
            if (this.pars.length != sent.pars.length)
            {
                return false;
            }
            for (int i = 0; i < this.pars.length; i++)
            {
                if (this.pars[i] == null)
                {
                    if (sent.pars[i] != null)
                    {
                        return false;
                    }
                }
                else
                {
                    if (!this.pars[i].equals(sent.pars[i]))
                    {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Consistent with equals, because matching entries always share the definition id.
         */
        @Override public int hashCode()
        {
            return def.getId();
        }
    }

    /**
     * Cleared while this class inserts, removes or selects combo items itself, so
     * cmdHistoryComboItemStateChanged ignores those events; otherwise selecting the temporary
     * entry inside fillParamsPanel would call fillParamsPanel again and recurse.
     */
    private boolean fromComboEvent = true;
    /**
     * Only the DEVELOPER role gets send and receive timestamps from addCmdTime and addAnswerTime.
     */
    private Role role;

    public CommanderPanelBase()
    {
        initComponents();

        // With this client property the combo's UI does not commit a selection on every arrow-key
        // move in the popup, so the parameter panel is rebuilt only when a choice is made.
        cmdHistoryCombo.putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);

        // A null preferred size lets the panel size itself from its rows, which the scroll pane
        // needs in order to scroll them.
        paramsPanel.setPreferredSize(null);
        paramsPanelScroll.getVerticalScrollBar().setUnitIncrement(18);

        // Shows the description of the row under the mouse; locationToIndex gives -1 on an empty
        // list, which the check skips.
        commandList.addMouseMotionListener(new MouseMotionAdapter()
        {
            @Override public void mouseMoved(MouseEvent e)
            {
                ListModel<CommandDef> model = commandList.getModel();
                int index = commandList.locationToIndex(e.getPoint());
                if( index > -1 )
                {
                    commandList.setToolTipText("<html>" + model.getElementAt( index ).toTooltipString(sender));
                }
            }
       });

        // Maps the Delete key in the result area to an action that replaces the current selection
        // with an empty string.
        String delSel = "DeleteSel";
        AbstractAction deleteSel = new AbstractAction()
        {
            @Override public void actionPerformed(ActionEvent e)
            {
                resultArea.replaceSelection("");
            }
        };
        resultArea.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), delSel);
        resultArea.getActionMap().put(delSel, deleteSel);
    }

    public void initialize(ICommandSender commandSender, Role userRole)
    {
        sender = commandSender;
        // When the sender reports a who-change, the command list is reloaded with fresh
        // definitions.
        sender.addWhoChangedListener(() ->
        {
            requestCommandDefinitions();
        });
        role = userRole;

        // ALWAYS_UPDATE makes the caret follow appended text, which addResultRaw reads to decide
        // whether to scroll to the end.
        DefaultCaret caret = (DefaultCaret)resultArea.getCaret();
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

        requestCommandDefinitions();
    }

    /**
     * Shows a wait cursor on the list until the sender invokes the callback, which rebuilds the
     * list from commandDefinitions(true) and restores the default cursor.
     */
    private void requestCommandDefinitions()
    {
        Runnable callback = () ->
        {
            createCommandListModel(sender.commandDefinitions(true));
            commandList.setCursor(Cursor.getDefaultCursor());
        };
        commandList.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        sender.requestCommandDefinitions(callback);
    }

    public void detach()
    {
    }

    /**
     * Empties the command list and the result log; the history combo and parameter panel are left
     * unchanged.
     */
    public void cleanup()
    {
        DefaultListModel<CommandDef> model = (DefaultListModel<CommandDef>)commandList.getModel();
        model.removeAllElements();
        clearResults();
    }

    private DefaultListModel<CommandDef> createModel()
    {
        return new DefaultListModel<>();
    }

    private DefaultComboBoxModel<SentCommand> createComboModel()
    {
        return new DefaultComboBoxModel<>();
    }

    /**
     * Reuses the list's existing model, clears it and adds the definitions in the collection's
     * order; a null collection leaves the list empty.
     */
    private void createCommandListModel(Collection<CommandDef> defList)
    {
        DefaultListModel<CommandDef> model = (DefaultListModel<CommandDef>)commandList.getModel();
        model.clear();
        if (defList != null)
        {
            for (CommandDef def : defList)
            {
                model.addElement(def);
            }
        }
        commandList.setModel(model);
    }

    protected JTextArea getResultArea()
    {
        return resultArea;
    }

    /**
     * Callable from any thread: off the event dispatch thread the append is queued with
     * invokeLater, on it the append runs at once, so addResultRaw always runs on the event
     * dispatch thread.
     */
    public void addResult(String result)
    {
        if (!EventQueue.isDispatchThread())
        {
            EventQueue.invokeLater(() -> addResultRaw(resultArea, result));
        }
        else
        {
            addResultRaw(resultArea, result);
        }
    }

    /**
     * Auto-scrolls only when the caret was at or one before the end before the append; e.g. with
     * 100 characters a caret at 99 or 100 follows the new text, while a caret at 50, left there by
     * the user, keeps the view in place.
     */
    private static void addResultRaw(JTextArea area, String result)
    {
        int pos = area.getCaretPosition();
        int len = area.getText().length();
        area.append(result);
        if (pos >= len - 1)
        {
            len = area.getText().length();
            area.setCaretPosition(len);
            // Builds a one-pixel-high strip at the bottom of the area and scrolls it into view,
            // which shows the last line.
            Rectangle rect = area.getBounds();
            rect.y = rect.height - 1;
            rect.height = 1;
            area.scrollRectToVisible(rect);
        }
    }

    public void clearResults()
    {
        resultArea.setText("");
    }

    /**
     * Rebuilds the parameter rows for def; pars must have at least def.paramCount() elements, and
     * null elements leave their fields empty.
     */
    private void fillParamsPanel(CommandDef def, Object[] pars)
    {
        paramsPanel.removeAll();
        if (paramFields == null)
        {
            paramFields = new ArrayList<>();
        }
        else
        {
            paramFields.clear();
        }

        // removeTempItem runs first, so the combo holds at most one temporary entry, always at
        // index 0; the flag stops the selection below from re-entering this method.
        SentCommand prepared = new SentCommand(def, pars, true);
        fromComboEvent = false;
        removeTempItem();
        cmdHistoryCombo.setToolTipText("<html>" + def.toTooltipString(sender));
        cmdHistoryCombo.insertItemAt(prepared, 0);
        cmdHistoryCombo.setSelectedItem(prepared);
        fromComboEvent = true;

        int paramCount = def.paramCount();
        for (int i = 0; i < paramCount; i++)
        {
            CommandParam par = def.getParam(i);
            // With 3 parameters, index 0 gets first=true and index 2 gets last=true; a single
            // parameter gets both flags.
            addParamPanel(par, i == 0, i >= paramCount - 1, pars[i]);
        }
        // After removeAll and the adds, the layout must be recomputed and repainted for the new
        // rows to appear.
        paramsPanel.setPreferredSize(null);
        paramsPanel.revalidate();
        paramsPanel.repaint();
    }

    /**
     * Adds one row to the grid: the label in column 0 and a type-specific field in column 1 that
     * stretches horizontally.
     */
    private void addParamPanel(CommandParam par, boolean first, boolean last, Object value)
    {
        JLabel label = new JLabel(par.getName());

        // 6-pixel padding above the first row and below the last, 1 pixel between rows.
        Insets insets = new Insets(first ? 6 : 1, 6, last ? 6 : 1, 3);

        GridBagConstraints labelConstr = new GridBagConstraints();
        labelConstr.gridx = 0;
        // The last row takes all spare height and every cell is anchored north-west, so the rows
        // stay packed at the top of the panel.
        labelConstr.weighty = last ? 1.0 : 0.0;
        labelConstr.anchor = GridBagConstraints.NORTHWEST;
        labelConstr.insets = insets;

        GridBagConstraints fieldConstr = new GridBagConstraints();
        fieldConstr.gridx = 1;
        fieldConstr.weightx = 1.0;
        fieldConstr.weighty = last ? 1.0 : 0.0;
        fieldConstr.anchor = GridBagConstraints.NORTHWEST;
        fieldConstr.fill = GridBagConstraints.HORIZONTAL;
        fieldConstr.insets = insets;

        IParamField<?> fld = null;
        switch (par.getType())
        {
        case BOOL:
        {
            IParamField<Boolean> field = new BoolParamField(par.getName());
            fld = field;
            if (value != null)
            {
                field.setValue((Boolean)value);
            }
            break;
        }
        case STRING:
        {
            IParamField<String> field = new StringParamField(par.getName());
            fld = field;
            if (value != null)
            {
                field.setValue((String)value);
            }
            break;
        }
        case FLOAT:
        {
            // Floats are unbounded; stored values are converted through Number, so any numeric
            // type given as a previous value is accepted.
            IParamField<Double> field = NumberParamField.createDouble(par.getName(), Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
            fld = field;
            if (value != null)
            {
                field.setValue(((Number)value).doubleValue());
            }
            break;
        }
        case INT8:
        {
            IParamField<Long> field = NumberParamField.createLong(par.getName(), Byte.MIN_VALUE, Byte.MAX_VALUE);
            fld = field;
            if (value != null)
            {
                field.setValue(((Number)value).longValue());
            }
            break;
        }
        case INT16:
        {
            IParamField<Long> field = NumberParamField.createLong(par.getName(), Short.MIN_VALUE, Short.MAX_VALUE);
            fld = field;
            if (value != null)
            {
                field.setValue(((Number) value).longValue());
            }
            break;
        }
        case INT32:
        {
            IParamField<Long> field = NumberParamField.createLong(par.getName(), Integer.MIN_VALUE, Integer.MAX_VALUE);
            fld = field;
            if (value != null)
            {
                field.setValue(((Number)value).longValue());
            }
            break;
        }
        case UINT8:
        {
            // Unsigned ranges are derived from the signed maxima: 2*127+1 = 255 for UINT8 and
            // 2*32767+1 = 65535 for UINT16.
            IParamField<Long> field = NumberParamField.createLong(par.getName(), 0, 2 * Byte.MAX_VALUE + 1);
            fld = field;
            if (value != null)
            {
                field.setValue(((Number)value).longValue());
            }
            break;
        }
        case UINT16:
        {
            IParamField<Long> field = NumberParamField.createLong(par.getName(), 0, 2 * (long)Short.MAX_VALUE + 1);
            fld = field;
            if (value != null)
            {
                field.setValue(((Number)value).longValue());
            }
            break;
        }
        case UINT32:
        {
            // The long cast matters here: in int arithmetic 2*Integer.MAX_VALUE wraps to -2,
            // giving a bound of -1 instead of 4294967295.
            IParamField<Long> field = NumberParamField.createLong(par.getName(), 0, 2 * (long)Integer.MAX_VALUE + 1);
            fld = field;
            if (value != null)
            {
                field.setValue(((Number)value).longValue());
            }
            break;
        }
        // Any parameter type without a case above aborts the rebuild with an exception.
        default:
            throw new IllegalArgumentException("Invalid command param type");
        }

        if (fld != null)
        {
            // The parameter description becomes the label tooltip; fields are appended in
            // parameter order, which sendCommand relies on to map field index to
            // def.getParam(index).
            label.setToolTipText(par.getDescription());
            paramsPanel.add(label, labelConstr);
            paramsPanel.add(fld.getField(), fieldConstr);
            paramFields.add(fld);
        }
    }

    /**
     * Starts a response block with a ">name" line.
     */
    protected void addResponseName(StringBuilder bld, String cmdName)
    {
        bld.append(">").append(cmdName).append("\n");
    }

    /**
     * FLOAT values go through fmt and everything else through toString; the (double) cast unboxes
     * through Double, so a FLOAT value must arrive as a Double. The line has the form "
     * name=value".
     */
    protected void addResponseParam(StringBuilder bld, String paramName, Object paramValue, CommandParam commandParam, MyDecimalFormatter fmt)
    {
        if (commandParam.getType() == CommandParamType.FLOAT)
        {
            paramValue = fmt.format((double)paramValue);
        }
        bld.append("  ").append(paramName).append("=").append(paramValue).append("\n");
    }

    /**
     * Error text is indented two spaces like the parameter lines.
     */
    protected void addResponseError(StringBuilder bld, String error)
    {
        bld.append("  ").append(error).append("\n");
    }

    /**
     * A blank line separates consecutive response blocks.
     */
    protected void addResponseEnd(StringBuilder bld)
    {
        bld.append("\n");
    }

    /**
     * Item 1 of the message holds the answer definition id as a short and item 2 holds the
     * parameter sequence, which may be null; element i of the sequence is labelled with the
     * definition's i-th parameter. A response with one parameter p equal to 5 prints ">name", "
     * p=5" and a blank line.
     */
    protected void addResponseResult(ParBase message, boolean isError)
    {
        StringBuilder bld = new StringBuilder();
        short answerId = message.getItem(1).getShort();
        CommandDef answerDef = sender.getDefinitionNoThrow(answerId, false);
        String name = answerDef.getName();
        addResponseName(bld, name);
        ParBase seq = message.getItem(2);
        if (!seq.isNull())
        {
            // One formatter is built per response and shared by all its FLOAT parameters.
            MyDecimalFormatter fmt = new MyDecimalFormatter("0.######");
            for (int i = 0; i < seq.getArray().length; i++)
            {
                String paramName = answerDef.getParam(i).getName();
                Object paramValue = seq.getItem(i).getValue();
                addResponseParam(bld, paramName, paramValue, answerDef.getParam(i), fmt);
            }
        }
        addResponseEnd(bld);
        addResult(bld.toString());
    }

    /**
     * Appends "out:[time]" only for the DEVELOPER role and a non-null message.
     */
    protected void addCmdTime(StringBuilder bld, DeviceOutgoingMessage out)
    {
        if (out == null || role != Role.DEVELOPER)
        {
            return;
        }
        String time = Utilities.formatTimeMs(out.getSentTimeMs());
        bld.append("out:[").append(time).append("]\n");
    }

    protected void addAnswerTime(StringBuilder bld, DeviceIncomingMessage in)
    {
        if (in == null || role != Role.DEVELOPER)
        {
            return;
        }
        String time = Utilities.formatTimeMs(in.getReceivedTimeMs());
        // The leading space lines " in:" up with "out:" in the log.
        bld.append(" in:[").append(time).append("]\n");
    }

    /**
     * Returns true after showing a warning for the first invalid field, with nothing sent, and
     * false once the command has been sent. The values array is sized by def.paramCount() and
     * filled in field order, so paramFields must have been built for this same def.
     */
    private boolean sendCommand(CommandDef def)
    {
        int idx = 0;
        for (IParamField<?> field : paramFields)
        {
            if (!field.isCorrect())
            {
                DialogUtils.showWarningMessage("Please enter valid value for parameter '" + def.getParam(idx).getName() + "'" );
                return true;
            }
            idx++;
        }
        idx = 0;
        Object[] pars = new Object[def.paramCount()];
        for (IParamField<?> field : paramFields)
        {
            pars[idx++] = field.getValue();
        }

        SentCommand sent = new SentCommand(def, pars, false);
        // The command is echoed to the log as "name(args)" before it is handed to the sender.
        addResult(sent.toString() + "\n");
        sender.sendCommand(def.getId(), pars);
        updateHistory(sent);
        return false;
    }

    /**
     * Removes the temporary entry and every equal entry, drops the last (oldest) entry when ten
     * remain, then inserts the new one at the top and selects it without rebuilding the panel;
     * e.g. history [A,B,C] after sending B becomes [B,A,C].
     */
    private void updateHistory(SentCommand sent)
    {
        fromComboEvent = false;
        removeTempItem();
        int i = 0;
        // The index only advances when nothing was removed, so each item that shifts down after a
        // removal is still checked.
        while (i < cmdHistoryCombo.getItemCount())
        {
            SentCommand item = cmdHistoryCombo.getItemAt(i);
            if (sent.equals(item))
            {
                cmdHistoryCombo.removeItemAt(i);
            }
            else
            {
                i++;
            }
        }
        if (cmdHistoryCombo.getItemCount() >= MAX_HISTORY_ITEMS)
        {
            cmdHistoryCombo.removeItemAt(cmdHistoryCombo.getItemCount() - 1);
        }
        cmdHistoryCombo.insertItemAt(sent, 0);
        cmdHistoryCombo.setSelectedIndex(0);
        fromComboEvent = true;
    }

    /**
     * Only index 0 is checked because fillParamsPanel only ever inserts a temporary entry there.
     */
    private void removeTempItem()
    {
        if (cmdHistoryCombo.getItemCount() > 0)
        {
            SentCommand firstItem = cmdHistoryCombo.getItemAt(0);
            if (firstItem.isTemp)
            {
                cmdHistoryCombo.removeItemAt(0);
            }
        }
    }

    /**
     * Builds a horizontal split with the command list on the right and, on the left, the label,
     * history combo and send button above a vertical split of parameters (top) and result log
     * (bottom).
     */
    private void initComponents()
    {

        horizSplit = new JSplitPane();
        commandListScroll = new JScrollPane();
        commandList = new JList<>();
        leftPanel = new JPanel();
        selectedCmdLabel = new JLabel();
        sendButton = new JButton();
        vertSplit = new JSplitPane();
        resultAreaScroll = new JScrollPane();
        resultArea = new JTextArea();
        paramsPanelScroll = new JScrollPane();
        paramsPanel = new JPanel();
        cmdHistoryCombo = new JComboBox<>();

        horizSplit.setDividerLocation(450);
        horizSplit.setResizeWeight(0.7);

        commandList.setModel(createModel());
        commandList.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent evt)
            {
                commandListMouseClicked(evt);
            }
        });
        commandList.addListSelectionListener(evt ->
        {
            commandListValueChanged(evt);
        });
        commandListScroll.setViewportView(commandList);

        horizSplit.setRightComponent(commandListScroll);

        ResourceBundle bundle = ResourceBundle.getBundle("core/Bundle"); // NOI18N
        selectedCmdLabel.setText(bundle.getString("CommanderPanelBase.selectedCmdLabel.text")); // NOI18N
        sendButton.setText(bundle.getString("CommanderPanelBase.sendButton.text")); // NOI18N
        sendButton.addActionListener(evt ->
        {
            sendButtonActionPerformed(evt);
        });

        vertSplit.setDividerLocation(100);
        vertSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);

        resultArea.setEditable(false);
        resultArea.setColumns(20);
        // The result log font is 3 points larger than the default.
        resultArea.setFont(resultArea.getFont().deriveFont(resultArea.getFont().getSize()+3f));
        resultArea.setRows(5);
        resultAreaScroll.setViewportView(resultArea);

        vertSplit.setBottomComponent(resultAreaScroll);

        paramsPanelScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        paramsPanel.setLayout(new GridBagLayout());
        paramsPanelScroll.setViewportView(paramsPanel);

        vertSplit.setTopComponent(paramsPanelScroll);

        cmdHistoryCombo.setModel(createComboModel());
        cmdHistoryCombo.addItemListener(evt ->
        {
            cmdHistoryComboItemStateChanged(evt);
        });

        final GroupLayout leftPanelLayout = new GroupLayout(leftPanel);
        leftPanel.setLayout(leftPanelLayout);
        leftPanelLayout.setHorizontalGroup(
            leftPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(leftPanelLayout.createSequentialGroup()
                .addGap(3, 3, 3)
                .addGroup(leftPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(leftPanelLayout.createSequentialGroup()
                        .addComponent(selectedCmdLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cmdHistoryCombo, 0, GroupLayout.DEFAULT_SIZE, 32767)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(sendButton))
                    .addComponent(vertSplit, GroupLayout.DEFAULT_SIZE, 443, 32767))
                .addGap(3, 3, 3))
        );
        leftPanelLayout.setVerticalGroup(
            leftPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(leftPanelLayout.createSequentialGroup()
                .addGap(3, 3, 3)
                .addGroup(leftPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(selectedCmdLabel)
                    .addComponent(sendButton)
                    .addComponent(cmdHistoryCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(vertSplit, GroupLayout.DEFAULT_SIZE, 407, 32767))
        );

        horizSplit.setLeftComponent(leftPanel);

        final GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 697, 32767)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                    .addGap(0, 0, 0)
                    .addComponent(horizSplit, GroupLayout.DEFAULT_SIZE, 697, 32767)))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 441, 32767)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(horizSplit, GroupLayout.Alignment.TRAILING))
        );
    }

    /**
     * The combo's selected entry, prepared or from history, takes precedence over the list
     * selection; with neither, nothing is sent.
     */
    private void sendButtonActionPerformed(ActionEvent evt)
    {
        SentCommand sent = (SentCommand)cmdHistoryCombo.getSelectedItem();
        CommandDef def;
        if (sent != null)
        {
            def = sent.def;
        }
        else
        {
            def = commandList.getSelectedValue();
        }
        if (def == null)
        {
            return;
        }
        sendCommand(def);
    }

    /**
     * A double-click refills the panel with empty values and sends right away when the command has
     * no parameters.
     */
    private void commandListMouseClicked(MouseEvent evt)
    {
        if (evt.getClickCount() == 2 && commandList.getSelectedValue() != null)
        {
            CommandDef def = commandList.getSelectedValue();
            fillParamsPanel(def, new Object[def.paramCount()]);
            if (def.paramCount() == 0)
            {
                sendCommand(def);
            }
        }
    }

    /**
     * Only SELECTED events rebuild the panel, using the stored values of the chosen entry;
     * fillParamsPanel then puts a prepared copy of it at the top.
     */
    private void cmdHistoryComboItemStateChanged(ItemEvent evt)
    {
        if (!fromComboEvent)
        {
            return;
        }
        if (evt.getStateChange() == ItemEvent.SELECTED)
        {
            SentCommand sent = (SentCommand)cmdHistoryCombo.getSelectedItem();
            fillParamsPanel(sent.def, sent.pars);
        }
    }

    /**
     * Adjusting events are skipped so the panel is rebuilt once per selection change, with empty
     * values.
     */
    private void commandListValueChanged(ListSelectionEvent evt)
    {
        if (evt.getValueIsAdjusting())
        {
            return;
        }
        CommandDef def = commandList.getSelectedValue();
        if (def != null)
        {
            fillParamsPanel(def, new Object[def.paramCount()]);
        }
    }

    private JComboBox<SentCommand> cmdHistoryCombo;
    private JLabel selectedCmdLabel;
    private JButton sendButton;
    private JList<CommandDef> commandList;
    private JScrollPane commandListScroll;
    private JTextArea resultArea;
    private JScrollPane resultAreaScroll;
    private JPanel leftPanel;
    private JPanel paramsPanel;
    private JScrollPane paramsPanelScroll;
    private JSplitPane horizSplit;
    private JSplitPane vertSplit;
}
