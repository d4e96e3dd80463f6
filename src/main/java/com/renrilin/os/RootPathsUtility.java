/*
 * Finds the volume roots of the running OS and decides which of them count. getRootFiles lists
 * volumes through VolumeEnumerator on a Mac and otherwise, or when that finds none, through
 * File.listRoots filtered by isValidRoot, then sorts them. On Windows, drive types come from the
 * IFileSystem picked by OS at construction. getRoot and isRootOnDisk map a path to its root by
 * walking up its parents. isOs, getVolumes and listRoots are protected hooks a subclass can
 * override to replace the platform calls.
 */
package com.renrilin.os;

import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.PathV3;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.linux.LinuxFileSystem;
import com.renrilin.os.mac.MacFileSystem;
import com.renrilin.os.mac.util.VolumeEnumerator;
import com.renrilin.os.win.WindowsFileSystem;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class RootPathsUtility
{
    private static final Logger log = LoggerFactory.getLogger(RootPathsUtility.class);

    private final FileUtilityService fileUtilityService;
    private final IFileSystem fileSystem;

    public RootPathsUtility()
    {
        this(new FileUtilityService());
    }

    public RootPathsUtility(FileUtilityService fileUtility)
    {
        this(fileUtility, getFileSystem());
    }

    public RootPathsUtility(FileUtilityService fileUtilityService, IFileSystem fileSystem)
    {
        this.fileUtilityService = fileUtilityService;
        this.fileSystem = fileSystem;
    }

    /**
     * Windows and Mac get their own implementations; every other OS gets the Linux one.
     */
    private static IFileSystem getFileSystem()
    {
        if (SystemProperties.isOs(Os.Windows))
        {
            return new WindowsFileSystem();
        }
        if (SystemProperties.isOs(Os.Macintosh))
        {
            return new MacFileSystem();
        }
        return new LinuxFileSystem();
    }

    /**
     * Off Windows, returns getRootFiles unchanged. On Windows, isValidRoot has already kept drive
     * types 2, 3 and 6, and this keeps only type 3, so RAM disks and removable drives are dropped
     * as well.
     */
    public List<Volume> getFixedRootFiles()
    {
        List<Volume> rootFiles = getRootFiles();
        Iterator<Volume> iterator = rootFiles.iterator();
        while (iterator.hasNext())
        {
            Volume root = iterator.next();
            if (isOs(Os.Windows))
            {
                int driveType = getDriveType(root.rootDir().getPath());
                // keep only fixed drives
                if (driveType != 3)
                {
                    iterator.remove();
                }
            }
        }
        return rootFiles;
    }

    public List<Volume> getRootFiles()
    {
        List<Volume> roots;
        if (isOs(Os.Macintosh))
        { // on the Mac, list roots through VolumeEnumerator
            roots = getVolumes();
        }
        else
        {
            roots = new ArrayList<>();
        }
        // Always true off the Mac, since roots starts empty there; on a Mac it applies when
        // VolumeEnumerator found nothing.
        if (roots.isEmpty())
        { // what we found empty - use listRoots()
            File[] fileRoots = listRoots();
            if (log.isTraceEnabled())
            {
                log.trace("File.listRoots() = {}", Arrays.asList(fileRoots));
            }
            for (File fileRoot : fileRoots)
            {
                if (isValidRoot(fileRoot))
                {
                    Volume volume = new Volume(fileRoot.getName(), fileRoot);
                    roots.add(volume);
                    log.trace("Include: {}", volume);
                }
                else
                {
                    // The drive type is queried here only to enrich the trace message for an
                    // excluded root.
                    if (log.isTraceEnabled())
                    {
                        if (isOs(Os.Windows))
                        {
                            int driveType = getDriveType(fileRoot.getPath());
                            log.trace("Exclude: {}; driveType={}", fileRoot, driveType);
                        }
                        else
                        {
                            log.trace("Exclude: {}", fileRoot);
                        }
                    }
                }
            }
        }
        // Orders by Volume.compareTo, by name first and then by root directory.
        Collections.sort(roots);
        log.trace("RootFiles = {}", roots);
        return roots;
    }

    /**
     * Returns null off the Mac. On a Mac, it returns the name of the volume whose root is "/". If
     * no such volume exists or its name is blank, it asks fileUtilityService for the name.
     */
    public String getMacRootVolumeName()
    {
        String macRootDriveName = null;
        if (isOs(Os.Macintosh))
        {
            List<Volume> rootFiles = getRootFiles();
            for (Volume v : rootFiles)
            {
                if (v.rootDir().getAbsolutePath().equals("/"))
                {
                    macRootDriveName = v.name();
                    break;
                }
            }
            if (StringUtils.isBlank(macRootDriveName))
            {
                macRootDriveName = fileUtilityService.getMacRootVolumeName();
            }
            return macRootDriveName;
        }
        return macRootDriveName;
    }

    /**
     * Every root is valid off Windows. On Windows, the upper-cased root's drive type decides the
     * result. For example, "E:\" of type 2 is accepted, while "A:\" of type 2 is rejected by the
     * A/B check. Type 4 and any type not named here give false.
     */
    public boolean isValidRoot(File file)
    {
        if (!isOs(Os.Windows))
        {
            return true;
        }
        Path rootPath;
        try
        {
            rootPath = file.toPath().getRoot();
        }
        catch (InvalidPathException | NullPointerException e)
        {
            return false;
        }
        if (rootPath == null)
        {
            return false;
        }
        String rootPathName = rootPath.toString().toUpperCase();
        int driveType = getDriveType(rootPathName);
        // fixed drives and RAM disks are valid roots
        if (driveType == 3 || driveType == 6)
        {
            return true;
        }
        if (driveType == 4)
        { // remote drives are not valid roots
            return false;
        }
        // removable drives are valid unless they are the A: or B: drive
        return driveType == 2 && !rootPathName.startsWith("A") && !rootPathName.startsWith("B");
    }

    /**
     * <p>
     * Returns the Windows drive type for the given root path name, or 0 when not running on Windows.
     * </p>
     *
     * @param rootPathName Root path name as returned by <code>File.listRoots()</code>.
     * @return The drive type.
     */
    public int getDriveType(String rootPathName)
    {
        // Off Windows, returns 0 without consulting fileSystem.
        if (!isOs(Os.Windows))
        {
            return 0;
        }
        return fileSystem.getDriveType(rootPathName);
    }

    /**
     * Determines if the child has a root among the given root paths and that root exists on disk.
     *
     * @param rootPaths Root paths to search
     * @param child Path to check
     * @return true if a root was found and it exists on disk
     */
    public boolean isRootOnDisk(RootPaths rootPaths, com.renrilin.io.path.Path child)
    {
        // Works on a snapshot of the roots, then requires the matched root's directory to exist
        // according to fileUtilityService.
        Set<PathV3> parents = rootPaths.getPaths();
        Optional<com.renrilin.io.path.Path> root = getRoot(parents, child);
        return root.map(path -> fileUtilityService.newFile(path.getSafePath()))
                .filter(fileUtilityService::fileExists)
                .isPresent();
    }

    /**
     * Walks up from the child until a level equals an entry of the set. For example, with roots
     * {"/Volumes/Backup"}, "/Volumes/Backup/docs/a.txt" steps up to docs and then to Backup, which
     * is returned. Running past the top yields empty.
     */
    public Optional<com.renrilin.io.path.Path> getRoot(Set<PathV3> rootPaths, com.renrilin.io.path.Path child)
    {
        // Copies the child into a PathV3, so it can be compared with the PathV3 entries of the
        // set.
        com.renrilin.io.path.Path parent = new PathV3(child);
        while (parent != null && !rootPaths.contains(parent))
        { // keep popping off levels until we hit a volume
            parent = parent.getParent();
            // On a Mac, reaching /Volumes/ itself stops the walk. This way an unlisted mounted
            // volume is not attributed to a root above it, such as "/".
            if (parent != null && isOs(Os.Macintosh) && parent.getComparePath().equals("/Volumes/"))
            {
                // reached the Volumes folder itself, which is not a root.
                return Optional.empty();
            }
        }
        return Optional.ofNullable(parent);
    }

    /**
     * Names the volume after the last element of the path's file.
     */
    public Volume newVolume(com.renrilin.io.path.Path path)
    {
        File file = fileUtilityService.newFile(path.getSafePath());
        return new Volume(file.getName(), file);
    }

    protected boolean isOs(Os os)
    {
        return SystemProperties.isOs(os);
    }

    protected List<Volume> getVolumes()
    {
        return VolumeEnumerator.getVolumes();
    }

    protected File[] listRoots()
    {
        return File.listRoots();
    }
}
