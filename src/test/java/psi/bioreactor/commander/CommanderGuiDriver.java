/*
 * Runs the Commander's window in this JVM and drives it through Swing, printing one line per check
 * for CommanderIT to match. It opens the window with -gui and waits for a showing CommanderView.
 * It picks the device address from args[0] in the first combo box and sends get-device-name,
 * printing the log as LOG:. It then selects set-device-name, focuses its parameter field and
 * clicks the virtual keyboard's "q" key, printing KEYBOARD:. Last, it puts a script on the second
 * tab, presses Ctrl+E with a Robot and prints the console as CONSOLE:. Every component access goes
 * through onEdt, and every wait through await.
 */
package psi.bioreactor.commander;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import psi.bioreactor.core.command.CommandDef;
import psi.bioreactor.core.gui.ValidatedTextField;
import psi.bioreactor.core.gui.scripting.ScriptEditorPanel;
import psi.bioreactor.core.gui.virtualkey.VirtualKeyboard;

/**
 * Drives the Commander's window as a user does (run by CommanderIT in its own JVM, on an X display):
 * connects to a device, sends get-device-name from the command list, runs a script with Ctrl+E,
 * and prints what the log and the console show.
 */
public class CommanderGuiDriver {

    /**
     * Walks the tree depth first, adding a match before searching its children. get(0) therefore
     * means the first match in that order, and the root itself is never part of the result. A
     * component that matches and is also a Container is both added and searched.
     */
    static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    /**
     * Runs call on the event dispatch thread and blocks until it is done. Any Exception it throws
     * is carried back and rethrown on the calling thread. invokeAndWait refuses to run from the
     * event thread, so this must not be called from there.
     */
    static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> ref = new AtomicReference<>();
        AtomicReference<Exception> err = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> {
            try {
                ref.set(call.call());
            } catch (Exception e) {
                err.set(e);
            }
        });
        if (err.get() != null) {
            throw err.get();
        }
        return ref.get();
    }

    /** Waits until the condition, checked on the event thread, holds. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        // 200 checks with 100 ms sleeps give roughly 20 seconds plus the time spent checking.
        // After that an AssertionError names what was awaited.
        for (int i = 0; i < 200; i++) {
            if (onEdt(condition)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out: " + what);
    }

    /** Picks the command in the command list, once it is filled, and sends it with the Send button. */
    @SuppressWarnings("unchecked")
    static void send(Container root, String command) throws Exception {
        // Relies on the command list being the first JList in the tree.
        JList<CommandDef> list = find(root, JList.class).get(0);
        await("command list", () -> list.getModel().getSize() > 0);
        onEdt(() -> {
            // If several entries share the name, the last one ends up selected. If none match, the
            // selection is left as it was and Send is still clicked.
            for (int i = 0; i < list.getModel().getSize(); i++) {
                if (list.getModel().getElementAt(i).getName().equals(command)) {
                    list.setSelectedIndex(i);
                }
            }
            // Every button whose text is exactly "Send" is clicked, not just the first one.
            for (JButton b : find(root, JButton.class)) {
                if ("Send".equals(b.getText())) {
                    b.doClick();
                }
            }
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        CommanderApp.main(new String[] {"-gui"});
        AtomicReference<CommanderView> view = new AtomicReference<>();
        await("window", () -> {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof CommanderView && f.isShowing()) {
                    view.set((CommanderView) f);
                }
            }
            return view.get() != null;
        });
        Container root = view.get().getContentPane();
        onEdt(() -> {
            // args[0] is the host:port address CommanderIT passes, such as localhost:45123.
            find(root, JComboBox.class).get(0).setSelectedItem(args[0]);
            return null;
        });

        send(root, "get-device-name");
        JList<CommandDef> list = find(root, JList.class).get(0);
        JTextArea log = find(root, JTextArea.class).get(0);
        // The answer is detected by the word "string" in the log text. Newlines are turned into
        // spaces so the whole log prints on one line, which CommanderIT can match.
        await("answer", () -> log.getText().contains("string"));
        System.out.println("LOG: " + onEdt(log::getText).replace('\n', ' '));

        // the virtual keyboard types into the focused parameter field
        onEdt(() -> {
            // set-device-name is only selected and not sent. Selecting it is what the later wait
            // for a ValidatedTextField depends on.
            for (int i = 0; i < list.getModel().getSize(); i++) {
                if (list.getModel().getElementAt(i).getName().equals("set-device-name")) {
                    list.setSelectedIndex(i);
                }
            }
            return null;
        });
        await("parameter field", () -> !find(root, ValidatedTextField.class).isEmpty());
        ValidatedTextField field = find(root, ValidatedTextField.class).get(0);
        onEdt(() -> {
            field.requestFocus();
            return null;
        });
        // The keyboard is checked only after the field asks for focus. CommanderIT's config turns
        // gui.virtualKeyboard on.
        await("keyboard", () -> VirtualKeyboard.getInstance() != null && VirtualKeyboard.getInstance().isVisible());
        onEdt(() -> {
            for (JButton key : find(VirtualKeyboard.getInstance().getContentPane(), JButton.class)) {
                if ("q".equals(key.getText())) {
                    key.doClick();
                }
            }
            return null;
        });
        await("typed key", () -> "q".equals(field.getText()));
        System.out.println("KEYBOARD: " + onEdt(field::getText));

        ScriptEditorPanel scriptPanel = find(root, ScriptEditorPanel.class).get(0);
        JEditorPane editor = find(scriptPanel, JEditorPane.class).get(0);
        // The console is the second JTextArea in tree order, and the log is the first.
        JTextArea console = find(root, JTextArea.class).get(1);
        onEdt(() -> {
            // Tab index 1 is assumed to hold the script editor. The script prefixes the device
            // name with "script: ", which the console wait below looks for.
            find(root, JTabbedPane.class).get(0).setSelectedIndex(1);
            scriptPanel.setText("stdout.println('script: ' + theDevice.send('get-device-name').getStringParam(0));");
            editor.requestFocus();
            return null;
        });
        // Robot key presses go to whatever holds keyboard focus, so the editor must own focus
        // before Ctrl+E is pressed.
        await("focus", editor::isFocusOwner);
        // Ctrl+E, typed on the keyboard
        Robot robot = new Robot();
        robot.keyPress(KeyEvent.VK_CONTROL);
        robot.keyPress(KeyEvent.VK_E);
        robot.keyRelease(KeyEvent.VK_E);
        robot.keyRelease(KeyEvent.VK_CONTROL);
        await("script", () -> console.getText().contains("script: "));
        System.out.println("CONSOLE: " + onEdt(console::getText).trim());
        // System.exit ends the JVM even while Swing threads are still alive. This lets
        // CommanderIT's read of this process's output reach its end.
        System.exit(0);
    }
}
