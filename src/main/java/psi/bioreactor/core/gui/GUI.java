/*
 * Static Swing helpers shared by the GUI: sizing to text width, colour arithmetic, look-and-feel
 * setup, border building, dialog size locking, field flashing and Escape-to-close. Colour work
 * goes through an RGB-to-HLS conversion pair, so convertHlsColor can give a target hue and
 * saturation the lightness of another colour. setupCustomColors writes selection colours into the
 * UIManager defaults, and the getters read them back by component key, such as "Table".
 * setLookAndFeel installs the look and feel and registers a UIManager listener that reapplies
 * those colours on later changes. Components created before it runs keep their earlier UI
 * delegates.
 */
package psi.bioreactor.core.gui;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Robot;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import psi.bioreactor.core.config.ConfigSession;

public class GUI {

    private static final Logger logger = Logger.getLogger(GUI.class.getName());

    /**
     * The Escape keystroke and CLOSE_ACTION_KEY tie the root pane's input map to its action map in
     * addEscapeCloseAction.
     */
    private static final KeyStroke ESCAPE_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    private static final String CLOSE_ACTION_KEY = "closeDialog";
    /**
     * Client-property key under which flashField stores each field's current flash timer, so a new
     * flash can finish the previous one first.
     */
    private static final String FLASH_TIMER_KEY = "GUI.flashTimer";

    public static final int GRADIENT_DIFF = 30;
    /**
     * Per-channel shift used by the error, warning and flash tints.
     */
    private static final int ERROR_DIFF = 60;

    /**
     * Fixed selection colours that setupCustomColors installs and the hover getters fall back to
     * when no component key is given.
     */
    private static final Color SELECTED_ITEM_BG = new Color(115, 155, 70);
    private static final Color SELECTED_ITEM_FG = new Color(252, 252, 252);

    /**
     * Pixel width of text in the component's current font; the border and insets are not included.
     */
    public static int getTextWidth(JComponent comp, String text) {
        FontMetrics fm = comp.getFontMetrics(comp.getFont());
        return SwingUtilities.computeStringWidth(fm, text);
    }

    /**
     * Only the width is replaced; the preferred height is kept.
     */
    public static void setPrefferredWidth(JComponent comp, String text) {
        Dimension dim = comp.getPreferredSize();
        dim.width = getTextWidth(comp, text);
        comp.setPreferredSize(dim);
    }

    public static void setWidth(JComponent comp, String text) {
        Dimension dim = comp.getSize();
        dim.width = getTextWidth(comp, text);
        comp.setSize(dim);
    }

    /**
     * Expects {h, l, s}, each in 0..1, and returns {r, g, b} in 0..1. For example h=0, l=0.5, s=1
     * gives q=1 and p=0, so r=hueToRgb(0,1,1/3)=1 and g=b=0, which is pure red. Zero saturation
     * yields grey at level l.
     */
    private static float[] hlsToRgb(float[] hls) {
        float b;
        float g;
        float r;
        float h = hls[0];
        float l = hls[1];
        float s = hls[2];

        if (s == 0) {
            b = l;
            g = l;
            r = l;
        } else {
            float q = (l < 0.5) ? (l * (1 + s)) : (l + s - l * s);
            float p = 2 * l - q;
            r = hueToRgb(p, q, h + (1.0f / 3.0f));
            g = hueToRgb(p, q, h);
            b = hueToRgb(p, q, h - (1.0f / 3.0f));
        }
        return new float[]{r, g, b};
    }

    /**
     * Wraps t into 0..1 once, then applies the piecewise ramp: rising up to 1/6, flat at q up to
     * 1/2, falling to 2/3, and p beyond.
     */
    private static float hueToRgb(float p, float q, float t) {
        if (t < 0.0f) {
            t += 1.0f;
        }

        if (t > 1.0f) {
            t -= 1.0f;
        }

        if (t < (1.0f / 6.0f)) {
            return p + (q - p) * 6 * t;
        }

        if (t < 0.5f) {
            return q;
        }

        if (t < (2.0f / 3.0f)) {
            return p + (q - p) * ((2.0f / 3.0f) - t) * 6;
        }
        return p;
    }

    /**
     * Returns {h, l, s}, the order hlsToRgb expects. The strict comparisons send ties to later
     * branches: yellow (1,1,0) picks g as the maximum and gives h=(0-1)/1+2=1, which becomes 1/6
     * after dividing by 6.
     */
    private static float[] rgbToHls(float[] rgb) {
        float h;
        float s;
        float r = rgb[0];
        float g = rgb[1];
        float b = rgb[2];

        float max = (r > g && r > b) ? r : (g > b) ? g : b;
        float min = (r < g && r < b) ? r : (g < b) ? g : b;

        float l = (max + min) / 2;

        if (max == min) {
            s = 0;
            h = 0;
        } else {
            float d = max - min;
            s = (l > 0.5f) ? d / (2 - max - min) : d / (max + min);
            if (r > g && r > b) {
                h = (g - b) / d + (g < b ? 6 : 0);
            } else if (g > b) {
                h = (b - r) / d + 2;
            } else {
                h = (r - g) / d + 4;
            }
            h /= 6;
        }
        return new float[]{h, l, s};
    }

    /**
     * Keeps the target's hue and saturation but takes the input's lightness, so a dark
     * look-and-feel colour yields an equally dark version of the target hue. A null input returns
     * the target untouched. getColorComponents excludes alpha, so the result is opaque.
     */
    public static Color convertHlsColor(Color input, Color target) {
        if (input == null) {
            return target;
        }
        float[] hlsInput = rgbToHls(input.getColorComponents(null));
        float[] hlsTarget = rgbToHls(target.getColorComponents(null));

        // replace lightness
        hlsTarget[1] = hlsInput[1];
        float[] rgbOutput = hlsToRgb(hlsTarget);
        Color rgb = new Color(rgbOutput[0], rgbOutput[1], rgbOutput[2]);
        return rgb;
    }

    /**
     * On Windows the preferred look and feel defaults to the one named "Windows", and the
     * "gui.preferredLaf" setting overrides that. Names are matched against the installed
     * look-and-feel display names, not class names. If nothing matches, or the name is null, the
     * current look and feel stays.
     */
    public static void setLookAndFeel(ConfigSession cfg) {
        String operatingSystem = System.getProperty("os.name");
        String preferredLafName;
        if (operatingSystem.startsWith("Windows")) {
            preferredLafName = "Windows";
        } else {
            preferredLafName = null;
        }
        if (cfg != null) {
            preferredLafName = cfg.getProperty("gui.preferredLaf", preferredLafName);
        }
        try {
            String system = UIManager.getSystemLookAndFeelClassName();
            logger.info("system UI: " + system);
            UIManager.LookAndFeelInfo selInfo = null;
            UIManager.LookAndFeelInfo[] looks = UIManager.getInstalledLookAndFeels();
            for (UIManager.LookAndFeelInfo info : looks) {
                String lafName = info.getName();
                logger.fine("UI: " + lafName);
                if (preferredLafName != null && preferredLafName.equals(lafName)) {
                    selInfo = info;
                    break; //found preferred UI -> stop searching                    
                }
            }
            if (selInfo != null) {
                UIManager.setLookAndFeel(selInfo.getClassName());
                logger.info("selected UI: " + selInfo.getClassName());
            }

            // Under Metal the tooltip background is set to a light grey.
            if ("Metal".equals(UIManager.getLookAndFeel().getName())) {
                UIManager.put("ToolTip.background", new Color(240, 240, 240));
            }
        } catch (Exception ex) {
            // Failures are only logged, so the custom colours below are still installed.
            logger.log(Level.SEVERE, "LaF exception", ex);
        }

        // Runs whenever UIManager reports a property change, such as a look-and-feel switch, whose
        // fresh defaults would otherwise replace the custom selection colours.
        UIManager.addPropertyChangeListener((PropertyChangeEvent evt) -> {
            logger.severe("UIManager event " + evt.getPropertyName());
            if (useCustomSelectionColor()) {
                setupCustomColors();
            }
        });

        if (useCustomSelectionColor()) {
            setupCustomColors();
        }
    }

    /**
     * Overwrites the selection background and foreground of each listed component key, plus the
     * Button and RadioButton light colours. With useSameLight() false the fixed colours are used
     * as they are; otherwise each is lightness-matched to the current default.
     */
    private static void setupCustomColors() {
        String[] compNames = new String[]{"Tree", "ComboBox", "Table", "TextField",
            "TextArea", "Menu", "MenuItem",
            "CheckBoxMenuItem",
            "RadioButtonMenuItem", "List",
            "EditorPane", "ProgressBar",
            "PasswordField", "FormattedTextField"};
        for (String compName : compNames) {
            Color origBgCol = UIManager.getColor(compName + ".selectionBackground");
            Color newBgCol = (useSameLight()) ? convertHlsColor(origBgCol, SELECTED_ITEM_BG) : SELECTED_ITEM_BG;
            UIManager.put(compName + ".selectionBackground", newBgCol);
            Color origFgCol = UIManager.getColor(compName + ".selectionForeground");
            Color newFgCol = (useSameLight()) ? convertHlsColor(origFgCol, SELECTED_ITEM_FG) : SELECTED_ITEM_FG;
            UIManager.put(compName + ".selectionForeground", newFgCol);
        }

        compNames = new String[]{"Button", "RadioButton"};
        for (String compName : compNames) {
            Color origLightCol = UIManager.getColor(compName + ".light");
            Color newLightCol = (useSameLight()) ? convertHlsColor(origLightCol, SELECTED_ITEM_BG) : SELECTED_ITEM_BG;
            UIManager.put(compName + ".light", newLightCol);
        }

        String bkey = "textHighlight";
        Color highlight = UIManager.getColor("textHighlight");
        // textHighlight is only replaced when the look and feel defines it.
        if (highlight != null) {
            UIManager.put("textHighlight", (useSameLight()) ? convertHlsColor(highlight, SELECTED_ITEM_BG) : SELECTED_ITEM_BG);
        }
        String fkey = "textHighlightText";
        Color fhighlight = UIManager.getColor("textHighlightText");
        if (fhighlight != null) {
            UIManager.put("textHighlightText", (useSameLight()) ? convertHlsColor(highlight, SELECTED_ITEM_FG) : SELECTED_ITEM_FG);
        }
    }

    /**
     * Fixed switches: setupCustomColors reads useSameLight() and setLookAndFeel reads
     * useCustomSelectionColor().
     */
    public static boolean useSameLight() {
        return false;
    }

    public static boolean useGradientPaint() {
        return true;
    }

    public static boolean useCustomSelectionColor() {
        return true;
    }

    /**
     * Lightens the Table selection background by 80 per channel, capped at 255, so (115,155,70)
     * becomes (195,235,150).
     */
    public static Color getFlashItemBg(String compKey) {
        return createDiffColor(getSelectedItemBg("Table"), 80);
    }

    public static Color getSelectedItemBg(String compKey) {
        return UIManager.getColor(compKey + ".selectionBackground");
    }

    public static Color getSelectedItemFg(String compKey) {
        return UIManager.getColor(compKey + ".selectionForeground");
    }

    public static Color getItemBg(String compKey) {
        return UIManager.getColor(compKey + ".background");
    }

    public static Color getItemFg(String compKey) {
        return UIManager.getColor(compKey + ".foreground");
    }

    /**
     * A null key uses the fixed selection colour; otherwise it uses the current UIManager value.
     * The result is darkened by 20, so (115,155,70) becomes (95,135,50).
     */
    public static Color getHoverSelectedItemBg(String compKey) {
        Color selCol = SELECTED_ITEM_BG;
        if (compKey != null) {
            selCol = UIManager.getColor(compKey + ".selectionBackground");
        }
        return createDiffColor(selCol, -20);
    }

    public static Color getHoverSelectedItemFg(String compKey) {
        Color selCol = SELECTED_ITEM_FG;
        if (compKey != null) {
            selCol = UIManager.getColor(compKey + ".selectionForeground");
        }
        return selCol;
    }

    /**
     * Hover darkens the component's own background by 30 per channel, floored at 0.
     */
    public static Color getHoverItemBg(JComponent comp) {
        return createDiffColor(comp.getBackground(), -30);
    }

    public static Color getHoverItemFg(JComponent comp) {
        return comp.getForeground();
    }

    public static Color getItemBg(JComponent comp) {
        return comp.getBackground();
    }

    public static Color getItemFg(JComponent comp) {
        return comp.getForeground();
    }

    /**
     * darker() scales each channel of the system text colour by about 0.7.
     */
    public static Color getDisabledItemBg(JComponent comp) {
        return SystemColor.text.darker();
    }

    public static Color getDisabledItemFg(JComponent comp) {
        return SystemColor.textInactiveText;
    }

    public static Color getDisabledFieldBg() {
        return SystemColor.text;
    }

    public static Color getDisabledFieldFg() {
        return SystemColor.textInactiveText;
    }

    private static int min0(int c) {
        return Math.max(0, c);
    }

    private static int max255(int c) {
        return Math.min(255, c);
    }

    /**
     * Reddish colours (red of 128 or more) keep their red and lose 60 in green and blue, so white
     * becomes (255,195,195). Darker ones gain 60 in red, so black becomes (60,0,0). Both cases are
     * clamped to 0..255.
     */
    public static Color getErrorColor(Color orig) {
        if (orig.getRed() >= 128) {
            return new Color(orig.getRed(), min0(orig.getGreen() - ERROR_DIFF), min0(orig.getBlue() - ERROR_DIFF));
        } else {
            return new Color(max255(orig.getRed() + ERROR_DIFF), orig.getGreen(), orig.getBlue());
        }
    }

    /**
     * The same red test, but the tint shifts toward yellow: white becomes (255,255,195) and black
     * becomes (60,60,0).
     */
    public static Color getWarnColor(Color orig) {
        if (orig.getRed() >= 128) {
            return new Color(orig.getRed(), orig.getGreen(), min0(orig.getBlue() - ERROR_DIFF));
        } else {
            return new Color(max255(orig.getRed() + ERROR_DIFF), max255(orig.getGreen() + ERROR_DIFF), orig.getBlue());
        }
    }

    /**
     * Branches on green instead: white becomes (235,255,195), while a dark colour gains 20 in red
     * and 60 in green.
     */
    public static Color getFlashColor(Color orig) {
        if (orig.getGreen() >= 128) {
            return new Color(min0(orig.getRed() - 20), orig.getGreen(), min0(orig.getBlue() - ERROR_DIFF));
        } else {
            return new Color(max255(orig.getRed() + 20), max255(orig.getGreen() + ERROR_DIFF), orig.getBlue());
        }
    }

    public static Color getBg(String compKey) {
        return UIManager.getColor(compKey + ".background");
    }

    public static Color getFg(String compKey) {
        return UIManager.getColor(compKey + ".foreground");
    }

    /**
     * Shifts every channel by the same amount and clamps each to 0..255, so (250,10,100) with +20
     * gives (255,30,120). Alpha is dropped.
     */
    public static Color createDiffColor(Color orig, int diff) {
        return new Color(Math.max(0, Math.min(255, orig.getRed() + diff)), Math.max(0, Math.min(255, orig.getGreen() + diff)), Math.max(0, Math.min(255, orig.getBlue() + diff)));
    }

    public static Color createDiffColor(Color orig, int rDiff, int gDiff, int bDiff) {
        return new Color(Math.max(0, Math.min(255, orig.getRed() + rDiff)), Math.max(0, Math.min(255, orig.getGreen() + gDiff)), Math.max(0, Math.min(255, orig.getBlue() + bDiff)));
    }

    /**
     * Scales and truncates each channel, capped at 255: (100,200,50) times 1.5 gives (150,255,75).
     * A negative multiplier is rejected before the Color constructor could see negative values.
     */
    public static Color createPercColor(Color orig, float mult) {
        if (mult < 0) {
            throw new IllegalArgumentException("Mult param must be >= 0");
        }
        return new Color((int) Math.min(255, orig.getRed() * mult), (int) Math.min(255, orig.getGreen() * mult), (int) Math.min(255, orig.getBlue() * mult));
    }

    public static String getHtmlColor(Color color) {
        if (color == null) {
            return "#ffffff"; //return white if no color given
        }
        // The mask drops alpha, and %06x zero-pads, so blue (0,0,255) becomes "#0000ff".
        return String.format("#%06x", color.getRGB() & 0xFFFFFF);
    }

    /**
     * Uses identity comparison among the parent's children. It returns -1 for a null component, a
     * component without a parent, or no match.
     */
    public static int getComponentIndex(Component component) {
        if (component == null || component.getParent() == null) {
            return -1;
        }
        Container c = component.getParent();
        for (int i = 0; i < c.getComponentCount(); i++) {
            if (c.getComponent(i) == component) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The container must use GridBagLayout, or the cast throws ClassCastException; its current
     * preferred layout size becomes the minimum.
     */
    public static void adjustGBLMinSize(Container comp) {
        GridBagLayout layout = (GridBagLayout) comp.getLayout();
        Dimension dim = layout.preferredLayoutSize(comp);
        comp.setMinimumSize(dim);
    }

    /**
     * The preferred size is the reference. When both dimensions are fixed, resizing is simply
     * disabled. When exactly one is fixed, a listener caps that dimension at the preferred value
     * after each resize. When neither is fixed, only the optional minimum applies. Shrinking below
     * the preferred size is still allowed unless lockMinSize is set.
     */
    public static void lockSize(final JDialog dlg, boolean lockMinSize, boolean fixedWidth, boolean fixedHeight) {
        Dimension dim = dlg.getPreferredSize();
        if (lockMinSize) {
            dlg.setMinimumSize(dim);
        }

        final Dimension maxDim = new Dimension(dim);

        if (fixedWidth && fixedHeight) {
            dlg.setResizable(false);
        } else if (fixedWidth != fixedHeight) {
            dlg.addComponentListener(new ComponentAdapter() {
                private Robot robot;

                // The Robot is created lazily on the first clamp. If the platform refuses
                // low-level input control, the size is still clamped but no button release is
                // sent.
                private boolean checkRobot() {
                    if (robot == null) {
                        try {
                            robot = new Robot();
                        } catch (AWTException e1) {
                            robot = null;
                        }
                    }
                    return robot != null;
                }

                @Override
                public void componentResized(ComponentEvent e) {
                    Dimension size = dlg.getSize();
                    boolean change = false;
                    if (fixedHeight && size.height > maxDim.height) {
                        size.height = maxDim.height;
                        change = true;
                    }
                    if (fixedWidth && size.width > maxDim.width) {
                        size.width = maxDim.width;
                        change = true;
                    }
                    if (change) {
                        dlg.setSize(size);
                        // end the user's resize drag by releasing the mouse button
                        if (checkRobot()) {
                            robot.mouseRelease(InputEvent.getMaskForButton(MouseEvent.BUTTON1));
                        }
                    }
                }
            });
        }
    }

    /**
     * If a flash is still running on this field, its listeners are fired by hand, which restores
     * that flash's saved colours and stops its timer. Without this, the new flash would record the
     * flash colour as the original and leave it behind. timerDelay is in milliseconds.
     */
    public static void flashField(final JComponent field, final Color flashColor, int timerDelay) {
        Object prev = field.getClientProperty(FLASH_TIMER_KEY);
        if (prev instanceof Timer && ((Timer) prev).isRunning()) {
            Timer prevTimer = (Timer) prev;
            for (ActionListener l : prevTimer.getActionListeners()) {
                l.actionPerformed(new ActionEvent(prevTimer, ActionEvent.ACTION_PERFORMED, null));
            }
        }
        final Color origBg = field.getBackground();
        final Border origBorder = field.getBorder();

        // The action stops its own timer, so it fires once even though repeats stay enabled.
        final Timer timer = new Timer(timerDelay, (evt) -> {
            field.setBackground(origBg);
            field.setBorder(origBorder);
            field.revalidate();
            ((Timer) evt.getSource()).stop();
        });

        field.setBackground(flashColor);
        Border border = createBorder(field, origBorder, flashColor);
        field.setBorder(border);
        field.putClientProperty(FLASH_TIMER_KEY, timer);
        timer.start();
    }

    /**
     * Builds a line border plus an inner empty border whose combined insets roughly match the
     * original, so content does not shift while flashing. A compound border keeps its outer line's
     * thickness and a lightness-matched colour, and reuses the inner empty insets or else 2
     * pixels.
     */
    public static Border createBorder(JComponent c, Border origBorder, Color bgCol) {
        //try to reuse border type
        int thick = 1;
        Color bCol;

        Insets insets;
        if (origBorder instanceof CompoundBorder) {
            Border outside = ((CompoundBorder) origBorder).getOutsideBorder();
            Border inside = ((CompoundBorder) origBorder).getInsideBorder();
            if (outside instanceof LineBorder) {
                LineBorder l = (LineBorder) ((CompoundBorder) origBorder).getOutsideBorder();
                thick = l.getThickness();
                bCol = convertHlsColor(l.getLineColor(), bgCol);
            } else {
                bCol = createDiffColor(bgCol, -20);
            }
            if (inside instanceof EmptyBorder) {
                EmptyBorder e = (EmptyBorder) inside;
                insets = e.getBorderInsets();
            } else {
                insets = new Insets(2, 2, 2, 2);
            }
        } else if (origBorder instanceof LineBorder) {
            LineBorder l = (LineBorder) origBorder;
            thick = l.getThickness();
            bCol = convertHlsColor(l.getLineColor(), bgCol);
            // The new line adds its thickness on every side, so that thickness is subtracted: a
            // 1-pixel line with insets of 1 leaves empty insets of 0.
            insets = origBorder.getBorderInsets(c);
            insets.left -= thick;
            insets.right -= thick;
            insets.top -= thick;
            insets.bottom -= thick;
        } else {
            if (origBorder != null) {
                bCol = createDiffColor(bgCol, -30);
                insets = origBorder.getBorderInsets(c);
                insets.left -= thick;
                insets.right -= thick;
                insets.top -= thick;
                insets.bottom -= thick;
            } else {
                bCol = createDiffColor(bgCol, -30);
                insets = new Insets(2, 2, 2, 2);
            }
        }

        Border empty = new EmptyBorder(insets);
        return BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(bCol, thick), empty);
    }

    /**
     * One-pixel horizontal and vertical gap between table cells.
     */
    public static Dimension interCellSpacing() {
        return new Dimension(1, 1);
    }

    /**
     * WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child has focus. Sending WINDOW_CLOSING
     * rather than calling dispose() lets the dialog's default close operation and window listeners
     * run, just as with the title-bar close button.
     */
    public static void addEscapeCloseAction(final JDialog dialog) {
        final JRootPane root = dialog.getRootPane();

        InputMap inputMap = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        inputMap.put(ESCAPE_STROKE, CLOSE_ACTION_KEY);
        ActionMap actionMap = root.getActionMap();
        actionMap.put(CLOSE_ACTION_KEY, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
            }
        });
    }
}
