/*
 * Provides a modeless, always-on-top, non-focusable on-screen keyboard dialog built from the key
 * grid in Keyboard.keys. Pressing a button asks its VirtualKey to build an AWT event, which is
 * then posted to the system event queue, so keystrokes go to whichever window keeps focus. The
 * shared bitmask modifiers is read by isControlDown and isShiftDown and passed to every key by
 * recompute; resetToggles clears the selected toggle keys and their bits. One instance is kept
 * through createInstance and getInstance. setVkLocation places the dialog once, horizontally
 * centred at the bottom of the main frame's usable area.
 */
package psi.bioreactor.core.gui.virtualkey;

import java.awt.AWTEvent;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import psi.bioreactor.core.gui.IconSupport;
import psi.bioreactor.core.utils.DialogUtils;

/**
 * Virtual Keyboard
 *
 */
public class VirtualKeyboard extends JDialog {

    private static final Logger logger = Logger.getLogger(VirtualKeyboard.class.getName());
    /**
     * The single keyboard made by createInstance; it stays null until that has been called.
     */
    private static VirtualKeyboard instance;
    /**
     * Public mutable flag; isDefaultVisible simply returns its current value.
     */
    public static boolean useVirtualKeyboard = false;

    public static boolean isDefaultVisible() {
        return useVirtualKeyboard;
    }

    /**
     * Callback run after every setVisible call, whether showing or hiding; it may be null.
     */
    private final Runnable showHideListener;
    
    /**
     * Creates new form VirtualKeyboard
     */
    public VirtualKeyboard(Runnable showHideListener) {
        // A null owner makes the dialog ownerless, so it is not tied to any frame, and MODELESS
        // lets the rest of the UI keep receiving input.
        super((Window) null, ModalityType.MODELESS);
        setIconImages(IconSupport.PSI_ICONS);
        initComponents();
        this.showHideListener = showHideListener;
        try {
            // TOOLKIT_EXCLUDE keeps the keyboard clickable while a modal dialog is open; if a
            // SecurityException is thrown, the keyboard is still built, just without these two
            // settings.
            setModalExclusionType(Dialog.ModalExclusionType.TOOLKIT_EXCLUDE);
            setAlwaysOnTop(true);
        } catch (SecurityException ex) {
        }
        // Not focusable, so clicking a key never takes focus away from the component that should
        // receive the posted events.
        setFocusableWindowState(false);
        setFocusable(false);
        add(createLayout(Keyboard.keys));
        // Packing here gives the dialog its real size, which setVkLocation later reads through
        // getBounds.
        pack();
        setResizable(false);
    }

    /**
     * Once true, setVkLocation returns at once, so the position is computed only on the first call
     * made while a parent frame exists.
     */
    private boolean locationSet;

    public void setVkLocation() {
        JFrame frame = DialogUtils.getParent();
        if (frame != null) {
            
            // The flag is checked only after the null test, so calls made before the main frame
            // exists do not use up the single positioning.
            if (locationSet) {
                return;
            }
            locationSet = true;
            Rectangle frameBounds = frame.getBounds();
            boolean isMaximized = (frame.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0;
            if (frameBounds != null) {

                Rectangle appR = null;
                Insets frameInsets = frame.getInsets();
                // For a maximized frame, the usable area is the screen that contains the frame's
                // content origin, minus that screen's insets such as a taskbar.
                if (isMaximized) {
                    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                    GraphicsDevice[] screenDevices = ge.getScreenDevices();
                    boolean found = false;
                    // The point tested is the frame location shifted by its insets, which is the
                    // top-left corner of its content area.
                    Point point = frameBounds.getLocation();
                    point.x += frameInsets.left;
                    point.y += frameInsets.top;
                    for (GraphicsDevice d : screenDevices) {
                        Rectangle screenSize = d.getDefaultConfiguration().getBounds();
                        if (screenSize.contains(point)) {

                            Insets screenInsets
                                    = Toolkit.getDefaultToolkit()
                                    .getScreenInsets(d.getDefaultConfiguration());

                            appR = new Rectangle(screenSize);
                            appR.x += screenInsets.left;
                            appR.width -= (screenInsets.left + screenInsets.right);
                            appR.y += screenInsets.top;
                            appR.height -= (screenInsets.top + screenInsets.bottom);
                            found = true;
                            break;
                        }
                    }

                    // If no screen contains the point, fall back to the default screen size with
                    // the insets of the keyboard's own graphics configuration.
                    if (!found) {
                        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

                        Insets screenInsets
                                = Toolkit.getDefaultToolkit()
                                .getScreenInsets(getGraphicsConfiguration());

                        appR = new Rectangle(screenSize);
                        appR.x += screenInsets.left;
                        appR.width -= (screenInsets.left + screenInsets.right);
                        appR.y += screenInsets.top;
                        appR.height -= (screenInsets.top + screenInsets.bottom);
                    }

                } else {
                    // When the frame is not maximized, the frame bounds are reduced by its insets
                    // on every side.
                    appR = new Rectangle(frameBounds);
                    appR.x += frameInsets.left;
                    appR.y += frameInsets.top;
                    appR.width -= frameInsets.left + frameInsets.right;
                    appR.height -= frameInsets.top + frameInsets.bottom;
                }

                Rectangle vkBounds = getBounds();
                Insets vkInsets = getInsets();

                // Centres horizontally and aligns to the bottom; for example, appR
                // (0,0,1920,1040), a 800x300 keyboard and insets of top 30, others 0 give x =
                // (1920-800)/2 = 560 and y = 1040-330 = 710.
                int x = (appR.x + (appR.width - (vkBounds.width + vkInsets.left + vkInsets.right)) / 2);
                int y = (appR.y + (appR.height - (vkBounds.height + vkInsets.top + vkInsets.bottom)));
                setLocation(x, y);

            }
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // toFront runs after the visibility change, and the listener runs last, so it sees the new
        // state.
        super.setVisible(visible);
        toFront();
        if (showHideListener != null) {
            showHideListener.run();
        }
    }

    /**
     * Later calls do nothing, and their listener is ignored; synchronized so two threads cannot
     * create two keyboards.
     */
    public static synchronized void createInstance(Runnable showHideListener) {
        if (instance == null) {
            instance = new VirtualKeyboard(showHideListener);
        }
    }

    public static synchronized VirtualKeyboard getInstance() {
        return instance;
    }

    /**
     * Each row becomes its own GridBagLayout panel placed in row line of the outer panel; inside a
     * row, the column advances by key.getCols(), so wide keys span several cells.
     */
    private JPanel createLayout(VirtualKey[][] keyLines) {
        JPanel keyboardPanel = new JPanel(new GridBagLayout());
        int line = 0;

        for (VirtualKey[] keyLine : keyLines) {
            JPanel linePanel = new JPanel(new GridBagLayout());
            GridBagConstraints lineConst = new GridBagConstraints();
            lineConst.fill = GridBagConstraints.HORIZONTAL;
            lineConst.gridx = 0;
            lineConst.gridy = line;
            lineConst.gridwidth = 1;
            lineConst.weightx = 1.0;
            lineConst.weighty = 0.0;
            keyboardPanel.add(linePanel, lineConst);

            int col = 0;
            for (VirtualKey key : keyLine) {
                GridBagConstraints keyConstr = new GridBagConstraints();
                keyConstr.fill = GridBagConstraints.BOTH;
                keyConstr.gridx = col;
                keyConstr.gridy = 0;
                keyConstr.gridwidth = key.getCols();
                keyConstr.weightx = 0.5;
                keyConstr.weighty = 0.5;
                keyConstr.insets = new Insets(1, 1, 1, 1);
                AbstractButton button = key.createButton();
                // A null button marks a spacer: an empty label with a 25x30 minimum and preferred
                // size fills the key's columns.
                if (button != null) {
                    // Every button gets its own listener instance, all of which post events on
                    // behalf of this dialog.
                    button.addActionListener(new MyActionListener());
                    linePanel.add(button, keyConstr);
                } else {
                    JLabel label = new JLabel("");
                    Dimension minSize = label.getMinimumSize();
                    minSize.width = 25;
                    minSize.height = 30;
                    label.setMinimumSize(minSize);
                    label.setPreferredSize(minSize);

                    linePanel.add(label, keyConstr);
                }
                col += key.getCols();
            }
            line++;
        }
        keyboardPanel.validate();
        return keyboardPanel;
    }

    /**
     * Bitmask of InputEvent *_DOWN_MASK flags handed to each key whenever recompute runs.
     */
    int modifiers = 0;

    public void recompute() {
        recomputePanel(Keyboard.keys);
    }

    private void recomputePanel(VirtualKey[][] keys) {
        for (VirtualKey[] keyLine : keys) {
            for (VirtualKey key : keyLine) {
                // Each key updates itself from the current modifier bits, for example to show
                // shifted labels.
                key.recompute(modifiers);
            }
        }
    }

    public boolean isControlDown() {
        return (modifiers & InputEvent.CTRL_DOWN_MASK) != 0;
    }

    public boolean isShiftDown() {
        return (modifiers & InputEvent.SHIFT_DOWN_MASK) != 0;
    }

    /**
     * Only toggles that are selected are cleared, and only their mask bits are removed; recompute
     * runs even when none was selected.
     */
    public void resetToggles() {
        for (ToggleKey toggle : Keyboard.toggles) {
            if (toggle.button.isSelected()) {
                toggle.button.setSelected(false);
                modifiers &= ~toggle.getMask();
            }
        }
        recompute();
    }

    public class MyActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            AbstractButton btn = (AbstractButton) e.getSource();
            // Reads back the VirtualKey stored under the client property "key" on the pressed
            // button.
            VirtualKey key = (VirtualKey) btn.getClientProperty("key");

            AWTEvent event = key.createEvent(VirtualKeyboard.this);
            // Keys that return no event post nothing.
            if (event != null) {
                // postEvent only queues the event, so it is dispatched later on the event dispatch
                // thread, not within this call.
                Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The
     * content of this method is always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Loads the title from the resource bundle core/Bundle; getBundle and getString throw
        // MissingResourceException if the bundle or the key is absent.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("core/Bundle"); // NOI18N
        setTitle(bundle.getString("VirtualKeyboard.title")); // NOI18N
        setName("virtual_keyboard"); // NOI18N
        pack();
    }// </editor-fold>//GEN-END:initComponents

}
