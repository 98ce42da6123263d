/*
 * Loads images from the classpath under "/resources/" and keeps them in a map keyed by name plus
 * extension. The one-argument createIcon adds ".png". The two-argument form returns a cached icon
 * or resolves the resource in a privileged action and stores it. The static block preloads three
 * sizes into PSI_ICONS when the class loads.
 */
package psi.bioreactor.core.gui;

import java.awt.Image;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

public final class IconSupport {

    private final static Logger logger = Logger.getLogger(IconSupport.class.getName());
    /**
     * Created on the first successful load. Only found icons are stored, so a missing resource is
     * looked up and logged again on every call.
     */
    private static Map<String, ImageIcon> iconCache;
    public static final List<Image> PSI_ICONS = new ArrayList<>();

    static {
	PSI_ICONS.add(createIcon("PBR-16").getImage());
	PSI_ICONS.add(createIcon("PBR-32").getImage());
	PSI_ICONS.add(createIcon("PBR-64").getImage());
    }

    public static ImageIcon createIcon(String name) {
	return createIcon(name, ".png");
    }

    public static synchronized ImageIcon createIcon(String name, String ext) {
	if (name == null || ext == null) {
	    return null;
	}
	String key = name + ext;
	if (iconCache != null && iconCache.containsKey(key)) {
	    return iconCache.get(key);
	} else {
	    final String urlStr = "/resources/" + key;
	    return AccessController.doPrivileged((PrivilegedAction<ImageIcon>) () -> {
		URL url = IconSupport.class.getResource(urlStr);
		if (url == null) {
		    logger.severe("Resource NOT found: " + urlStr);
		    return null;
		}
		ImageIcon icon = new ImageIcon(url);
		if (logger.isLoggable(Level.FINE)) {
		    logger.fine("Resource found: " + urlStr);
		}
		if (iconCache == null) {
		    iconCache = new HashMap<>();
		}
		iconCache.put(key, icon);
		return icon;
	    });
	}
    }
}
