package valnonix.apps.libcommon.storage.volume;

import java.util.List;

/**
 * Contract for one platform-specific way of listing storage volumes. Calls that refresh scan
 * lazily and cache the result.
 */
public interface VolumeSource {
    /**
     * Scans only while no volumes are known; afterwards it does nothing.
     */
    void         	    refresh();
    boolean   	        hasVolumes();
    /**
     * @return primary external storage root path, may not be writable at this moment
     */
    String   	        getPrimaryPath();
    /**
     * @return list of current volumes, primary and secondary
     */
    List<String> 	    getWritablePaths();
    /**
     * @return list of all known volumes (primary + secondary), some of them may not exist or be not writable at this moment
     */
    List<String>	    getAllPaths();
    /**
     * Gets the root among the current volumes for the specified path.
     * @param path real path, e.g. /storage/4C18-1515/Media/fileName.avi
     * @return matching root of path, e.g. /storage/4C18-1515, or the path separator if no volume matches
     */
    String              getWritableRootFor(String path);
    /**
     * Gets volume root for the specified path.
     * @param path real path
     * @return matching root of path
     */
    String              getRootFor(String path);
    /**
     * @return true if there are multiple volumes available
     */
    boolean   	        hasMultipleVolumes();
    /**
     * @param path real path
     * @return true if path is under one of the app's external files or media directories
     */
    boolean		isExternalPath(String path);
    /**
     * @param path real path
     * @return true if path is not under the app's external files or media directories
     */
    boolean   	        isInternalPath(String path);
    /**
     * @param path real path, like /storage/8A12-4510/Media/fileName.avi
     * @return true if path is located on secondary (non emulated) storage
     */
    boolean		isSecondaryPath(String path);
    /**
     * @return true unless external storage is unmounted or shared
     */
    boolean             isExternalStorageMounted();
}
