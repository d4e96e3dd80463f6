/*
 * Lists mounted macOS volumes by calling a native library that fills two parallel C string arrays,
 * paths and names, and returns their count. Each pair becomes a Volume, and isValidVolume runs the
 * whole enumeration again to test whether a directory is a volume root.
 */
package com.renrilin.os.mac.util;

import com.renrilin.io.FileUtilityService;
import com.renrilin.jna.mac.VolumeEnumeratorLib;
import com.renrilin.jna.pool.ByReferencePool;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.Volume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VolumeEnumerator {
    
    private static final Logger log = LoggerFactory.getLogger(VolumeEnumerator.class);
    
    private VolumeEnumerator() {}
    
    public static List<Volume> getVolumes() {
        // Both pointer holders come from a pool and are closed when the try block exits, on every
        // path.
        try (ByReferencePool.PointerByReferenceWrapper volumePathsPtr = ByReferencePool.getPointerByReference();
             ByReferencePool.PointerByReferenceWrapper volumeNamesPtr = ByReferencePool.getPointerByReference()) {
            int numVolumes = VolumeEnumeratorLib.INSTANCE.c42_fetch_volumes(volumePathsPtr, volumeNamesPtr);
            // A negative count means the native call failed and zero means nothing is mounted;
            // either way the result is an empty list.
            if (numVolumes < 0) {
                log.warn("Unable to retrieve a list of volumes");
                return new ArrayList<>();
            }
            if (numVolumes == 0) {
                log.info("No volumes mounted");
                return new ArrayList<>();
            }           
            // getStringArray copies the native strings into Java Strings, so the arrays can be
            // freed below.
            String[] volumePaths = volumePathsPtr.getValue().getStringArray(0, numVolumes);
            String[] volumeNames = volumeNamesPtr.getValue().getStringArray(0, numVolumes);
            log.debug("Paths: {} Names: {}", volumePaths, volumeNames);
            List<Volume> volumes = new ArrayList<Volume>(numVolumes);
            FileUtilityService fileUtilityService = new FileUtilityService();
            for (int i = 0; i < numVolumes; i++) {
                Volume vol =
                        new Volume(volumeNames[i], fileUtilityService.newFile(volumePaths[i]));
                // Volumes whose root is null are logged and left out.
                if (vol.rootDir() == null) {
                    log.warn("Null root dir for volume name={}", vol.name());
                } else {
                    volumes.add(vol);
                }
            }

            VolumeEnumeratorLib.INSTANCE.c42_free_cstring_array(volumePathsPtr.getValue(), numVolumes);
            VolumeEnumeratorLib.INSTANCE.c42_free_cstring_array(volumeNamesPtr.getValue(), numVolumes);
            return volumes;
        }
    }
    
    public static boolean isValidVolume(File dir) {
        List<Volume> volumes = getVolumes();
        for (Volume volume : volumes) {
            // Compares with File.equals, so dir must match a root's path form exactly.
            if (volume.rootDir().equals(dir)) {
                return true;
            }
        }
        return false;
    }
}
