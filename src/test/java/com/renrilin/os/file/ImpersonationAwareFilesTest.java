/*
 * Checks that on this host the impersonation-aware file helpers behave like plain java.io and
 * java.nio calls. The write goes straight through, no impersonation is required, and the factory
 * returns a plain File. Content type probing gives the same answer Files would.
 */
package com.renrilin.os.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImpersonationAwareFilesTest {

    @TempDir
    Path tmp;

    @Test
    void passesThroughWithoutImpersonationHere() throws IOException {
        // The unusual extension gives probeContentType nothing it can recognise.
        Path file = tmp.resolve("data.zz-unknown-type");
        ImpersonationAwareFiles.write(file, new byte[] { 1, 2 });
        assertFalse(ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation(file));
        assertEquals(File.class, ImpersonationAwareFileFactory.createFileObject(file.toString()).getClass());
        assertEquals(2, Files.size(file));
        assertNull(ImpersonationAwareFiles.probeContentType(file)); // unknown type: null, as Files gives
    }
}
