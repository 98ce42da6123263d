/*
 * Wraps JFileChooser to pick one file for opening or saving, and remembers the last chosen path
 * under a configuration key so each dialog reopens in that file's folder. The constructor seeds
 * the remembered path from ConfigSession when an instance exists. Each approved selection updates
 * the path in memory and writes it back through setProperty. The public open and save methods all
 * lead into one private selectFile, which works out the start directory and suggested name, shows
 * the dialog over the parent window and asks before overwriting on save. It returns null on cancel
 * or refusal.
 */
package psi.bioreactor.core.gui;

import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.utils.DialogUtils;

public final class FileChooser {
        
    private String cfgKey;
    private File lastSelected;
    private Window parent;
    private String defaultInitName;
    private File defaultInitDir;
    
    public FileChooser(String cfgKey, String defaultInitName, Window parent) {
        this(cfgKey,defaultInitName,null,parent);
    }    
    
    /**
     * cfgKey is required because it is both the lookup and the storage key. A null name falls back
     * to "my-file" and a null directory to the platform's default directory.
     */
    public FileChooser(String cfgKey, String defaultInitName, File defaultInitDir, Window parent) {
        if(cfgKey == null)
            throw new IllegalArgumentException("cfgKey cannot be null");            
        this.cfgKey = cfgKey;
        ConfigSession cfg = ConfigSession.getInstance();
        if(cfg != null) {
            // A missing key leaves lastSelected null, so the first dialog starts in
            // defaultInitDir.
            String f = cfg.getProperty(cfgKey, (String) null);
            if(f != null)
                this.lastSelected = new File(f);
        }
        this.parent = parent;
        if(defaultInitName == null)
            defaultInitName = "my-file";
        this.defaultInitName = defaultInitName;
        if(defaultInitDir == null)
            defaultInitDir = FileSystemView.getFileSystemView().getDefaultDirectory();
        this.defaultInitDir = defaultInitDir;
    }    
    
        
    public File selectOpenFile(String ext) {
        return selectFile(true,ext);
    }
    
    public File selectSaveFile(String ext) {
        return selectFile(false,ext);
    }
        
    private File selectFile(boolean isOpenDialog, String ext) {
        return selectFile(isOpenDialog,null,ext);
    }
    
    public File selectOpenFile(String initName,String ext) {
        return selectFile(true,initName, ext);
    }
    
    public File selectSaveFile(String initName,String ext) {
        return selectFile(false,initName, ext);
    }
        
    private File selectFile(boolean isOpenDialog, String initName, String ext) {
        File initDir;
        // The dialog opens in the last file's folder, for example /data for /data/run1.csv. A bare
        // relative name has no parent, and JFileChooser then opens its own default directory.
        if(lastSelected != null) 
            initDir = lastSelected.getParentFile();            
        else
            initDir = defaultInitDir;
        JFileChooser fc = new JFileChooser(initDir);
        // ext is appended verbatim, so callers pass it with its dot, such as ".csv".
        File selFile = createFilePath(initDir, initName, ext); 
        fc.setSelectedFile(selFile);
        fc.setDialogTitle("Select file");        
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setMultiSelectionEnabled(false);
        
        int returnVal;
        if(isOpenDialog)
            returnVal = fc.showOpenDialog(parent);
        else
            returnVal = fc.showSaveDialog(parent);
        if (returnVal == JFileChooser.APPROVE_OPTION) { 
            selFile = fc.getSelectedFile();
            // The overwrite prompt applies only to save dialogs. Declining returns null and leaves
            // both lastSelected and the stored path unchanged.
            if(!isOpenDialog && selFile.exists()) {
                boolean confirmed = DialogUtils.noYesDialog(parent, "Overwrite existing file?", "Overwrite file");
                if(!confirmed)
                    return null;
            }
            lastSelected = selFile;
            String file = lastSelected.getPath();
            ConfigSession cfg = ConfigSession.getInstance();
            if(cfg != null) {
                cfg.setProperty(cfgKey, file, true);
            }
            return lastSelected;
        }
        
        return null;
    }
    
    /**
     * Changes only the in-memory path, which sets the next dialog's folder and default name;
     * nothing is written to the configuration.
     */
    public void setLastFile(File file) {
        this.lastSelected = file;
    }
    
    public File getLastFile() {
        return lastSelected;
    }
    
    public void setParent(Window window) {
        this.parent = window;
    }              
    
    private File createFilePath(File dir,String initName,String ext) {        
        // With no explicit name, the last file's base name is reused: last /data/run1.csv with ext
        // ".txt" suggests /data/run1.txt.
        if(initName == null) {
            if(lastSelected != null) {
                initName = stripExtension(lastSelected.getName());
            } else {
                initName = defaultInitName;
            }
        }
        File selFile = new File(dir,initName + ext);
        return selFile;
    }
    
    /**
     * Cuts at the last dot only, so "a.b.csv" gives "a.b" and "notes" stays "notes".
     */
    private static String stripExtension(String str) {
        if (str == null) {
            return null;
        }
        
        int pos = str.lastIndexOf(".");
        if (pos == -1) {
            return str;
        }
        
        return str.substring(0, pos);
    }    
}
