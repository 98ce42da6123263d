/*
 * Reads firmware index XML files from a local directory into one FwDevices set and answers, per
 * firmware id, the latest listed version and whether a given version is older. The first check
 * scans the directory for index*.xml files and registers a watch service; later checks only poll
 * that service and re-read index files that were created or modified. After each parsed file, the
 * ready devices receive the updated set. Read and parse errors are logged, sent as #fw-check
 * packets and reported through the watchdog.
 */
package psi.bioreactor.server.firmware;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.utils.JAXBMarshaller;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.ServerSubSystem;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.upgrade.UpgradeChecker;

// local repository folder can be located everywhere
// default path is ../firmwares/
public class FwUpgradesChecker {

    private final static Logger logger = Logger.getLogger(FwUpgradesChecker.class.getName());

    // ---------------------------------------------------------------
    // VARIABLES
    // ---------------------------------------------------------------

    private String errorMsg;

    private FwDevices fwDevices;
    private ServerSubSystem serverSys;
    private WatchService watchService;
    /**
     * Serializes whole checks, including async ones, while the instance monitor guards only reads
     * and updates of fwDevices.
     */
    private final Object checkLock = new Object();

    // ---------------------------------------------------------------
    // INITIALISATION
    // ---------------------------------------------------------------

    public FwUpgradesChecker(ServerSubSystem sys) {
        this.serverSys = sys;
    }

    // ---------------------------------------------------------------
    // VERSIONS
    // ---------------------------------------------------------------

    public String latestVersion(String fwId) {
    	FwDevice dev = null;
    	// Only the lookup needs the lock; the matched FwDevice is read after the lock is released.
    	synchronized(this) {
    		if (fwDevices == null || !fwDevices.hasDevices()) {
    			return null;
    		}
    		dev = fwDevices.getById(fwId);
    	}
    	if (dev == null) {
    		return null;
    	}
    	return dev.getFwVersion();
    }

    /**
     * False when no index is loaded or no entry matches; otherwise true only if the indexed
     * version is newer than fwVersion, compared part by part as numbers.
     */
    public boolean hasUpgrade(String fwId, String fwVersion) {
    	FwDevice dev = null;
    	synchronized(this) {
    		if (fwDevices == null || !fwDevices.hasDevices()) {
    			return false;
    		}
    		dev = fwDevices.getById(fwId);
    	}
    	if (dev == null) {
    		return false;
    	}
    	return UpgradeChecker.compareVersions(dev.getFwVersion(), fwVersion) > 0;
    }

    private void notifyDevices() {
    	if (serverSys == null) {
    		return;
    	}
    	if (fwDevices == null) {
    		return;
    	}
    	// Devices that are not ready are skipped; they only receive the set on a later update.
    	for (Device<?, ?> device : serverSys.getServer().devices()) {
			if (device.isReady()) {
				device.updateFwVersion(fwDevices);
			}
    	}
    }

    // ---------------------------------------------------------------
    // notifyError
    // ---------------------------------------------------------------

    private void upgradeNotifyError(Object connId, String msg, boolean notifyEmail) {
    	String body = "There was a problem checking for FW upgrades: " + msg;
        if (serverSys != null) {
            // With no requesting connection the error goes to every client; otherwise it goes only
            // to the requester, with a different boolean flag.
            if (connId == null) {
                serverSys.sendPacketToAll("#fw-check", Boolean.TRUE, msg);
            } else {
                serverSys.sendPacket(connId, "#fw-check", Boolean.FALSE, msg);
            }
        }
        if (notifyEmail) {
        	Server.getWatchDog().notifyUser("upgrade", WatchDogEventType.WARNING, body);
        }
    }

    // ---------------------------------------------------------------
    // METHODS
    // ---------------------------------------------------------------

    // async
    public void checkForUpgradesAsync(Object connId) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                checkForUpgradesSync(connId);
            }
        };
        Thread checkThr = new Thread(run, "fw-check");
        // A daemon thread does not keep the JVM running if a check is still in progress at
        // shutdown.
        checkThr.setDaemon(true);
        checkThr.start();
    }

	private DirectoryStream<Path> createDirStream(Path target) throws IOException {
		DirectoryStream<Path> stream = Files.newDirectoryStream(target, new DirectoryStream.Filter<Path>() {
			private final PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:**/index*.xml");

			@Override
			public boolean accept(Path entry) throws IOException {
				return matcher.matches(entry);
			}
		});
		return stream;
	}

    private Path getFwDirectory() {
        ConfigSession cfg = ConfigSession.getInstance();

        // A relative path is resolved against the process working directory; the firmware.dir
        // property overrides the default.
        String fwPath = cfg.getProperty("firmware.dir", ".." + File.separator + "firmwares");
        Path target = Paths.get(fwPath);
        return target;
    }

    // check for upgrade -- synchronously
    // connId is used for packet responses
    public void checkForUpgradesSync(Object connId) {
      synchronized (checkLock) {
        Path target = getFwDirectory();

        // A null watch service means there has been no successful scan yet, so the set is cleared
        // and every index file is re-read. If the scan throws before the service is created, the
        // next check scans again.
        if (watchService == null) {
        	synchronized(this) {
        		if (fwDevices == null) {
        			fwDevices = new FwDevices();
        		}
        		// force read all index files
        		fwDevices.clear();
        	}
        	try (DirectoryStream<Path> stream = createDirStream(target)) {
        		for (Path entry : stream) {
        			addFwFromIndexFile(connId, entry);
        		}
        		// register local repository
        		watchService = FileSystems.getDefault().newWatchService();
        		target.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE);

        	} catch (IOException e) {
        		handleRepositoryError(connId, e.getMessage());
        	}

        } else {
        	// poll does not block; null means no create or modify events since the last reset, and
        	// the check ends without work.
        	WatchKey watchKey = watchService.poll();
        	if (watchKey != null) {
        		// The event context is only the file name, so this glob has no directory part,
        		// unlike the one in createDirStream.
        		PathMatcher indexMatcher = FileSystems.getDefault().getPathMatcher("glob:index*.xml");
        		for(WatchEvent<?> event: watchKey.pollEvents()) {
        			// event context is relative to the watched directory
        			Path entry = target.resolve((Path)event.context());
        			if (Files.isRegularFile(entry) && indexMatcher.matches(entry.getFileName())) {
        				addFwFromIndexFile(connId, entry);
        			}
        		}
        		// Without reset, no further events from this directory would be reported on this
        		// key.
        		watchKey.reset();
        	}
        }
      }
    }

	private void addFwFromIndexFile(Object connId, Path entry) {
		String file = entry.toString();
		try (Reader reader = new BufferedReader(new FileReader(file))) {
			synchronized(this) {
				// Each file's entries replace those with an equal name in the shared set; entries
				// are never dropped here, so a line removed from an index stays until the set is
				// cleared.
				FwDevices fwDevs = (FwDevices) JAXBMarshaller.unmarshall(reader, FwDevices.class, FwDevice.class);
				fwDevices.addAll(fwDevs);
			}
		    // update modules
		    notifyDevices();
		} catch (IOException e) {
			handleRepositoryError(connId, e.getMessage());
		} catch (JAXBException e) {
			handleRepositoryError(connId, e.getMessage());
		} catch (XMLStreamException e) {
			handleRepositoryError(connId, e.getMessage());
		}
	}

	private void handleRepositoryError(Object connId, String err) {
	    // The last error text is kept in errorMsg, and every repository error is also reported to
	    // users through the watchdog.
	    this.errorMsg = "Error checking FW indexes: " + err;
		logger.warning(errorMsg);
		upgradeNotifyError(connId, errorMsg, true);
	}

	public Path prepareFwFile(String fwId) throws IOException {
		if (fwId == null) {
			throw new IOException("Unknown firmware ID");
		}
		// The path is built without checking that the file exists; with the default directory,
		// fwId M-HW29S_5 gives ../firmwares/M-HW29S_5.bxn.
		String file = fwId + ".bxn";
		return getFwDirectory().resolve(file);
	}
}
