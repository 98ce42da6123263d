package psi.bioreactor.server.live.firmware;

import java.io.IOException;
import java.nio.file.Path;

public interface FwUploader {

    /**
     * Returns true if this uploader can produce a device instance.
     * <p>
     * If not, it is assumed that the uploader cannot change the firmware so the 
     * device has to check online for the upgrade herself.
     *
     * @return true if this uploader provides a new instance
     */
    boolean providesDevice();

    /**
     * Returns true if the provided device instance should replace the original.
     *
     * @return true if the original device should be replaced
     */
    boolean needReplaceDevice();

    /**
     * Initializes the upload. Returns the path (or index) on which to upload the firmware
     * image. Throws an exception in case of error.
     * @return path (or index) where to upload the fw image
     * @throws IOException if occured error 
     */
    Path initialize() throws IOException;

    /**
     * Uploads the specified zip file to the given path. Throws an exception in case of error.
     *
     * @param srcPath path to the zip 
     * @throws Exception if occured error 
     */
    void upload(Path srcPath) throws Exception;

    /**
     * Finishes the upload.  Throws an exception in case of error.
     *
     * @throws Exception if occured error 
     */
    void finish() throws Exception;
}
