/*
 * Declares the static layout of the on-screen keyboard: rows of VirtualKey objects from top to
 * bottom, each listed left to right, plus the modifier keys that latch Shift, Ctrl and Alt. The
 * key objects are created once, when the class loads, and are shared, so every keyboard built from
 * these arrays uses the same instances. Each key's button field points at the button made by its
 * latest createButton call. Widths come from each key's cols, 2 by default, and DummyKey entries
 * fill the gaps between the main block, the navigation keys and the numeric pad.
 */
package psi.bioreactor.core.gui.virtualkey;

import java.awt.event.KeyEvent;

/**
 * This is design of the keyboard
 */
public class Keyboard {

    /**
     * Shift, Ctrl and Alt are held in fields because each one appears twice, in toggles and in a
     * layout row; Shift spans 3 columns.
     */
    private static final ToggleKey shift = new ToggleKey("Shift", KeyEvent.VK_SHIFT, KeyEvent.SHIFT_DOWN_MASK, 3);
    private static final ToggleKey ctrl = new ToggleKey("Ctrl", KeyEvent.VK_CONTROL, KeyEvent.CTRL_DOWN_MASK);
    private static final ToggleKey alt = new ToggleKey("Alt", KeyEvent.VK_ALT, KeyEvent.ALT_DOWN_MASK);

    /**
     * Modifier keys exposed apart from the layout. Caps Lock is not listed here, although it
     * toggles the same Shift mask.
     */
    public static final ToggleKey[] toggles = new ToggleKey[]{shift, alt, ctrl};

    /**
     * The first row adds up to 37 columns: thirteen symbol keys at 2, Backspace at 3, a 2-column
     * gap, and Home, End and Esc at 2 each. Pad digits are LetterKeys, since upper-casing a digit
     * leaves it unchanged. Arrow labels use the arrow glyph only when font.canDisplay accepts it,
     * otherwise a text fallback. The space bar spans 18 columns, and the pad's '.' key gives ','
     * with Shift.
     */
    public static final VirtualKey[][] keys =
            {
                    {
                            new OtherKey('`', '~'),
                            new OtherKey('1', '!'),
                            new OtherKey('2', '@'),
                            new OtherKey('3', '#'),
                            new OtherKey('4', '$'),
                            new OtherKey('5', '%'),
                            new OtherKey('6', '^'),
                            new OtherKey('7', '&'),
                            new OtherKey('8', '*'),
                            new OtherKey('9', '('),
                            new OtherKey('0', ')'),
                            new OtherKey('-', '_'),
                            new OtherKey('=', '+'),
                            new SpecialKey("Bksp", KeyEvent.VK_BACK_SPACE, 3),
                            new DummyKey(),
                            new SpecialKey("Home", KeyEvent.VK_HOME),
                            new SpecialKey("End", KeyEvent.VK_END),
                            new SpecialKey("Esc", KeyEvent.VK_ESCAPE)
                    },
                    {
                            new SpecialKey("Tab", KeyEvent.VK_TAB, 3),
                            new LetterKey('q'),
                            new LetterKey('w'),
                            new LetterKey('e'),
                            new LetterKey('r'),
                            new LetterKey('t'),
                            new LetterKey('y'),
                            new LetterKey('u'),
                            new LetterKey('i'),
                            new LetterKey('o'),
                            new LetterKey('p'),
                            new OtherKey('[', '{'),
                            new OtherKey(']', '}'),
                            new SpecialKey("Del", KeyEvent.VK_DELETE),
                            new DummyKey(),
                            new LetterKey('7'),
                            new LetterKey('8'),
                            new LetterKey('9')
                    },
                    {
                            new ToggleKey("Caps Lock", KeyEvent.VK_CAPS_LOCK, KeyEvent.SHIFT_DOWN_MASK, 4),
                            new LetterKey('a'),
                            new LetterKey('s'),
                            new LetterKey('d'),
                            new LetterKey('f'),
                            new LetterKey('g'),
                            new LetterKey('h'),
                            new LetterKey('j'),
                            new LetterKey('k'),
                            new LetterKey('l'),
                            new OtherKey(';', ':'),
                            new OtherKey('\'', '"'),
                            new SpecialKey("Enter", KeyEvent.VK_ENTER, 3),
                            new DummyKey(),
                            new LetterKey('4'),
                            new LetterKey('5'),
                            new LetterKey('6')
                    },
                    {
                            shift,
                            new OtherKey('\\', '|'),
                            new LetterKey('z'),
                            new LetterKey('x'),
                            new LetterKey('c'),
                            new LetterKey('v'),
                            new LetterKey('b'),
                            new LetterKey('n'),
                            new LetterKey('m'),
                            new OtherKey(',', '<'),
                            new OtherKey('.', '>'),
                            new OtherKey('/', '?'),
                            new SpecialKey(VirtualKey.font.canDisplay('\u2191') ? Character.toString('\u2191') : "Up", KeyEvent.VK_UP, 2),
                            new SpecialKey("Ins", KeyEvent.VK_INSERT),
                            new DummyKey(1),
                            new LetterKey('1'),
                            new LetterKey('2'),
                            new LetterKey('3')
                    },
                    {
                            ctrl,
                            alt,
                            new LetterKey(' ', 18),
                            new DummyKey(),
                            new SpecialKey(VirtualKey.font.canDisplay('\u2190') ? Character.toString('\u2190') : "<-", KeyEvent.VK_LEFT),
                            new SpecialKey(VirtualKey.font.canDisplay('\u2193') ? Character.toString('\u2193') : "Dwn", KeyEvent.VK_DOWN),
                            new SpecialKey(VirtualKey.font.canDisplay('\u2192') ? Character.toString('\u2192') : "->", KeyEvent.VK_RIGHT),
                            new DummyKey(1),
                            new LetterKey('0', 4),
                            new OtherKey('.', ',')

                    }

            };
}
