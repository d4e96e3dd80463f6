/*
 * Keeps the set of volume root paths and answers which of them contains a given path. The set is
 * filled by init, either from the constructor or from initialVolumes, which replaces it entirely;
 * changedVolumes then adds and drops single roots as volumes come and go. Every volume is keyed
 * through newPath, so a root is identified by its directory's absolute path. All state is guarded
 * by the instance lock, and getPaths hands out copies.
 */
package com.renrilin.os;

import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathV3;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class RootPaths implements VolumeWatcher.IVolumeHandler
{
    private static final Logger log = LoggerFactory.getLogger(RootPaths.class);
    /**
     * Holds one entry per distinct absolute root path, so adding the same volume twice keeps a
     * single root.
     */
    private final Set<PathV3> roots = new HashSet<>();
    /**
     * Set only by init and read only to log a warning; lookups still run against whatever roots
     * are present.
     */
    private boolean initialized = false;

    /**
     * Leaves the roots empty and uninitialized until initialVolumes is called.
     */
    public RootPaths()
    {
    }

    public RootPaths(Collection<Volume> rootFiles)
    {
        init(rootFiles);
    }

    private synchronized void init(Collection<Volume> rootFiles)
    {
        roots.clear();
        for (Volume v : rootFiles)
        {
            roots.add(newPath(v));
        }
        initialized = true;
    }

    public synchronized boolean hasRoot(Path child)
    {
        return getRoot(child).isPresent() ;
    }

    /**
     * Returns the first root, in the set's unspecified iteration order, whose contains accepts the
     * child, or empty when none does.
     */
    public synchronized Optional<Path> getRoot(Path child)
    {
        if (!initialized)
        {
            log.warn("Unable to determine if file has a root, RootPaths not initialized.");
        }
        for (Path root : roots)
        {
            // On a Mac, a child under /Volumes/ skips the "/" root, so it matches only a root of
            // its own mounted volume, or nothing.
            if (SystemProperties.isOs(Os.Macintosh) && root.getComparePath().equals("/"))
            {
                // On Mac, files under /Volumes/ are not treated as belonging to the "/" root.
                if (child.getComparePath().startsWith("/Volumes/"))
                {
                    continue;
                }
            }
            if (root.contains(child))
            {
                return Optional.of(root);
            }
        }
        return Optional.empty();
    }

    public synchronized Set<PathV3> getPaths()
    {
        // Returns a copy, so callers can iterate it without holding this lock.
        return new HashSet<>(roots);
    }

    @Override
    public void initialVolumes(Collection<Volume> volumes)
    {
        init(volumes);
        log.debug("Volumes initialized: roots={}", getPaths());
    }

    /**
     * Additions are applied before removals, so a volume listed in both ends up absent from the
     * roots.
     */
    @Override
    public synchronized void changedVolumes(Collection<Volume> added, Collection<Volume> removed)
    {
        for (Volume addedVolume : added)
        {
            volumeAdded(addedVolume);
        }
        for (Volume removedVolume : removed)
        {
            volumeRemoved(removedVolume);
        }
    }

    private synchronized void volumeAdded(Volume volume)
    {
        PathV3 path = newPath(volume);
        roots.add(path);
        log.debug("Volume added: volume={}, roots={}", volume, getPaths());
    }

    private synchronized void volumeRemoved(Volume volume)
    {
        // Removal works because newPath builds an equal PathV3 for the same root directory; the
        // volume name plays no part in the match.
        Path path = newPath(volume);
        roots.remove(path);
        log.debug("Volume removed: volume={}, roots={}", volume, getPaths());
    }

    public static PathV3 newPath(Volume volume)
    {
        return new PathV3(volume.rootDir().getAbsolutePath(), true);
    }

    @Override
    public String toString()
    {
        return "RootPaths[" + "roots = " + getPaths() + ']';
    }
}
