/*
 * Answers case sensitivity by probing the file system. isCaseSensitive walks from the absolute
 * path toward the root, using exists, firstCasedLetter and flipCase on the first existing
 * component whose name has a letter with distinct upper and lower case. The probe only reads: it
 * checks whether the flipped name exists and whether it is the same file.
 */
package com.renrilin.io;

import com.renrilin.io.path.Path;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;

/**
 * Finds case sensitivity by asking the file system: the nearest existing component of the path that has a letter in
 * its name is looked up again with that letter's case flipped. If the flipped name reaches the same file the file
 * system ignores case. A path with no existing lettered component gives the usual answer for the OS.
 */
public class FileSystemData implements IFileSystemData {

    @Override
    public boolean isCaseSensitive(Path path) {
        File file = new File(path.getSafePath()).getAbsoluteFile();
        // Example: for /data/Reports/new.txt with new.txt missing, the leaf is skipped, "Reports"
        // exists and "reports" is probed. The walk ends after the root, whose name is empty and
        // whose parent is null.
        while (file != null) {
            final String name = file.getName();
            final int letter = firstCasedLetter(name);
            if (letter >= 0 && exists(file)) {
                final File flipped = new File(file.getParentFile(), flipCase(name, letter));
                try {
                    // Flipped name missing means case-sensitive. Flipped name present but a
                    // different file means two names differ only by case, also case-sensitive. The
                    // same file means insensitive, and a failed comparison counts as
                    // case-sensitive.
                    return !Files.exists(flipped.toPath(), LinkOption.NOFOLLOW_LINKS)
                        || !Files.isSameFile(file.toPath(), flipped.toPath());
                } catch (IOException e) {
                    return true;
                }
            }
            file = file.getParentFile();
        }
        return !SystemProperties.isOs(Os.Windows) && !SystemProperties.isOs(Os.Macintosh);
    }

    private static boolean exists(File file) {
        try {
            return Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS);
        } catch (InvalidPathException e) {
            // A component NIO can't take, such as a Windows named stream "f.txt:s", is skipped for its parent.
            return false;
        }
    }

    private static int firstCasedLetter(String name) {
        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            // Characters whose upper and lower case match, such as digits or '_', give nothing to
            // flip, so a name like "123" passes the check on to its parent.
            if (Character.toUpperCase(c) != Character.toLowerCase(c)) {
                return i;
            }
        }
        return -1;
    }

    private static String flipCase(String name, int index) {
        final char c = name.charAt(index);
        final char flipped = Character.isUpperCase(c) ? Character.toLowerCase(c) : Character.toUpperCase(c);
        return name.substring(0, index) + flipped + name.substring(index + 1);
    }
}
