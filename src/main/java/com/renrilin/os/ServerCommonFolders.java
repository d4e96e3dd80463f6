package com.renrilin.os;

import com.renrilin.io.FileUtilityService;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.properties.PathProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

import java.nio.file.Path;

public abstract class ServerCommonFolders
{
    /**
     * Shared by all static methods. Because it is protected and static, a subclass can replace it.
     */
    protected static FileUtilityService fileUtilityService = new FileUtilityService();

    @PropertyContainer
    public static class FoldersConfig
    {
        /**
         * Left null when unset, and getCommonData then uses the per-OS defaults. A change takes
         * effect only after a restart.
         */
        @Property(name = "c42.app.commonDataFolder", defaultToNull = true, requiresRestart = true)
        @PropertyDescription("The application common data folder to use.")
        public static PathProperty COMMON_DATA_FOLDER = PathProperty.create();
    }

    /**
     * <p>
     * Returns the path to the root of the users home directory as defined by the user.home property.
     * </p>
     *
     * @return The path to the root of the users home directory.
     */
    public static String getUserHome()
    {
        String path = SystemProperties.getUserHome();
        path = fileUtilityService.fixSeparators(path);
        return path;
    }

    /**
     * <p>
     * Returns the path to where the run-time specific library configuration files should go.
     * </p>
     *
     * @param appName The app name to append to the path.<br>
     * @return The path to the configuration directory for the current user and OS.
     */
    public static String getLibrary(String appName)
    {
        String path;
        String userHome = SystemProperties.getUserHome();
        String userName = SystemProperties.getUserName();
        // On Mac and other Unix systems, only the user named "root" counts as root. On Windows
        // this value is replaced by the trailing-"$" test below.
        boolean root = LangUtils.equals(userName, "root");
        if (SystemProperties.isOs(Os.Windows))
        { // system accounts use programdata
            root = userName.endsWith("$");
            if (root)
            {
                path = ShellFolder.PROGRAMDATA.getAbsolutePath() + "/" + appName;
            }
            else
            {
                path = ShellFolder.LOCAL_APPDATA.getAbsolutePath() + "/" + appName;
            }
        }
        else if (SystemProperties.isOs(Os.Macintosh))
        { // need a library folder here
            if (root)
            {
                path = "/Library/Application Support/" + appName;
            }
            else
            {
                path = userHome + "/Library/Application Support/" + appName;
            }
        }
        else
        { // *nix
            if (root)
            {
                path = "/var/lib/" + appName;
            }
            else
            {
                // The app name is lower-cased and hidden. For example, appName "Foo" gives
                // <home>/.foo.
                path = userHome + "/." + appName.toLowerCase();
            }
        }
        // The "/" joins above are normalized here, which matters on Windows.
        path = fileUtilityService.fixSeparators(path);
        return path;
    }

    /**
     * <p>
     * Returns the path to where general common data should go
     * </p>
     *
     * @param appName The app name to append to the path.<br>
     * @return The path to the data directory.
     */
    public static String getCommonData(String appName)
    {
        String path;
        Path propPath = FoldersConfig.COMMON_DATA_FOLDER.getValue();
        if (propPath != null)
        {
            // A configured folder is returned as given. appName is not appended and fixSeparators
            // is not applied.
            return propPath.toString();
        }
        else
        {
            if (SystemProperties.isOs(Os.Windows))
            {
                path = ShellFolder.PROGRAMDATA.getAbsolutePath() + "/" + appName;
            }
            else if (SystemProperties.isOs(Os.Macintosh))
            {
                path = "/Library/Application Support/" + appName;
            }
            else
            {
                // The non-Windows, non-Mac default ignores appName.
                path = "/repository";
            }
        }
        path = fileUtilityService.fixSeparators(path);
        return path;
    }

    /**
     * <p>
     * Returns the path to the log folder
     * </p>
     *
     * @param appName    Used to properly determine where the logs should be stored
     * @param defaultDir Directory to use if a platform specific directory could not be determined
     * @return Path to the directory
     */
    public static String getLogFolder(String appName, String defaultDir)
    {
        String path = defaultDir;
        // A dev environment uses common-data subfolders on every OS. Linux outside dev returns
        // defaultDir. This path is not separator-fixed.
        if (SystemProperties.isOs(Os.Windows) || SystemProperties.isDevEnv())
        {
            path = getCommonData(appName) + "/log";
        }
        else if (SystemProperties.isOs(Os.Macintosh))
        {
            path = "/Library/Logs/" + appName;
        }
        return path;
    }

    /**
     * Returns the path to the cache folder.
     *
     * @param appName    The name of your program
     * @param defaultDir Directory to use if a platform specific directory could not be determined
     * @return The path.
     */
    public static String getCacheFolder(String appName, String defaultDir)
    {
        String path = defaultDir;
        // Same rules as getLogFolder, using a "/cache" subfolder.
        if (SystemProperties.isOs(Os.Windows) || SystemProperties.isDevEnv())
        {
            path = getCommonData(appName) + "/cache";
        }
        else if (SystemProperties.isOs(Os.Macintosh))
        {
            path = "/Library/Caches/" + appName;
        }
        return path;
    }
}
