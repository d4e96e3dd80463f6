package com.renrilin.os.win.metadata;

import com.renrilin.io.FileUtilityService;
import com.renrilin.jna.win32.Win32JnaUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.platform.win32.WinBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;

public class WindowsOfflineFileUtility {

    private static final Logger log = LoggerFactory.getLogger(WindowsOfflineFileUtility.class);

    private final Win32JnaUtility jna;
    private final boolean isUserInstall;
    protected FileUtilityService fileUtilityService;

    /**
     * Maps a stream name to its expected first line. An empty value means the stream existing is
     * enough. Map.of has no fixed iteration order, so entries are checked in no set sequence.
     */
    private static Map<String, Optional<String>> OFFLINE_ADS = Map.of(
            "user.drive.pinned", Optional.of("0"),
            "user.drive.gdoc", Optional.of("1"));

    public WindowsOfflineFileUtility() {
        this(new Win32JnaUtility(), new FileUtilityService(), !SystemProperties.isRootInstall());
    }

    WindowsOfflineFileUtility(Win32JnaUtility jna, FileUtilityService fileUtilityService, boolean isUserInstall) {
        this.jna = jna;
        this.fileUtilityService = fileUtilityService;
        this.isUserInstall = isUserInstall;
    }

    /**
     * Uses the file attribute flags to detect offline files from the following attributes
     * <ul>
     * <li>{@code FILE_ATTRIBUTE_RECALL_ON_DATA_ACCESS} (0x400000)</li>
     * <li>{@code FILE_ATTRIBUTE_OFFLINE} (0x1000)</li>
     * </ul>
     *
     * For user installs, known alternate data streams holding an expected value are also checked.
     *
     * @param file
     * @return true if the file corresponds to an offline file stub
     */
    public boolean isOfflineFile(File file, boolean isDir) {
        // Directories and non-Windows systems are never reported as offline.
        if (!isDir && SystemProperties.isOs(Os.Windows)) {
            boolean detectedOfflineFileAttributes = isOfflineViaFileAttributes(file);
            if (detectedOfflineFileAttributes) {
                return true;
            }

            if (isUserInstall) {
                //do not attempt to inspect ADS unless we have user privileges
                return isOfflineViaADS(file);
            }
        }

        log.trace("Offline file stub not detected for path={} isDir={}", file, isDir);
        return false;
    }

    boolean isOfflineViaFileAttributes(File file) {
        String filePath = file.getAbsolutePath();

        int fileAttributes = jna.GetFileAttributes(filePath);

        // -1 is returned when the attributes cannot be read. It must be rejected before masking,
        // since all bits set would match both flags.
        if (fileAttributes == WinBase.INVALID_FILE_ATTRIBUTES) {
            //file attribute response invalid
            if (log.isTraceEnabled()) {
                log.trace("File returned invalid file attributes. detectedAsOffline=false (fileAttributes={}) for path={}", String.format("0x%08X", fileAttributes), filePath);
            }
            return false;
        }

        // recall-on-data-access or offline attribute
        boolean detectedOfflineFileAttributes = (fileAttributes & Win32JnaUtility.FILE_ATTRIBUTE_RECALL_ON_DATA_ACCESS) != 0
                || (fileAttributes & Win32JnaUtility.FILE_ATTRIBUTE_OFFLINE) != 0;
        if (log.isTraceEnabled()) {
            log.trace("Evaluating offline file status detectedOfflineFileAttributes={} (fileAttributes={}) for path={}", detectedOfflineFileAttributes, String.format("0x%08X", fileAttributes), filePath);
        }

        if (detectedOfflineFileAttributes && log.isDebugEnabled()) {
            log.debug("Detected offline file (fileAttributes={}), path={}", String.format("0x%08X", fileAttributes), filePath);
        }

        return detectedOfflineFileAttributes;
    }

    boolean isOfflineViaADS(File file) {
        // Returns true at the first entry whose stream exists and holds the expected value.
        for (var adsEntry : OFFLINE_ADS.entrySet()) {
            String adsName = adsEntry.getKey();
            Optional<String> adsExpectedValue = adsEntry.getValue();

            // NOTE: we are not using the ResourceFile here to allow us to explicitly use the ADS style name.
            File adsFilePath = fileUtilityService.newFile(file.getPath() + ":" + adsName);
            if (!fileUtilityService.fileExists(adsFilePath)) {
                log.trace("Failed to detect ADS for path={}", adsFilePath);
                continue;
            }

            if (adsExpectedValue.isEmpty()) {
                //no expected value
                log.debug("Detect ADS for path={}", adsFilePath);
                return true;
            }

            String expectedValue = adsExpectedValue.get();

            // This cheap size check runs before reading. For example, "0" requires a stream of
            // exactly 1 byte.
            if (fileUtilityService.length(adsFilePath) != expectedValue.length()) {
                //Size mismatch. unable to detect ADS. try next entry
                log.info("Unexpected ADS length={}, expected string value={} for path={}", adsFilePath.length(), expectedValue, adsFilePath);
                continue;
            }

            try {
                String firstLine = readFirstLine(adsFilePath);
                if (!expectedValue.equals(firstLine)) {
                    //unexpected value.  unable to detect ADS. try next entry
                    log.trace("Unable to detect ADS with expected value={} (actual value={}) for path={}", expectedValue, firstLine, adsFilePath);
                    continue;
                }

                log.debug("Detect ADS with expected value={} for path={}", expectedValue, adsFilePath);
                return true;
            } catch (IOException e) {
                log.infoWithDebugStack("Unable to read first line of ADS for path={}", e, adsFilePath);
                //unable to detect ADS. try next entry
                continue;
            }
        }

        log.trace("Detected offlineFile=false for path={}", file);
        return false;
    }

    /**
     * Returns null for an empty stream, which never equals an expected value.
     */
    String readFirstLine(File file) throws IOException {
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
            return bufferedReader.readLine();
        }
    }
}
