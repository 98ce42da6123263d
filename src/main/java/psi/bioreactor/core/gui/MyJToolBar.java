/*
 * Toolbar whose colours follow UIManager keys instead of fixed values. Setting a key stores it and
 * resolves it at once, and updateUI resolves the keys again after each look-and-feel change.
 * Painting fills the background flat or as a vertical gradient, as chosen by GUI.useGradientPaint.
 */
package psi.bioreactor.core.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.logging.Logger;

import javax.swing.JToolBar;
import javax.swing.UIManager;

public class MyJToolBar extends JToolBar {
    
    private static final Logger logger = Logger.getLogger(MyJToolBar.class.getName());

    /**
     * Null until a setter is called. JToolBar's constructor runs updateUI before these are set, so
     * updateColors then does nothing.
     */
    private String bgColorKey;
    private String fgColorKey;

//=============================================================================
//=============================== PUBLIC FACADE ===============================
//=============================================================================
    public void setBackground(String bgKey) {
	bgColorKey = bgKey;
	updateColors();
    }

    public void setForeground(String fgKey) {
	fgColorKey = fgKey;
	updateColors();
    }

//=============================================================================
//=============================== PRIVATE FACADE ==============================
//=============================================================================

    private void updateColors() {
	if (bgColorKey != null) {
	    final Color oldBg = getBackground();
	    final Color bg = UIManager.getColor(bgColorKey);
	    if (!bg.equals(oldBg)) {
		// Copying into a plain Color drops any UIResource type, so the next look-and-feel install
		// does not treat the colour as a default to replace.
		setBackground(new Color(bg.getRGB()));
	    }
	}
	if (fgColorKey != null) {
	    final Color oldFg = getForeground();
	    final Color fg = UIManager.getColor(fgColorKey);
	    if (!fg.equals(oldFg)) {
		setForeground(new Color(fg.getRGB()));
	    }
	}
    }

    @Override
    public void updateUI() {
	super.updateUI();
	updateColors();
	invalidate();
    }

    @Override
    protected void paintComponent(Graphics g) {
	if (!GUI.useGradientPaint()) {
	    if (isOpaque()) {
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setColor(getBackground());
                g2d.fillRect(0, 0, getWidth(), getHeight());
                g2d.dispose();
	    }
	} else {
            Graphics2D g2d = (Graphics2D) g.create();
            final Color bg = getBackground();
	    // The top edge uses the shifted colour and the bottom edge the real background. Unlike the
	    // flat branch, this branch paints whether or not the bar is opaque.
	    final Color bg2 = GUI.createDiffColor(bg, 30);
            g2d.setPaint(new GradientPaint(0, 0, bg2, 0, getHeight(), bg));
            g2d.fillRect(0, 0, getWidth(), getHeight());
            g2d.dispose();
	}
    }
}
